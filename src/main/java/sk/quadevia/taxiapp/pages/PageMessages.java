/*
 * Messages page with an inbox list and a sent list inside a ViewFlipper, each fed by a cursor from
 * its table. The part shown is kept in the page data under DATA_ACTUAL_PAGE, so it carries across
 * refreshes and saved state. The lists are requeried when the page is refreshed or selected, and
 * when a local broadcast reports a new or delivered message. Unread inbox messages are bold, and
 * sent messages show their delivery time or a not-delivered text.
 */
package sk.quadevia.taxiapp.pages;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.messages.MyDateUtils;

/**
 * Prijate a odoslane spravy. Cast stranky urcuje "actual_page" v datach stranky:
 * 0 nova sprava, 1 odoslane, 2 prijate.
 */
public class PageMessages extends MyPage {

	public static final String DATA_ACTUAL_PAGE = "actual_page";
	/**
	 * The part values are passed straight to setDisplayedChild, so they must follow the order of
	 * the flipper's children in the layout.
	 */
	public static final int PART_NEW = 0;
	public static final int PART_SENT = 1;
	public static final int PART_INBOX = 2;

	private ViewFlipper viewFlipper;
	private ListView listInbox;
	private ListView listSent;
	private Cursor mCursorInbox;
	private Cursor mCursorSent;
	private InboxAdapter mAdapterInbox;
	private SentAdapter mAdapterSent;

	private BroadcastReceiver receiverMessages = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshMessages();
		}
	};

	public PageMessages(String title, Activity activity) {
		super(title, activity);
		pageId = PAGE_MESSAGES;
	}

	@Override
	public void onCreatePage() {
		if (!initialiseLayout(R.layout.page_messages)) return;

		viewFlipper = (ViewFlipper) mLayout.findViewById(R.id.viewFlipper);
		listInbox = (ListView) mLayout.findViewById(R.id.listInbox);
		listSent = (ListView) mLayout.findViewById(R.id.listSent);

		Button btnNewMessage = (Button) mLayout.findViewById(R.id.btnNewMessage);
		btnNewMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPage(PAGE_COMPOSE_MESSAGE, null);
			}
		});

		mCursorInbox = MyApp.mDbHelper.getTableInbox().getCursorMessages();
		mCursorSent = MyApp.mDbHelper.getTableSent().getCursorSentMessages();
		mAdapterInbox = new InboxAdapter(mActivity, mCursorInbox);
		mAdapterSent = new SentAdapter(mActivity, mCursorSent);
		listInbox.setAdapter(mAdapterInbox);
		listSent.setAdapter(mAdapterSent);

		// Without a stored part, the inbox is shown first.
		showPart(data.getInt(DATA_ACTUAL_PAGE, PART_INBOX));
	}

	@Override
	public void onRefreshPage() {
		super.onRefreshPage();

		refreshMessages();
		// The part is read again from the page data, so a part stored there since creation is the
		// one shown.
		showPart(data.getInt(DATA_ACTUAL_PAGE, PART_INBOX));
	}

	@Override
	public void onPageSelected() {
		super.onPageSelected();

		// precitane spravy sa mohli zmenit (nahlad spravy)
		refreshMessages();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (viewFlipper != null) {
			// Stores the displayed child index, one of the part values, under the same key the
			// page data uses.
			outState.putInt(DATA_ACTUAL_PAGE, viewFlipper.getDisplayedChild());
		}
	}

	@Override
	public void onRegisterReceivers() {
		super.onRegisterReceivers();

		// prisla nova sprava, alebo bola dorucena odoslana
		IntentFilter filter = new IntentFilter("sk.quadevio.nca.messages.NewMessage");
		filter.addAction("sk.quadevio.nca.messages.SentMessageReceived");
		// Active only between onRegisterReceivers and onUnregisterReceivers; messages that arrive
		// outside that window show on the next refresh or page selection.
		LocalBroadcastManager.getInstance(mActivity).registerReceiver(receiverMessages, filter);
	}

	@Override
	protected void onUnregisterReceivers() {
		super.onUnregisterReceivers();

		LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(receiverMessages);
	}

	@Override
	public void onDestroyPage() {
		if (mCursorInbox != null) {
			mCursorInbox.close();
		}
		if (mCursorSent != null) {
			mCursorSent.close();
		}
		mAdapterInbox = null;
		mAdapterSent = null;

		super.onDestroyPage();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		mActivity.getMenuInflater().inflate(R.menu.messages, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.new_message) {
			openPage(PAGE_COMPOSE_MESSAGE, null);
		} else if (id == R.id.inbox) {
			showPart(PART_INBOX);
		} else if (id == R.id.sent) {
			showPart(PART_SENT);
		}
		return false;
	}

	private void showPart(int part) {
		// Does nothing before onCreatePage has built the layout, or when building it failed.
		if (viewFlipper == null) return;

		viewFlipper.setDisplayedChild(part);
		// The index is read back from the flipper, so the page data holds the child that is
		// actually displayed.
		data.putInt(DATA_ACTUAL_PAGE, viewFlipper.getDisplayedChild());
	}

	private void refreshMessages() {
		// The adapters are null before creation and after onDestroyPage, so broadcasts at those
		// times do no database work.
		if (mAdapterInbox == null || mAdapterSent == null) return;

		mCursorInbox = MyApp.mDbHelper.getTableInbox().getCursorMessages();
		mCursorSent = MyApp.mDbHelper.getTableSent().getCursorSentMessages();
		// changeCursor closes the previous cursor. The new cursors are kept in the fields so that
		// onDestroyPage closes the current pair.
		mAdapterInbox.changeCursor(mCursorInbox);
		mAdapterSent.changeCursor(mCursorSent);
	}

	private class InboxAdapter extends CursorAdapter {

		public InboxAdapter(Context context, Cursor c) {
			super(context, c, false);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return mInflater.inflate(R.layout.row_message_inbox, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView txtDispatcher = (TextView) view.findViewById(R.id.txtDispatcher);
			TextView txtDateReceipt = (TextView) view.findViewById(R.id.txtDateReceipt);
			TextView txtMessage = (TextView) view.findViewById(R.id.txtMessage);

			txtDispatcher.setText(cursor.getString(cursor.getColumnIndex("name")));
			txtDateReceipt.setText(MyDateUtils.dateFormatMessage.format(cursor.getLong(cursor.getColumnIndex("date_receipt"))));
			// Inbox text is rendered as HTML, while sent text is shown as plain text.
			txtMessage.setText(Html.fromHtml(cursor.getString(cursor.getColumnIndex("message"))));

			// neprecitana sprava tucne
			boolean unread = cursor.isNull(cursor.getColumnIndex("date_read"));
			// Both typefaces are set because row views are recycled; setting only bold would leave
			// reused rows bold.
			txtMessage.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
		}
	}

	private class SentAdapter extends CursorAdapter {

		public SentAdapter(Context context, Cursor c) {
			super(context, c, false);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return mInflater.inflate(R.layout.row_message_sent, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView txtDispatcher = (TextView) view.findViewById(R.id.txtDispatcher);
			TextView txtDateSent = (TextView) view.findViewById(R.id.txtDateSent);
			TextView txtDateReceipt = (TextView) view.findViewById(R.id.txtDateReceipt);
			TextView txtMessage = (TextView) view.findViewById(R.id.txtMessage);

			txtDispatcher.setText(cursor.getString(cursor.getColumnIndex("name")));
			txtDateSent.setText(MyDateUtils.dateFormatMessage.format(cursor.getLong(cursor.getColumnIndex("date_sent"))));
			txtMessage.setText(cursor.getString(cursor.getColumnIndex("message")));

			// potvrdenie dorucenia (msgn)
			int column = cursor.getColumnIndex("date_receipt");
			// Both branches set the text, since a recycled row may still show an earlier message's
			// receipt time.
			if (cursor.isNull(column)) {
				txtDateReceipt.setText(R.string.not_delivered);
			} else {
				txtDateReceipt.setText(MyDateUtils.dateFormatMessage.format(cursor.getLong(column)));
			}
		}
	}
}
