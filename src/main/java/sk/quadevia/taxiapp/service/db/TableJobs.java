package sk.quadevia.taxiapp.service.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.MyAppUtils;
import sk.quadevia.taxiapp.domain.Job;
import sk.quadevia.taxiapp.service.MyLog;

/**
 * Tabulka zakaziek.
 * 
 *
 */
public class TableJobs extends AbstractTable {

	/**
	 * Nazov
	 */
	public static final String NAME = "jobs";
	/**
	 * Server ID spravy.
	 */
	public static final String COLUMN_MESSAGE_SERVER_ID = "server_id";
	/**
	 * ID dispecera, od ktoreho objednavka pride.
	 */
	public static final String COLUMN_DISPATCHER_ID = "dispatcher_id";
	/**
	 * ID vodica.
	 */
	public static final String COLUMN_DRIVER_ID = "driver_id";
	/**
	 * ID auta.
	 */
	public static final String COLUMN_CAR_ID = "car_id";
	/**
	 * Text spravy.
	 */
	public static final String COLUMN_MESSAGE = "message";
	/**
	 * Adresa odkial ide zakaznik
	 */
	public static final String COLUMN_PLACE_FROM = "place_from";
	/**
	 * Adresa kam ide zakaznik
	 */
	public static final String COLUMN_PLACE_TO = "place_to";
	/**
	 * Server ID objednavky.
	 */
	public static final String COLUMN_JOB_SERVER_ID = "job_id";
	/**
	 * Timeout zakazky.
	 */
	public static final String COLUMN_TIMEOUT = "timeout";
	/**
	 * Zemepisna dlzka miesta odkial
	 */
	public static final String COLUMN_FROM_LONGITUDE = "from_longitude";
	/**
	 * Zemepisna sirka miesta odkial
	 */
	public static final String COLUMN_FROM_LATITUDE = "from_latitude";
	/**
	 * Zemepisna dlzka miesta kam
	 */
	public static final String COLUMN_TO_LONGITUDE = "to_longitude";
	/**
	 * Zemepisna sirka miesta kam
	 */
	public static final String COLUMN_TO_LATITUDE = "to_latitude";
	/**
	 * Datum odoslania
	 */
	public static final String COLUMN_DATE_SENT = "date_sent";
	/**
	 * Datum prijatia na mobile
	 */
	public static final String COLUMN_DATE_RECEIPT = "date_receipt";
	/**
	 * Datum prijatia objednavky vybavitelom
	 */
	public static final String COLUMN_DATE_ACCEPT = "date_accept";
	/**
	 * Datum zamietnutia objednavky vybavitelom
	 */
	public static final String COLUMN_DATE_REJECT = "date_rejected";
	/**
	 * Datum ukoncenia objednavky vybavitelom
	 */
	public static final String COLUMN_DATE_DONE = "date_done";
	/**
	 * Pocet kliknuti 'nenasiel' pre zakazku (predvolene 0).
	 */
	public static final String COLUMN_NOT_FOUND_CLICK = "notfound_click";
	/**
	 * Pocet aut (predvolene -1).
	 */
	public static final String COLUMN_CAR_COUNT = "car_count";
	
	/**
	 * Column order here is the order readers of this cursor get; inserting or moving a name shifts
	 * every later index.
	 */
	private final String SELECT_BASE = "SELECT _id,server_id,job_id,dispatcher_id,driver_id,car_id,message,place_from,place_to,from_longitude,from_latitude,to_longitude,to_latitude,date_sent,date_receipt,date_accept,date_rejected,date_done,timeout, notfound_click, car_count FROM jobs ";
	
	/**
	 * Konstruktor.
	 * 
	 * @param dbHelper databazovy manazer.
	 */
	public TableJobs(DatabaseHelper dbHelper) {
		super(dbHelper);
		tableName = NAME;
	}

	@Override
	public void create(SQLiteDatabase db) {
		// server_id is UNIQUE, so saving a job whose message server ID is already stored fails the
		// insert; deleteJob and updateJob both key on that column.
		String sql = "CREATE TABLE "+NAME+" (_id INTEGER PRIMARY KEY NOT NULL UNIQUE, " 
				+ COLUMN_DISPATCHER_ID+" INTEGER NOT NULL"
				+ ", " + COLUMN_DRIVER_ID+" INTEGER NOT NULL"
				+ ", " + COLUMN_CAR_ID+" INTEGER NOT NULL"
				+ ", " + COLUMN_MESSAGE_SERVER_ID+" INTEGER NOT NULL UNIQUE"
				+ ", " + COLUMN_JOB_SERVER_ID+" INTEGER"
				+ ", " + COLUMN_DATE_SENT+" INTEGER NOT NULL"
				+ ", " + COLUMN_DATE_RECEIPT+" INTEGER"
				+ ", " + COLUMN_DATE_ACCEPT+" INTEGER"
				+ ", " + COLUMN_DATE_REJECT+" INTEGER"
				+ ", " + COLUMN_DATE_DONE+" INTEGER"
				+ ", " + COLUMN_PLACE_FROM+" TEXT"
				+ ", " + COLUMN_PLACE_TO+" TEXT"
				+ ", " + COLUMN_FROM_LATITUDE+" DOUBLE"
				+ ", " + COLUMN_FROM_LONGITUDE+" DOUBLE"
				+ ", " + COLUMN_TO_LATITUDE+" DOUBLE"
				+ ", " + COLUMN_TO_LONGITUDE+" DOUBLE"
				+ ", " + COLUMN_TIMEOUT+" INTEGER"
				+ ", " + COLUMN_NOT_FOUND_CLICK+" INTEGER DEFAULT 0"
				+ ", " + COLUMN_CAR_COUNT+" INTEGER DEFAULT -1"
				+ ", " + COLUMN_MESSAGE+" TEXT"
				+ ")";
		// Runs once when the table is created; a later column change needs drop and create, since
		// this statement is not applied to an existing table.
		db.execSQL(sql);
	}

	@Override
	public void drop(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS "+NAME);
	}

	/**
	 * Vrati kurzor na prijate a neukoncene zakazky prihlaseneho auta.<br/>
	 * Zakazky su vypisane v poradi prijatia na klienta.  
	 * 
	 * @return kurzor.
	 */
	public Cursor getCursorAcceptedJobs() {
		// An accepted job leaves this list once it gets either a reject date or a done date; the
		// logged-in car ID is concatenated into the SQL, so only that car's jobs are returned.
		String sql = SELECT_BASE+"WHERE "+COLUMN_DATE_REJECT+" IS NULL AND "+COLUMN_DATE_DONE+" IS NULL AND "+COLUMN_DATE_ACCEPT+" IS NOT NULL AND "+COLUMN_CAR_ID+" = "+MyAppUtils.getLoggedInCar()
				+" ORDER BY "+COLUMN_DATE_RECEIPT+" ASC";
		// The caller owns the returned cursor and must close it.
		return mDbHelper.getWritableDatabase().rawQuery(sql, null);
	}
	
	/**
	 * Kurzor na najstarsiu neprijatu a nezamietnutu zakazku.
	 * 
	 * @return kurzor.
	 */
	public Cursor getCursorNewJob() {
		// LIMIT 1 returns at most the single oldest pending job by receipt date; an empty cursor
		// means no job is pending for the car.
		String sql = SELECT_BASE+"WHERE "+COLUMN_DATE_ACCEPT+" IS NULL AND "+COLUMN_DATE_REJECT+" IS NULL AND "+COLUMN_CAR_ID+" = "+MyAppUtils.getLoggedInCar()+" "+
				"ORDER BY "+COLUMN_DATE_RECEIPT+" ASC LIMIT 1";
		return mDbHelper.getWritableDatabase().rawQuery(sql, null); 
	}

	/**
	 * Kurzor na neprijate zakazky.
	 * 
	 * @return kurzor.
	 */
	public Cursor getCursorNewJobs() {
		// Only three columns are selected here, so column indexes do not match SELECT_BASE
		// cursors.
		String sql = "SELECT "+COLUMN_MESSAGE_SERVER_ID+", "+COLUMN_JOB_SERVER_ID+", "+COLUMN_DISPATCHER_ID+" FROM "+NAME+" "+
				"WHERE "+COLUMN_DATE_ACCEPT+" IS NULL AND "+COLUMN_DATE_REJECT+" IS NULL "+"AND "+COLUMN_CAR_ID+" = "+MyAppUtils.getLoggedInCar()+" "+
				"ORDER BY "+COLUMN_DATE_RECEIPT;
		return mDbHelper.getWritableDatabase().rawQuery(sql, null); 
	}
	
	/**
	 * Kolko je novych (neakceptovanych) objednavok.
	 * 
	 * @return pocet novych (neakceptovanych) objednavok.
	 */
	public int getNewJobsCount() {
		int ret = 0;
		// Uses the same filter as getCursorNewJobs, so the count matches that cursor's row count.
		String sql = "SELECT COUNT(_id)FROM "+NAME+" "+
				"WHERE "+COLUMN_DATE_ACCEPT+" IS NULL AND "+COLUMN_DATE_REJECT+" IS NULL "+"AND "+COLUMN_CAR_ID+" = "+MyAppUtils.getLoggedInCar();
		Cursor cursor = mDbHelper.getWritableDatabase().rawQuery(sql, null);
		// COUNT always yields one row, so ret stays 0 only when no rows match.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			ret = cursor.getInt(0);
		}
		cursor.close();
		return ret;
	}
	
	/**
	 * Vrati pocet aktualne prevzatych objednavok.
	 * 
	 * @return pocet zakazok.
	 */
	public int getJobCount() {
		int ret = 0;
		// Uses the same filter as getCursorAcceptedJobs, so this count matches that list.
		String sql = "SELECT COUNT(_id)FROM "+NAME+" "+
				"WHERE "+COLUMN_DATE_REJECT
						+ " IS NULL AND "
						+COLUMN_DATE_DONE
						+ " IS NULL AND "
						+COLUMN_DATE_ACCEPT
						+ " IS NOT NULL AND "+COLUMN_CAR_ID+" = "
						+MyAppUtils.getLoggedInCar()+" ";
		Cursor cursor = mDbHelper.getWritableDatabase().rawQuery(sql, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			ret = cursor.getInt(0);
		}
		cursor.close();
		return ret;
	}
	
	/**
	 * Ulozi zakazku do databazy.
	 * 
	 * @param message Zakazka
	 * 
	 * @return ID ulozenej zakazky.
	 */
	public long saveJob(Job message) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_DISPATCHER_ID, message.getDispatcherId());
		values.put(COLUMN_DRIVER_ID, message.getDriverId());
		values.put(COLUMN_CAR_ID, message.getCarId());
		values.put(COLUMN_MESSAGE_SERVER_ID, message.getMessageServerId());
		values.put(COLUMN_MESSAGE, message.getMessage());
		values.put(COLUMN_JOB_SERVER_ID, message.getJobServerId());
		// getAdressFrom() and getAdressTo() must not return null, or saving throws before the
		// insert.
		values.put(COLUMN_PLACE_FROM, message.getAdressFrom().getSource());
		values.put(COLUMN_PLACE_TO, message.getAdressTo().getSource());
		values.put(COLUMN_FROM_LATITUDE, message.getFromLatitude());
		values.put(COLUMN_FROM_LONGITUDE, message.getFromLongitude());
		values.put(COLUMN_TO_LATITUDE, message.getToLatitude());
		values.put(COLUMN_TO_LONGITUDE, message.getToLongitude());
		values.put(COLUMN_DATE_SENT, message.getDateSent());
		values.put(COLUMN_DATE_RECEIPT, message.getDateReceipt());
		values.put(COLUMN_DATE_ACCEPT, message.getDateAccept());
		values.put(COLUMN_DATE_REJECT, message.getDateReject());
		values.put(COLUMN_DATE_DONE, message.getDateDone());

		// timeout, notfound_click and car_count are not written, so they take their column
		// defaults (timeout stays NULL).
		return mDbHelper.insert(NAME, COLUMN_MESSAGE, values);
	}

	/**
	 * Aktualizuje pocet kliknuti 'nenasiel' zakazky v databaze.
	 * 
	 * @param message Zakazka
	 * 
	 * @return vysledok aktualizacie.
	 */
	public long updateJob(Job message) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_NOT_FOUND_CLICK, message.getNotFoundClick());
		
		// Only the click count is written; rows are matched by message server ID, which is unique,
		// so at most one row changes.
		return mDbHelper.update(NAME, values, COLUMN_MESSAGE_SERVER_ID+"="+message.getMessageServerId());
	}

	/**
	 * Vymazanie objednavky
	 * 
	 * @param message Sprava objednavky
	 * 
	 * @return <pre>true</pre> ak vymazanie uspesne.
	 */
	public boolean deleteJob(Job message) {
		return deleteJob(message.getMessageServerId());
	}

	/**
	 * Vymazanie objednavky aj jej stiahnuteho zvukoveho suboru.
	 * 
	 * @param messageServerId server ID spravy objednavky
	 * 
	 * @return <pre>true</pre> ak vymazanie uspesne.
	 */
	public boolean deleteJob(long messageServerId) {
		MyApp.mLog.writeln("Vymazavam zakazku server ID: "+messageServerId, MyLog.NONE);
		// The downloaded audio is named after the message server ID, for example ID 42 maps to
		// 42.mp3 in the downloads folder; it is removed before the row so no orphan file is left
		// when the row is gone.
		File s = new File(MyApp.PATH_DOWNLOADS+messageServerId+".mp3");
		if (s.exists()) {
			s.delete();
		}
		// Goes through MyApp.mDbHelper rather than the helper passed to the constructor.
		return MyApp.mDbHelper.delete(TableJobs.NAME, TableJobs.COLUMN_MESSAGE_SERVER_ID, messageServerId);
	}
}
