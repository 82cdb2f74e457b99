/*
 * Stores download tasks as rows of a SQLite table named task, at most one per URL, with URLs
 * compared case-insensitively. The constructor opens a writable handle into iDB, and every other
 * method uses it until Close releases it. A task's State is 0 when AddE inserts it, then
 * DownloadingE sets 1, DownloadedE sets 2 and FinishedE sets 3. GetNextE hands out the oldest task
 * with no error, not paused and not in state 3, so SetErrorE and PausedE decide which tasks can
 * run.
 */
package CaldeNor.ZXReader.ZXDownloaderDB;

import CaldeNor.ZXReader.ZXInterfaces.ZXIDownloaderDB;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXSQLiteOpenHelper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class ZXDownloaderDB extends ZXSQLiteOpenHelper implements ZXIDownloaderDB {
  /**
   * Set in the constructor and nulled by Close; the query and update methods use it without a null
   * check, so they must not run after Close.
   */
  private SQLiteDatabase iDB;  

  private final static int DATABASE_VERSION = 1;  
  private final static String DATABASE_NAME = ZXApp.Config().RootDir() + "zxdownload.db";  
  
  public ZXDownloaderDB() {
    super(ZXApp.AppCtx, DATABASE_NAME, null, DATABASE_VERSION);
    // Opening the writable database creates the file on first use, which runs onCreate before the
    // handle is stored.
    this.iDB = this.getWritableDatabase();
  }

  public void Close() {
    try {
      // The null check lets Close be called more than once; later calls do nothing.
      if (iDB != null) {
        iDB.close();
        iDB = null;
      }
    } catch (Throwable ex) {
      // A failure while closing is printed and swallowed, so Close never throws.
      ex.printStackTrace();
    }
  }
  
  @Override
  public void onCreate(SQLiteDatabase aDB) {
    aDB.execSQL("CREATE TABLE task (ID INTEGER PRIMARY KEY,"+
		             "Name TEXT COLLATE NOCASE,"+
		             "URL TEXT COLLATE NOCASE,"+
		             "Dest TEXT COLLATE NOCASE,"+
		             "DateAdded LONG,"+
                                 "DateDownloaded LONG,"+
		             "State BYTE,"+
		             "IsPaused BYTE,"+
		             "Type BYTE,"+
		             "Length INTEGER,"+
		             "Error TEXT COLLATE NOCASE);"
    );   
    aDB.execSQL("CREATE INDEX if not exists  IDX_TaskID ON task (id)");
    // Serves the URL lookups in IsExistE and GetTasksE.
    aDB.execSQL("CREATE INDEX if not exists  IDX_TaskURL ON task (URL)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase aDB, int aOldVersion, int aNewVersion) {
  }  
  
  /**
   * Adds a task only if its URL is not stored yet; a duplicate URL returns without error or
   * change.
   */
  public void AddE(String aName, String aURL, String aDestFolder, byte aType, boolean aIsPaused) throws Throwable {
    // A transaction is started only when none is open, so a caller's outer transaction can hold
    // this insert and decide whether it commits.
    boolean doTrans = !iDB.inTransaction();
    if (doTrans)
      iDB.beginTransaction();
    try {
      if (!IsExistE(aURL)) {
        ContentValues values = new ContentValues();
        values.put("URL", aURL);
	values.put("Name", aName);
	values.put("Dest", aDestFolder);
	// Milliseconds since the epoch; GetNextE picks tasks in this order and the list view sorts
	// newer tasks first.
	values.put("DateAdded", System.currentTimeMillis());
	values.put("DateDownloaded", 0);
	values.put("State", (byte) 0);
	// The boolean is stored as 1 or 0, which the readers turn back into true by comparing with 1.
	values.put("IsPaused", aIsPaused);
	values.put("Type", aType);
	// A length of -1 stays until DownloadingE stores a real length.
	values.put("Length", -1);
	// If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls back this
	// method's own transaction.
	iDB.insertOrThrow("task", null, values); 
      }
      if (doTrans)
	iDB.setTransactionSuccessful();
    } finally {
      if (doTrans)
	iDB.endTransaction();
    } 
  }
  
  /**
   * Returns true when at least one row matches, ignoring case; the loop walks every match but only
   * their presence matters.
   */
  public boolean IsExistE(String aURL) throws Throwable {
    boolean ret = false;
    Cursor cursor = iDB.rawQuery("SELECT ID FROM task WHERE URL=?", new String[] {aURL});
    try {
      while (cursor.moveToNext()) {
	ret = true;
      }
      return ret;
    } finally {
      cursor.close();
    }
  }
  
  /**
   * Returns null when no row has this ID; the i++ reads must follow the column order of the
   * SELECT.
   */
  public ZXDownloaderTaskData TaskE(int aID) throws Throwable {
    Cursor cursor = iDB.rawQuery("SELECT ID,Name,URL,Dest,State,IsPaused,Type,Error,Length"+
	                         " FROM task WHERE ID="+aID,
			         null);
    try {
      ZXDownloaderTaskData task = null;
      while (cursor.moveToNext()) {
	task = new ZXDownloaderTaskData();
	int i = 0;
	task.ID = cursor.getInt(i++);
	task.Name = cursor.getString(i++);
	task.URL = cursor.getString(i++);
	task.Dest = cursor.getString(i++);
	// State and Type are read as shorts and narrowed to byte, matching the byte values the update
	// methods write.
	task.State = (byte)cursor.getShort(i++);
	task.IsPaused = cursor.getShort(i++) == 1;
	task.Type = (byte)cursor.getShort(i++);
	task.Error = cursor.getString(i++);
	task.Length = cursor.getInt(i++);
      }
      return task;
    } finally {
      cursor.close();
    }
  }
  
  /**
   * Returns every task in the order SQLite gives, with DateAdded in Added; the list view does its
   * own sorting.
   */
  public ArrayList<ZXDownloaderTaskData> TasksE() throws Throwable {
    ArrayList<ZXDownloaderTaskData> ret = new ArrayList<ZXDownloaderTaskData>();
    Cursor cursor = iDB.rawQuery("SELECT ID,Name,URL,Dest,State,IsPaused,Type,Error,Length,DateAdded"+
	                         " FROM task",
			         null);
    try {
      while (cursor.moveToNext()) {
	ZXDownloaderTaskData task = new ZXDownloaderTaskData();
	int i = 0;
	task.ID = cursor.getInt(i++);
	task.Name = cursor.getString(i++);
	task.URL = cursor.getString(i++);
	task.Dest = cursor.getString(i++);
	task.State = (byte)cursor.getShort(i++);
	task.IsPaused = cursor.getShort(i++) == 1;
	task.Type = (byte)cursor.getShort(i++);
	task.Error = cursor.getString(i++);
	task.Length = cursor.getInt(i++);
	task.Added = cursor.getLong(i++);
	ret.add(task);
      }
      return ret;
    } finally {
      cursor.close();
    }
  }
  
  /**
   * Builds one placeholder per URL, e.g. three URLs give "?,?,?", so the URLs are bound as
   * arguments rather than pasted into the SQL.
   */
  public ArrayList<ZXDownloaderTaskData> GetTasksE(String[] aURLs) throws Throwable {
    StringBuilder sb = new StringBuilder();
    for (String s : aURLs) {
      if (sb.length() != 0)
        sb.append(",");
      sb.append("?");
    }
    // Only State, IsPaused, Error and Dest are filled; ID, Name, URL and the other fields keep
    // their defaults, and rows come lowest State first.
    Cursor cursor = iDB.rawQuery("SELECT State,IsPaused,Error,Dest FROM task"+
	                         " WHERE URL in ("+sb+") ORDER BY State",
			         aURLs);
    try {
      ArrayList<ZXDownloaderTaskData> ret = new ArrayList<ZXDownloaderTaskData>();
      while (cursor.moveToNext()) {
	ZXDownloaderTaskData d = new ZXDownloaderTaskData();
	int i = 0;
	d.State = (byte)cursor.getShort(i++);
	d.IsPaused = cursor.getShort(i++) == 1;
	d.Error = cursor.getString(i++);
	d.Dest = cursor.getString(i++);
	ret.add(d);
      }
      return ret;
    } finally {
      cursor.close();
    }
  }
  
  /**
   * Returns the oldest runnable task whose URL is not in aURLsIgnore, or null. With two ignored
   * URLs the query reads up to three rows and returns the first one not ignored.
   */
  public ZXDownloaderTaskData GetNextE(ArrayList<String> aURLsIgnore) throws Throwable {
    ZXDownloaderTaskData ret = null; 
    // One row more than the ignored URLs, so at least one candidate remains if it exists
    Cursor cursor = iDB.rawQuery("SELECT ID,Name,URL,Dest,State,IsPaused,Type,Error,Length FROM task"+
	                         " WHERE Error is null AND IsPaused=0 AND State!=3" + 
	                         " ORDER BY DateAdded LIMIT "+(aURLsIgnore.size()+1),
			         null);
    try {
      while (cursor.moveToNext()) {
	ZXDownloaderTaskData task = new ZXDownloaderTaskData();
	int i = 0;
	task.ID = cursor.getInt(i++);
	task.Name = cursor.getString(i++);
	task.URL = cursor.getString(i++);
	// Ignored rows are skipped before their other columns are read.
	if (aURLsIgnore.contains(task.URL))
	  continue;
	task.Dest = cursor.getString(i++);
	task.State = (byte)cursor.getShort(i++);
	task.IsPaused = cursor.getShort(i++) == 1;
	task.Type = (byte)cursor.getShort(i++);
	task.Error = cursor.getString(i++);
	task.Length = cursor.getInt(i++);
	ret = task;
	break;
      }
      return ret;
    } finally {
      cursor.close();
    }
  }
  
  /**
   * A non-null error keeps the task out of GetNextE until PausedE clears it.
   */
  public void SetErrorE(int aID, String aVal) throws Throwable {
    ContentValues values = new ContentValues();
    values.put("Error", aVal);
    iDB.update("task", values, "ID="+aID, null); 
  }
  
  /**
   * State 1 with the destination and length known.
   */
  public void DownloadingE(int aID, String aDest, int aLength) throws Throwable {
    ContentValues values = new ContentValues();
    values.put("Dest", aDest);
    values.put("Length", aLength);
    values.put("State", (byte) 1);
    iDB.update("task", values, "ID="+aID, null); 
  }
  
  public void DownloadedE(int aID, int aLength) throws Throwable {
    ContentValues values = new ContentValues();
    values.put("Length", aLength);
    values.put("State", (byte) 2);
    iDB.update("task", values, "ID="+aID, null); 
  }  
  
  /**
   * State 3 removes the task from GetNextE for good; no method here sets a lower state again.
   */
  public void FinishedE(int aID) throws Throwable {
    ContentValues values = new ContentValues();
    values.put("State", (byte) 3);
    iDB.update("task", values, "ID="+aID, null); 
  }  
 
  public void DeleteE(int aID) throws Throwable {
    iDB.delete("task", "ID="+aID, null); 
  }
  
  /**
   * Pausing or resuming also clears Error, so resuming a failed task that is not in state 3 makes
   * it a candidate for GetNextE again.
   */
  public void PausedE(int aID, boolean aPaused) throws Throwable {
    ContentValues values = new ContentValues();
    values.put("IsPaused", aPaused);
    values.put("Error", (String)null);
    iDB.update("task", values, "ID="+aID, null); 
  }
  
}
