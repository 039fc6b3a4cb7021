/*
 * Replaces the stored list of locations with one sent by the server in a "loclst" message. parse
 * turns each '_'-separated item into a ContentValues row. action, run after a successful parse,
 * empties the "pou" table, inserts those rows and records the update time. doActionInTask returns
 * true for this handler.
 */
package sk.quadevia.taxiapp.messages;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.service.LocalService;

public class MsgLocationsList implements ISocketMessage {

	public static final String PREFIX = "loclst";
	private ArrayList<ContentValues> dataDb;
	private String notification;

	@Override
	public synchronized boolean parse(String serverMessage) {
		boolean ret = false;
		if (null == (notification = IncomingMessageUtils.parseSuffix(serverMessage))) {
			return false;
		} else {
			dataDb =  new ArrayList<ContentValues>();
			String[] loc = serverMessage.split(";");
			// Fields 0 and 1 and the last field are skipped. For example,
			// "loclst;n;1_A_48,1_17,2;s" yields one item with id 1, name A, latitude "48.1" and
			// longitude "17.2".
			for (int j = 2; j < loc.length - 1; j++) {
				String[] tmp = loc[j].split("_");
				ContentValues values = new ContentValues(4);
				// An item needs all four parts; a shorter one fails the whole list.
				if (tmp.length > 3) {
					values.put("_id", tmp[0]);
					values.put("name", tmp[1]);
					// Decimal commas become points, so "48,1" is stored as "48.1".
					values.put("latitude", tmp[2].replace(",", "."));
					values.put("longitude", tmp[3].replace(",", "."));
					dataDb.add(values);
				} else { // chybne data z operacneho systemu
					return ret;
				}
			}
			ret = true;
		}
		return ret;
	}

	@Override
	public synchronized boolean action(LocalService service) {
		SQLiteDatabase mDb = MyApp.mDbHelper.getWritableDatabase();
		// vymaz
		mDb.delete("pou", "", null);
		// naplnenie db
		for (ContentValues values : dataDb) {
			mDb.insert("pou", "name", values);
		}
		// ulozenie casu aktualizacie
		MyAppUtils.saveLastUpdate("app.last_update_location", MyAppUtils.now());

		return true;
	}

	@Override
	public synchronized String getReply(){
		return OutgoingMessageUtils.getMessageNotification(notification);
	}

	@Override
	public boolean doActionInTask() {
		return true;
	}

}
