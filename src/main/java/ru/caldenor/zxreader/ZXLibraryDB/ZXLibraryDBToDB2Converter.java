/*
 * Copies the legacy library database, if its file exists, into the new database passed in by the
 * caller. It goes table by table: books, with author and sequence split into their own tables;
 * folders; genre links flattened through a join; sources deleted by the user; bookmarks; and
 * citations together with their book's title. Each table loop commits every 50 rows by ending one
 * transaction on dbNew and beginning another. A final commit follows each loop, and endTransaction
 * runs in a finally block. Because inserts use insertOrThrow, a failing row stops the copy of all
 * remaining data: the current batch rolls back, while batches already committed stay in place.
 * Convert closes the legacy handle held in the static dbOld after the copy ends, whether it
 * returned or threw.
 */
package ru.caldenor.zxreader.ZXLibraryDB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ru.caldenor.zxreader.ZXDebugs;
import ru.caldenor.zxreader.ZXFileUtils;

//////////////////////////////////////////////////////////
//Класс, конвертирующий Library DB в новую структуру DB2//
//////////////////////////////////////////////////////////
public class ZXLibraryDBToDB2Converter
{
  //---------------------------------------------------------------------------
  private static SQLiteDatabase dbOld = null;
  /**
   * dbNew must already contain the book, author, sequence, folders, genre, deletedByUser, bookmark
   * and citation tables with the columns written below.
   */
  public static void Convert( SQLiteDatabase dbNew )
  {
    try {
      _Convert( dbNew );
    }
    finally
    {
      // This runs whether _Convert returned or threw, so the legacy database is closed either way.
      // When no legacy file exists, nothing was opened here.
      if ( dbOld != null ) { dbOld.close(); }
    }
  }
  //----------------------------------------
  private static void _Convert( SQLiteDatabase dbNew )
  {
    // Without this check, constructing ZXLibraryDBOld would create a new, empty legacy database
    // file through onCreate.
    if ( !ZXFileUtils.IsFileExists( ZXLibraryDBOld.DATABASE_NAME ) ) { return; }
      
    // Constructing the helper also adds indexes, deletes orphaned genre links and upgrades an
    // older file to version 4. This guarantees that the bookmarks and citations3 tables queried
    // below exist.
    dbOld = new ZXLibraryDBOld().iDB;
    
    //Размер пакета записей в одной транзакции
    final int packSize = 50;
    Cursor cBook = null;
    try
    {
      //books
      cBook = dbOld.rawQuery( "SELECT ID,Title,Author,Sequence,Comment,SequenceNumber,VSize,Type,Src,SrcSize,ReadOffset,Charset,DateLastOpening,DateAdded,IsJoinLines,IsFavorite,IsReadingFinished  FROM book ORDER BY ID", null );
      int books = 0;
      
      // When books is 0 the batch check fires, committing the empty opening transaction and
      // starting a fresh one. Rows 0–49 then form the first batch, which is committed just before
      // row 50 is inserted, and so on.
      dbNew.beginTransaction();
      while( cBook.moveToNext() )
      {
        if ( (books % packSize) == 0 )
        {
          dbNew.setTransactionSuccessful();
          dbNew.endTransaction();
          dbNew.beginTransaction();
        }
        
        int i = 0;
        // Columns are read with a running index in the order of the SELECT, so any change to the
        // query's column list must be mirrored in these reads.
        int ID = cBook.getInt( i++ );
        String Title = cBook.getString( i++ );
          
        String Author = cBook.getString( i++ );
        String Sequence = cBook.getString( i++ );
        String Comment = cBook.getString( i++ );
        int SequenceNumber = cBook.getShort( i++ );
          
        int VSize = cBook.getInt( i++ );
        byte Type = (byte)cBook.getShort( i++ );
          
        String Src = cBook.getString( i++ );
        int SrcSize = cBook.getInt( i++ );

        int ReadOffset = cBook.getInt( i++ );
          
        String Charset = cBook.getString( i++ );
        long DateLastOpening = cBook.getLong( i++ );
          
        long DateAdded = cBook.getLong( i++ );
          
        int IsJoinLines = cBook.getInt( i++ );
        int IsFavorite = cBook.getShort( i++ );
          
        int IsReadingFinished = cBook.getShort( i++ );
          
        //book
        ContentValues cv = new ContentValues();
        // The old ID is kept, so the author, sequence, folder, genre, bookmark and citation rows
        // keyed by IDBook still point at the same book.
        cv.put( "ID", ID );
        cv.put( "Title", Title );
        cv.put( "TitleLo", Title.toLowerCase() );
        cv.put( "Comment", Comment );
        cv.put( "VSize", VSize );
        // Type codes move down by one in the new schema, e.g. a stored 1 becomes 0.
        cv.put( "Type", Type - 1 );
        cv.put( "Src", Src );
        cv.put( "SrcSize", SrcSize );
        cv.put( "ReadOffset", ReadOffset );
        cv.put( "Charset", Charset );
        cv.put( "DateLastOpening", DateLastOpening );
        cv.put( "DateAdded", DateAdded );
        cv.put( "IsJoinLines", IsJoinLines );
        cv.put( "IsFavorite", IsFavorite );
        cv.put( "IsReadingFinished", IsReadingFinished );
        dbNew.insertOrThrow( "book", null, cv );
          
        //author
        if ( !(Author == null || Author.length() == 0) )
        {
          // Author and sequence go into their own tables, keyed by IDBook, with one row per book
          // holding the whole string. A null or empty value produces no row.
          ContentValues cvA = new ContentValues();
          cvA.put( "IDBook", ID );
          cvA.put( "Name", Author );
          cvA.put( "NameLo", Author.toLowerCase() );
          dbNew.insertOrThrow( "author", null, cvA );
        }
          
        //sequence
        if ( !(Sequence == null || Sequence.length() == 0) )
        {
          ContentValues cvS = new ContentValues();
          cvS.put( "IDBook", ID );
          cvS.put( "Number", SequenceNumber );
          cvS.put( "Name", Sequence );
          cvS.put( "NameLo", Sequence.toLowerCase() );
          dbNew.insertOrThrow( "sequence", null, cvS );
        }

        books++;
      }
        // This commits the last partial batch; e.g. with 120 books, rows 100–119 are committed
        // here. If an insert threw, the endTransaction in finally rolls back only the batch in
        // progress.
        dbNew.setTransactionSuccessful();
        ZXDebugs.LogPermanent( "books " + books );
    }
    finally
    {
      dbNew.endTransaction();
      cBook.close();
    }
    
    //folders
    Cursor cFolders = dbOld.rawQuery( "SELECT Folder0,Folder1,Folder2,Folder3,Folder4,Folder5,Folder6,Folder7,Folder8,Folder9,IDBook FROM folders ORDER BY IDBook", null );
    try
    {
      int folders = 0;
      
      // Folders follow the same batching of 50 rows, ordered by IDBook.
      dbNew.beginTransaction();
      while( cFolders.moveToNext() )
      {
        if ( (folders % packSize) == 0 )
        {
          ZXDebugs.LogPermanent( "folders " + folders );
          dbNew.setTransactionSuccessful();
          dbNew.endTransaction();
          dbNew.beginTransaction();
        }
        
        ContentValues cv = new ContentValues();
        int i = 0;
        for( i = 0; i <= 9; i++ ) { cv.put( "Folder" + i, cFolders.getString( i ) ); }
        // After the loop i is 10, so this reads column 10, which is IDBook.
        cv.put( "IDBook", cFolders.getInt( i ) );
        
        dbNew.insertOrThrow( "folders", null, cv );
        
        folders++;
      }
      dbNew.setTransactionSuccessful();
      ZXDebugs.LogPermanent( "folders " + folders );
    }
    finally
    {
      dbNew.endTransaction();
      cFolders.close(); 
    }
    
    //genre + gtb
    Cursor cGenres =  dbOld.rawQuery( "SELECT g.name,gtb.IDBook From genres g JOIN genre_to_book gtb ON gtb.IDGenre=g.ID order by gtb.IDBook", null );
    // The inner join keeps only links whose genre still exists. Each link becomes its own genre
    // row carrying the name, so a genre shared by three books is written three times.
    try
    {
      int genres = 0;
      
      dbNew.beginTransaction();
      while( cGenres.moveToNext() )
      {
        if ( (genres % packSize) == 0 )
        {
          ZXDebugs.LogPermanent( "genres " + genres );
          dbNew.setTransactionSuccessful();
          dbNew.endTransaction();
          dbNew.beginTransaction();
        }

        int i = 0;
        String name = cGenres.getString( i++ );
        int IDBook = cGenres.getInt( i++ );
        
        ContentValues cv = new ContentValues();
        cv.put( "IDBook", IDBook );
        cv.put( "Name", name );
        cv.put( "NameLo", name.toLowerCase() );
        dbNew.insertOrThrow( "genre", null, cv );
        
 
        genres++;
      }
      dbNew.setTransactionSuccessful();
      ZXDebugs.LogPermanent( "genres " + genres );
    }
    finally
    {
      dbNew.endTransaction();
      cGenres.close();
    }
    
    //deletedByUser
    Cursor cDeletedByUser = dbOld.rawQuery( "SELECT Src From deletedByUser order by id", null );
    // Only Src is carried over; the old SrcSize column is not read.
    try
    {
      int delByUser = 0;
      
      dbNew.beginTransaction();
      while( cDeletedByUser.moveToNext() )
      {
        if ( (delByUser % packSize) == 0 )
        {
          ZXDebugs.LogPermanent( "delByUser " + delByUser );
          dbNew.setTransactionSuccessful();
          dbNew.endTransaction();
          dbNew.beginTransaction();
        }

        String src = cDeletedByUser.getString( 0 );
        
        ContentValues cv = new ContentValues();
        cv.put( "Src", src );
        dbNew.insertOrThrow( "deletedByUser", null, cv );
        
        delByUser++;
      }
      dbNew.setTransactionSuccessful();
      ZXDebugs.LogPermanent( "delByUser " + delByUser );
    }
    finally
    {
      dbNew.endTransaction();
      cDeletedByUser.close();
    }
    
    //bookmark
    Cursor cBookmark = dbOld.rawQuery( "SELECT IDBook,VOffset,Name,Section,SectionName From bookmarks order by id", null );
    try
    {
      int bookmark = 0;
      
      dbNew.beginTransaction();
      while( cBookmark.moveToNext() )
      {
        if ( (bookmark % packSize) == 0 )
        {
          ZXDebugs.LogPermanent( "bookmark " + bookmark );
          dbNew.setTransactionSuccessful();
          dbNew.endTransaction();
          dbNew.beginTransaction();
        }

        int i = 0;
        int IDBook = cBookmark.getInt( i++ );
        int VOffset = cBookmark.getInt( i++ );
        String Name = cBookmark.getString( i++ );
        int Section = cBookmark.getInt( i++ );
        String SectionName = cBookmark.getString( i++ );
        
        ContentValues cv = new ContentValues();
        cv.put( "IDBook", IDBook );
        cv.put( "VOffset", VOffset );
        // VLength is set to the length of the bookmark's name.
        cv.put( "VLength", Name.length() );
        cv.put( "Name", Name );
        cv.put( "Section", Section );
        cv.put( "SectionName", SectionName );
        dbNew.insertOrThrow( "bookmark", null, cv );
        
        bookmark++;
      }
      dbNew.setTransactionSuccessful();
      ZXDebugs.LogPermanent( "bookmark " + bookmark );
    }
    finally
    {
      dbNew.endTransaction();
      cBookmark.close();
    }
    
    //citation
    Cursor cCitation = dbOld.rawQuery( "SELECT c.IDBook,c.VOffset,c.Text,c.Author,c.Section,c.SectionName,b.Title From citations3 c LEFT JOIN book b ON c.IDBook=b.ID order by c.id", null );
    // The LEFT JOIN keeps citations whose book no longer exists. Their title comes back null and
    // is stored as an empty string below.
    try
    {
      int citation = 0;
      
      dbNew.beginTransaction();
      while( cCitation.moveToNext() )
      {
        if ( (citation % packSize) == 0 )
        {
          ZXDebugs.LogPermanent( "citation " + citation );
          dbNew.setTransactionSuccessful();
          dbNew.endTransaction();
          dbNew.beginTransaction();
        }

        int i = 0;
        int IDBook = cCitation.getInt( i++ );
        int VOffset = cCitation.getInt( i++ );
        String Text = cCitation.getString( i++ );
        String Author = cCitation.getString( i++ );
        int Section = cCitation.getInt( i++ );
        String SectionName = cCitation.getString( i++ );
        String BookTitle = cCitation.getString( i++ );
        
        ContentValues cv = new ContentValues();
        cv.put( "IDBook", IDBook );
        cv.put( "VOffset", VOffset );
        // VLength is the character length of the citation text.
        cv.put( "VLength", Text.length() );
        cv.put( "Text", Text );
        cv.put( "Author", Author );
        cv.put( "Section", Section );
        cv.put( "SectionName", SectionName );
        cv.put( "BookTitle", ( BookTitle == null ? "" : BookTitle ) );
        dbNew.insertOrThrow( "citation", null, cv );
        
        citation++;
      }
      dbNew.setTransactionSuccessful();
      ZXDebugs.LogPermanent( "citation " + citation );
    }
    finally
    {
      dbNew.endTransaction();
      cCitation.close();
    }
  }
}
