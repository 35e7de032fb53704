/*
 * Keeps a short history of recently used printers and scanners in a SQLite table, one row per
 * device, with the device type and six capability flags stored as 0 or 1. db_open must run first,
 * since every other database method goes through the helper it creates. db_add removes any row
 * with the same IP and type before inserting, so each device appears once and a re-added device
 * gets a new, higher _ID. db_getByType turns rows back into WSD_Device objects, filtered by type
 * and capped at DEF_DB_TABLE_SIZE, and db_UpdateEntry rewrites the matching row in place.
 */
package com.selvania.mobileappgbl3.Model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.selvania.mobileappgbl3.WSD.WSD_Device;

import java.util.ArrayList;
import java.util.List;

public class Model_Recent {
	/**
	 * Tag passed to every log call; getSimpleName gives the runtime class name, so a subclass logs
	 * under its own name.
	 */
	protected String ACTIVITY_TAG = this.getClass().getSimpleName();

    /**
     * Null until db_open runs; every db_ method except db_close dereferences it, so calling them
     * earlier throws a NullPointerException.
     */
    private Model_Recent_DBHelper mDBHelper = null;
    private Context mContext;
	private List<WSD_Device> mWSDDeviceList; // Device list
	
	/**
	 * Applied only when reading: db_getByType stops after this many matches, while older rows stay
	 * in the table.
	 */
	public static final int DEF_DB_TABLE_SIZE = 5;	// Device History size = 5
		
	public Model_Recent(Context cx) {
		mContext = cx;
	}
	
    // Open
    public void db_open() {     
    	// SQLiteOpenHelper opens nothing yet; the database file is created or opened on the first
    	// getReadableDatabase or getWritableDatabase call.
    	mDBHelper = new Model_Recent_DBHelper(mContext);
		if(mDBHelper == null) {
			Model_GlobalVariable.LOG(ACTIVITY_TAG, "db_open() fail !!", Model_GlobalVariable.ERROR);
		}
    }
    
    // Close
    public void db_close() {
		if(mDBHelper != null) {
			// Closes the open database but keeps the helper, so a later getReadableDatabase or
			// getWritableDatabase call on it opens the database again.
			mDBHelper.close();
			Model_GlobalVariable.LOG(ACTIVITY_TAG, "db_close()...", Model_GlobalVariable.INFO);
		}
    }  
    
    // Delete one entry
    public void db_deleteOneEntry(int id) {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        // The id is an int turned into text, so the clause needs no quoting or selection
        // arguments.
        String where = BaseColumns._ID + " = " + Integer.toString(id);
        db.delete(Model_Recent_DBHelper.DEF_DB_TABLE_NAME, where, null);
    }
    
    // Delete all entries
    public void db_deleteAll() {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        // A null where clause deletes every row; AUTOINCREMENT still keeps later _ID values above
        // any used before.
        db.delete(Model_Recent_DBHelper.DEF_DB_TABLE_NAME, null, null);
        Model_GlobalVariable.LOG(ACTIVITY_TAG, "db_deleteAll()...", Model_GlobalVariable.INFO);
    }
    
    // Get database table size
    public long db_getNumEntries() {
    	// Access readable database
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        
        // Return database table size
        return DatabaseUtils.queryNumEntries(db, Model_Recent_DBHelper.DEF_DB_TABLE_NAME);
    }
       
    // Insert one entry
    public void db_add(WSD_Device w) {
       
        // Delete selected printer / scanner in history list
        if(this.db_getNumEntries() >= 1) {
        	// Access readable database
        	SQLiteDatabase db_read = mDBHelper.getReadableDatabase();
        	int del_cnt = 0;
    		// Query all items from table
    		Cursor mCursor = db_read.query(Model_Recent_DBHelper.DEF_DB_TABLE_NAME, null, null, null, null, null, null);
    		// The count check above guarantees a first row, which the do-while reads before it
    		// tests moveToNext.
    		mCursor.moveToFirst();
    		do {
    			String IPinList = mCursor.getString(mCursor.getColumnIndex(Model_Recent_DBHelper.DEF_DB_FIELD_IP));
    			// Only a stored 1 counts as scanner here, unlike db_getByType, which treats any
    			// non-zero type as scanner.
    			int scannerInList = mCursor.getInt(mCursor.getColumnIndex(Model_Recent_DBHelper.DEF_DB_FIELD_TYPE)) == 1 ? 1 : 0; // 0:printer , 1:scanner
    			// A row is removed only when both IP and type match, so a printer and a scanner at
    			// the same IP keep separate rows.
    			if (IPinList.equals(w.getIP()) ) {
	    			if (scannerInList == 1 && w.getTypeIsScanner() == true) {
	    				// Column 0 is _ID because a null column list returns all columns in table
	    				// order and onCreate declares _ID first.
	    				int id = mCursor.getInt(0);
	    				this.db_deleteOneEntry(id);
	    				Model_GlobalVariable.LOG(ACTIVITY_TAG, "delete id = " + String.valueOf(id)+" (" + IPinList + ") in scanner history list!", Model_GlobalVariable.INFO);
	    				del_cnt++;
	    			}
	    			if (scannerInList == 0 && w.getTypeIsScanner() == false) {
	    				int id = mCursor.getInt(0);
	    				this.db_deleteOneEntry(id);
	    				Model_GlobalVariable.LOG(ACTIVITY_TAG, "delete id = " + String.valueOf(id)+" (" + IPinList + ") in printer history list!", Model_GlobalVariable.INFO);
	    				del_cnt++;
	    			}
    			}
    		} while(mCursor.moveToNext());
    		mCursor.close();
    	}
        
        // Access writeable database
        SQLiteDatabase db_write = mDBHelper.getWritableDatabase();
        
        // Set data
        ContentValues cv = new ContentValues();
        // Booleans are stored as 1 or 0 because SQLite has no boolean type; these columns are
        // INTEGER NOT NULL.
        cv.put(Model_Recent_DBHelper.DEF_DB_FIELD_TYPE, w.getTypeIsScanner()==true ? 1 : 0);
        cv.put(Model_Recent_DBHelper.DEF_DB_FIELD_FRIENDLYNAME, w.getFriendlyName());
        cv.put(Model_Recent_DBHelper.DEF_DB_FIELD_IP, w.getIP());
        cv.put(Model_Recent_DBHelper.DEF_DB_FIELD_STATUS, w.getStatus());
        cv.put(Model_Recent_DBHelper.DEF_DB_FIELD_PDFPRINT, w.getPDFPrint() ? 1 : 0);
        cv.put(Model_Recent_DBHelper.DEF_DB_FIELD_COLORPRINT, w.getColorPrint() ? 1 : 0);
        cv.put(Model_Recent_DBHelper.DEF_DB_FIELD_DUPLEXPRINT, w.getDuplexPrint() ? 1 : 0);    	
        cv.put(Model_Recent_DBHelper.DEF_DB_FIELD_PDFSCAN, w.getPDF() ? 1 : 0);
        cv.put(Model_Recent_DBHelper.DEF_DB_FIELD_COLORSCAN, w.getColorScan() ? 1 : 0);    	
        cv.put(Model_Recent_DBHelper.DEF_DB_FIELD_DUPLEXSCAN, w.getDuplex() ? 1 : 0);
   
        // Insert
        db_write.insert(Model_Recent_DBHelper.DEF_DB_TABLE_NAME, null, cv);
    }
           	
    // Get history list of the given discovery type (1:printer , 2:scanner)
    public List<WSD_Device> db_getByType(int mDiscoveryType) {
        // Access writeable database
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
    		
		// Query all items from table
		String[] columns = {BaseColumns._ID, 
				Model_Recent_DBHelper.DEF_DB_FIELD_TYPE,
				Model_Recent_DBHelper.DEF_DB_FIELD_FRIENDLYNAME, 
				Model_Recent_DBHelper.DEF_DB_FIELD_IP,
				Model_Recent_DBHelper.DEF_DB_FIELD_STATUS,
				Model_Recent_DBHelper.DEF_DB_FIELD_PDFPRINT, 
				Model_Recent_DBHelper.DEF_DB_FIELD_COLORPRINT, 
				Model_Recent_DBHelper.DEF_DB_FIELD_DUPLEXPRINT, 
				Model_Recent_DBHelper.DEF_DB_FIELD_PDFSCAN, 
				Model_Recent_DBHelper.DEF_DB_FIELD_COLORSCAN, 
				Model_Recent_DBHelper.DEF_DB_FIELD_DUPLEXSCAN};
		
		// Columns are listed explicitly so the index reads below, 0 for _ID through 10 for
		// DuplexScan, follow this array's order.
		Cursor mCursor = db.query(Model_Recent_DBHelper.DEF_DB_TABLE_NAME, columns, null, null, null, null, null, null);
		Model_GlobalVariable.LOG(ACTIVITY_TAG, "Current DB size = "+ String.valueOf(this.db_getNumEntries()), Model_GlobalVariable.INFO);
		
		List<WSD_Device> rtn_list;
		// An empty table returns null rather than an empty list, so callers must check for null; a
		// non-empty table with no row of the requested type returns an empty list.
		if(this.db_getNumEntries() < 1) {
			rtn_list = null;
			mCursor.close();
		} else {
			Model_GlobalVariable.LOG(ACTIVITY_TAG, "db_getByType(" + String.valueOf(mDiscoveryType) + ") start...", Model_GlobalVariable.INFO);
			
			rtn_list = new ArrayList<WSD_Device>();
			int cnt = 0;
			// The loop has no condition: it starts at the last row returned and walks backwards,
			// leaving when DEF_DB_TABLE_SIZE matches are collected or no earlier row exists.
			// Example with rows returned in _ID order 1 to 8, all printers, printers requested:
			// ids 8, 7, 6, 5 and 4 are added and the loop stops at cnt 5.
			for(mCursor.moveToLast(); ; ) {
				WSD_Device w = new WSD_Device();
				int id = mCursor.getInt(0);
				int type = mCursor.getInt(1);
				String friendly_name = mCursor.getString(2);
				String ip = mCursor.getString(3);
				String status = mCursor.getString(4);
	            int pdf_print = mCursor.getInt(5);
	            int color_print = mCursor.getInt(6);
	            int duplex_print = mCursor.getInt(7);
	            int pdf_scan = mCursor.getInt(8);
	            int color_scan = mCursor.getInt(9);
	            int duplex_scan = mCursor.getInt(10);

				// Set data to framework structure          
				// A stored flag counts as true only when it is exactly 1, while any non-zero type
				// counts as scanner.
				w.setTypeIsScanner(type==0 ? false : true);
				w.setFriendlyName(friendly_name);
				w.setIP(ip);
				w.setStatus(status);
                w.setPDFPrint(pdf_print==1 ? true : false);
                w.setColorPrint(color_print==1 ? true : false);
                w.setDuplexPrint(duplex_print==1 ? true : false);
                w.setPDF(pdf_scan==1 ? true : false);
                w.setColorScan(color_scan==1 ? true : false);
                w.setDuplex(duplex_scan==1 ? true : false);
                
                Model_GlobalVariable.LOG(ACTIVITY_TAG, String.valueOf(id) + "," + String.valueOf(type) + "," + friendly_name  + "," + ip + "," + status + ","
        				+ String.valueOf(pdf_print) + "," + String.valueOf(color_print) + "," + String.valueOf(duplex_print) + "," 
        				+ String.valueOf(pdf_scan) + "," + String.valueOf(color_scan) + "," + String.valueOf(duplex_scan) + ","
        				, Model_GlobalVariable.INFO);

				// Filter type is Printer or Scanner
				if( mDiscoveryType == Model_GlobalVariable.DEF_WSDJOB_SCAN && w.getTypeIsScanner() == true){
					cnt++;
					rtn_list.add(w);
				}
				
				if( mDiscoveryType == Model_GlobalVariable.DEF_WSDJOB_PRINT && w.getTypeIsScanner() == false){
					cnt++;
					rtn_list.add(w);
				}

				// Only deliver latest n entries
        		if( cnt == DEF_DB_TABLE_SIZE){ break; }
				if(mCursor.moveToPrevious()==false){ break; }
    		}
			Model_GlobalVariable.LOG(ACTIVITY_TAG, "db_getByType() end. Retrieve latest " + cnt + " entry.", Model_GlobalVariable.INFO);

			mCursor.close();
		}
		return rtn_list;
	}
    
    // Update entry in db
    public void db_UpdateEntry(WSD_Device w) {
        // Variable for find entry id to update
    	int EntryID = 0;

		// Query all items from table
		Cursor mCursor = mDBHelper.getReadableDatabase().query(Model_Recent_DBHelper.DEF_DB_TABLE_NAME, null, null, null, null, null, null);
		// The do-while reads before checking, so it runs only when the table holds a row.
		if (mCursor.moveToFirst()) do {
			String IPinList = mCursor.getString(mCursor.getColumnIndex(Model_Recent_DBHelper.DEF_DB_FIELD_IP));
			boolean TypeIsScannerinList = mCursor.getInt(mCursor.getColumnIndex(Model_Recent_DBHelper.DEF_DB_FIELD_TYPE)) == 1 ? true : false;
			if (IPinList.equals(w.getIP()) ) {
    			if (TypeIsScannerinList == true && w.getTypeIsScanner() == true) {
    				// If several rows match, the last one read wins, since each match overwrites
    				// EntryID.
    				EntryID = mCursor.getInt(0);
    				Model_GlobalVariable.LOG(ACTIVITY_TAG, "Find update entry id = " + String.valueOf(EntryID) +" (" + IPinList + ") in scanner history list!", Model_GlobalVariable.INFO);
    			}
    			if (TypeIsScannerinList == false && w.getTypeIsScanner() == false) {
    				EntryID = mCursor.getInt(0);
    				Model_GlobalVariable.LOG(ACTIVITY_TAG, "Find update entry id = " + String.valueOf(EntryID) + " (" + IPinList + ") in printer history list!", Model_GlobalVariable.INFO);
    			}
			}
		} while(mCursor.moveToNext());
		mCursor.close();
		
		// AUTOINCREMENT ids start at 1, so 0 means no row matched and nothing is written.
		if(EntryID == 0) {
			Model_GlobalVariable.LOG(ACTIVITY_TAG, "Cannot find update entry id in history list!", Model_GlobalVariable.ERROR);
		} else {
	        // Access writeable database
	        SQLiteDatabase db_modify = mDBHelper.getWritableDatabase();
	        
	        // Set data
	        ContentValues cv = new ContentValues();
	        cv.put(Model_Recent_DBHelper.DEF_DB_FIELD_TYPE, w.getTypeIsScanner()==true ? 1 : 0);
	        cv.put(Model_Recent_DBHelper.DEF_DB_FIELD_FRIENDLYNAME, w.getFriendlyName());
	        cv.put(Model_Recent_DBHelper.DEF_DB_FIELD_IP, w.getIP());
	        cv.put(Model_Recent_DBHelper.DEF_DB_FIELD_STATUS, w.getStatus());
	        cv.put(Model_Recent_DBHelper.DEF_DB_FIELD_PDFPRINT, w.getPDFPrint() ? 1 : 0);
	        cv.put(Model_Recent_DBHelper.DEF_DB_FIELD_COLORPRINT, w.getColorPrint() ? 1 : 0);
	        cv.put(Model_Recent_DBHelper.DEF_DB_FIELD_DUPLEXPRINT, w.getDuplexPrint() ? 1 : 0);    	
	        cv.put(Model_Recent_DBHelper.DEF_DB_FIELD_PDFSCAN, w.getPDF() ? 1 : 0);
	        cv.put(Model_Recent_DBHelper.DEF_DB_FIELD_COLORSCAN, w.getColorScan() ? 1 : 0);    	
	        cv.put(Model_Recent_DBHelper.DEF_DB_FIELD_DUPLEXSCAN, w.getDuplex() ? 1 : 0);
	
	        // Update
	        db_modify.update(Model_Recent_DBHelper.DEF_DB_TABLE_NAME, cv, BaseColumns._ID + "=" + EntryID, null);
		}
    }
}
