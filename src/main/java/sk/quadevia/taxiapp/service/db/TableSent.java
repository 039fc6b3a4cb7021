/*
 * Records messages the driver sends to dispatchers, stamping each new row with the logged-in
 * driver and car, the current time, and the last known position and speed. Reads join with the
 * dispatchers table to add the dispatcher's name: the list is limited to the logged-in car and
 * driver and ordered newest first, and a single message is looked up by its server ID.
 */
package sk.quadevia.taxiapp.service.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;

import sk.quadevia.taxiapp.MyAppUtils;

/**
 * Tabulka odoslanych sprav.
 * 
 *
 */
public class TableSent extends AbstractTable {

	public static final String NAME = "messages_sent";
	public static final String COLUMN_DISPATCHER_ID = "dispatcher_id";
	public static final String COLUMN_DRIVER_ID = "driver_id";
	public static final String COLUMN_CAR_ID = "car_id";
	public static final String COLUMN_MESSAGE_INBOX_ID = "inbox_id";
	/**
	 * saveMessage does not fill server_id or date_receipt, so both are NULL in a newly saved row.
	 */
	public static final String COLUMN_MESSAGE_SERVER_ID = "server_id";
	public static final String COLUMN_DATE_SENT = "date_sent";
	public static final String COLUMN_DATE_RECEIPT = "date_receipt";
	public static final String COLUMN_MESSAGE = "message";
	public static final String COLUMN_LONGITUDE = "longitude";
	public static final String COLUMN_LATITUDE = "latitude";
	public static final String COLUMN_SPEED = "speed";
	
	/**
	 * Konstruktor.
	 * 
	 * @param dbHelper databazovy manazer.
	 */
	public TableSent(DatabaseHelper dbHelper) {
		super(dbHelper);
		tableName = NAME;
	}

	@Override
	public void create(SQLiteDatabase db) {
		// The message column is declared CHAR, which SQLite stores with TEXT affinity; inbox_id is
		// nullable because a message need not answer an inbox entry.
		db.execSQL("CREATE TABLE "+NAME+" (_id INTEGER PRIMARY KEY NOT NULL UNIQUE, " 
				+ COLUMN_DISPATCHER_ID+" INTEGER NOT NULL"
				+ ", " + COLUMN_DRIVER_ID+" INTEGER NOT NULL"
				+ ", " + COLUMN_CAR_ID+" INTEGER NOT NULL"
				+ ", " + COLUMN_MESSAGE_INBOX_ID+" INTEGER"
				+ ", " + COLUMN_MESSAGE_SERVER_ID+" INTEGER"
				+ ", " + COLUMN_DATE_SENT+" INTEGER NOT NULL"
				+ ", " + COLUMN_DATE_RECEIPT+" INTEGER"
				+ ", " + COLUMN_LONGITUDE+" DOUBLE"
				+ ", " + COLUMN_LATITUDE+" DOUBLE"
				+ ", " + COLUMN_SPEED+" FLOAT"
				+ ", " + COLUMN_MESSAGE+" CHAR"
				+ ")");
	}

	@Override
	public void drop(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS "+NAME);
	}

	/**
	 * Vrati kurzor na odoslane spravy prihlaseneho vodica.
	 * 
	 * @return kurzor na odoslane spravy prihlaseneho vodica.
	 */
	public Cursor getCursorSentMessages() {
		// Both car_id and driver_id must match the logged-in values, and date_sent DESC puts the
		// most recent message first.
		String sql = "SELECT a._id, a.message, a.date_sent, a.date_receipt, b.name FROM "+NAME+" a, dispatchers b WHERE (a.dispatcher_id = b._id) AND a.car_id = "+MyAppUtils.getLoggedInCar()+" AND a.driver_id = "+MyAppUtils.getLoggedInDriver()+" ORDER BY a.date_sent DESC";
		return mDbHelper.getWritableDatabase().rawQuery(sql, null);
	}

	/**
	 * Vrati kurzor na odoslanu spravu so zadanym server ID.
	 * 
	 * @param id server ID spravy
	 * @return kurzor na odoslanu spravu.
	 */
	public Cursor getCursorSentMessage(long id) {
		// The cursor is returned unmoved and unfiltered by car or driver, so the caller must
		// position it before reading.
		String sql = "SELECT a.message, a.date_sent, a.date_receipt, b.name FROM "+NAME+" a, dispatchers b WHERE (a.dispatcher_id = b._id) AND server_id = "+id;
		return mDbHelper.getWritableDatabase().rawQuery(sql, null);
	}

	/**
	 * Ulozi info o sprave do databazy.
	 * 
	 * @param dispatcherId dispatcher ID
	 * @param inboxId sprava v inbox ID
	 * @param message sprava
	 * @return ID spravy v databaze alebo -1 pri chybe SQL
	 */
	public long saveMessage(long dispatcherId, Long inboxId, String message) {
		// Stays -1 when the insert throws SQLException, which is caught and logged below.
		long ret = -1;
		
		Location l = MyAppUtils.getLastLocation();

		// Capacity 9 matches eight fixed values plus the optional inbox_id.
		ContentValues values = new ContentValues(9);
		
		values.put(COLUMN_DISPATCHER_ID, dispatcherId);
		values.put(COLUMN_DRIVER_ID, MyAppUtils.getLoggedInDriver());
		values.put(COLUMN_CAR_ID, MyAppUtils.getLoggedInCar());
		values.put(COLUMN_DATE_SENT, MyAppUtils.now());
		values.put(COLUMN_LONGITUDE, l.getLongitude());
		values.put(COLUMN_LATITUDE, l.getLatitude());
		values.put(COLUMN_SPEED, l.getSpeed());
		values.put(COLUMN_MESSAGE, message);
		// When inboxId is null the column is left out and stays NULL in the row.
		if (inboxId != null) {
			values.put(COLUMN_MESSAGE_INBOX_ID, inboxId);
		}
		try {
			ret = mDbHelper.insert(NAME, TableSent.COLUMN_MESSAGE, values);
		} catch (SQLException ex) {
			Log.e("sendMessage", ex.getMessage());
		}
		return ret;
	}

}
