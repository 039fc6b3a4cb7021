package sk.quadevia.taxiapp.messages;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.service.LocalService;
import sk.quadevia.taxiapp.service.MyLog;

/**
 * Parses a vehicle list and, in action, makes the cars table match it. Rows whose IDs are absent
 * are deleted, new IDs are inserted, existing ones are updated, then the update time is saved and
 * a local broadcast is sent. Entries are "id_name" fields between the second field and the
 * notification. doActionInTask returns true, marking the database work as something to run in a
 * task.
 */
public class MsgCarsList implements ISocketMessage {

	public static final String PREFIX = "vehlst";
	private ArrayList<ContentValues> dataDb;
	private String notification;
	
	@Override
	synchronized public boolean parse(String line) {
		boolean parsed = false;
		notification = IncomingMessageUtils.parseSuffix(line);
		if (notification!=null) {
			dataDb = new ArrayList<ContentValues>();
			String[] data = line.split(";");
			// Skips field 0, the prefix, and field 1, and stops before the last field, which holds
			// the notification. "vehlst;x;5_A;9;N1$" gives rows {5,A} and {9,9}.
			for (int i=2; i<data.length-1; i++) {
				String[] car = data[i].split("_");
				ContentValues values = new ContentValues(3);
				if (car.length>0) {
					values.put(BaseColumns._ID, car[0]);
				} else 
					return parsed;
				if (car.length>1) {
					values.put(MsgDispatchersList.COLUMN_NAME, car[1]);
				} else
					values.put(MsgDispatchersList.COLUMN_NAME, car[0]);
				dataDb.add(values);
			}
			parsed = true;
		}
		return parsed;
	}

	@Override
	synchronized public boolean action(LocalService mService) {
		MyApp.mLog.writeln("CARLIST - START", MyLog.NONE);
		SQLiteDatabase mDb = MyApp.mDbHelper.getWritableDatabase();

		// odstranit zaznami, ktore na strane servra neexistuju
		String sWhere = "";
		String[] serverIDs = new String[dataDb.size()];
		for (int i=0; i<dataDb.size(); i++) {
			serverIDs[i] = dataDb.get(i).getAsString(BaseColumns._ID);
			// Builds one "_id<>?" per server ID, joined with AND, so only rows matching none of
			// them are deleted. With an empty list the clause is empty, and SQLiteDatabase.delete
			// then removes every row.
			sWhere += BaseColumns._ID + "<>?";
			if (i<dataDb.size()-1) {
				sWhere += " AND ";
			}
		}
		mDb.delete("cars", sWhere , serverIDs);
		// odstranene
		// overeni ci data uz existuju alebo sa maju len updatnut
		ArrayList<Long> clientIDs = new ArrayList<Long>();
		// Local IDs are read after the deletion, so only surviving rows are updated and the rest
		// are inserted.
		Cursor cursor = mDb.rawQuery("SELECT " + BaseColumns._ID + " FROM " 
				+ "cars", null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			clientIDs.add(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
			cursor.moveToNext();
		}
		cursor.close();
		for (ContentValues data : dataDb) {
			Long carId = data.getAsLong(BaseColumns._ID);
			// The Long from getAsLong is compared by equals against the cursor values. An ID text
			// that cannot be read as a number gives null and is inserted.
			if (!clientIDs.contains(carId)) {
				mDb.insert("cars"
						, MsgDispatchersList.COLUMN_NAME, data);
			} else {
				String[] whereArgs = {String.valueOf(carId)};
				mDb.update("cars", data, BaseColumns._ID + "=?",
						whereArgs);
			}
		}
		// updatnute
		MyAppUtils.saveLastUpdate("app.last_update_cars", MyAppUtils.now());
		MyApp.mLog.writeln("CARLIST - STOP", MyLog.NONE);
		Intent intent = new Intent("sk.quadevio.nca.messages.UpdatCarsListEvent");
		LocalBroadcastManager.getInstance(MyApp.mContext).
			sendBroadcast(intent);
		return true;
	}

	@Override
	synchronized public String getReply() {
		return OutgoingMessageUtils.getMessageNotification(notification);
	}

	@Override
	public boolean doActionInTask() {
		return true;
	}
}
