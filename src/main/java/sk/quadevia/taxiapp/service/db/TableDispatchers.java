/*
 * Holds the dispatchers table, a numeric id with a name. DatabaseHelper calls create and drop when
 * it builds or upgrades the database, and the two queries read the table through the helper's
 * writable connection, one for a name-sorted list and one for a single name.
 */
package sk.quadevia.taxiapp.service.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import sk.quadevia.taxiapp.MyApp;
import sk.quadevia.taxiapp.R;

public class TableDispatchers extends AbstractTable {

	public static final String NAME = "dispatchers";
	public static final String COLUMN_NAME = "name";

	public TableDispatchers(DatabaseHelper mDatabaseHelper) {
		super(mDatabaseHelper);
		tableName = NAME;
	}

	@Override
	public void drop(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + NAME);
	}

	@Override
	public void create(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + NAME + " (" +
				COLUMN_ID + " INTEGER NOT NULL UNIQUE," +
				COLUMN_NAME + " TEXT NOT NULL)");
	}

	/**
	 * The sort uses LOWER, so names are ordered case-insensitively.
	 */
	public Cursor getCursorDispatchers() {
		String select = "SELECT " + COLUMN_ID + ", " + COLUMN_NAME + " FROM " + NAME +
				" ORDER BY LOWER(" + COLUMN_NAME + ") ASC";
		return mDbHelper.getWritableDatabase().rawQuery(select, null);
	}

	public String getName(long id) {
		String select = "SELECT " + COLUMN_NAME + " FROM " + NAME + " WHERE " + COLUMN_ID + "=" + id;
		Cursor c = mDbHelper.getWritableDatabase().rawQuery(select, null);
		// Starts from the localized undefined text, so an unknown id yields that text rather than
		// null.
		String name = MyApp.mContext.getText(R.string.undefined).toString();
		if (c.getCount() > 0) {
			c.moveToFirst();
			name = c.getString(0);
		}
		c.close();
		return name;
	}
}
