/*
 * Builds the settings menu from the static ITEMS table, where each row is {item type, title
 * string, icon}, headers included. PreferencesAdapter renders the table row for row. A click maps
 * its position back to ITEMS to get the item type, and onItemSelected turns that type into an
 * action: it starts a settings activity, runs the configuration download or opens the log.
 */
package sk.quadevia.taxiapp.pages;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import sk.quadevia.taxiapp.IMainActivity;
import sk.quadevia.taxiapp.R;
import sk.quadevia.taxiapp.activities.LockActivity;
import sk.quadevia.taxiapp.activities.LogActivity;
import sk.quadevia.taxiapp.activities.PrefConnectionActivity;
import sk.quadevia.taxiapp.activities.PrefManagerActivity;
import sk.quadevia.taxiapp.activities.PrefOthersActivity;
import sk.quadevia.taxiapp.ftp.DownloadCfgAsyncTask;

/**
 * Menu nastaveni. Stranku hostuje MainActivity aj PrefActivity, preto tu nie je btnExit
 * ani pretypovanie na IMainActivity mimo MainActivity.
 */
public class PagePreferences extends MyPage {

	/**
	 * Item types are kept in column 0 of ITEMS. ITEM_HEADER marks a section title, and each other
	 * value selects one branch in onItemSelected.
	 */
	private static final int ITEM_HEADER = 0;
	private static final int ITEM_CONNECTION = 1;
	private static final int ITEM_OTHERS = 2;
	private static final int ITEM_MANAGER = 3;
	private static final int ITEM_DOWNLOAD_CFG = 4;
	private static final int ITEM_LOG = 5;
	private static final int ITEM_LOCK = 6;

	// {typ polozky, nazov, ikona}
	private static final int[][] ITEMS = {
		{ITEM_HEADER, R.string.preferences, 0},
		{ITEM_CONNECTION, R.string.preferences_connection, R.drawable.ic_connection},
		{ITEM_OTHERS, R.string.others, R.drawable.ic_ui},
		{ITEM_MANAGER, R.string.saved_preferences, R.drawable.ic_save},
		{ITEM_DOWNLOAD_CFG, R.string.getpreffromftpp, R.drawable.ic_update},
		{ITEM_HEADER, R.string.functions, 0},
		{ITEM_LOG, R.string.app_log, R.drawable.ic_log},
		{ITEM_LOCK, R.string.info, R.drawable.ic_lock},
	};

	private ListView listView;

	public PagePreferences(String title, Activity activity) {
		super(title, activity);
		pageId = PAGE_PREFERENCES;
	}

	@Override
	public void onCreatePage() {
		if (!initialiseLayout(R.layout.page_preferences)) return;

		listView = (ListView) mLayout.findViewById(R.id.listView);
		listView.setAdapter(new PreferencesAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position equals the ITEMS index because the adapter shows the table row for
				// row, with nothing added or skipped.
				onItemSelected(ITEMS[position][0]);
			}
		});
	}

	private void onItemSelected(int item) {
		switch (item) {
		case ITEM_CONNECTION:
			mActivity.startActivity(new Intent(mActivity, PrefConnectionActivity.class));
			break;
		case ITEM_OTHERS:
			mActivity.startActivity(new Intent(mActivity, PrefOthersActivity.class));
			break;
		case ITEM_MANAGER:
			mActivity.startActivity(new Intent(mActivity, PrefManagerActivity.class));
			break;
		case ITEM_DOWNLOAD_CFG:
			// A new task is created each time, because an AsyncTask instance can be executed only
			// once.
			new DownloadCfgAsyncTask().execute();
			break;
		case ITEM_LOG:
			// v hlavnej aktivite ako stranka logu, inak ako samostatna obrazovka
			if (mActivity instanceof IMainActivity) {
				openPage(PAGE_LOG, null);
			} else {
				mActivity.startActivity(new Intent(mActivity, LogActivity.class));
			}
			break;
		case ITEM_LOCK:
			mActivity.startActivity(new Intent(mActivity, LockActivity.class));
			break;
		default:
			break;
		}
	}

	private class PreferencesAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Header rows count too, so the eight table rows give eight list positions.
			return ITEMS.length;
		}

		@Override
		public Object getItem(int position) {
			return ITEMS[position];
		}

		@Override
		public long getItemId(int position) {
			// The id is the item type, so both headers share id 0 and ids are not unique.
			return ITEMS[position][0];
		}

		@Override
		public int getViewTypeCount() {
			// Two view types keep recycling apart: ListView hands getView only a convertView of
			// the same type, so a header layout is never reused for an entry row, or the other way
			// round.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Headers get type 1 and entries type 0; every value must stay below getViewTypeCount.
			return ITEMS[position][0] == ITEM_HEADER ? 1 : 0;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// False makes ListView ask isEnabled for each row, which turns header rows into
			// separators that cannot be clicked.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return ITEMS[position][0] != ITEM_HEADER;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int[] item = ITEMS[position];
			View view = convertView;

			// Both branches reuse convertView as it is, since getItemViewType guarantees it came
			// from the matching layout. The title is set on every call because a recycled row
			// still carries the previous row's text.
			if (item[0] == ITEM_HEADER) {
				// hlavicka skupiny
				if (view == null) view = mInflater.inflate(R.layout.row_preference2, parent, false);
			} else {
				// Only entry rows show column 2 as an icon; the 0 in the headers' icon column is
				// never read.
				if (view == null) view = mInflater.inflate(R.layout.row_preference, parent, false);
				((ImageView) view.findViewById(R.id.imgIcon)).setImageResource(item[2]);
			}
			((TextView) view.findViewById(R.id.txtTitle)).setText(item[1]);

			return view;
		}
	}
}
