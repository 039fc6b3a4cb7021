/*
 * Stores messages received from the server and reads them for the logged-in driver and car.
 * DatabaseHelper calls create and drop when it builds or upgrades the database. Each query matches
 * a message addressed to either the logged-in car or the logged-in driver, and treats a NULL
 * date_read as unread. The two cursor queries also join each message to its dispatcher's name.
 */
package sk.quadevia.taxiapp.service.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import sk.quadevia.taxiapp.MyAppUtils;

public class TableInbox extends AbstractTable {

	public static final String NAME = "messages_inbox";

	public static final String COLUMN_DISPATCHER_ID = "dispatcher_id";
	public static final String COLUMN_DRIVER_ID = "driver_id";
	public static final String COLUMN_CAR_ID = "car_id";
	/** ID spravy zo servera */
	public static final String COLUMN_MESSAGE_SERVER_ID = "server_id";
	/** stringove data */
	public static final String COLUMN_MESSAGE = "message";
	/** Datum, kedy bola sprava odoslana */
	public static final String COLUMN_DATE_SENT = "date_sent";
	/** Datum, kedy sprava dorazila */
	public static final String COLUMN_DATE_RECEIPT = "date_receipt";
	/** Datum, kedy bola sprava precitana; NULL ak este nebola precitana */
	public static final String COLUMN_DATE_READ = "date_read";
	/** Datum odpovede na spravu */
	public static final String COLUMN_DATE_REPLY = "date_reply";

	public TableInbox(DatabaseHelper mDatabaseHelper) {
		super(mDatabaseHelper);
		tableName = NAME;
	}

	@Override
	public void drop(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + NAME);
	}

	@Override
	public void create(SQLiteDatabase db) {
		// server_id is UNIQUE, so inserting the same server message a second time fails on the
		// constraint instead of adding a duplicate row.
		db.execSQL("CREATE TABLE " + NAME + " (" +
				AbstractTable.COLUMN_ID + " INTEGER PRIMARY KEY NOT NULL UNIQUE, " +
				COLUMN_DISPATCHER_ID + " INTEGER NOT NULL, " +
				COLUMN_DRIVER_ID + " INTEGER NOT NULL, " +
				COLUMN_CAR_ID + " INTEGER NOT NULL, " +
				COLUMN_MESSAGE_SERVER_ID + " INTEGER NOT NULL UNIQUE, " +
				COLUMN_DATE_SENT + " INTEGER NOT NULL, " +
				COLUMN_DATE_RECEIPT + " INTEGER, " +
				COLUMN_DATE_REPLY + " INTEGER, " +
				COLUMN_DATE_READ + " INTEGER," +
				COLUMN_MESSAGE + " TEXT)");
	}


	/**
	 * @return Cursor of _ID, message, dispatcher_id, server_id, date_sent, date_receipt, dispatcher name
	 */
	public Cursor getCursorUnreadMessages() {
		// The comma join is an inner join, so a message whose dispatcher_id has no row in
		// dispatchers is left out. Rows come oldest receipt first, capped at 100.
		String select = "SELECT a." + AbstractTable.COLUMN_ID + ", a." + COLUMN_MESSAGE + ", a." + COLUMN_DISPATCHER_ID +
				", a." + COLUMN_MESSAGE_SERVER_ID +	", a." + COLUMN_DATE_SENT + ", a." + COLUMN_DATE_RECEIPT + ", b." + TableDispatchers.COLUMN_NAME +
				" FROM " + NAME + " a, " +	TableDispatchers.NAME + " b WHERE (a." + COLUMN_DISPATCHER_ID + " = b." + COLUMN_ID +
				") AND a." + COLUMN_DATE_READ + " IS NULL AND (a." + COLUMN_CAR_ID + "=" + MyAppUtils.getLoggedInCar() +
				" OR " + "a." + COLUMN_DRIVER_ID + "=" + MyAppUtils.getLoggedInDriver() + ") ORDER BY a." + COLUMN_DATE_RECEIPT + " ASC LIMIT 100";
		return mDbHelper.getWritableDatabase().rawQuery(select, null);
	}

	/**
	 * @return Cursor of _ID, message, dispatcher_id, server_id, date_sent, date_receipt, date_read, dispatcher name
	 */
	public Cursor getCursorMessages() {
		// Uses the same join and car-or-driver filter as the unread query but keeps read messages
		// too. It lists the newest receipt first and has no row limit.
		String select = "SELECT a." + AbstractTable.COLUMN_ID + ", a." + COLUMN_MESSAGE + ", a." + COLUMN_DISPATCHER_ID +
				", a." + COLUMN_MESSAGE_SERVER_ID +	", a." + COLUMN_DATE_SENT + ", a." + COLUMN_DATE_RECEIPT + ", a." + COLUMN_DATE_READ + ", b." + TableDispatchers.COLUMN_NAME +
				" FROM " + NAME + " a, " +	TableDispatchers.NAME + " b WHERE (a." + COLUMN_DISPATCHER_ID + " = b." + COLUMN_ID +
				") AND (a." + COLUMN_CAR_ID + "=" + MyAppUtils.getLoggedInCar() + " OR " + "a." + COLUMN_DRIVER_ID + "=" +
				MyAppUtils.getLoggedInDriver() + ") ORDER BY a." + COLUMN_DATE_RECEIPT + " DESC";
		return mDbHelper.getWritableDatabase().rawQuery(select, null);
	}
	
	/** Get number of remaining unread messages in inbox only for logged in driver and car
	 * 
	 * @return number of unread messages in selected database
	 */
	public int getUnreadMessageCount() {
		int count = 0;
		// Applies the same unread and car-or-driver rule as getCursorUnreadMessages but without
		// the dispatcher join. A message whose dispatcher is missing is therefore counted here but
		// not listed there.
		String select = "SELECT COUNT(" + AbstractTable.COLUMN_ID +")" +
				"FROM " + NAME + " " +
				"WHERE " + COLUMN_DATE_READ + " IS NULL AND " +
				"(" + COLUMN_CAR_ID + " = " + MyAppUtils.getLoggedInCar() + " OR " +
				COLUMN_DRIVER_ID + " = " + MyAppUtils.getLoggedInDriver() + ")";
		Cursor c = mDbHelper.getWritableDatabase().rawQuery(select, null);
		// An aggregate without GROUP BY returns one row, so the count is read from column 0. The
		// value stays 0 only if no row comes back.
		if (c.getCount() > 0) {
			c.moveToFirst();
			count = c.getInt(0);
		}
		c.close();
		return count;
	}

}
