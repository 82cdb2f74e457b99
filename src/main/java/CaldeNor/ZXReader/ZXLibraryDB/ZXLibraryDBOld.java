/*
 * Opens the legacy library database file under the configured root directory at schema version 4,
 * and builds or upgrades its tables through onCreate and onUpgrade before the constructor runs its
 * index and cleanup statements. A new file gets every table at once, with the lowercase search
 * columns already in book. An older file gets only the steps it lacks: bookmarks, then citations,
 * then the search columns. The open handle is kept in iDB for callers that read the old data.
 */
package CaldeNor.ZXReader.ZXLibraryDB;

import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXSQLiteOpenHelper;
import CaldeNor.ZXReader.ZXUtils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

class ZXLibraryDBOld extends ZXSQLiteOpenHelper  {

	/**
	 * Each upgrade step in onUpgrade is keyed to this number, so raising it needs a matching new
	 * branch there.
	 */
	private static final int DATABASE_VERSION=4;
	
	/**
	 * Built once when the class loads, from the root directory the config returns at that moment;
	 * the converter checks that a file exists at this same path before opening it.
	 */
	public static final String DATABASE_NAME=ZXApp.Config().RootDir()+"zxreader.db";
	
	public SQLiteDatabase iDB;
	
	public ZXLibraryDBOld() {
        super(ZXApp.Context, DATABASE_NAME, null, DATABASE_VERSION);
        // Opening the database here is what runs onCreate or onUpgrade, so the statements below
        // always see a version 4 schema.
        iDB = getWritableDatabase();
    	// Each statement has its own try, so a failure is only logged and the remaining statements
    	// still run; "if not exists" makes repeated opens harmless.
    	try{
    	  iDB.execSQL("CREATE INDEX if not exists  IDX_BookID ON book (id)");
    	}catch (Throwable ex) {
    		Log.d("ZX",ZXUtils.PrepareExceptionForMessage(ex));
    	}
   	  	try{
  		  iDB.execSQL("CREATE INDEX if not exists  IDX_GTB_BookID ON genre_to_book (idbook)");
  		}catch (Throwable ex) {
  			Log.d("ZX",ZXUtils.PrepareExceptionForMessage(ex));
  		}
	    try{
	    	// The left join yields a null g.ID for links whose IDGenre has no genres row, so only
	    	// those links are deleted; a link with IDGenre 7 and no genre 7 is removed.
	    	iDB.execSQL("DELETE FROM genre_to_book WHERE ID in (SELECT gtb.ID FROM genre_to_book gtb left join genres g on gtb.IDGenre=g.ID WHERE g.ID is null)");
	    }catch (Throwable ex) {
		    Log.d("ZX",ZXUtils.PrepareExceptionForMessage(ex));
	    }
    }
	
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE book (ID INTEGER PRIMARY KEY,"
                +"Title TEXT COLLATE NOCASE,"
				+"Author TEXT COLLATE NOCASE,"
                +"Sequence TEXT COLLATE NOCASE,"
				+"Comment TEXT COLLATE NOCASE,"
				+"TitleLo TEXT,"
                +"AuthorLo TEXT,"
                +"SequenceLo TEXT,"
                +"CommentLo TEXT,"
                +"SequenceNumber INTEGER,"
                +"VSize INTEGER,"
                +"Type BYTE,"
                +"Src TEXT COLLATE NOCASE,"
                +"SrcSize INTEGER,"
                +"ReadOffset INTEGER,"
                +"VertOffset INTEGER,"
                +"Charset TEXT COLLATE NOCASE,"
                +"DateLastOpening LONG,"
                +"DateAdded LONG,"
                +"IsJoinLines BYTE,"
                +"IsFavorite BYTE,"
                +"IsReadingFinished BYTE);");
		db.execSQL("CREATE TABLE folders(ID INTEGER PRIMARY KEY AUTOINCREMENT,"
		  		  +"Folder0 TEXT,"
				  +"Folder1 TEXT,"
				  +"Folder2 TEXT,"
				  +"Folder3 TEXT,"
				  +"Folder4 TEXT,"
				  +"Folder5 TEXT,"
				  +"Folder6 TEXT,"
				  +"Folder7 TEXT,"
				  +"Folder8 TEXT,"
				  +"Folder9 TEXT,"
				  +"IDBook INTEGER);");
		db.execSQL("CREATE TABLE genres(ID INTEGER PRIMARY KEY AUTOINCREMENT,Name TEXT COLLATE NOCASE);");
		db.execSQL("CREATE TABLE genre_to_book(ID INTEGER PRIMARY KEY AUTOINCREMENT,IDBook int,IDGenre int);");
    	db.execSQL("CREATE TABLE deletedByUser (ID INTEGER PRIMARY KEY AUTOINCREMENT,Src TEXT,SrcSize INTEGER);");
    	_CreateBookmarks2(db);
    	_CreateCitations3(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each step runs only when the old version is below it, so a version 1 file runs all three
		// steps in order and a version 3 file runs only the search step.
		if (newVersion>=2){
			if (oldVersion<2) _CreateBookmarks2(db);
		}
		if (newVersion>=3){
			if (oldVersion<3) _CreateCitations3(db);
		}
        if (newVersion>=4) {
            if (oldVersion<4) _CreateSearch4(db);
        }
	}

    private void _CreateSearch4(SQLiteDatabase db){
        boolean isOldDB=false;
        Cursor c= db.rawQuery("PRAGMA table_info(book)", null);
        try{
            while (c.moveToNext()) {
                String colName=c.getString(1);
                // Any one of the four names counts as all four being present.
                if (colName.equals("TitleLo") || colName.equals("AuthorLo") ||colName.equals("SequenceLo") ||colName.equals("CommentLo")){
                    isOldDB=true;
                    break;
                }
            }
        }finally {
            c.close();
        }
        if (!isOldDB) _AlterSearch4(db);

        c= db.rawQuery("SELECT ID, Title,Author,Sequence,Comment from book", null);
        try{
            // One ContentValues is reused; all four keys are overwritten for each row, so no value
            // carries over from the previous book.
            ContentValues cv=new ContentValues();
            int curIdx=0;
            while (c.moveToNext()) {
                int ID=c.getInt(0);
                // The no-argument toLowerCase uses the default locale.
                String Title=c.isNull(1)?null:c.getString(1).toLowerCase();
                String Author=c.isNull(2)?null:c.getString(2).toLowerCase();
                String Sequence=c.isNull(3)?null:c.getString(3).toLowerCase();
                String Comment=c.isNull(4)?null:c.getString(4).toLowerCase();
                cv.put("TitleLo", Title);
                cv.put("AuthorLo", Author);
                cv.put("SequenceLo", Sequence);
                cv.put("CommentLo", Comment);
                db.update("book", cv, "ID="+ID, null);
                curIdx++;
            }
        }finally{
            c.close();
        }
    }
    private void _AlterSearch4(SQLiteDatabase db){
        db.execSQL("ALTER TABLE book ADD COLUMN TitleLo TEXT");
        db.execSQL("ALTER TABLE book ADD COLUMN AuthorLo TEXT");
        db.execSQL("ALTER TABLE book ADD COLUMN SequenceLo TEXT");
        db.execSQL("ALTER TABLE book ADD COLUMN CommentLo TEXT");
    }

    /**
     * "if not exists" lets both onCreate and onUpgrade call this without clashing.
     */
    private void _CreateBookmarks2(SQLiteDatabase db){
    	db.execSQL("CREATE TABLE if not exists bookmarks (ID INTEGER PRIMARY KEY AUTOINCREMENT,IDBook INTEGER,"
    			+"VOffset INTEGER,"
    			+"Name TEXT COLLATE NOCASE,"
    			+"Section INTEGER,SectionName TEXT COLLATE NOCASE);");
    }
    private void _CreateCitations3(SQLiteDatabase db){
    	db.execSQL("CREATE TABLE if not exists citations3 (ID INTEGER PRIMARY KEY AUTOINCREMENT,IDBook INTEGER,"
    			+"VOffset INTEGER,"
    			+"Text TEXT COLLATE NOCASE,"
    			+"Author TEXT COLLATE NOCASE,"
    			+"Section INTEGER,SectionName TEXT COLLATE NOCASE);");
    }
}
