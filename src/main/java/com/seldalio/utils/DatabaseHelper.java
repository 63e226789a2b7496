/*
 * Singleton SQLite helper for a database of four tables, each holding an integer id and one text
 * column named after its table. Callers insert, update, read and delete text values by table name;
 * every write method and the read are synchronized on the singleton, and each opens the database
 * and closes it before returning. Inserts return the new row id and reads return id-to-text maps,
 * newest first.
 */
package com.seldalio.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.seldalio.seldalioShared.SeldalioSharedApplication;

import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseHelper extends SQLiteOpenHelper 
{
	private static DatabaseHelper instance 				= null;	
	// All Static variables
	// Database Version
	private static final int DATABASE_VERSION 			= 1;  
	// Database Name
	private static final String DATABASE_NAME 			= "SeldalioBooker";

	
 	public static DatabaseHelper getInstance()
 	{
 		// Built from the application context on first use, so SeldalioSharedApplication must
 		// already exist.
 		if (instance== null)
 			instance = new DatabaseHelper();
 		return instance;
 	}

	private DatabaseHelper() 
	{
		// Raising DATABASE_VERSION triggers onUpgrade, which wipes every table.
		super(SeldalioSharedApplication.getInstance(), DATABASE_NAME, null, DATABASE_VERSION);
	}

    @Override
    public void onCreate(SQLiteDatabase db) 
    {
		String CREATE_USER_INFO				= "CREATE TABLE UserInfo(id INTEGER PRIMARY KEY, UserInfo TEXT)";
		String CREATE_DEF_SETTINGS			= "CREATE TABLE DefSettings(id INTEGER PRIMARY KEY, DefSettings TEXT)";
		String CREATE_JOB_HISTORY			= "CREATE TABLE JobBookings(id INTEGER PRIMARY KEY, JobBookings TEXT)";
		String CREATE_FAV_ADDRESS			= "CREATE TABLE FavAddress(id INTEGER PRIMARY KEY, FavAddress TEXT)";

		// onCreate runs only when the database file is first created.
		db.execSQL(CREATE_USER_INFO);
		db.execSQL(CREATE_DEF_SETTINGS);
		db.execSQL(CREATE_JOB_HISTORY);
		db.execSQL(CREATE_FAV_ADDRESS);
    }
 
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
    {
        // Drop table if it's there
        db.execSQL("DROP TABLE IF EXISTS UserInfo");
        db.execSQL("DROP TABLE IF EXISTS DefSettings");
        db.execSQL("DROP TABLE IF EXISTS JobBookings");
        db.execSQL("DROP TABLE IF EXISTS FavAddress");
        // Recreate
        onCreate(db);
    }
    
    public synchronized int insert(String table, String columnName, String encValue)
    {
    	// Wraps a single column and value into arrays for the multi-column insert.
    	return insert(table, new String[]{columnName}, new String[]{encValue});
    }
    
 // Adding an encrypted value
    public synchronized  int insert(String table, String [] columns, String [] encValues)
    {
    	int ret = -1;
    	try
    	{
	        SQLiteDatabase db = this.getWritableDatabase();
	 
	        ContentValues values = new ContentValues();
	        
	        // Columns and values are paired by index; a values array shorter than columns throws,
	        // is caught below, and the call returns -1.
	        for (int idx=0; idx<columns.length; idx++)
	        	values.put(columns[idx],  encValues[idx]); 
	        
	        long res = db.insert(table, null, values);
	        
	        // db.insert returns -1 on failure, in which case the id lookup is skipped and -1 is
	        // returned.
	        if (res!=-1L)
	        {
	        	// With no id supplied, SQLite gives the new row an id above the largest, so
	        	// MAX(id) reads it back, e.g. 4 when rows 1 and 3 exist.
	        	String query = "SELECT MAX(id) FROM "+table;
		        Cursor cursor = db.rawQuery(query, null);
				  
				if (cursor.moveToFirst()) 
					ret = cursor.getInt(0);
				cursor.close();
	        }
	        db.close(); 
	        
    	}catch(Exception ex)
    	{
			LOG.e("Booker", "DatabaseHelper "+"insert" + " "+ table+":" + ex.getMessage());
    	}
    	return ret;
    }
    
    public synchronized int update(String table, String column, String encValue)
    {
    	SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        
        values.put(column, encValue);
         
        // A null where clause updates every row in the table; the return value is the count of
        // rows changed.
        int res = db.update(table, values, null,null);
         
        db.close(); 
        
        return res;
    }
 
    public synchronized int updateRow(String table, int idx, String column, String encValue)
    {
    	return updateRow(table, idx, new String[]{column}, new String[]{encValue});
    }
    
    public synchronized int updateRow(String table, int idx,String [] columns, String [] encValues)
    {
    	SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        
        for (int idx1=0; idx1<columns.length; idx1++)
	        values.put(columns[idx1],  encValues[idx1]); 

	     
        // Only the row with that id changes; 0 is returned when none matches.
        int res = db.update(table, values, "id = ?",new String[] { String.valueOf(idx) });
        
		 db.close();
		  
		 return res;
        
    }
    
    /**
     * Synchronized like the write methods, which close the shared database when done.
     */
    public Map<Integer, String> getValues(String table)
    {
    	return getValues(table, null);
    }
    
    // Getting an encrypted value 
    private synchronized Map<Integer, String> getValues(String table, String condition) 
    {
    	Map<Integer, String> ret = new LinkedHashMap<Integer, String>();

    	try
    	{
	        // Select All Query
	        String selectQuery = "SELECT  * FROM " + table;
	        
	        // The condition is appended to the SQL text as is.
	        if (condition != null)
	        	selectQuery += " WHERE "+condition;
	 
	        // Highest id first, and the LinkedHashMap keeps that order for callers.
	        selectQuery +=" ORDER BY ID DESC";
	        
	        SQLiteDatabase db  = this.getReadableDatabase();
	        Cursor cursor = db.rawQuery(selectQuery, null);
	 
	        // looping through all rows and adding to list
			if (cursor.moveToFirst()) 
			{
			    do {
			    	// Column 0 is the id and column 1 the text, matching the two-column tables
			    	// from onCreate.
			    	int id 			= cursor.getInt(0);
			        String enc_val 	= cursor.getString(1);			        
			        ret.put(id, enc_val);
			    } while (cursor.moveToNext());
			}
			
			cursor.close();
	        db.close(); 
    	}catch(Exception ex)
    	{
			// On error the map holds whatever rows were read before the failure, possibly none.
			LOG.e("Booker", "DatabaseHelper "+"getValues" + " "+ table+":" + ex.getMessage());
    	}
    	
	    return ret;
        
    }
    
    public synchronized int delete(String table, int idx  )
    {
    	 SQLiteDatabase db = this.getWritableDatabase();
        
    	 // Returns the number of rows removed, 0 or 1 since id is the primary key.
    	 int res = db.delete(table, "id=?", new String[]{""+idx});
    	 
    	 db.close();
    	 
    	 return res;
    }
    
    public synchronized  int deleteAll(String table)
    {
    	 SQLiteDatabase db = this.getWritableDatabase();
         
    	 // A null where clause removes all rows and returns how many were deleted.
    	 int res = db.delete(table, null, null);
     	 db.close(); 
    	 return res;
    }
    
}
