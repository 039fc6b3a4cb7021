/*
 * Lists the stands stored in the local database and overlays car counts from the latest stands
 * message. A get-stands request goes out through the bound service when the service connects and
 * again when the page is refreshed. The answer arrives as a local broadcast, and its Stand list
 * replaces the counts map; the cursor is then queried again and the rows rebind. Counts are
 * matched to database rows by stand name, and a row with no match shows dashes.
 */
package sk.quadevia.taxiapp.pages;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.domain.Stand;
import sk.quadevia.taxiapp.messages.MsgStands;
import sk.quadevia.taxiapp.messages.OutgoingMessageUtils;

/**
 * Stanovistia z DB s poctom aut na stanovisti, dnesnym a celkovym poctom (zo spravy stands).
 */
public class PageStands extends MyPage {

	private ListView listView;
	private TextView txtInfo;
	private Cursor mCursorStands;
	/**
	 * Null before onCreatePage and after onDestroyPage; refreshStands relies on that to ignore
	 * broadcasts at those times.
	 */
	private StandsAdapter mAdapter;
	// pocty podla nazvu stanovista, posledna sprava stands
	private HashMap<String, Stand> counts = new HashMap<String, Stand>();

	/**
	 * Each broadcast replaces the whole map, so a stand missing from the latest message falls back
	 * to dashes. A stand named twice keeps its last entry, and a broadcast without the extra
	 * clears all counts.
	 */
	private BroadcastReceiver receiverUpdateStands = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ArrayList<Stand> stands = intent.getParcelableArrayListExtra(MsgStands.EXTRA_STANDS);
			counts.clear();
			if (stands != null) {
				for (Stand stand : stands) counts.put(stand.getName(), stand);
			}
			refreshStands();
		}
	};

	public PageStands(String title, Activity activity) {
		super(title, activity);
		pageId = PAGE_STANDS;
	}

	@Override
	public void onCreatePage() {
		if (!initialiseLayout(R.layout.page_stands)) return;

		txtInfo = (TextView) mLayout.findViewById(R.id.txtInfo);
		listView = (ListView) mLayout.findViewById(R.id.listView);

		mCursorStands = MyApp.mDbHelper.getTableStands().getCursorStands();
		mAdapter = new StandsAdapter(mActivity, mCursorStands);
		listView.setAdapter(mAdapter);
		refreshInfo();
	}

	@Override
	public void onServiceIsConnected() {
		super.onServiceIsConnected();

		// vyziadam stanovistia s poctami aut
		mBoundService.sendMessage(OutgoingMessageUtils.getMessageGetStands(), true);
	}

	@Override
	public void onRefreshPage() {
		super.onRefreshPage();

		if (mBoundService != null) {
			// Skipped while unbound; onServiceIsConnected sends the same request once the service
			// connects.
			mBoundService.sendMessage(OutgoingMessageUtils.getMessageGetStands(), true);
		}
	}

	@Override
	public void onRegisterReceivers() {
		super.onRegisterReceivers();

		// Registered and unregistered in the matching lifecycle hooks. This receiver is the only
		// code that refills counts.
		LocalBroadcastManager.getInstance(mActivity).registerReceiver(receiverUpdateStands,
				new IntentFilter("sk.quadevio.nca.messages.UpdateStands"));
	}

	@Override
	protected void onUnregisterReceivers() {
		super.onUnregisterReceivers();

		LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(receiverUpdateStands);
	}

	@Override
	public void onDestroyPage() {
		if (mCursorStands != null) {
			mCursorStands.close();
		}
		mAdapter = null;

		super.onDestroyPage();
	}

	private void refreshStands() {
		if (mAdapter == null) return;

		// stanovistia mohli byt prave ulozene do DB
		mCursorStands = MyApp.mDbHelper.getTableStands().getCursorStands();
		// changeCursor closes the previous cursor, so only the newest one is left for
		// onDestroyPage to close.
		mAdapter.changeCursor(mCursorStands);
		refreshInfo();
	}

	private void refreshInfo() {
		// The hint shows only when the database holds zero stands; the counts from the message do
		// not affect it.
		txtInfo.setVisibility(mCursorStands.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	private class StandsAdapter extends CursorAdapter {

		public StandsAdapter(Context context, Cursor c) {
			// Passing false turns off automatic requery, so the data reloads only through
			// changeCursor.
			super(context, c, false);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return mInflater.inflate(R.layout.row_stand, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView txtStand = (TextView) view.findViewById(R.id.txtStand);
			TextView txtCars = (TextView) view.findViewById(R.id.txtCars);
			TextView txtToday = (TextView) view.findViewById(R.id.txtToday);

			// A fresh Stand reads the row's columns on each bind. Only its name is used, as the
			// key into counts.
			Stand stand = new Stand();
			stand.fillAttributes(cursor);
			txtStand.setText(stand.getName());

			Stand count = counts.get(stand.getName());
			if (count != null) {
				txtCars.setText(String.valueOf(count.getCars()));
				// Shows today's count and the total, so today 3 and total 12 read "3 / 12".
				txtToday.setText(count.getToday() + " / " + count.getTotal());
			} else {
				txtCars.setText("-");
				txtToday.setText("-");
			}
		}
	}
}
