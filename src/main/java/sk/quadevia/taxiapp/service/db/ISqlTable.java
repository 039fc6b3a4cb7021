package sk.quadevia.taxiapp.service.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Interface for SQL tables used in application database
 * 
 */
public interface ISqlTable {

	/**
	 * Must not fail when the table is absent, since createDb and onUpgrade call it before create
	 * on fresh or partly built databases.
	 */
	void drop(SQLiteDatabase db);

	/**
	 * Assumes the table does not exist yet; callers drop it first.
	 */
	void create(SQLiteDatabase db);
	
}
