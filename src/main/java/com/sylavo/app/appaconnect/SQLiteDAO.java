/*
 * Wraps one SQLiteDatabase with typed operations on three tables: record lists (name, type, date,
 * time offset), the readings that belong to each list, and known Bluetooth instruments keyed by
 * address. The table schemas are public constants that SQLiteHelper executes when it creates the
 * database. Record lists are addressed by SQLite's implicit rowid, and each reading row stores
 * that rowid in its ListID column. The schema does not enforce that link, so removeRecord deletes
 * both sides itself. Query methods return null rather than an empty collection when nothing
 * matches.
 */
package com.sylavo.app.appaconnect;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.sylavo.lib.protocol.ReadingInfo;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SQLiteDAO
{
    public static final String RECORD_LIST_TABLE_NAME		= "RecordingListTable";
    public static final String COLUMN_RECORD_LIST_NAME		= "Name";
    public static final String COLUMN_RECORD_LIST_TYPE		= "Type";
    public static final String COLUMN_RECORD_LIST_DATE		= "Date";
    public static final String COLUMN_RECORD_TIMEOFFSET		= "TimeOffset";
    /**
     * No key column is declared; only the implicit rowid identifies a list.
     */
    public static final String RECORD_LIST_TABLE_CREATE_SQL_STRING
																							= "CREATE TABLE " + RECORD_LIST_TABLE_NAME + " ("
																								+ COLUMN_RECORD_LIST_NAME + " TEXT, "
																								+ COLUMN_RECORD_LIST_TYPE + " INTEGER, "
																								+ COLUMN_RECORD_LIST_DATE + " TEXT, "
																								+ COLUMN_RECORD_TIMEOFFSET + " INTEGER)";

    public static final String RECORD_DATA_TABLE_NAME		= "RecordingDataTable";
    public static final String COLUMN_RECORD_LIST_ID		= "ListID";
    public static final String COLUMN_RECORD_READING		= "Reading";
    public static final String COLUMN_RECORD_UNIT			= "Unit";
    public static final String COLUMN_RECORD_SCALE			= "Scale";
    public static final String COLUMN_RECORD_FUNCTION		= "Function";
    public static final String RECORD_DATA_TABLE_CREATE_SQL_STRING	
																							= "CREATE TABLE " + RECORD_DATA_TABLE_NAME + " ("
																								+ COLUMN_RECORD_LIST_ID + " INTEGER, "
																								+ COLUMN_RECORD_READING + " INTEGER, "
																								+ COLUMN_RECORD_UNIT + " INTEGER, "
																								+ COLUMN_RECORD_SCALE + " INTEGER, "
																								+ COLUMN_RECORD_FUNCTION + " INTEGER)";

    public static final String INSTRUMENT_TABLE_NAME		= "InstrumentTable";
    public static final String COLUMN_INSTRUMENT_BT_ADDRESS	= "BTAddress";
    public static final String COLUMN_INSTRUMENT_NAME		= "Name";
    public static final String COLUMN_INSTRUMENT_MODEL		= "Model";
    public static final String COLUMN_INSTRUMENT_STATUS		= "Status";
    
    /**
     * SQLite's implicit row key, used as the list ID throughout.
     */
    public static final String KEY_ID						= "rowid";
    public static final String INSTRUMENT_TABLE_CREATE_SQL_STRING
																							= "CREATE TABLE " + INSTRUMENT_TABLE_NAME + " ("
																								+ COLUMN_INSTRUMENT_BT_ADDRESS + " TEXT, "
																								+ COLUMN_INSTRUMENT_NAME + " TEXT, "
																								+ COLUMN_INSTRUMENT_MODEL + " INTEGER, "
																								+ COLUMN_INSTRUMENT_STATUS + " INTEGER)";

    public static final int LIST_TYPE_APP_RECORDED			= 0;
    public static final int LIST_TYPE_DMM_DATA_LOG			= 1;
    public static final int LIST_TYPE_DMM_AUTO_SAVE			= 2;

    public static final int INSTRUMENT_STATUS_NOT_SUPPORTED	= 0;
    public static final int INSTRUMENT_STATUS_SUPPORTED		= 1;
    
    public static final int RECORD_IS_NOT_OL				= 0;
    public static final int RECORD_IS_OL					= 1;
    
	private static final String TAG= SQLiteDAO.class.getSimpleName();

    /**
     * When this object is built from a Context, this is the shared database from SQLiteHelper.
     * close() therefore closes it for every holder of that reference, and SQLiteHelper.getDatabase
     * opens a fresh one on its next call.
     */
    private SQLiteDatabase db;

    public static class Instrument
    {
    	public String mBTAddress;
    	public String mName;
    	public int mModel;
    	public int mStatus;
    }
    
    public static class RecordInfo
    {
    	public String mName;
    	public String mDate;
    	public int mType;
    	public long mID;
    	public int mTimeOffset;
    	
    	RecordInfo()
    	{
    		mName= "";
    		mDate= "";
    		mType= LIST_TYPE_APP_RECORDED;
    		// -1 is the ID that getRecordLists reads as all lists and getListReading reads as no
    		// list.
    		mID= -1;
    		mTimeOffset= 0;
    	}
    	
    	RecordInfo(String name, String date, int type, long id, int timeOffset)
    	{
    		// A null name or date becomes an empty string, so readers of these fields need no null
    		// checks.
    		mName= (name == null)?"":name;
    		mDate= (date == null)?"":date;
    		mType= type;
    		mID= id;
    		mTimeOffset= timeOffset;
    	}
    }

    public SQLiteDAO(Context context)
    {
        db= SQLiteHelper.getDatabase(context);
    }

    public SQLiteDAO(SQLiteDatabase db)
    {
        // Used during upgrades, where the helper passes in the database it is in the middle of
        // opening.
        this.db= db;
    }

    public void close()
    {
        db.close();
    }

	public long createNewRecord(String name, int listType, int timeOffset, String dateString)
	{
        // An unknown type, a negative offset, or an empty name or date is rejected with -1. That
        // is the same value SQLiteDatabase.insert returns on failure, so callers check a single
        // sentinel.
        if (listType != LIST_TYPE_APP_RECORDED
        	&& listType != LIST_TYPE_DMM_DATA_LOG
        	&& listType != LIST_TYPE_DMM_AUTO_SAVE)
        {
			return -1;
        }
		
        if (timeOffset < 0)
        	return -1;
        
        if (name == null || name.equals("") || dateString == null || dateString.equals(""))
        	return -1;
        	
        ContentValues contentValues= new ContentValues();
        contentValues.put(COLUMN_RECORD_LIST_NAME, name);
        contentValues.put(COLUMN_RECORD_LIST_TYPE, listType);
        contentValues.put(COLUMN_RECORD_TIMEOFFSET, timeOffset);
        contentValues.put(COLUMN_RECORD_LIST_DATE, dateString);
		
		// On success the new rowid is the list ID that readings are later attached under.
		return db.insert(RECORD_LIST_TABLE_NAME, null, contentValues);
	}

    public boolean updateRecordName(long listID, String name)
    {
		ContentValues values = new ContentValues();
		values.put(COLUMN_RECORD_LIST_NAME, name);
		// The numeric ID is concatenated into the clause; the method returns true when at least
		// one row changed.
		String where= KEY_ID + "=" + listID;

		return db.update(RECORD_LIST_TABLE_NAME, values, where, null) > 0;
    }

    public boolean updateRecordTimeOffset(long listID, int timeOffset)
    {
		ContentValues values = new ContentValues();
		values.put(COLUMN_RECORD_TIMEOFFSET, timeOffset);
		String where= KEY_ID + "=" + listID;

		return db.update(RECORD_LIST_TABLE_NAME, values, where, null) > 0;
    }

	public void removeRecord(long listID)
	{
		// The readings are deleted first, by ListID, and then the list row itself, by rowid.
		db.delete(RECORD_DATA_TABLE_NAME, COLUMN_RECORD_LIST_ID + "=" + listID, null);
		db.delete(RECORD_LIST_TABLE_NAME, KEY_ID + "=" + listID, null);
	}
	
	public void removeAllRecord()
	{
		// Passing -1 fetches every list.
		ArrayList<RecordInfo> listList= getRecordLists(-1);
		// getRecordLists returns null when there are no lists
		if (listList == null)
			return;
		for (RecordInfo recordInfo : listList)
			removeRecord(recordInfo.mID);
	}
	
	public ArrayList<RecordInfo> getRecordLists(long listID)
	{
		String[] columns	= new String[] {KEY_ID, COLUMN_RECORD_LIST_NAME, 
											COLUMN_RECORD_LIST_TYPE, COLUMN_RECORD_LIST_DATE, COLUMN_RECORD_TIMEOFFSET};
		// -1 selects all lists and any other value at most one row; the newest rowid comes first.
		String selection= (listID == -1)? null:KEY_ID + "=" + listID;
		Cursor cursor= db.query(RECORD_LIST_TABLE_NAME, columns, selection, null, null, null, KEY_ID + " DESC", null);
		
		ArrayList<RecordInfo> recordInfoList= null;
		if (cursor.moveToFirst())
		{
			recordInfoList= new ArrayList<RecordInfo>();
			SimpleDateFormat sdf= new SimpleDateFormat(SystemReference.SQLITE_DATE_FORMAT, SystemReference.SQLITE_DATE_LOCALE);
			DateFormat df= DateFormat.getDateTimeInstance();
			// The position is reset for each row because parse advances its index past the text it
			// consumed.
			ParsePosition position= new ParsePosition(0);
			do
			{
				position.setIndex(0);
				// The stored date is parsed with the fixed SQLite format and locale, then
				// re-rendered in the device's default date-time style, so mDate holds display text
				// rather than the stored string.
				Date date= sdf.parse(cursor.getString(3), position);
				// The column indexes follow the order of the columns array: 0 rowid, 1 name, 2
				// type, 3 date, 4 offset.
				recordInfoList.add(new RecordInfo(cursor.getString(1), df.format(date), cursor.getInt(2), cursor.getLong(0), cursor.getInt(4)));
			}
			while (cursor.moveToNext());
		}
		cursor.close();
		
		return recordInfoList;
	}
	
	public void attachRecordReading(long listID, ArrayList<ReadingInfo> readingInfoList)
	{
		// One ContentValues is reused. Each put replaces the previous reading's value while ListID
		// stays, so each insert writes exactly one row.
		ContentValues contentValues= new ContentValues();
		contentValues.put(COLUMN_RECORD_LIST_ID, listID);
		
		for (ReadingInfo readingInfo : readingInfoList)
		{
			contentValues.put(COLUMN_RECORD_READING, readingInfo.getReading());
			contentValues.put(COLUMN_RECORD_UNIT, readingInfo.getUnitIndex());
			contentValues.put(COLUMN_RECORD_SCALE, readingInfo.getScaleIndex());
			contentValues.put(COLUMN_RECORD_FUNCTION, readingInfo.getFunctionIndex());
			while (db.inTransaction())
			{
				Log.e(TAG, "The database is in transaction!");
			}
			
			db.insert(RECORD_DATA_TABLE_NAME, null, contentValues);
		}
	}
	
	public void attachRecordReading(long listID, ReadingInfo readingInfo)
	{
		ContentValues contentValues= new ContentValues();
		contentValues.put(COLUMN_RECORD_LIST_ID, listID);
		
		contentValues.put(COLUMN_RECORD_READING, readingInfo.getReading());
		contentValues.put(COLUMN_RECORD_UNIT, readingInfo.getUnitIndex());
		contentValues.put(COLUMN_RECORD_SCALE, readingInfo.getScaleIndex());
		contentValues.put(COLUMN_RECORD_FUNCTION, readingInfo.getFunctionIndex());
		
		db.insert(RECORD_DATA_TABLE_NAME, null, contentValues);
	}

	public ArrayList<ReadingInfo> getListReading(long listID)
	{
        String[] columns		= new String[] {COLUMN_RECORD_READING, COLUMN_RECORD_UNIT, COLUMN_RECORD_SCALE, COLUMN_RECORD_FUNCTION};
        // -1 means no list and returns null without querying.
        if (listID == -1)
        	return null;
		String selection= COLUMN_RECORD_LIST_ID + "=" + listID;
		// No ORDER BY is given, so the row order is whatever SQLite returns.
		Cursor cursor= db.query(RECORD_DATA_TABLE_NAME, columns, selection, null, null, null, null);

		ArrayList<ReadingInfo> readingList= null;

		if (cursor.moveToFirst())
		{
			readingList= new ArrayList<ReadingInfo>();
			do
			{
				ReadingInfo readingInfo= new ReadingInfo();
				// The column indexes follow the columns array: reading, unit, scale, function.
				readingInfo.setReading(cursor.getInt(0));
				readingInfo.setUnitIndex(cursor.getInt(1));
				readingInfo.setScale(cursor.getInt(2));
				readingInfo.setFunctionIndex(cursor.getInt(3));
				readingList.add(readingInfo);
			}
			while (cursor.moveToNext());
		}
		cursor.close();
		
		return readingList;
	}
	
    public void addInstrument(String btAddress, String name, int modelID, int status)
    {
		ContentValues contentValues= new ContentValues();
		contentValues.put(COLUMN_INSTRUMENT_BT_ADDRESS, btAddress);
		contentValues.put(COLUMN_INSTRUMENT_NAME, name);
		contentValues.put(COLUMN_INSTRUMENT_MODEL, modelID);
		contentValues.put(COLUMN_INSTRUMENT_STATUS, status);

		// BTAddress has no uniqueness constraint, so adding an existing address creates a second
		// row. Later updates and deletes by address affect all such rows.
		db.insert(INSTRUMENT_TABLE_NAME, null, contentValues);
    }

    public boolean updateInstrumentName(String btAddress, String newName)
    {
		ContentValues values = new ContentValues();
		values.put(COLUMN_INSTRUMENT_NAME, newName);
		
		// The address is bound as a query argument rather than concatenated into the clause.
		String where = COLUMN_INSTRUMENT_BT_ADDRESS + "=?";

		return db.update(INSTRUMENT_TABLE_NAME, values, where, new String[] {String.valueOf(btAddress)}) > 0;
	}

    public void removeInstrument(String btAddress)
    {
		String where= COLUMN_INSTRUMENT_BT_ADDRESS + "=?";
		db.delete(INSTRUMENT_TABLE_NAME, where, new String[] {String.valueOf(btAddress)});
    }
	
    public boolean updateInstrumentStatus(String btAddress, int status)
    {
		ContentValues values = new ContentValues();
		values.put(COLUMN_INSTRUMENT_STATUS, status);
		
		String where = COLUMN_INSTRUMENT_BT_ADDRESS + "=?";

		return db.update(INSTRUMENT_TABLE_NAME, values, where, new String[] {String.valueOf(btAddress)}) > 0;
    }

    public boolean updateInstrumentModelID(String btAddress, int modelID)
    {
		ContentValues values = new ContentValues();
		values.put(COLUMN_INSTRUMENT_MODEL, modelID);
		// Setting a model ID also marks the instrument as supported.
		values.put(COLUMN_INSTRUMENT_STATUS, INSTRUMENT_STATUS_SUPPORTED);
		
		String where = COLUMN_INSTRUMENT_BT_ADDRESS + "=?";

		return db.update(INSTRUMENT_TABLE_NAME, values, where, new String[] {String.valueOf(btAddress)}) > 0;
    }
    
    public void updateInstrumentDatabase(int oldVersion)
    {
    	// Only the version-1 step is handled. It adds the Status column, then marks every
    	// instrument already stored as supported, so existing rows do not keep a null status.
    	if (oldVersion == 1)
    	{
    		String SQL_STRING= "ALTER TABLE " + INSTRUMENT_TABLE_NAME + " ADD COLUMN " + COLUMN_INSTRUMENT_STATUS + " Integer";
    		
    		db.execSQL(SQL_STRING);
    		
    		// Each address is updated through updateInstrumentStatus, which issues one UPDATE per
    		// address on this same database.
    		Cursor cursor= db.query(INSTRUMENT_TABLE_NAME, new String[] {COLUMN_INSTRUMENT_BT_ADDRESS}, null, null, null, null, null);
    		if (cursor.moveToFirst())
    		{
    			do
    			{
    				updateInstrumentStatus(cursor.getString(0), INSTRUMENT_STATUS_SUPPORTED);
    			}
    			while(cursor.moveToNext());
    		}
    		cursor.close();
    	}
    }
    
    public Instrument[] getInstruments(String btAddress)
    {
    	Instrument[] instruments= null;
    	String[] columns;
    	
    	columns= new String[]{COLUMN_INSTRUMENT_BT_ADDRESS, COLUMN_INSTRUMENT_NAME, COLUMN_INSTRUMENT_MODEL, COLUMN_INSTRUMENT_STATUS};
    	
    	// A null address selects all instruments.
    	String selection= (btAddress == null)?null:COLUMN_INSTRUMENT_BT_ADDRESS + "=?";
    	String[] selectionArgs= (btAddress == null)?null:new String[] {btAddress};
		Cursor cursor= this.db.query(INSTRUMENT_TABLE_NAME, columns, selection, selectionArgs, null, null, null);
		if (cursor.moveToFirst())
		{
			// The array is sized from the cursor count so every row gets a slot; when nothing
			// matches the method returns null.
			instruments= new Instrument[cursor.getCount()];
			int i= 0;
			do
            {
            	instruments[i]= new Instrument();
            	instruments[i].mBTAddress= cursor.getString(0);
            	instruments[i].mName= cursor.getString(1);
            	instruments[i].mModel= cursor.getInt(2);
            	instruments[i].mStatus= cursor.getInt(3);
            	i++;
            }
			while (cursor.moveToNext());
        }
		cursor.close();

		return instruments;
    }
}
