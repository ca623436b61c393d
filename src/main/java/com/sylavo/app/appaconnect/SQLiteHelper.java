/*
 * Opens the app's SQLite file and hands out one shared writable connection. On first use it
 * creates the instrument, record-list and reading tables from the schema strings in SQLiteDAO, and
 * it upgrades version-1 files in place.
 */
package com.sylavo.app.appaconnect;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteHelper extends SQLiteOpenHelper
{
	private static final String DB_NAME= "MySQLite.db";
	private static final int DB_VERSION= 2;
	
	private static SQLiteDatabase database= null;

	public SQLiteHelper(Context context)
	{
		super(context, DB_NAME, null, DB_VERSION);
	}

	public SQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
	{
		super(context, name, factory, version);
	}

	public static SQLiteDatabase getDatabase(Context context)
	{
		// A closed connection, for example after SQLiteDAO.close, is replaced by opening the file
		// again.
		if (database == null || !database.isOpen())
			database= (new SQLiteHelper(context)).getWritableDatabase();

		return database;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
        db.execSQL(SQLiteDAO.INSTRUMENT_TABLE_CREATE_SQL_STRING);
        
        db.execSQL(SQLiteDAO.RECORD_LIST_TABLE_CREATE_SQL_STRING);
        db.execSQL(SQLiteDAO.RECORD_DATA_TABLE_CREATE_SQL_STRING);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if (oldVersion == 1 && newVersion > oldVersion)
		{
			// Wraps the database passed in, because the shared static one is not yet assigned
			// while it is being opened.
			SQLiteDAO dao= new SQLiteDAO(db);
			dao.updateInstrumentDatabase(oldVersion);
		}
	}
}
