package sk.quadevia.taxiapp.service.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base for per-table helpers: subclasses set tableName in their constructor and reach the database
 * only through the shared DatabaseHelper.
 */
public abstract class AbstractTable implements ISqlTable {

	public static final String COLUMN_ID = "_id";

	protected DatabaseHelper mDbHelper;
	protected String tableName;

	public AbstractTable(DatabaseHelper mDatabaseHelper) {
		mDbHelper = mDatabaseHelper;
	}

	/**
	 * Checks whether table contains record specified by its id
	 * 
	 * @param column - name of column with unique ids
	 * @param id - id of the value
     * @return true if it is, false otherwise
     */
	public boolean hasId(String column, long id) {
		// The id is concatenated as a number and column and tableName go in unquoted, so column
		// must be a real column name and a subclass must set tableName before this is called.
		String select = "SELECT " + column + " FROM " + tableName + " WHERE " + column + "=" + id;
		Cursor c = mDbHelper.getReadableDatabase().rawQuery(select, null);
		boolean hasRows = (c.getCount() > 0);
		c.close();
		return hasRows;
	}

	@Override
	public abstract void create(SQLiteDatabase db);

	@Override
	public abstract void drop(SQLiteDatabase db);

}
