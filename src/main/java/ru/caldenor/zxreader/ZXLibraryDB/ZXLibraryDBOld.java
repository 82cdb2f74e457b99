/*
 * Opens the legacy library database kept at a fixed path under the app root directory. It creates
 * the full version-4 schema on first use, or adds the later tables and columns to files stored at
 * versions 1–3. The constructor opens the database at once, so any create or upgrade step runs
 * before anything else. It then builds two indexes and deletes genre links whose genre no longer
 * exists. A failure in any of these three statements is logged and swallowed. The version-4 step
 * adds lower-case copies of the title, author, sequence and comment columns and fills them from
 * the originals. The converter reads the open handle iDB and closes it when it is done.
 */
package ru.caldenor.zxreader.ZXLibraryDB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXSQLiteOpenHelper;
import ru.caldenor.zxreader.ZXUtils;

////////////////////////////////////
//Старая DB, только для конвертации//
////////////////////////////////////
class ZXLibraryDBOld extends ZXSQLiteOpenHelper
{
  /**
   * The file sits directly under the configured root directory. The converter checks this same
   * path for existence before it constructs this class.
   */
  public static final String DATABASE_NAME = ZXApp.Config().RootDir() + "zxreader.db";
  /**
   * onCreate builds the version-4 schema in full. Files stored at versions 1–3 are brought up
   * through onUpgrade when they are first opened.
   */
  private static final int DATABASE_VERSION = 4;
  
  /**
   * This handle is opened in the constructor and left open. The converter reads from it and closes
   * it.
   */
  public SQLiteDatabase iDB = null;
    
  //--------------------------------------------------------------------------
  public ZXLibraryDBOld()
  {
    super( ZXApp.Context, DATABASE_NAME, null, DATABASE_VERSION );
    
    // Under the SQLiteOpenHelper contract these overrides follow, opening the database here runs
    // onCreate for a new file, or onUpgrade for an older version, before the statements below.
    iDB = getWritableDatabase();

    // Each maintenance statement has its own try, so a failure is only logged and the next
    // statement still runs. "if not exists" lets the indexes be requested again on every open.
    try { iDB.execSQL( "CREATE INDEX if not exists  IDX_BookID ON book (id)" ); } catch( Throwable th ) { Log.d( "ZX", ZXUtils.PrepareExceptionForMessage( th ) ); }
    try { iDB.execSQL( "CREATE INDEX if not exists  IDX_GTB_BookID ON genre_to_book (idbook)" ); } catch( Throwable th ) { Log.d( "ZX", ZXUtils.PrepareExceptionForMessage( th ) ); }
    // The left join leaves g.ID null for a link whose IDGenre matches no genre row. Such links are
    // deleted, e.g. a link to genre 7 after genre 7 is gone.
    try { iDB.execSQL( "DELETE FROM genre_to_book WHERE ID in (SELECT gtb.ID FROM genre_to_book gtb left join genres g on gtb.IDGenre=g.ID WHERE g.ID is null)" ); } catch( Throwable th ) { Log.d( "ZX", ZXUtils.PrepareExceptionForMessage( th ) ); }
  }
  
  //--------------------------------------------------------------------------
  //onCreate
  //--------------------------------------------------------------------------
  @Override
  public void onCreate( SQLiteDatabase db )
  {
    //База книг
    db.execSQL( "CREATE TABLE book (ID INTEGER PRIMARY KEY,Title TEXT COLLATE NOCASE,Author TEXT COLLATE NOCASE,Sequence TEXT COLLATE NOCASE,Comment TEXT COLLATE NOCASE,TitleLo TEXT,AuthorLo TEXT,SequenceLo TEXT,CommentLo TEXT,SequenceNumber INTEGER,VSize INTEGER,Type BYTE,Src TEXT COLLATE NOCASE,SrcSize INTEGER,ReadOffset INTEGER,VertOffset INTEGER,Charset TEXT COLLATE NOCASE,DateLastOpening LONG,DateAdded LONG,IsJoinLines BYTE,IsFavorite BYTE,IsReadingFinished BYTE);" );
    
    //Списки каталогов
    db.execSQL( "CREATE TABLE folders (ID INTEGER PRIMARY KEY AUTOINCREMENT,Folder0 TEXT,Folder1 TEXT,Folder2 TEXT,Folder3 TEXT,Folder4 TEXT,Folder5 TEXT,Folder6 TEXT,Folder7 TEXT,Folder8 TEXT,Folder9 TEXT,IDBook INTEGER);" );
    
    //Жанры
    db.execSQL( "CREATE TABLE genres (ID INTEGER PRIMARY KEY AUTOINCREMENT,Name TEXT COLLATE NOCASE);" );
    
    //Привязка жанров к книгам
    db.execSQL( "CREATE TABLE genre_to_book (ID INTEGER PRIMARY KEY AUTOINCREMENT,IDBook int,IDGenre int);" );
    
    //Удаленные пользователем файлы книг
    db.execSQL( "CREATE TABLE deletedByUser (ID INTEGER PRIMARY KEY AUTOINCREMENT,Src TEXT,SrcSize INTEGER);" );
    
    //Закладки, version 2
    _CreateBookmarks2( db );
    
    //Цитатник, version 3
    _CreateCitations3( db );
  }

  //--------------------------------------------------------------------------
  //onUpgrade
  //--------------------------------------------------------------------------
  @Override
  public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
  {
    //Закладки, version 2
    if ( newVersion >= 2 && oldVersion < 2 ) { _CreateBookmarks2( db ); }
    
    //Цитатник, version 3
    if ( newVersion >= 3 && oldVersion < 3 ) { _CreateCitations3( db ); }
    
    //Поиск, version 4
    if ( newVersion >= 4 && oldVersion < 4 ) {  _CreateSearch4( db ); }
  }

  //--------------------------------------------------------------------------
  //_CreateSearch4
  //--------------------------------------------------------------------------
  private void _CreateSearch4( SQLiteDatabase db )
  {
    // Becomes true as soon as any one of the lower-case copy columns already exists on book.
    boolean e = false;
    
    Cursor c = db.rawQuery( "PRAGMA table_info(book)", null );
    try
    {
      while( c.moveToNext() )
      {
        String s = c.getString( 1 );
        // A single match skips all four ALTERs, because ADD COLUMN with a name that already exists
        // raises an error. A book table built by the version-4 onCreate already has all four
        // columns.
        if ( s.equals("TitleLo") || s.equals("AuthorLo") || s.equals("SequenceLo") || s.equals("CommentLo") )
        {
          e = true;
          break;
        }
      }
    }
    finally { c.close(); }
    if ( !e )  { _AlterSearch4( db ); }
    
    // Every book is backfilled, including when the columns already existed. Each Lo column ends as
    // the lower-case form of its source, e.g. Title "War and Peace" gives TitleLo "war and peace".
    c = db.rawQuery( "SELECT ID, Title,Author,Sequence,Comment from book", null );
    try
    {
      // One ContentValues is reused for every row. All four keys are overwritten on each pass, so
      // no value from a previous book carries over.
      ContentValues cv = new ContentValues();
      int count = 0;
      while( c.moveToNext() )
      {
        int id = c.getInt( 0 );
        
        // Title, Author, Sequence and Comment are each null-checked and can store a null Lo
        // value.
        String title = c.getString( 1 );
        if ( title != null ) { title = title.toLowerCase(); }
        String author = c.getString( 2 );
        if ( author != null ) { author = author.toLowerCase(); }
        String sequence = c.getString( 3 );
        if ( sequence != null ) { sequence = sequence.toLowerCase(); }
        String comment = c.getString( 4 );
        if ( comment != null ) { comment = comment.toLowerCase(); }
        cv.put( "TitleLo", title );
        cv.put( "AuthorLo", author );
        cv.put( "SequenceLo", sequence );
        cv.put( "CommentLo", comment );
        // The ID is an integer read from the row, so it is concatenated straight into the where
        // clause. One UPDATE runs per book.
        db.update( "book", cv, "ID=" + id, null );
        
        count++;
      }
    }
    finally { c.close(); }
  }

  //--------------------------------------------------------------------------
  //_AlterSearch4
  //--------------------------------------------------------------------------
  private void _AlterSearch4( SQLiteDatabase db )
  {
    // These columns are plain TEXT, without the COLLATE NOCASE that their source columns carry;
    // the values written into them are already lower-case.
    db.execSQL( "ALTER TABLE book ADD COLUMN TitleLo TEXT" );
    db.execSQL( "ALTER TABLE book ADD COLUMN AuthorLo TEXT" );
    db.execSQL( "ALTER TABLE book ADD COLUMN SequenceLo TEXT" );
    db.execSQL( "ALTER TABLE book ADD COLUMN CommentLo TEXT" );
  }

  //--------------------------------------------------------------------------
  //_CreateBookmarks2
  //--------------------------------------------------------------------------
  private void _CreateBookmarks2( SQLiteDatabase db )
  {
    //Закладки
    db.execSQL( "CREATE TABLE if not exists bookmarks (ID INTEGER PRIMARY KEY AUTOINCREMENT,IDBook INTEGER,VOffset INTEGER,Name TEXT COLLATE NOCASE,Section INTEGER,SectionName TEXT COLLATE NOCASE);" );
  }

  //--------------------------------------------------------------------------
  //_CreateCitations3
  //--------------------------------------------------------------------------
  private void _CreateCitations3( SQLiteDatabase db )
  {
    //Цитатник
    db.execSQL( "CREATE TABLE if not exists citations3 (ID INTEGER PRIMARY KEY AUTOINCREMENT,IDBook INTEGER,VOffset INTEGER,Text TEXT COLLATE NOCASE,Author TEXT COLLATE NOCASE,Section INTEGER,SectionName TEXT COLLATE NOCASE);" );
  }
}
