/*
 * Keeps taxi stands, each with a unique server ID, a position, a radius and an optional name, and
 * reads the whole table back as a list of Stand objects built by fillAttributes from a cursor.
 */
package sk.quadevia.taxiapp.service.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import sk.quadevia.taxiapp.domain.Stand;

/**
 * Tabulka stanovist
 * 
 *
 */
public class TableStands extends AbstractTable {
	
	/**
	 * Nazov
	 */
	public static final String NAME = "stands";
	public static final String COLUMN_SERVER_ID = "serverid";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_LATITUDE = "lat";
	public static final String COLUMN_LONGITUDE = "lng";
	public static final String COLUMN_RADIUS = "radius";

	/**
	 * Konstruktor.
	 * 
	 * @param dbHelper databazovy manazer.
	 */
	public TableStands(DatabaseHelper dbHelper) {
		super(dbHelper);
		tableName = NAME;
	}

	@Override
	public void create(SQLiteDatabase db) {
		// serverid is UNIQUE, so a stand with the same server ID cannot be inserted twice; lat,
		// lng and radius are required while name may be NULL.
		String sql = "CREATE TABLE "+NAME+" (" 
				+ "_id INTEGER PRIMARY KEY NOT NULL UNIQUE"
				+ ", " + COLUMN_SERVER_ID+" INTEGER NOT NULL UNIQUE"
				+ ", " + COLUMN_LATITUDE+" DOUBLE NOT NULL"
				+ ", " + COLUMN_LONGITUDE+" DOUBLE NOT NULL"
				+ ", " + COLUMN_RADIUS+" DOUBLE NOT NULL"
				+ ", " + COLUMN_NAME+" TEXT"
				+ ")";
		db.execSQL(sql);
	}

	@Override
	public void drop(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS "+NAME);
	}

	/**
	 * Vrati kurzor na stanovistia
	 * 
	 * @return kurzor stanovist
	 */
	public synchronized Cursor getCursorStands() {
		// Selects every stand in the column order _id, serverid, lat, lng, radius, name;
		// synchronized makes calls on the same table object run one at a time.
		String sql = "SELECT _id, serverid, lat, lng, radius, name FROM "+NAME;
		return mDbHelper.getWritableDatabase().rawQuery(sql, null);
	}

	/**
	 * Vrati zoznam stanovist
	 * 
	 * @return zoznam stanovist
	 */
	public ArrayList<Stand> getStands() {
		ArrayList<Stand> ret = new ArrayList<>();
		
		Cursor cursor = getCursorStands();
		// On an empty table moveToFirst leaves the cursor after the last row, so the loop does not
		// run and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Stand stand = new Stand();
			stand.fillAttributes(cursor);
			stand.toString();
			ret.add(stand);
			cursor.moveToNext();
		}
		cursor.close();
		return ret;
	}

}
