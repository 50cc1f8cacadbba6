package com.ralnevan.android.network.request;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;

import com.ralnevan.android.utils.Logger;

/**
 * A helper class to manage database creation and version management.
 * 
 */
public final class RequestDatabaseHelper extends SQLiteOpenHelper
{
    private int pending;

    SQLiteStatement updateStatement;
    
    private SQLiteDatabase db;

    // If the payload length is already greater than this, ignore it, and create a new row
    private static final int PAYLOAD_SOFT_LIMIT = 32768;
    
    // Once this much data has been accumulated in one pass, stop the pass and query again
    private static final int PAYLOAD_HARD_LIMIT = 24 * PAYLOAD_SOFT_LIMIT;
    
    // Database name
    private static final String DATABASE_NAME = "requests";

    public RequestDatabaseHelper(Context context)
    {
        // Schema version 1; onUpgrade does nothing, so the version must not be raised without a
        // migration.
        super(context, DATABASE_NAME, null, 1);
        pending = 0;
        // Compiled once. It appends to rows of one type whose payload is shorter than the bound
        // given.
        updateStatement = openDatabase().compileStatement("UPDATE requests SET payload=payload||? WHERE type=? AND length(payload) < ?");
        
        // Close the connection opened to compile the statement.
        openDatabase().close();
    }

    /**
     * Opens lazily and reopens after close. Each open sets the 100 MB cap (104,857,600 bytes) and
     * the journal settings again.
     */
    private synchronized SQLiteDatabase openDatabase() {
    	if (db == null || !db.isOpen()) {
    		db = getWritableDatabase();
    		db.setMaximumSize(1024 * 1024 * 100); // 100 MB
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    			// WAL needs API 11 or higher; older devices turn off synchronous writes instead.
    			// The pragma runs only when its cursor is stepped; the cursor is then closed.
    			Cursor journalMode = db.rawQuery("PRAGMA journal_mode = WAL", null); // Only available on API Level 11+
    			journalMode.moveToFirst();
    			journalMode.close();
    		} else {
    			db.execSQL("PRAGMA synchronous = 0");
    		}
    	}
    	return db;
    }
    
    // Called when the database is created for the first time. This is where the
    // creation of tables and the initial population of the tables should happen.
    @Override
    public synchronized void onCreate(SQLiteDatabase db)
    {
        db.execSQL( "CREATE TABLE " + DATABASE_NAME + " (" 
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "priority INTEGER, "
                + "type TEXT, "
                + "payload TEXT);" );
        
        // Create the index
        db.execSQL( "CREATE INDEX idx1 ON " + DATABASE_NAME + "(id, priority);" );
    }
    
    // Nothing to migrate.
    @Override
    public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    /**
     * Merges small pending requests of the given type into larger rows.
     */
    public synchronized boolean compactRequests(String type) {
    	
    	// The whole compaction runs in one transaction, so an exception rolls it back. The
    	// database is closed on exit, and the next call reopens it.
    	SQLiteDatabase db = openDatabase();
    	
    	try {
    		db.beginTransaction();
	        
	        // Keep compacting until fewer than two small rows are left.
	        while (true) {
	        	// Reads this type's rows shorter than 32768 characters, oldest first, at most 512
	        	// per query. The outer loop repeats until fewer than two remain.
	        	Cursor cursor = db.query(DATABASE_NAME, new String[] {"id, priority, payload"}, "length(payload) < " + PAYLOAD_SOFT_LIMIT + " AND type=?", 
	        			new String[] { type }, null, null,
	        			"id ASC LIMIT 512");
	        	
	        	try {
		            // Return if there isn't enough data
		        	if (cursor.getCount() < 2) {
		        		break;
		        	}
		            
		            String result = "";
		            boolean hasNext = cursor.moveToNext();
		            int processed = 0;
		
		            while (hasNext) {
		                int id = cursor.getInt(0);
		                int priority = cursor.getInt(1);
		                // Each row is deleted before its payload is appended. Payloads are joined
		                // with "\r\n".
		                if (db.delete(DATABASE_NAME , "id=" + id, new String[] { }) == 1) {
		                	Logger.info("RequestDatabaseHelper", "Removed id: " + id);
		                } else {
		                	Logger.error("RequestDatabaseHelper", "Couldn't remove id " + id);
		                }
		                
		                result = result + cursor.getString(2) + "\r\n";
		                hasNext = cursor.moveToNext();
		                // Adds the running merged length each time, not just the new row. Two
		                // 100-character rows add 102 and then 204, for 306.
		                processed += result.length();
		                
		                // Flushes once the merged text exceeds 32768 characters or the rows run
		                // out. The new row takes the priority of the last row merged.
		                if (result.length() <= PAYLOAD_SOFT_LIMIT && hasNext) {
		                	continue;
		                }

		                ContentValues values = new ContentValues();
		                    
		                values.put("priority", priority);
		                values.put("type", type);
		                values.put("payload", result);
		                
		                long insertID = db.insert(DATABASE_NAME, null, values);
		                    
		                Logger.info("RequestDatabaseHelper", "Inserted id: " + insertID);
		                    
		                result = "";
		                    
		                // Ends the pass at 786,432 (24 × 32768). The outer loop then queries
		                // again.
		                if (processed >= PAYLOAD_HARD_LIMIT) {
		                	hasNext = false;
		                }
		            }
	        	} finally {
	        		cursor.close();
	        	}
	        }
	        
	        db.setTransactionSuccessful();
	        
	        return true;
    	} finally {
	        db.endTransaction();
	        db.close();
    	}
    }
}
