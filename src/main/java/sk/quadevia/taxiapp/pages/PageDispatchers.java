/*
 * List of dispatchers from the local table, with an online marker on each one the server reports.
 * When the service connects, the page asks for the online dispatchers. The reply arrives as a
 * local broadcast that replaces the set of online ids and redraws the rows. Tapping a row opens
 * the compose page and passes the dispatcher id to it through the pager adapter's onActivityResult
 * with REQUEST_GET_DISPATCHERS.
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
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashSet;

import sk.quadevia.taxiapp.IMainActivity;
import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.activities.MainActivity;
import sk.quadevia.taxiapp.messages.MsgOnlineDispatchers;
import sk.quadevia.taxiapp.messages.OutgoingMessageUtils;
import sk.quadevia.taxiapp.service.db.TableDispatchers;

/**
 * Zoznam dispecerov, online dispeceri su oznaceni. Vybrany dispecer sa vrati strankam
 * ako vysledok REQUEST_GET_DISPATCHERS a otvori sa nova sprava.
 */
public class PageDispatchers extends MyPage {

	public static final String EXTRA_DISPATCHER_ID = "dispatcher_id";

	private ListView listView;
	private TextView txtInfo;
	private Cursor mCursorDispatchers;
	private DispatchersAdapter mAdapter;
	/**
	 * Read by bindView and replaced by the receiver, both on the main thread; it holds only the
	 * ids from the latest broadcast.
	 */
	private HashSet<Long> onlineIds = new HashSet<Long>();

	private BroadcastReceiver receiverOnlineDispatchers = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			long[] ids = intent.getLongArrayExtra(MsgOnlineDispatchers.EXTRA_ONLINE_IDS);
			// The set is cleared first, so a broadcast without ids marks every dispatcher offline.
			onlineIds.clear();
			if (ids != null) {
				// nulove polozky na okrajoch pola nie su dispeceri
				for (long id : ids) if (id != 0) onlineIds.add(id);
			}
			// mAdapter is null before onCreatePage and after onDestroyPage, so a late broadcast
			// only updates the set.
			if (mAdapter != null) mAdapter.notifyDataSetChanged();
		}
	};

	public PageDispatchers(String title, Activity activity) {
		super(title, activity);
		pageId = PAGE_DISPATCHERS;
	}

	@Override
	public void onCreatePage() {
		if (!initialiseLayout(R.layout.dispatchers)) return;

		txtInfo = (TextView) mLayout.findViewById(R.id.txtInfo);
		listView = (ListView) mLayout.findViewById(R.id.listView);

		mCursorDispatchers = MyApp.mDbHelper.getTableDispatcher().getCursorDispatchers();
		mAdapter = new DispatchersAdapter(mActivity, mCursorDispatchers);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// id is the cursor row id that the adapter reports for the tapped row.
				selectDispatcher(id);
			}
		});

		// The info text is shown only when the table holds no dispatchers.
		txtInfo.setVisibility(mCursorDispatchers.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onServiceIsConnected() {
		super.onServiceIsConnected();

		// vyziadam zoznam online dispecerov (odpoved ond)
		mBoundService.sendMessage(OutgoingMessageUtils.MESSAGE_ONLINE_DISPATCHERS, true);
	}

	@Override
	public void onRegisterReceivers() {
		super.onRegisterReceivers();

		LocalBroadcastManager.getInstance(mActivity).registerReceiver(receiverOnlineDispatchers,
				new IntentFilter("sk.quadevio.nca.messages.UpdateOnlineDispatchersEvent"));
	}

	@Override
	protected void onUnregisterReceivers() {
		super.onUnregisterReceivers();

		LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(receiverOnlineDispatchers);
	}

	@Override
	public void onDestroyPage() {
		if (mCursorDispatchers != null) {
			mCursorDispatchers.close();
		}
		mAdapter = null;

		super.onDestroyPage();
	}

	private void selectDispatcher(long dispatcherId) {
		// PageComposeMessage reads this same extra key and selects the spinner row with the
		// matching id.
		Intent result = new Intent();
		result.putExtra(EXTRA_DISPATCHER_ID, dispatcherId);

		// otvorim novu spravu a vratim jej vybraneho dispecera
		openPage(PAGE_COMPOSE_MESSAGE, null);
		((IMainActivity) mActivity).getPagerAdapter().onActivityResult(
				MainActivity.REQUEST_GET_DISPATCHERS, Activity.RESULT_OK, result);
	}

	private class DispatchersAdapter extends CursorAdapter {

		public DispatchersAdapter(Context context, Cursor c) {
			// With autoRequery false, the cursor is not requeried on content changes, and rows
			// redraw only through notifyDataSetChanged.
			super(context, c, false);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return mInflater.inflate(R.layout.row_dispatcher, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView txtName = (TextView) view.findViewById(R.id.txtName);
			TextView txtOnline = (TextView) view.findViewById(R.id.txtOnline);

			long id = cursor.getLong(cursor.getColumnIndex(TableDispatchers.COLUMN_ID));
			txtName.setText(cursor.getString(cursor.getColumnIndex(TableDispatchers.COLUMN_NAME)));

			// Both visibilities are set because row views are recycled. INVISIBLE rather than GONE
			// keeps the marker's space in the row.
			txtOnline.setVisibility(onlineIds.contains(id) ? View.VISIBLE : View.INVISIBLE);
		}
	}
}
