package sk.quadevia.taxiapp.service.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.service.MyLog;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Raising this triggers onUpgrade on existing installs; each bump needs a matching "oldVersion
	 * <" block there.
	 */
	public static final int DB_VERSION = 13;
	public static final String TABLE_ANDROID_METADATA = "android_metadata";
	public static final Integer LOGIN_PERMISSION_USER = 1;
	public static final String TABLE_CARS = "cars";
	public static final String TABLE_BUFFER = "messages_buffer";
	public static final String TABLE_DRIVERS = "drivers";
	public static final String TABLE_POI = "pou";
	
	private static String DB_NAME = "nca";

	private TableJobs tableJobs;
	private TableDispatchers tableDispatchers;
	private TableInbox tableInbox;
	private TableSent tableSent;
	private TableOrders tableOrders;
	private TableStands tableStands;

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		tableJobs = new TableJobs(this);
		tableDispatchers = new TableDispatchers(this);
		tableInbox = new TableInbox(this);
		tableSent = new TableSent(this);
		tableOrders = new TableOrders(this);
		tableStands = new TableStands(this);
	}

	@Override
	public synchronized void close() {
		// Logged before closing so the message still goes out if closing fails.
		MyApp.mLog.writeln("Zatvaram databazu", MyLog.NONE);
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		MyApp.mLog.writeln("Vytvaram db verzia:" + DB_VERSION, MyLog.INFO);
		createDb(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("DB","onUpgrade");
		MyApp.mLog.writeln("Upgrade db z:" + oldVersion + " na:" + newVersion, MyLog.INFO);

		// riadky v odpocte, musia zacinat podla ostrych porovnani, typu '<'
		// v uvodzovkach

		if (oldVersion < 4) {
			// The steps run in ascending order and each uses a strict '<' test, so a device
			// several versions behind applies every later step in turn, e.g. from 6 it runs steps
			// 7 through 13.
			db.execSQL("ALTER TABLE jobs ADD COLUMN place_from_tts TEXT");
			db.execSQL("ALTER TABLE jobs ADD COLUMN place_to_tts TEXT");
		}
		// Before version 5 the orders table did not exist, so it is created here rather than
		// altered; step 6 then adds a column to it.
		if (oldVersion < 5) {
			// od tohto upgradu je tabulka objednavok v apke
			tableOrders.create(db);
		}

		if (oldVersion < 6) {
			db.execSQL("ALTER TABLE orders ADD COLUMN message TEXT");

		}

		if (oldVersion < 7) {
			db.execSQL("ALTER TABLE jobs ADD COLUMN timeout INTEGER");
		}

		if (oldVersion < 8) {
			// The buffer table is dropped and rebuilt, so any buffered messages are lost on this
			// step; createDb makes the same table for a new database.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_BUFFER);
			db.execSQL("CREATE TABLE " + TABLE_BUFFER + " (" + TableInbox.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"driver_id INTEGER NOT NULL, " +
					"car_id INTEGER NOT NULL, " +
					"date INTEGER NOT NULL," +
					"message TEXT," +
					"note TEXT," +
					"prefix TEXT NOT NULL," +
					"priority INTEGER NOT NULL DEFAULT 2)");
		}

		if (oldVersion < 9) {
			tableStands.drop(db);
			tableStands.create(db);
		}

		if (oldVersion < 10) {
			db.execSQL("ALTER TABLE jobs ADD COLUMN car_count INTEGER DEFAULT -1");
		}

		// Recreating jobs discards its rows along with the columns added by steps 4, 7 and 10, so
		// the new create must already include them for step 13 to be the only later change.
		if (oldVersion < 11) {
			tableJobs.drop(db);
			tableJobs.create(db);
		}

		if (oldVersion < 12) {
			db.execSQL("ALTER TABLE orders ADD COLUMN timeout INTEGER");
		}

		if (oldVersion < 13) {
			db.execSQL("ALTER TABLE jobs ADD COLUMN notfound_click INTEGER DEFAULT 0");
		}
	}

	public void createDb(SQLiteDatabase db) {
		// METADATA
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ANDROID_METADATA);
		db.execSQL("CREATE TABLE " + TABLE_ANDROID_METADATA + " (locale TEXT)");
		db.execSQL("INSERT INTO " + TABLE_ANDROID_METADATA + " VALUES('en_US')");

		// drop tables => create db
		tableDispatchers.drop(db);
		tableJobs.drop(db);
		tableOrders.drop(db);
		tableInbox.drop(db);
		tableSent.drop(db);
		tableStands.drop(db);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DRIVERS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CARS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_BUFFER);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_POI); // POINT OF INTEREST
		
		// create tables
		tableJobs.create(db);
		tableOrders.create(db);
		tableDispatchers.create(db);
		tableInbox.create(db);
		tableSent.create(db);
		tableStands.create(db);
		
		// db for drivers, cars buffer_messages
		db.execSQL("CREATE TABLE " + TABLE_DRIVERS + " (" +
				AbstractTable.COLUMN_ID + " INTEGER NOT NULL UNIQUE," +
				"name TEXT NOT NULL," +
				"pwd TEXT," +
				"permission INTEGER NOT NULL DEFAULT " + 0 + ")");
		db.execSQL("CREATE TABLE " + TABLE_CARS + " (" + 
				AbstractTable.COLUMN_ID + " INTEGER NOT NULL UNIQUE," + 
				"name TEXT NOT NULL," + 
				"permission INTEGER NOT NULL DEFAULT " + 0 + ")");
		// The same buffer table as the step 8 upgrade, priority column included.
		db.execSQL("CREATE TABLE " + TABLE_BUFFER + " (" + TableInbox.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
				"driver_id INTEGER NOT NULL, " + 
				"car_id INTEGER NOT NULL, " + 
				"date INTEGER NOT NULL," +
				"message TEXT," +
				"note TEXT," +
				"prefix TEXT NOT NULL," +
				"priority INTEGER NOT NULL DEFAULT 2)");
		db.execSQL("CREATE TABLE " + TABLE_POI + " (" + 
				AbstractTable.COLUMN_ID + " INTEGER NOT NULL UNIQUE, " +
				"name TEXT," +
				"latitude DOUBLE, " +
				"longitude DOUBLE)");
	}
	
	/**
	 * Push database to external memory
	 */
	public void backup() {
		try {
			File sdCard = Environment.getExternalStorageDirectory();
			File fileTo = new File(sdCard, DB_NAME + ".bak");
			if (!fileTo.exists())
				fileTo.createNewFile();
			// the database file this helper opens
			File fileFrom = MyApp.mContext.getDatabasePath(DB_NAME);
			// Open your local db as the input stream
			InputStream myInput = new FileInputStream(fileFrom);
			// Open the empty db as the output stream
			OutputStream myOutput = new FileOutputStream(fileTo);
			// transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			int length;
			try {
				// read returns -1 at end of stream; a return of 0 would also stop the copy.
				while ((length = myInput.read(buffer)) > 0) {
					myOutput.write(buffer, 0, length);
				}
				myOutput.flush();
			} finally {
				// Close the streams
				myOutput.close();
				myInput.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Any I/O failure is turned into an unchecked Error, so the caller gets no false
			// return to handle.
			throw new Error("Copying Failed");
		}
	}

	/** 
	 * Delete all records in given table
	 * 
	 * @param table - name of table
	 * 
	 * @return number of deleted records
	 */
	public int deleteAll(String table) {
		return getWritableDatabase().delete(table, null, null);
	}

	/** 
	 * Delete record in given table indicated by its id
	 * 
	 * @param table
	 * @param id
	 * @return true if everything goes right
     */
	public boolean delete(String table, long id) {
		// Returns true only when exactly one row was removed; zero or several matching rows both
		// give false.
		return (getWritableDatabase().delete(table, AbstractTable.COLUMN_ID + "=" + id, null) == 1);
	}

	public boolean delete(String table, String column, long id) {
		return (getWritableDatabase().delete(table, column + "=" + id, null) == 1);
	}

	/** 
	 * Insert new record into given table
	 * 
	 * @param table - name of table
	 * @param nullColumnHack - optional
	 * @param values - values to insert
	 * @return row ID of the inserted record
	 * @throws SQLException
	 */
	public long insert(String table, String nullColumnHack, ContentValues values) throws SQLException {
		return getWritableDatabase().insertOrThrow(table, nullColumnHack, values);
	}

	/** 
	 * Update values in database.
	 * <p>Warning! There is no checking whether values object contains different column name
	 * 
	 * @param table - name of table
	 * @param values - should NOT contain values with different column name
	 * @param whereClause - where clause selecting records to update
	 * @return number of updated records
	 */
	public long update(String table, ContentValues values, String whereClause) {
		return getWritableDatabase().update(table, values, whereClause, null);
	}

	/** 
	 * Update selected column with Long value for specified record.
	 * 
	 * @param table - name of table to be used
	 * @param column - name of the column to be updated
	 * @param date - Long value to be put - null will be stored as NULLs
	 * @param idName - name of the column with unique IDs
	 * @param id - value of the unique id
	 * @return true if <b>update was successful</b> or false if:
	 * <p>- update value overed SQL length
	 * <p>- error in SQL sentence
	 * <p>- table missing
	 * <p>- column missing
     */
	public boolean updateDate(String table, String column, Long date, String idName, long id) {
		boolean ret = true;
		ContentValues values = new ContentValues(1);
		if (date != null) {
			values.put(column, date);
		} else {
			values.putNull(column);
		}
		try {
			// Success means no SQLException; an update that matches no row still returns true.
			getWritableDatabase().update(table, values, idName + "=" + id, null);
		} catch (android.database.SQLException e) {
			MyApp.mLog.writeln("Pokus o update datumu.", MyLog.ERROR);
			MyApp.mLog.writeln(e.getMessage(), MyLog.ERROR);
			ret = false;
		}
		return ret;
	}

	/**
	 * Shortcut for tables keyed by the standard _id column.
	 */
	public boolean updateDate(String table, String column, Long date, long id) {
		return updateDate(table, column, date, AbstractTable.COLUMN_ID, id);
	}

	/** 
	 * Select column with string value
	 * 
	 * @param table - name of the table
	 * @param column - name of the column
	 * @param id - _ID
	 * @return string value or null if no such record is found
	 */
	public String getString(String table, String column, long id) {
		String value = null;
		String select = "SELECT " + column + " FROM " + table + " WHERE " + AbstractTable.COLUMN_ID + "=" + id;
		Cursor c = getWritableDatabase().rawQuery(select, null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			// If several rows share the id, only the first row's value is returned; a SQL NULL
			// also comes back as null.
			value = c.getString(c.getColumnIndex(column));
		}
		c.close();
		return value;
	}

	/** 
	 * Cursor over buffered messages with given prefixes, if not all then only for logged in driver and car
	 * 
	 * @return Cursor that contains _ID, message, note, date, prefix
	 */
	public Cursor getCursorBuffer(String[] prefix, boolean all) {
		// prefix must hold at least one element, since prefix[0] is always used; the loop starts
		// at 1 because the first prefix opens the OR chain. For {"A","B"} the filter is (prefix =
		// 'A' OR prefix = 'B').
		String wherePrefix = "";
		for (int i = 1; i < prefix.length; i++)
			wherePrefix += " OR prefix = '" + prefix[i] + "'";
		String select = "SELECT " +
				AbstractTable.COLUMN_ID + ", message, note, date, prefix FROM " + DatabaseHelper.TABLE_BUFFER +
				" WHERE (prefix = '" + prefix[0] + "'" + wherePrefix + ") ";
		if (!all)
			select +=
					"AND car_id = " + MyAppUtils.getLoggedInCar() + " " +
							"AND driver_id = " + MyAppUtils.getLoggedInDriver() + " ";
		// Oldest messages come first and at most 100 are returned per call.
		select += "ORDER BY date ASC LIMIT 100";
		return getWritableDatabase().rawQuery(select, null);
	}

	/** 
	 * Delete records with given prefix from buffer of messages.
	 * 
	 * @param prefix - prefix of messages to delete
     */
	public void deleteMessageFromBuffer(String prefix) {
		// Unlike the queries above, the prefix is passed as a bound argument, so quotes in it need
		// no escaping.
		int count = getWritableDatabase().delete(DatabaseHelper.TABLE_BUFFER, "prefix=?", new String[] {prefix});
		if (count > 0)
			MyApp.mLog.writeln("Vymazal som spravu'" + prefix + "' z buffra. Pocet(" + count + ")", MyLog.NONE);
	}

	/** 
	 * Returns cursor over drivers.
	 * <p>If parameter permission is null, all driver are selected. Otherwise, only drivers with this permission are returned.
	 * <p>Table of drivers consists of columns:
	 * <b><i>_ID, NAME, PERMISSION, PWD</i></b>
	 * 
	 * @param permission - permission to filter by or null for all drivers
	 *            
	 * @return Cursor over table of drivers
     */
	public Cursor getCursorDrivers(Integer permission) {
		String select = "SELECT " + AbstractTable.COLUMN_ID + ", name, permission, pwd ";
		select += "FROM " + DatabaseHelper.TABLE_DRIVERS + " ";
		if (permission != null)
			select += "WHERE permission=" + permission + " ";
		// Higher permissions sort first, then names ignoring case.
		select += "ORDER BY permission DESC, LOWER(name)";
		return getWritableDatabase().rawQuery(select, null);
	}
	
	/** 
	 * Returns cursor over cars.
	 * <p>If parameter permission is null, all cars are selected. Otherwise, only cars with this permission are returned.
	 * <p>Table of cars consists of columns:
	 * <b><i>_ID, NAME, PERMISSION</i></b>
	 * 
	 * @param permission - permission to filter by or null for all cars
	 *            
	 * @return Cursor over table of cars
     */
	public Cursor getCursorCars(Integer permission) {
		String select = "SELECT " + AbstractTable.COLUMN_ID + ", name, permission ";
		select += "FROM " + TABLE_CARS + " ";
		if (permission != null)
			select += "WHERE permission=" + permission + " ";
		select += "ORDER BY permission DESC, LOWER(name)";
		return getWritableDatabase().rawQuery(select, null);
	}

	public String getCarName(long carId) {
		// Returns an empty string, not null, when no car has this id.
		String carName = "";
		String select = "SELECT name ";
		select += "FROM " + TABLE_CARS + " ";
		select += "WHERE " + AbstractTable.COLUMN_ID + "=" + carId;
		Cursor c = getWritableDatabase().rawQuery(select, null);
		c.moveToFirst();
		if (!c.isAfterLast()) {
			carName = c.getString(c.getColumnIndex("name"));
		}
		c.close();
		return carName;
	}
	
	/** Returns cursor over POI table consisting of columns
	 * <p><b><i>_ID, NAME, LATITUDE, LONGITUDE</i></b>
	 */
	public Cursor getCursorPOI() {
		return getWritableDatabase().rawQuery("SELECT " + AbstractTable.COLUMN_ID + ", name" + 
				", latitude" +
				", longitude" +
				" FROM " + TABLE_POI, null);
	}
	
	/**
	 * Return position in cursor for record with specified id. If record is not found,
	 * method return 0
	 * 
	 * @param c - cursor object
	 * @param id - id to search for
	 * @return position of the row with id, or 0 if it was not found
     */
	public static int findPosition(Cursor c, long id) {
		int position = 0;
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			long rowId = c.getLong(c.getColumnIndex(AbstractTable.COLUMN_ID));
			if (id == rowId) {
				position = c.getPosition();
				break;
			}
		}
		return position;
	}

	public TableDispatchers getTableDispatcher() {
		return tableDispatchers;
	}

	public TableJobs getTableJobs() {
		return tableJobs;
	}

	public TableInbox getTableInbox() {
		return tableInbox;
	}

	public TableSent getTableSent() {
		return tableSent;
	}

	public TableOrders getTableOrders() {
		return tableOrders;
	}

	public TableStands getTableStands() {
		return tableStands;
	}
}
