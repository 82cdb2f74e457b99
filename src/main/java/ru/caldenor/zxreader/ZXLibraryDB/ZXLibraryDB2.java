/*
 * Keeps the reader's library in an SQLite database. Each book has one row in book, and its folder
 * path, genres, authors and sequences sit in tables linked back by IDBook; bookmarks and citations
 * are linked the same way. Library screens are built from SQL that depends on the grouping and on
 * the current path of group names, and they return sub-folder names with counts plus book IDs.
 * Most writes join a transaction the caller already has open, or else run their own. Adding books
 * needs BeginMassOperationE first, and a shared counter commits the open transaction every 50 adds
 * or deletes. iMaxBookID is read at construction and supplies each new book ID.
 */
package ru.caldenor.zxreader.ZXLibraryDB;

import CaldeNor.ZXReader.R;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import ru.caldenor.zxreader.CommonClasses.ZXOperationFinishedListener;
import ru.caldenor.zxreader.ZXCommon.ZXAsyncTask.ZXAsyncTask;
import ru.caldenor.zxreader.ZXCommon.ZXAsyncTask.ZXCancelableAsyncTask;
import ru.caldenor.zxreader.ZXCommon.ZXMessageException;
import ru.caldenor.zxreader.ZXCommon.ZXRange;
import ru.caldenor.zxreader.ZXDebugs;
import ru.caldenor.zxreader.ZXDialogsHelper.ZXDialogHelper;
import ru.caldenor.zxreader.ZXFileUtils;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookFileParser;
import ru.caldenor.zxreader.ZXInterfaces.ZXIOperationCompleteListener;
import ru.caldenor.zxreader.ZXInterfaces.ZXIQueuedImageFileLoader;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXReader2.ZXILibraryDBProvider;
import ru.caldenor.zxreader.ZXSQLiteOpenHelper;
import ru.caldenor.zxreader.ZXUtils;

/**
 * Holds a single writable connection in iDB from construction until Close, and every method uses
 * it directly, so nothing else may be called after Close.
 */
public class ZXLibraryDB2 extends ZXSQLiteOpenHelper implements ZXILibraryDBProvider{
	
	/**
	 * An absolute path under the configured root dir, so the helper opens the file there rather
	 * than in the platform's default databases directory.
	 */
	private static final String DATABASE_NAME = ZXApp.Config().RootDir()+"zxlibrary2.db";
	/**
	 * onUpgrade is empty, so raising this number without adding upgrade code leaves the existing
	 * schema as it is.
	 */
	private static final int DATABASE_VERSION = 1;
	/**
	 * True between BeginMassOperationE and EndMassOperationE. AddBookE refuses to run unless it is
	 * set, and DelBookE uses it to decide whether to split the batch.
	 */
	private boolean iInMassOperation = false;
	/**
	 * Number of adds or deletes since the current batch transaction began; when it reaches 50, the
	 * transaction is committed and a new one is opened.
	 */
	private int iMassOperationCntInTransaction;
	private SQLiteDatabase iDB;
	private ZXILibraryOnChangeListener iOnChangeListener;
	/**
	 * Highest book ID known. It is loaded from MAX(ID) in the constructor and raised by AddBookE,
	 * so NextAddingBookID returns one past it; deleting the top book does not lower it.
	 */
	private int iMaxBookID=0;
	
	/**
	 * Opening the writable database runs onCreate on first use. The single aggregate row of
	 * MAX(ID) is then read to set iMaxBookID, which starts at 0.
	 */
	public ZXLibraryDB2(){
		super(ZXApp.AppCtx, DATABASE_NAME,null,DATABASE_VERSION);
		iDB = getWritableDatabase();
		Cursor c = iDB.rawQuery("SELECT MAX(ID) FROM book",null);
		try{
			while(c.moveToNext())
				iMaxBookID = c.getInt(0);
		} finally{
			c.close();
		}
	}
	
	/**
	 * Sets iDB to null after closing, so a repeated Close does nothing; any other method called
	 * afterwards dereferences null.
	 */
	@Override
	public void Close(){
		if(iDB!=null){
			iDB.close();
			iDB = null;
		}
	}
	
	/**
	 * Runs once, when the database file is created. It builds every table, each book-related one
	 * linked back by IDBook with an index on that column, and then hands the fresh database to the
	 * converter.
	 */
	@Override
	public void onCreate(SQLiteDatabase db){
		// book.ID has no AUTOINCREMENT because IDs are assigned from iMaxBookID. TitleLo holds a
		// lowercased copy of Title, used for ordering and for substring search.
		db.execSQL("CREATE TABLE book ("+ 
					 "ID INTEGER PRIMARY KEY," +
					 "Title TEXT COLLATE NOCASE," +
					 "TitleLo TEXT," +
					 "Comment TEXT COLLATE NOCASE," +
					 "VSize INTEGER," +
					 "Type BYTE," +
					 "Src TEXT COLLATE NOCASE," +
					 "SrcSize INTEGER," +
					 "ReadOffset INTEGER," +
					 "Charset TEXT COLLATE NOCASE," +
					 "DateLastOpening LONG," +
					 "DateAdded LONG," +
					 "IsJoinLines BYTE," + 
					 "IsFavorite BYTE," +
					 "IsReadingFinished BYTE" +
					 ");");
		db.execSQL("CREATE INDEX if not exists  IDX_BookID ON book (id)");
		// Folder0 to Folder9 hold up to ten directory parts of a book's Src, and the first unused
		// column is NULL. The folder grouping finds the end of a path by that NULL.
		db.execSQL("CREATE TABLE folders ("+ 
				"ID INTEGER PRIMARY KEY AUTOINCREMENT," +
				"Folder0 TEXT COLLATE NOCASE," +
				"Folder1 TEXT COLLATE NOCASE," +
				"Folder2 TEXT COLLATE NOCASE," +
				"Folder3 TEXT COLLATE NOCASE," +
				"Folder4 TEXT COLLATE NOCASE," +
				"Folder5 TEXT COLLATE NOCASE," +
				"Folder6 TEXT COLLATE NOCASE," +
				"Folder7 TEXT COLLATE NOCASE," +
				"Folder8 TEXT COLLATE NOCASE," +
				"Folder9 TEXT COLLATE NOCASE," +
				"IDBook INTEGER" +
				");");
		db.execSQL("CREATE INDEX if not exists  IDX_FoldersBookID ON folders (idbook)");
		// Name keeps the display text and NameLo a lowercased copy used for ordering and search;
		// author and sequence below follow the same layout.
		db.execSQL("CREATE TABLE genre ("+ 
				"ID INTEGER PRIMARY KEY AUTOINCREMENT," +
				"IDBook Integer," +
				"Name TEXT COLLATE NOCASE," +
				"NameLo TEXT" +
				");");
		db.execSQL("CREATE INDEX if not exists  IDX_GenreBookID ON genre (idbook)");
		db.execSQL("CREATE TABLE author ("+ 
				"ID INTEGER PRIMARY KEY AUTOINCREMENT," +
				"IDBook Integer," +
				"Name TEXT COLLATE NOCASE," +
				"NameLo TEXT" +
				");");
		db.execSQL("CREATE INDEX if not exists  IDX_AuthorBookID ON author (idbook)");
		// Number orders the books inside one series.
		db.execSQL("CREATE TABLE sequence ("+ 
				"ID INTEGER PRIMARY KEY AUTOINCREMENT," +
				"IDBook Integer," +
				"Name TEXT COLLATE NOCASE," +
				"NameLo TEXT," +
				"Number Integer" +
				");");
		db.execSQL("CREATE INDEX if not exists  IDX_SequenceBookID ON sequence (idbook)");
		// Source paths of books the user deleted. AddBookE refuses to re-add them unless that add
		// is itself by the user.
		db.execSQL("CREATE TABLE deletedByUser ("+ 
				"ID INTEGER PRIMARY KEY AUTOINCREMENT," +
				"Src TEXT COLLATE NOCASE" +
				");");
		db.execSQL("CREATE TABLE bookmark ("+ 
				"ID INTEGER PRIMARY KEY AUTOINCREMENT," +
				"IDBook INTEGER," +
				"VOffset INTEGER," +
				"VLength INTEGER," +
				"Name TEXT COLLATE NOCASE," +
				"Section INTEGER," +
				"SectionName TEXT COLLATE NOCASE" +
				");");
		// Author and BookTitle are stored as text copies. When their book is deleted a citation is
		// kept and only its IDBook is set to -1.
		db.execSQL("CREATE TABLE citation ("+ 
				"ID INTEGER PRIMARY KEY AUTOINCREMENT," +
				"IDBook INTEGER," +
				"VOffset INTEGER," +
				"VLength INTEGER," +
				"Text TEXT COLLATE NOCASE," +
				"Author TEXT COLLATE NOCASE," +
				"BookTitle TEXT COLLATE NOCASE," +
				"Section INTEGER," +
				"SectionName TEXT COLLATE NOCASE" +
				");");
		// The converter receives the same SQLiteDatabase that onCreate just built, before the
		// helper finishes creating it.
		ZXLibraryDBToDB2Converter.Convert(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
	}
	
	/**
	 * Returns every book ID under the level given by aPath, without folder entries. Unlike
	 * LibraryLevelContentE it ignores the show-finished setting. In the folder grouping it matches
	 * books at any depth below the path, because no IS NULL condition closes the prefix.
	 */
	@Override
	public int[] DeepLevelContentE(byte aLibraryGroupingType,ArrayList<String> aPath) throws Exception{
		String queryBooks = null;
		String[] queryBooksArgs = null;
		int pathLength = aPath.size();
		String refTable=null;
		String refTableInner=null;
		switch(aLibraryGroupingType){
			case 0:
				// Cases 0 to 2, 7 and 8 are flat lists: up to 20 books by last opening
				// (never-opened books hold 0), the 30 most recently added, favorites, all books,
				// and finished books.
				queryBooks = "SELECT ID FROM book WHERE DateLastOpening!=0 ORDER BY DateLastOpening DESC LIMIT 20";
				break;
			case 1:
				queryBooks = "SELECT ID FROM book ORDER BY DateAdded DESC LIMIT 30";
				break;
			case 2:
				queryBooks = "SELECT ID FROM book WHERE isFavorite=1 ORDER BY titleLo";
				break;
			case 3:
				// Cases 3 to 5 pick a primary reference table and the inner table used at path
				// depth 3. Path element 1 is the navigation pseudo-folder and element 2 the inner
				// group name.
				refTable = "genre";
				refTableInner = "author";
				break;
			case 4:
				refTable = "author";
				refTableInner = "sequence";
				break;
			case 5:
				refTable = "sequence";
				refTableInner = "author";
				break;
			case 6:
				//query for folders
				String where = "";
				// Each path element constrains the Folder column of the same index. For example,
				// path [sd, Books] gives folder0=? AND folder1=? with those two arguments.
				queryBooksArgs = new String[pathLength];
				for(int i=0;i<pathLength;i++){
					if(where.length()!=0)
						where +=" AND ";
					where +="folder"+i+"=?";
					queryBooksArgs[i] = aPath.get(i);
				}
				// With an empty path only the join condition remains, so every book that has a
				// folders row is returned, ordered by Src.
				queryBooks = "SELECT book.id FROM folders,book" +
								" WHERE "+where +(where.length()!=0?" AND ":"")+"folders.IDBook=book.ID"+
								" ORDER BY book.Src";
				break;
			case 7:
				queryBooks = "SELECT ID FROM book ORDER BY titleLo";
				break;
			case 8:
				queryBooks = "SELECT ID FROM book WHERE IsReadingFinished=1 ORDER BY titleLo";
				break;
			default:
				throw new Exception("Unknown grouping "+aLibraryGroupingType);
		}//switch
		// An empty path lists all books. Path lengths 1 and 2 both use only the first element,
		// since the second one is the pseudo-folder.
		if(refTable!=null){
			if(pathLength==0){
				queryBooks = "SELECT ID FROM book ORDER BY titleLo";
			} else if(pathLength==1 || pathLength==2){
				String grpName = aPath.get(0);
				// An empty group name stands for books with no row in refTable; the LEFT JOIN with
				// r.id IS NULL selects them.
				boolean grpEmpty = grpName.length()==0;
				if(grpEmpty)
					queryBooks = "SELECT b.ID FROM book b"+
									" left join "+refTable+" r on b.id=r.idbook where r.id is null"+
									" ORDER BY b.TitleLo";
				else{
					queryBooks = "SELECT r.IDBook"+
									" FROM "+refTable+" r JOIN book b ON b.id=r.idbook"+
									" WHERE r.Name=? ORDER BY ";
					// Books of a series come in series-number order, then by title.
					if(refTable.equalsIgnoreCase("sequence"))
						queryBooks +="r.number,b.TitleLo";
					else
						queryBooks +="b.TitleLo";
					queryBooksArgs = new String[1];
					queryBooksArgs[0] = grpName;	
				}
			} else if(pathLength==3){
				String grpName = aPath.get(0);
				boolean grpEmpty = grpName.length()==0;
				String grpNameInner= aPath.get(2);
				boolean grpInnerEmpty = grpNameInner.length()==0;
				// LEFT JOIN is used only for an empty level, so that IS NULL can find books
				// without that reference; a named level uses an inner JOIN with Name=?. Example:
				// empty genre and author X give LEFT JOIN genre, JOIN author, WHERE r.id is null
				// AND ri.Name=? with the single argument X.
				queryBooks = "SELECT b.id FROM book b "+(grpEmpty?"LEFT ":"")+"JOIN "+refTable+" r ON b.id=r.idbook "+
								(grpInnerEmpty?"LEFT ":"")+"JOIN "+refTableInner+" ri ON b.id=ri.idbook"+
								" WHERE "+(grpEmpty?"r.id is null ":"r.Name=? ")+
								"AND "+(grpInnerEmpty?"ri.id is null ":"ri.Name=? ")+
								"ORDER BY ";
				if(refTableInner.equalsIgnoreCase("sequence") && !grpInnerEmpty)
					queryBooks +="ri.number,b.TitleLo";
				else
					queryBooks +="b.TitleLo";
				// The number of arguments equals the number of non-empty names, filled in the same
				// order as their placeholders.
				queryBooksArgs = new String[(grpEmpty?0:1)+(grpInnerEmpty?0:1)];
				int p=0;
				if(!grpEmpty)
					queryBooksArgs[p++] = grpName;
				if(!grpInnerEmpty)
					queryBooksArgs[p++] = grpNameInner;
			}
		}
		int[] ret;
		Cursor c = iDB.rawQuery(queryBooks,queryBooksArgs);
		try{
			// getCount runs the query to its end, so the array has exactly as many slots as there
			// are rows to copy.
			ret = new int[c.getCount()];
			int i=0;
			while(c.moveToNext())
				ret[i++] = c.getInt(0);
		} finally{
			c.close();
		}
		return ret;
	}

	/**
	 * Builds what one library screen shows: sub-folder entries with book counts in Folders, and
	 * book IDs in BookIDs. Either query may be absent, leaving that part null or as set below.
	 * When ShowFinished is off, every query except the finished-books list leaves out books marked
	 * IsReadingFinished.
	 */
	@Override
	public ZXLibraryLevelContent LibraryLevelContentE(byte aLibraryGroupingType, ArrayList<String> aPath) throws Exception {
		String queryBooks=null;
		String[] queryBooksArgs=null;
		String queryFolders=null;
		String[] queryFoldersArgs=null;
		String refTable = null;
		String refTableInner=null;
		String refTableInnerTitle=null;
		boolean hideFinished = !ZXApp.Config().ShowFinished();
		int pathLength = aPath.size();
		switch(aLibraryGroupingType){
			case 0:
				queryBooks = "SELECT ID FROM book WHERE DateLastOpening!=0 "+(hideFinished?"AND IsReadingFinished=0 ":"")+"ORDER BY DateLastOpening DESC LIMIT 20";
				break;
			case 1:
				queryBooks = "SELECT ID FROM book "+(hideFinished ? " WHERE IsReadingFinished=0 ":"")+"ORDER BY DateAdded DESC LIMIT 30";
				break;
			case 2:
				queryBooks = "SELECT ID FROM book WHERE isFavorite=1 "+(hideFinished ? " AND IsReadingFinished=0 ":"")+" ORDER BY titleLo";
				break;
			case 3:
				refTable = "genre";
				refTableInner = "author";
				// The inner title is the label of the single pseudo-folder shown at path length 1,
				// which leads into the second-level grouping.
				refTableInnerTitle = ZXApp.Strings().Get(R.string.by_author);
				break;
			case 4:
				refTable = "author";
				refTableInner = "sequence";
				refTableInnerTitle = ZXApp.Strings().Get(R.string.by_sequence);
				break;
			case 5:
				refTable = "sequence";
				refTableInner = "author";
				refTableInnerTitle = ZXApp.Strings().Get(R.string.by_author);
				break;
			case 6:
				//query for folders
				int cnt = aPath.size();
				// A path of n names fixes f.folder0 to folder(n-1), and the next column, folder n,
				// supplies the sub-folder names.
				String whereCommon = "";
				queryFoldersArgs = new String[cnt];
				for(int i=0;i<cnt;i++){
					if(whereCommon.length()!=0)
						whereCommon +=" AND ";
					whereCommon +="f.folder"+i+"=?";
					queryFoldersArgs[i] = aPath.get(i);
				}
				// Example: path [sd, Books] gives nextField f.folder2. Folders are the distinct
				// non-null folder2 values with their counts, and books are those whose folder2 is
				// NULL, meaning files placed directly in that folder.
				String nextField = "f.folder"+cnt;
				String whereFolders = whereCommon;
				// There is no Folder10 column, so at depth 10 no folder query is built and books
				// are matched by the prefix alone.
				if(cnt<10){
					if(whereFolders.length()!=0)
						whereFolders +=" AND ";
					whereFolders +=nextField+" IS NOT NULL";
					// Count(f.IDBook) counts the books anywhere below each sub-folder, not only
					// files placed directly in it.
					queryFolders = "SELECT DISTINCT "+nextField+",Count(f.IDBook) FROM folders f "+
							(hideFinished ? " JOIN book b ON b.id=f.idbook":"")+
							" WHERE "+whereFolders +(hideFinished ? " AND b.IsReadingFinished=0 ":"")+
							" GROUP BY "+nextField+
							" ORDER BY "+nextField;
				}
				String whereBooks = whereCommon;
				if(cnt<10){
					if(whereBooks.length()!=0)
						whereBooks +=" AND ";
					whereBooks +=nextField+" IS NULL";
				}
				queryBooks = "SELECT b.id FROM folders f,book b" +
								" WHERE "+whereBooks +" AND f.IDBook=b.ID"+
								(hideFinished ? " AND b.IsReadingFinished=0 ":"")+
								" ORDER BY b.Src";
				// Books reuse the folder arguments, because both WHERE clauses start with the same
				// prefix placeholders.
				queryBooksArgs = queryFoldersArgs;
				break;
			case 7:
				queryBooks = "SELECT ID FROM book "+(hideFinished ? " WHERE IsReadingFinished=0 ":"")+"ORDER BY titleLo";
				break;
			case 8:
				queryBooks = "SELECT ID FROM book WHERE IsReadingFinished=1 ORDER BY titleLo";
				break;
			default:
				throw new Exception("Unknown grouping "+aLibraryGroupingType);
		}//switch
		ZXLibraryLevelContent ret = new ZXLibraryLevelContent();
		if(refTable!=null){
			String folderData = pathLength>0?aPath.get(0):null;
			// Top level of a reference grouping: one entry per name with its book count, where a
			// book with two genres counts under both. Books without any reference fall under a
			// NULL name, which the cursor loop turns into an empty folder name.
			if(pathLength==0)
				//главная страница
				queryFolders = "SELECT r.Name, COUNT(b.ID) FROM book b LEFT JOIN "+refTable+" r on r.IDBook=b.ID "+
						(hideFinished ? " WHERE b.IsReadingFinished=0 ":"")+
						"GROUP BY r.Name ORDER BY r.NameLo";
			else if(pathLength==1){
				String grpName = folderData;
				// At path length 1 Folders holds only the pseudo-folder, and BooksCnt is left at
				// its default. queryFolders stays null here, so the folder loop below does not
				// overwrite this entry.
				if(refTableInner!=null){
					//Добавляем страницы перехода
					ret.Folders = new ZXLibraryFolderData[1];
					ret.Folders[0] = new ZXLibraryFolderData();
					ret.Folders[0].Name = refTableInnerTitle;
				}
				if(grpName.length()==0){
					queryBooks = "SELECT b.ID FROM book b"+
									" left join "+refTable+
										" r on b.id=r.idbook where r.id is null"+
										(hideFinished ? " AND b.IsReadingFinished=0 ":"")+
										" ORDER BY b.TitleLo";
				} else{
					queryBooks = "SELECT r.IDBook"+
									" FROM "+refTable+" r JOIN book b ON b.id=r.idbook"+
									" WHERE r.Name=? "+(hideFinished ? " AND b.IsReadingFinished=0 ":"")+"ORDER BY ";
					if(refTable.equalsIgnoreCase("sequence"))
						queryBooks +="r.number,b.TitleLo";
					else
						queryBooks +="b.TitleLo";
					queryBooksArgs = new String[1];
					queryBooksArgs[0] = grpName;
				}
			} else if(pathLength==2){
				String grpName = folderData;
				// Path length 2 is inside the pseudo-folder: the folders are inner-table names for
				// books in the chosen group, counted per name, and books without an inner
				// reference show under an empty name.
				if(grpName.length()==0)
					queryFolders = "SELECT ri.Name, COUNT(b.ID) FROM book b LEFT JOIN "+refTable+
									" r ON b.id=r.idbook LEFT JOIN "+refTableInner+
									" ri ON ri.IDBook=b.ID WHERE r.id is null "+
									(hideFinished ? " AND b.IsReadingFinished=0 ":"")+
									"GROUP BY ri.Name ORDER BY ri.NameLo";
				else{
					// Name=? sits in the JOIN ON clause, so the optional finished filter can start
					// its own WHERE.
					queryFolders = "SELECT ri.Name, COUNT(b.ID) FROM book b JOIN "+refTable+
									" r on r.IDBook=b.ID AND r.Name=? LEFT JOIN "+refTableInner+
									" ri on ri.IDBook=b.ID "+
									(hideFinished ? " WHERE b.IsReadingFinished=0 ":"")+
									"GROUP BY ri.Name ORDER BY ri.NameLo";
					queryFoldersArgs = new String[1];
					queryFoldersArgs[0] = aPath.get(0);
				}
			} else {
				// Path length 3 or more: books in group aPath[0] and inner group aPath[2], built
				// as in DeepLevelContentE plus the finished filter.
				String grpName = folderData;
				boolean grpEmpty = grpName.length()==0;
				String grpNameInner= aPath.get(2);
				boolean grpInnerEmpty = grpNameInner.length()==0;
				queryBooks = "SELECT b.id FROM book b "+(grpEmpty?"LEFT ":"")+"JOIN "+refTable+" r ON b.id=r.idbook "+
								(grpInnerEmpty?"LEFT ":"")+"JOIN "+refTableInner+" ri ON b.id=ri.idbook"+
								" WHERE "+(grpEmpty?"r.id is null ":"r.Name=? ")+
								"AND "+(grpInnerEmpty?"ri.id is null ":"ri.Name=? ")+
								(hideFinished ? " AND b.IsReadingFinished=0 ":"")+
								"ORDER BY ";
				if(refTableInner.equalsIgnoreCase("sequence") && !grpInnerEmpty)
					queryBooks +="ri.number,b.TitleLo";
				else
					queryBooks +="b.TitleLo";
				queryBooksArgs = new String[(grpEmpty?0:1)+(grpInnerEmpty?0:1)];
				int p=0;
				if(!grpEmpty)
					queryBooksArgs[p++] = grpName;
				if(!grpInnerEmpty)
					queryBooksArgs[p++] = grpNameInner;
			}
		}
		// Runs the folder query when one was built, replacing any pseudo-folder entry.
		if(queryFolders!=null){
			//Папки (не уровень серий)
			Cursor c = iDB.rawQuery(queryFolders,queryFoldersArgs);
			try{
				ret.Folders = new ZXLibraryFolderData[c.getCount()];
				int i=0;
				while(c.moveToNext()){
					ret.Folders[i] = new ZXLibraryFolderData();
					ret.Folders[i].Name = c.getString(0);
					// A NULL name becomes the empty string that the queries above treat as meaning
					// no reference, so opening that folder finds the books without one.
					if(ret.Folders[i].Name==null)
						ret.Folders[i].Name = "";
					ret.Folders[i++].BooksCnt = c.getInt(1);
				}
			} finally{
				c.close();
			}
		}
		
		if(queryBooks!=null){
			//Книги из последней папки
			Cursor c = iDB.rawQuery(queryBooks,queryBooksArgs);
			try{
				ret.BookIDs = new int[c.getCount()];
				int i=0;
				while(c.moveToNext())
					ret.BookIDs[i++] = c.getInt(0);
			} finally{
				c.close();
			}
		} 
		return ret;
	}

	/**
	 * Builds a library path that contains the given book in the given grouping. Elements of
	 * aCurrentPath are kept where the book still fits them, so the view stays in the same branch.
	 * Flat groupings return an empty path, and so does an unknown grouping after a message is
	 * shown.
	 */
	@Override
	public ArrayList<String> PathE(byte aGrouping,int aBookID,ArrayList<String> aCurrentPath) throws Exception {
		int curPathLength = aCurrentPath.size();
		ArrayList<String> ret = new ArrayList<String>();
		switch(aGrouping){
			case 0:
			case 1:
			case 2:
			case 7:
			case 8:
				break;
			case 3:{
				ZXLibraryBookMetaData b = LibraryBookMetaDataE(aBookID,false);
				//Genre
				String d;
				// Keeps the current genre if the book has it, otherwise takes the book's first
				// genre in NameLo order, or the empty name when it has none. Example: current
				// [Fantasy, ...] for a book with genres [Drama] starts the new path with Drama.
				if(curPathLength>=1 && b.Genres.contains(aCurrentPath.get(0)))
					d = aCurrentPath.get(0);
				else if(b.Genres.size()==0)
					d = "";
				else
					d = b.Genres.get(0);
				ret.add(d);
				// The pseudo-folder label is copied as it is. The inner level is filled only when
				// the current path already has depth 3, so the result is never deeper than the
				// input.
				if(curPathLength>=2)
					ret.add(aCurrentPath.get(1));
				//Author
				if(curPathLength>=3){
					if(b.HasAuthor(aCurrentPath.get(2)))
						d = aCurrentPath.get(2);
					else if(b.Authors.size()==0)
						d = "";
					else
						d = b.Authors.get(0);
					ret.add(d);
				}
				break;
			}
			case 4:{
				ZXLibraryBookMetaData b = LibraryBookMetaDataE(aBookID,false);
				//Author
				String d;
				if(curPathLength>=1 && b.HasAuthor(aCurrentPath.get(0)))
					d = aCurrentPath.get(0);
				else if(b.Authors.size()==0)
					d = "";
				else
					d = b.Authors.get(0);
				ret.add(d);
				if(curPathLength>=2)
					ret.add(aCurrentPath.get(1));
				//Sequence
				if(curPathLength>=3){
					if(b.HasSequence(aCurrentPath.get(2)))
						d = aCurrentPath.get(2);
					else if(b.Sequences.size()==0)
						d = "";
					else
						d = b.Sequences.get(0).Name;
					ret.add(d);
				}
				break;
			}
			case 5:{
				ZXLibraryBookMetaData b = LibraryBookMetaDataE(aBookID,false);
				//Sequence
				String d;
				if(curPathLength>=1 && b.HasSequence(aCurrentPath.get(0)))
					d = aCurrentPath.get(0);
				else if(b.Sequences.size()==0)
					d = "";
				else
					d = b.Sequences.get(0).Name;
				ret.add(d);
				if(curPathLength>=2)
					ret.add(aCurrentPath.get(1));
				//Author
				if(curPathLength>=3){
					if(b.HasAuthor(aCurrentPath.get(2)))
						d = aCurrentPath.get(2);
					else if(b.Authors.size()==0)
						d = "";
					else
						d = b.Authors.get(0);
					ret.add(d);
				}
				break;
			}
			case 6:{
				// The folder path is the book's stored Folder columns, up to the first NULL or
				// empty one.
				String[] path = BookPathParts(aBookID);
				for(String p:path)
					if(p==null || p.length()==0)
						break;
					else
						ret.add(p);
				break;
			}
			default:
				ZXDialogHelper.Message("Unknown grouping "+(int)aGrouping);
				break;
		}
		return ret;
	}
	
	/**
	 * Returns ten entries, one per Folder column. Every entry is null when the book has no folders
	 * row, and with several rows the last one read wins.
	 */
	private String[] BookPathParts(int aBookID){
		String[] ret;
		Cursor c = iDB.rawQuery("SELECT Folder0,Folder1,Folder2,Folder3,Folder4,Folder5,Folder6,Folder7,Folder8,Folder9 FROM folders WHERE IDBook="+aBookID,null);
		try{
			ret  = new String[c.getColumnCount()];
			while(c.moveToNext()){
				for(int i=0;i<ret.length;i++)
					ret[i] = c.getString(i);
			}
		} finally{
			c.close();
		}
		return ret;
	}

	/**
	 * Returns null when no book has aID. Comment is selected only when aWithComments is set and is
	 * empty otherwise; the column index p advances in step with that optional column. Genres,
	 * authors and sequences are fetched by separate queries ordered by NameLo.
	 */
	@Override
	public ZXLibraryBookMetaData LibraryBookMetaDataE(int aID,boolean aWithComments) throws Exception {
		ZXLibraryBookMetaData ret = null;
		String q = "SELECT Title,"+(aWithComments?"Comment,":"")+"SrcSize,VSize,Type,Src,IsFavorite,IsReadingFinished,Charset,ReadOffset FROM book WHERE id="+aID;
		Cursor c = iDB.rawQuery(q,null);
		try{
			while(c.moveToNext()){
				int p=0;
				String title = c.getString(p++);
				String comment = aWithComments ? c.getString(p++) : "";
				int srcSize = c.getInt(p++);
				int vSize = c.getInt(p++);
				// Type and the flags are stored as small integers, and a flag counts as set only
				// when it equals exactly 1.
				byte bookType = (byte)c.getShort(p++);
				String src = c.getString(p++);
				boolean isFav = c.getShort(p++) == 1;
				boolean isFin = c.getShort(p++) == 1;
				String charset = c.getString(p++);
				int readingPos = c.getInt(p++);
				ArrayList<String> genres = _BookRefs(aID, "genre");
				ArrayList<String> authors = _BookRefs(aID, "author");
				ArrayList<ZXIBookFileParser.ZXSequenceData> sequences = _BookSequences(aID);
				ret = new ZXLibraryBookMetaData(aID, title, authors, genres, sequences, comment, src, bookType, srcSize, vSize, isFav, isFin,charset,readingPos);
			}
		} finally{
			c.close();
		}
		return ret;
	}
	
	/**
	 * Sequence names with their numbers for one book, ordered by NameLo.
	 */
	private ArrayList<ZXIBookFileParser.ZXSequenceData> _BookSequences(int aBookID){
		ArrayList<ZXIBookFileParser.ZXSequenceData> ret;
		String q = "SELECT Name,Number FROM sequence WHERE IDBook="+aBookID+" ORDER BY NameLo";
		Cursor c = iDB.rawQuery(q,null);
		try{
			ret = new ArrayList<ZXIBookFileParser.ZXSequenceData>(c.getCount());
			while(c.moveToNext()){
				int p=0;
				String Name = c.getString(p++);
				int Number = c.getInt(p++);
				ZXIBookFileParser.ZXSequenceData d = new ZXIBookFileParser.ZXSequenceData(Name, Number);
				ret.add(d);
			}
		} finally{
			c.close();
		}
		return ret;
	}
	
	/**
	 * refTable is placed into the SQL text, so it must be one of the fixed reference table names
	 * used in this class.
	 */
	private ArrayList<String> _BookRefs(int aBookID,String refTable){
		ArrayList<String> ret;
		String q = "SELECT Name FROM "+refTable+" WHERE IDBook="+aBookID+" ORDER BY NameLo";
		Cursor c = iDB.rawQuery(q,null);
		try{
			ret = new ArrayList<String>(c.getCount());
			while(c.moveToNext()){
				int p=0;
				String name = c.getString(p++);
				ret.add(name);
			}
		} finally{
			c.close();
		}
		return ret;
	}

	/**
	 * Joins an open transaction, such as a mass operation, instead of starting one. Only when it
	 * began the transaction itself does it mark it successful and end it; the setters below follow
	 * the same pattern.
	 */
	@Override
	public void FavoriteE(int aID, boolean aVal) throws Exception{
		boolean ownTransaction = !iDB.inTransaction();
		if(ownTransaction)
			iDB.beginTransaction();
		try{
			ContentValues cv = new ContentValues();
			cv.put("IsFavorite",aVal?1:0);
			iDB.update("book", cv, "ID="+aID, null);
			if(ownTransaction)
				iDB.setTransactionSuccessful();
		} finally{
			if(ownTransaction)
				iDB.endTransaction();
		}
	}

	@Override
	public void FinishedE(int aID, boolean aVal) throws Exception{
		boolean ownTransaction = !iDB.inTransaction();
		if(ownTransaction)
			iDB.beginTransaction();
		try{
			ContentValues cv = new ContentValues();
			cv.put("IsReadingFinished",aVal?1:0);
			iDB.update("book", cv, "ID="+aID, null);
			if(ownTransaction)
				iDB.setTransactionSuccessful();
		} finally{
			if(ownTransaction)
				iDB.endTransaction();
		}		
	}

	/**
	 * Titles are cut to 250 characters, and TitleLo is written in the same update so that sorting
	 * and search match Title.
	 */
	@Override
	public void TitleE(int aID, String aVal) throws Exception{
		boolean ownTransaction = !iDB.inTransaction();
		if(ownTransaction)
			iDB.beginTransaction();
		try{
			if(aVal.length()>250)
				aVal = aVal.substring(0, 250);
			ContentValues cv = new ContentValues();
			cv.put("Title",aVal);
			cv.put("TitleLo",aVal.toLowerCase());
			iDB.update("book", cv, "ID="+aID, null);
			if(ownTransaction)
				iDB.setTransactionSuccessful();
		} finally{
			if(ownTransaction)
				iDB.endTransaction();
		}
	}
	
	@Override
	public String[] GenresE() throws Exception {
		return _RefsE("genre");
	}

	@Override
	public String[] AuthorsE() throws Exception {
		return _RefsE("author");
	}

	@Override
	public String[] SequencesE() throws Exception {
		return _RefsE("sequence");
	}
	
	/**
	 * DISTINCT compares using the column's NOCASE collation, so names that differ only in ASCII
	 * letter case come back once.
	 */
	private String[] _RefsE(String refTable) throws Exception{
		String[] ret;
		String q;
		q = "SELECT DISTINCT Name FROM "+refTable+" ORDER BY NameLo";
		Cursor c = iDB.rawQuery(q,null);
		try{
			ret = new String[c.getCount()];
			int i=0;
			while(c.moveToNext()){
				int p=0;
				String name = c.getString(p++);
				ret[i++] = name;
			}
		} finally{
			c.close();
		}
		return ret;
	}

	/**
	 * Removes a book from the database and, if aWithSrc, also from disk. Inside a mass operation
	 * it counts toward the batch of 50. The book is closed if it is open and its cache entry
	 * removed first; a cache failure is only logged, so the deletion goes on.
	 */
	@Override
	public void DelBookE(int aID, boolean aWithSrc, boolean aByUser) throws Exception{
		String srcForDel=null;
		if(iInMassOperation)
			if(iMassOperationCntInTransaction==50){
				EndMassOperationE();
				BeginMassOperationE();
			}
		iMassOperationCntInTransaction++;
		String src=null;
		String q = "SELECT Src FROM book WHERE id="+aID;
		Cursor c = iDB.rawQuery(q,null);
		try{
			while(c.moveToNext()){
				int p=0;
				src = c.getString(p++);
			}
		} finally{
			c.close();
		}
		ZXApp.CloseIfCurrentBook(aID);
		try{
			ZXApp.BooksCache().RemoveE(aID);
		} catch(Throwable th){
			ZXDebugs.LogPermanent(ZXUtils.PrepareExceptionForMessage(th));
		}
		if(aWithSrc)
			srcForDel=src;
		_DelBookDBE(aID,aByUser,src);
		// A '//' in Src separates a container from an entry inside it. The container is deleted
		// only when AllBookFilesE lists exactly one book file for it; otherwise nothing is removed
		// from disk. Example: 'a/b.zip//c.fb2' checks 'a/b.zip/' and, if it holds one book,
		// deletes 'a/b.zip'.
		if(srcForDel!=null){
			//del file/folder
			int p = srcForDel.indexOf("//");
			if(p!=-1){
				srcForDel = srcForDel.substring(0, p+1);
				if(ZXFileUtils.AllBookFilesE(srcForDel).size()!=1){
					srcForDel ="";
				} else
					srcForDel = srcForDel.substring(0, p);
			}
			if(srcForDel.length()!=0)
				ZXFileUtils.DelFileOrDirE(srcForDel);
		}
	}
	
	/**
	 * Removes the book and all its dependent rows in one transaction, or inside the caller's. When
	 * aByUser is set, the source path is recorded first so that later automatic adds skip it.
	 */
	private void _DelBookDBE(int aID,boolean aByUser,String aSrc){
		boolean ownTransaction = !iDB.inTransaction();
		if(ownTransaction){
			iDB.beginTransaction();
		}
		try{
			if(aByUser){			
				ContentValues cv = new ContentValues();
				cv.put("Src",aSrc);
				iDB.insertOrThrow("deletedByUser", null, cv);
			}

			ContentValues cv = new ContentValues();
			// Citations are kept but detached, by setting their IDBook to -1.
			cv.put("IDBook", -1);
			iDB.update("citation", cv, "IDBook="+aID, null);
			
			iDB.delete("bookmark", "IDBook="+aID, null);
			iDB.delete("genre", "IDBook="+aID, null);
			iDB.delete("author", "IDBook="+aID, null);
			iDB.delete("sequence", "IDBook="+aID, null);
			iDB.delete("folders", "IDBook="+aID, null);
			iDB.delete("book", "ID="+aID, null);			
			if(ownTransaction){
		        iDB.setTransactionSuccessful();
			}
		} finally{
			if(ownTransaction){
				iDB.endTransaction();
			}
		}
	}

	/**
	 * The full-size cover path is the book's path from BooksCache with a fixed file name appended.
	 */
	@Override
	public String CoverFilenameE(int aBookID) throws Exception {
		return ZXApp.BooksCache().GetE(aBookID)+"coverFullSize";
	}
	
	
	/**
	 * Any failure while resolving the path is swallowed and reported as no cover.
	 */
	@Override
	public boolean IsCoverExists(int aBookID) {
		boolean ret = false;
		try{
			String coverName = CoverFilenameE(aBookID);
			ret = ZXFileUtils.IsFileExists(coverName);
		}catch(Exception e){}
		return ret;
	}

	/**
	 * Queues loading of the cover file when it exists, and the wrapper listener forwards only
	 * callbacks for this book's file. If Add returns null, or the file is missing, a fallback
	 * image is passed to the listener at once with a null filename; a queued real cover then
	 * arrives later through the wrapper.
	 */
	@Override
	public void CoverE(int aBookID,final ZXIQueuedImageFileLoader.ZXIQueuedImageLoaderListener aListener) throws Exception{
		//Book cover
		Bitmap cover=null;
		final String coverName = CoverFilenameE(aBookID);
		try{
			if(ZXFileUtils.IsFileExists(coverName)){
				ZXIQueuedImageFileLoader.ZXIQueuedImageLoaderListener coverLoadedListener = new ZXIQueuedImageFileLoader.ZXIQueuedImageLoaderListener() {
					@Override
					public void Loaded(String aFilename, Bitmap aBitmap) {
						if(aFilename.equals(coverName))
							aListener.Loaded(aFilename,aBitmap);
					}
				};
				cover = ZXApp.QueuedImageFileLoader().Add(coverName, ZXApp.System().PortraitScreenSize(), coverLoadedListener);
			}
		} catch (Throwable e) {e.printStackTrace();}
		
		//No cover found
		if(cover==null)
		try{cover = ZXApp.Images().Get((short)21, (byte)2);}
		catch(Exception e){e.printStackTrace();}
		if(cover!=null)
			aListener.Loaded(null, cover);
	}

	/**
	 * Sets a cover from an image file in the background: decodes it, overwrites the book's cover
	 * file, and recycles the bitmap. Afterwards the cached image is evicted so that the new file
	 * is loaded fresh, and the listener gets any error thrown in the background, or null.
	 */
	@Override
	public void CoverE(final int aBookID,final String filename,final ZXOperationFinishedListener aFinishedListener) throws Exception {
		ZXAsyncTask task = new ZXAsyncTask(ZXApp.Strings().Get(R.string.applying)){
			@Override
			protected void _DoInBackgroundE() throws Throwable {
				Bitmap bmp = BitmapFactory.decodeFile(filename);
				if(bmp==null)
					throw new Exception("Can't decode image "+filename);
				_SaveCoverE(aBookID,bmp,true);
				bmp.recycle();
			}
			@Override
			protected void _OnPostExecute(Throwable aTh) {
				//удаляем из кеша
				try{ZXApp.QueuedImageFileLoader().DelFromCache(CoverFilenameE(aBookID));} catch(Exception e){e.printStackTrace();}
				aFinishedListener.Finished(aTh);
			}
		};
		task.execute();
	}

	/**
	 * Cancels a queued load of this book's cover; errors are only printed.
	 */
	@Override
	public void StopLoadCover(int aBookID) {
		try{
			String coverName = CoverFilenameE(aBookID);
			ZXApp.QueuedImageFileLoader().Del(coverName);
		}catch(Exception e){e.printStackTrace();}
	}

	@Override
	public void CommentsE(int aBookID, String aVal) throws Exception {
		boolean ownTransaction = false;
		if(!iDB.inTransaction())
			ownTransaction = true;
		if(ownTransaction)
			iDB.beginTransaction();
		try{
			// Comments are cut to 800 characters.
			String s = aVal.length()>800 ? aVal.substring(0,800) : aVal;
			ContentValues cv = new ContentValues();
			cv.put("Comment",s);
			iDB.update("book", cv, "ID="+aBookID, null);
			if(ownTransaction)
				iDB.setTransactionSuccessful();
		} finally{
			if(ownTransaction)
				iDB.endTransaction();
		}
	}

	/**
	 * Changing Src also rewrites the Folder columns from the directory part of the new path, so
	 * the folder grouping follows the new location.
	 */
	@Override
	public void SourceE(int aBookID, String aResult) {
		boolean ownTransaction = false;
		if(!iDB.inTransaction())
			ownTransaction = true;
		if(ownTransaction)
			iDB.beginTransaction();
		try{
			ContentValues cv = new ContentValues();
			cv.put("Src",aResult);
			iDB.update("book", cv, "ID="+aBookID, null);
			cv = _PathToFolders(aResult, false);
			iDB.update("folders", cv, "IDBook="+aBookID, null);
			if(ownTransaction)
				iDB.setTransactionSuccessful();
		} finally{
			if(ownTransaction)
				iDB.endTransaction();
		}
	}

	/**
	 * Starts a batch by opening a transaction that later add and delete calls join, and resets the
	 * batch counter.
	 */
	@Override
	public void BeginMassOperationE() throws Exception{
		iInMassOperation = true;
		iMassOperationCntInTransaction = 0;
		iDB.beginTransaction();
	}
	/**
	 * Clears the mass flag and commits whatever transaction is open, including one begun
	 * elsewhere; when no transaction is open it does nothing to the database.
	 */
	@Override
	public void EndMassOperationE() throws Exception{
		iInMassOperation = false;
		if(iDB.inTransaction()){
			iDB.setTransactionSuccessful();
			iDB.endTransaction();
		}
	}
	/**
	 * Adds one parsed book and returns its new ID. It must run between BeginMassOperationE and
	 * EndMassOperationE, and every 50 adds the transaction is committed and a new one begun. A
	 * path on the deleted-by-user list is refused unless aByUser is set, and a user add removes
	 * the path from that list.
	 */
	@Override
	public int AddBookE(ZXIBookFileParser.ZXBookMetaData aData,boolean aByUser) throws Exception{
		if(!iInMassOperation)
			throw new Exception("not in Begin/End");
		if(iMassOperationCntInTransaction==50){
			EndMassOperationE();
			BeginMassOperationE();
		}
		iMassOperationCntInTransaction++;
		int id = NextAddingBookID();
		ZXApp.BooksCache().GetE(id);
		// Src is normalized so that the deletedByUser lookup and later GetIDE lookups compare the
		// same form of the path.
		aData.Src = ZXFileUtils.NormalizePathE(aData.Src);
		boolean deletedByUser = _IsDeletedByUserE(aData.Src);
		if(deletedByUser && !aByUser)
			throw new ZXMessageException(R.string.deleted_by_user_cant_add);
		//Сохраняем книгу
		ContentValues cv = new ContentValues();
		cv.put("ID", id);
		cv.put("Title", aData.Title);
		cv.put("TitleLo", aData.Title.toLowerCase());
		cv.put("Comment", aData.Comment);
		cv.put("VSize", aData.VSize);
		cv.put("Type", aData.Type);
		cv.put("Src", aData.Src);
		cv.put("SrcSize",aData.SrcSize);
		cv.put("ReadOffset",0);
		cv.put("Charset",aData.Charset);
		cv.put("DateLastOpening", 0);
		cv.put("DateAdded", System.currentTimeMillis());
		cv.put("IsJoinLines", 0);
		cv.put("IsFavorite", 0);
		cv.put("IsReadingFinished", 0);
		iDB.insertOrThrow("book", null, cv);
		// iMaxBookID advances only after the insert succeeds, so a failed insert leaves the same
		// ID for the next add.
		iMaxBookID = id;
		//folders
		cv = _PathToFolders(aData.Src, false);
		// _PathToFolders fills the Folder columns from the directory part of Src; IDBook links the
		// row to the book.
		cv.put("IDBook", id);
		iDB.insertOrThrow("folders", null, cv);
		if(deletedByUser)
			iDB.delete("deletedByUser", "Src=?", new String[]{aData.Src});
		//refs
		//auth
		for(String ref:aData.Authors){
			cv = new ContentValues();
			cv.put("Name", ref);
			cv.put("NameLo",ref.toLowerCase());
			cv.put("IDBook", id);
			iDB.insertOrThrow("author", null, cv);
		}
		//genres
		for(String ref:aData.Genres){
			cv = new ContentValues();
			cv.put("Name", ref);
			cv.put("NameLo",ref.toLowerCase());
			cv.put("IDBook", id);
			iDB.insertOrThrow("genre", null, cv);
		}
		//seqs
		for(ZXIBookFileParser.ZXSequenceData ref:aData.Sequences){
			cv = new ContentValues();
			cv.put("Number", ref.Number);
			cv.put("Name", ref.Name);
			cv.put("NameLo",ref.Name.toLowerCase());
			cv.put("IDBook", id);
			iDB.insertOrThrow("sequence", null, cv);
		}
		//Cover
		CoverE(id, aData);
		return id;
	}
	
	/**
	 * Writes a parsed cover in the background, using the bitmap if present and the raw bytes
	 * otherwise. Every error is swallowed, so a missing file is the only sign of failure; when
	 * neither cover form is present nothing happens.
	 */
	@Override
	public void CoverE(final int id,final ZXIBookFileParser.ZXBookMetaData aData){
		try{
			if(aData.CoverBitmap!=null || aData.CoverBuf!=null){
				ZXApp.BooksCache().GetE(id);
				ZXAsyncTask task = new ZXAsyncTask(null){
					@Override
					protected void _DoInBackgroundE() throws Throwable {
						try{
							if(aData.CoverBitmap!=null)
								_SaveCoverE(id, aData.CoverBitmap,true);
							else
								_SaveCoverE(id, aData.CoverBuf,true);
						} catch(Exception e){}
					}
					@Override
					protected void _OnPostExecute(Throwable aTh) {
					}					
				};
				task.execute();
			}
		}catch(Throwable e){}
	}
	
	/**
	 * One past the highest ID known to this instance; AddBookE uses it as the new book's ID.
	 */
	@Override
	public int NextAddingBookID() {return iMaxBookID+1;}
	
	/**
	 * Writes the cover when the file is absent or aOverwrite is set: a Bitmap is compressed as
	 * JPEG at quality 80, anything else is written as a byte array. On failure the partial file is
	 * deleted and the error rethrown; on success the loader's cached copy of the image is dropped.
	 */
	private void _SaveCoverE(int aIDBook,Object aCover,boolean aOverwrite) throws Exception{
		String filename = CoverFilenameE(aIDBook);
		try{
			if(!ZXFileUtils.IsFileExists(filename) || aOverwrite){
				OutputStream stream = ZXFileUtils.CreateOutputStreamE(filename);
				try{
					if(aCover instanceof Bitmap){
						Bitmap bmp = (Bitmap)aCover;
						bmp.compress(Bitmap.CompressFormat.JPEG, 80, stream);
					} else
						stream.write((byte[])aCover);
				} finally{
					stream.close();
				}
				//удаляем изображение из кеша
				ZXApp.QueuedImageFileLoader().DelFromCache(filename);
			}
		}catch(Exception ex){
			try{ZXFileUtils.DelFileOrDirE(filename); } catch(Exception exx){}
			throw ex;
		}
	}
	
	/**
	 * Maps path parts to Folder0 to Folder9. For a file path (aDir false) the last part, the file
	 * name, is dropped, and at most 10 parts are kept. Example: if SplitPathParts yields [sd,
	 * Books, a.fb2], the result is Folder0=sd, Folder1=Books, Folder2=NULL.
	 */
	public static ContentValues _PathToFolders(String aPath,boolean aDir){
		ArrayList<String> parts = ZXFileUtils.SplitPathParts(aPath);
		ContentValues cv = new ContentValues();
		int l = parts.size();
		if(!aDir)
			l--;
		l = Math.min(10, l);
		int i;
		for(i=0;i<l;i++)
			cv.put("Folder"+i, parts.get(i));
		// The NULL column after the last part marks where the path ends; with all ten columns used
		// there is no marker.
		if(l<10){
			cv.put("Folder"+i, (String)null);
		}
		return cv;
	}
	
	/**
	 * True when at least one deletedByUser row has exactly this Src.
	 */
	private boolean _IsDeletedByUserE(String aFilename){
		Cursor c = iDB.rawQuery("SELECT ID FROM deletedByUser WHERE Src=?",new String[]{aFilename});
		try{
			boolean ret = false;
			while(c.moveToNext())
				ret = true;
			return ret;
		} finally{
			c.close();
		}
	}

	/**
	 * Returns -1 when no book has the normalized path; if several do, the last row read wins.
	 */
	@Override
	public int GetIDE(String aFilename) throws Exception {
		String s = ZXFileUtils.NormalizePathE(aFilename);
		int ret = -1;
		Cursor c = iDB.rawQuery("SELECT ID FROM book WHERE Src=?",new String[]{s});
		try{
			while(c.moveToNext())
				ret = c.getInt(0);
		} finally{
			c.close();
		}
		return ret;
	}
	
	/**
	 * Runs 100 rounds that each read the distinct genre names, rename genre rows named ref901 to
	 * rrrr, and read the IDs whose name matches a LIKE pattern; it writes to the genre table.
	 */
	@Override
	public void Test1(){
		String refTable = "genre";
		for(int i=0;i<100;i++){
			Cursor c = iDB.rawQuery("SELECT DISTINCT Name FROM "+refTable+" ORDER BY NameLO",null);
			try{
				while(c.moveToNext()){
					c.getString(0);
				}
			} finally{
				c.close();
			}
			ContentValues cv = new ContentValues();
			cv.put("Name", "rrrr");
			iDB.update(refTable, cv, "Name=?", new String[]{"ref901"});
			c = iDB.rawQuery("SELECT ID FROM "+refTable+" WHERE Name LIKE ?",new String[]{"ref9*"});
			try{
				while(c.moveToNext()){
					c.getInt(0);
				}
			} finally{
				c.close();
			}
		}
	}
	
	/**
	 * An existing sequence row together with its stored number, compared against new values by
	 * _BookRefsE.
	 */
	private class ZXSequenceInnerData extends ZXRefInnerData{
		public int Number;
		public ZXSequenceInnerData(int aID,String aName,int aNumber){
			super(aID, aName);
			Number = aNumber;
		}
	}
	/**
	 * ID and name of an existing reference row, as read by _BookRefsInner.
	 */
	private class ZXRefInnerData{
		public int ID;
		public String Name;
		
		public ZXRefInnerData(int aID,String aName){
			ID = aID;
			Name = aName;
		}
	}
	
	
	/**
	 * Author names are cut to 250 characters, while genres and sequences through these entry
	 * points are cut to 100.
	 */
	@Override
	public void BookAuthorsE(int aIDBook, ArrayList<ZXDBRefUpdateData> vals) throws Exception {
		_BookRefsE(aIDBook, vals, "author",250);
	}
	@Override
	public void BookGenresE(int aIDBook, ArrayList<ZXDBRefUpdateData> vals) throws Exception {
		_BookRefsE(aIDBook, vals, "genre",100);
	}
	@Override
	public void BookSequencesE(int aIDBook, ArrayList<ZXDBRefUpdateData> vals) throws Exception {
		_BookRefsE(aIDBook, vals, "sequence",100);
	}
	
	/**
	 * Makes a book's references equal to the given list while reusing rows. New entries matched to
	 * an old row, by NameOrig if set or else by equal name, update that row only if something
	 * changed. Remaining new entries overwrite remaining old rows pairwise, extra new entries are
	 * inserted, and leftover old rows deleted. For the sequence table the elements must be
	 * ZXSequenceUpdateData.
	 */
	private void _BookRefsE(int aIDBook, ArrayList vals_input,String refTable,int aMaxLength) throws Exception {
		boolean ownTransaction = !iDB.inTransaction();
		if(ownTransaction)
			iDB.beginTransaction();
		try{
			boolean isSeq = refTable.equals("sequence");
			// Copies the list so that the removals below do not change the caller's list; the
			// element objects are shared, so name truncation is visible to the caller.
			ArrayList<ZXDBRefUpdateData> vals = new ArrayList<ZXDBRefUpdateData>(vals_input.size());
			for(Object d:vals_input)
				vals.add((ZXDBRefUpdateData)d);
			ArrayList<ZXRefInnerData> old = _BookRefsInner(aIDBook, refTable);
			//Вычистим одинаковые
			for(int i=vals.size()-1;i>=0;i--){
				// The loop walks backwards, so vals.remove(i) does not shift entries it has yet to
				// visit.
				ZXDBRefUpdateData valNew = vals.get(i);
				if(valNew.Name.length()>aMaxLength)
					valNew.Name = valNew.Name.substring(0, aMaxLength);
				ZXSequenceUpdateData valNewSeq = isSeq?(ZXSequenceUpdateData)valNew:null;
				// A set NameOrig means the entry edits an existing value. If no row of the book
				// has that name, an exception is thrown and the transaction is not marked
				// successful.
				if(valNew.NameOrig!=null){
					boolean found = false;
					//Запись с теми же данными в уже имеющихся
					for(ZXRefInnerData dOld:old){
						if(!dOld.Name.equals(valNew.NameOrig))
							continue;
						//в БД есть первоначальное значение. Может, оно поменялось?
						found = true;
						// A null sequence number means leave the stored number as it is.
						if(!dOld.Name.equals(valNew.Name) ||
								(isSeq && (valNewSeq.Number != null) && ((ZXSequenceInnerData)dOld).Number!=valNewSeq.Number)){
							ContentValues cv = new ContentValues();
							if(isSeq && valNewSeq.Number!=null)
								cv.put("Number", valNewSeq.Number);
							cv.put("Name", valNew.Name);
							cv.put("NameLo", valNew.Name.toLowerCase());
							iDB.update(refTable, cv, "ID="+dOld.ID, null);
						}
						// The removal from old is followed by break, so the for-each iterator is
						// not used after the list changes.
						old.remove(dOld);
						vals.remove(i);
						break;
					}
					if(!found)
						throw new Exception("Impossible. Origin not found!");
				} else{
					// Without NameOrig, an entry equal to an existing name just keeps that row,
					// updating only a changed sequence number.
					for(ZXRefInnerData dOld:old)
						if(dOld.Name.equals(valNew.Name)){
							if(isSeq && (valNewSeq.Number!=null) && ((ZXSequenceInnerData)dOld).Number!=valNewSeq.Number){
								ContentValues cv = new ContentValues();
								if(isSeq && valNewSeq.Number!=null)
									cv.put("Number", valNewSeq.Number);
								cv.put("Name", valNew.Name);
								cv.put("NameLo", valNew.Name.toLowerCase());
								iDB.update(refTable, cv, "ID="+dOld.ID, null);
							}
							old.remove(dOld);
							vals.remove(i);
							break;
						}
				}
			}
			int cntVals = vals.size();
			int cntOld = old.size();
			// Example: two unmatched new names and three unmatched old rows give two in-place
			// renames and one delete; four new and one old give one rename and three inserts.
			int cnt = Math.min(cntVals,cntOld);
			//Поменяем
			for(int i=0;i<cnt;i++){
				ZXDBRefUpdateData valNew = vals.get(i);
				ZXRefInnerData dOld = old.get(i);
				ZXSequenceUpdateData valNewSeq = isSeq?(ZXSequenceUpdateData)valNew:null;
				ContentValues cv = new ContentValues();
				if(isSeq && valNewSeq.Number!=null)
					cv.put("Number", valNewSeq.Number);
				cv.put("Name", valNew.Name);
				cv.put("NameLo", valNew.Name.toLowerCase());
				iDB.update(refTable, cv, "ID="+dOld.ID, null);
			}
			//Добавим недобавленные
			for(int i=cnt;i<cntVals;i++){
				ZXDBRefUpdateData valNew = vals.get(i);
				ZXSequenceUpdateData valNewSeq = isSeq?(ZXSequenceUpdateData)valNew:null;
				// New sequence rows take number 0 when none is given.
				ContentValues cv = new ContentValues();
				if(isSeq)
					cv.put("Number", valNewSeq.Number==null?0:valNewSeq.Number);
				cv.put("Name",valNew.Name);
				cv.put("NameLo",valNew.Name.toLowerCase());
				cv.put("IDBook", aIDBook);
				iDB.insertOrThrow(refTable, null, cv);
			}
			//Удалим непоместившиеся
			for(int i=cnt;i<cntOld;i++)
				iDB.delete(refTable, "ID="+old.get(i).ID, null);
			if(ownTransaction)
				iDB.setTransactionSuccessful();
		} finally{
			if(ownTransaction)
				iDB.endTransaction();
		}
	}
	
	/**
	 * Reads a book's reference rows with their IDs, plus the number for sequences, ordered by
	 * NameLo like the lists shown to the user.
	 */
	private ArrayList<ZXRefInnerData> _BookRefsInner(int aBookID,String refTable){
		boolean isSeq = refTable.equalsIgnoreCase("sequence");
		ArrayList<ZXRefInnerData> ret;
		String q = "SELECT id,Name"+(isSeq?",number":"")+
				" FROM "+refTable+" WHERE IDBook="+aBookID+" ORDER BY NameLo";
		Cursor c = iDB.rawQuery(q,null);
		try{
			ret = new ArrayList<ZXRefInnerData>(c.getCount());
			while(c.moveToNext()){
				int p=0;
				int id = c.getInt(p++);
				String name = c.getString(p++);
				ZXRefInnerData data;
				if(isSeq){
					data = new ZXSequenceInnerData(id, name, c.getInt(p++));
				}else
					data = new ZXRefInnerData(id, name);
				ret.add(data);
			}
		} finally{
			c.close();
		}
		return ret;
	}
	
	/**
	 * Runs a query and returns each row as a map from column name to value, leaving out NULL
	 * columns. With aToLog set it logs the SQL and its arguments, then each row.
	 */
	private ArrayList<Hashtable<String,String>> _DebugExecSql(String sql,boolean aToLog){return _DebugExecSql(sql, null, aToLog);}
	private ArrayList<Hashtable<String,String>> _DebugExecSql(String sql, String[] args, boolean aToLog){
		if(aToLog){
			String prms="";
			if(args!=null)
				for(String arg:args)
					prms+=arg+" ; ";
			ZXDebugs.LogPermanent("exec %s,  %s",sql,prms);
		}
		ArrayList<Hashtable<String,String>> ret = new ArrayList<Hashtable<String,String>>();
		Cursor c = iDB.rawQuery(sql, args);
		try{
			while(c.moveToNext()){
				Hashtable<String,String> row = new Hashtable<String, String>();
				for(int i=0;i<c.getColumnCount();i++)
					if(c.getString(i)!=null)
						row.put(c.getColumnName(i), c.getString(i));
				ret.add(row);
			}
		} finally{
			c.close();
		}
		if(aToLog)
			for(Hashtable<String,String> row:ret){
				String strRow = "";
				for(String col:row.keySet())
					strRow+=" | " +  col + "=" + row.get(col);
				// CR is first turned into LF, so both end up as (EOL); a CRLF pair becomes two
				// markers.
				strRow = strRow.replace("\r","\n").replace("\n","(EOL)");
				ZXDebugs.LogPermanent(strRow);
			}
		return ret;
	}
	
	/**
	 * Stamps the current time, which puts the book at the top of the recently opened list;
	 * failures are ignored.
	 */
	@Override
	public void UpdateLastOpened(int aID) {
		try{
			ContentValues cv = new ContentValues();
			cv.put("DateLastOpening", System.currentTimeMillis());
			iDB.update("book", cv, "ID="+aID, null);
		} catch(Exception e){
			
		}
	}

	/**
	 * Applies only the non-null fields of aData, all in one transaction. Scalar fields are
	 * gathered into one book update, and reference lists go through _BookRefsE, which joins this
	 * transaction. Title and comments are cut to 250 and 800 characters, and the cut values are
	 * written back into aData.
	 */
	@Override
	public void UpdateBookDataE(int aID, ZXLibraryUpdateBookMetaData aData) throws Exception {
		boolean ownTransaction = false;
		if(!iDB.inTransaction())
			ownTransaction = true;
		if(ownTransaction)
			iDB.beginTransaction();
		try{
			ContentValues cv = new ContentValues();
			if(aData.Title!=null){
				if(aData.Title.length()>250)
					aData.Title = aData.Title.substring(0, 250);
				cv.put("Title", aData.Title);
				cv.put("TitleLo", aData.Title.toLowerCase());
			}
			if(aData.Comments!=null){
				if(aData.Comments.length()>800)
					aData.Comments = aData.Comments.substring(0, 800);
				cv.put("Comment", aData.Comments);
			}
			if(aData.Genres!=null)
				_BookRefsE(aID, aData.Genres, "genre",100);
			if(aData.Authors!=null)
				_BookRefsE(aID, aData.Authors, "author",250);
			if(aData.Sequences!=null)
				_BookRefsE(aID, aData.Sequences, "sequence",250);
			if(aData.IsFavorite!=null)
				cv.put("IsFavorite", aData.IsFavorite);
			if(aData.IsFinished!=null)
				cv.put("IsReadingFinished", aData.IsFinished);
			if(aData.SrcSize!=null)
				cv.put("srcSize", aData.SrcSize);
			if(aData.VSize!=null)
				cv.put("vSize", aData.VSize);
			if(aData.Charset!=null)
				cv.put("charset", aData.Charset);
			// A new Folder keeps the current file name by appending the stored Src's name and
			// extension. When both Folder and Source are set, Folder wins, because src is replaced
			// from the book row.
			if(aData.Source!=null || aData.Folder!=null){
				String src = aData.Source;
				if(aData.Folder!=null){
					Cursor c = null;
					try{
						c = iDB.rawQuery("SELECT Src FROM book WHERE id="+aID,null);
						while(c.moveToNext()){
								src = c.getString(0);
								src = aData.Folder + ZXFileUtils.FileNameExt(src);
						}
					} finally{
						if(c!=null)
							c.close();
					}
				}
				if(src!=null){
					cv.put("Src",src);
					ContentValues cv1 = _PathToFolders(src,false);
					iDB.update("folders", cv1, "IDBook="+aID, null);
				}
			}
			// The book row is updated only when at least one column was set.
			if(cv.size()!=0)
				iDB.update("book", cv, "ID="+aID, null);
			if(ownTransaction)
				iDB.setTransactionSuccessful();
		} finally{
			if(ownTransaction)
				iDB.endTransaction();
		}
	}

	/**
	 * Writes without a transaction of its own, so inside a mass operation the update joins the
	 * open transaction.
	 */
	@Override
	public void SaveReadingPos(int aID, int offset) {
		ContentValues cv = new ContentValues();
		cv.put("ReadOffset", offset);
		iDB.update("book", cv, "ID="+aID, null);
	}
	

	/**
	 * Asks for at most one row, so the check stays cheap on a large library.
	 */
	@Override
	public boolean IsEmpty() {
		Cursor c = iDB.rawQuery("SELECT ID FROM book LIMIT 1", null);
		try{
			return c.getCount()==0;
		} finally{
			c.close();
		}
	}

	/**
	 * Reads the flag and writes its opposite within one transaction.
	 */
	@Override
	public void ToggleFavoriteE(int idBook) {
		boolean ownTransaction = false;
		if(!iDB.inTransaction())
			ownTransaction = true;
		if(ownTransaction)
			iDB.beginTransaction();
		Cursor c = null;
		try{
			int isFav = 0;
			String q = "SELECT IsFavorite FROM book WHERE id="+idBook;
			c = iDB.rawQuery(q, null);
			while(c.moveToNext())
				isFav = c.getInt(0);
			// (v+1)%2 turns 0 into 1 and 1 into 0; a missing book reads as 0, and its update then
			// matches no row.
			isFav++;isFav%=2;
			ContentValues cv = new ContentValues();
			cv.put("IsFavorite",isFav);
			iDB.update("book", cv, "ID="+idBook, null);
			if(ownTransaction)
				iDB.setTransactionSuccessful();
		} finally{
			if(c!=null)
				c.close();
			if(ownTransaction)
				iDB.endTransaction();
		}	
	}
	
	/**
	 * Same read-and-flip as ToggleFavoriteE, applied to IsReadingFinished.
	 */
	@Override
	public void ToggleReadingFinishedE(int idBook) {
		boolean ownTransaction = false;
		if(!iDB.inTransaction())
			ownTransaction = true;
		if(ownTransaction)
			iDB.beginTransaction();
		Cursor c = null;
		try{
			int is = 0;
			String q = "SELECT IsReadingFinished FROM book WHERE id="+idBook;
			c = iDB.rawQuery(q, null);
			while(c.moveToNext())
				is = c.getInt(0);
			is++;is%=2;
			ContentValues cv = new ContentValues();
			cv.put("IsReadingFinished",is);
			iDB.update("book", cv, "ID="+idBook, null);
			if(ownTransaction)
				iDB.setTransactionSuccessful();
		} finally{
			if(c!=null)
				c.close();
			if(ownTransaction)
				iDB.endTransaction();
		}
	}

	/**
	 * Always begins a transaction, nested if one is open, and applies CheckLength to the data
	 * before inserting.
	 */
	@Override
	public void AddCitationE(ZXCitationData d) {
		iDB.beginTransaction();
		try{
			d.CheckLength();
			ContentValues cv = new ContentValues();
			cv.put("IDBook", d.IDBook);
			cv.put("Text", d.Text.Val);
			cv.put("Author", d.Author.Val);
			cv.put("BookTitle", d.BookTitle.Val);
			cv.put("VOffset", d.VOffset);
			cv.put("VLength", d.VLength);
			cv.put("Section",d.Section);
			cv.put("SectionName", d.SectionName.Val);
			iDB.insertOrThrow("citation", null, cv);
			iDB.setTransactionSuccessful();
			// The listener runs after the transaction is marked successful but before
			// endTransaction, so it sees the new row through the same connection.
			if(iOnChangeListener!=null)
				iOnChangeListener.OnChanged((byte)0, (byte)0, d.IDBook);
		} finally{
			iDB.endTransaction();
		}
	}

	/**
	 * Applies CheckLength to the name and section name, then inserts the row and notifies the
	 * listener in the same way as AddCitationE.
	 */
	@Override
	public void AddBookmarkE(int idBook, ZXBookmarkData d) {
		iDB.beginTransaction();
		try{
			d.Name.CheckLength();
			d.SectionName.CheckLength();
			ContentValues cv = new ContentValues();
			cv.put("IDBook", idBook);
			cv.put("Name",d.Name.Val);
			cv.put("VOffset", d.VOffset);
			cv.put("VLength", d.VLength);
			cv.put("Section", d.Section);
			cv.put("SectionName", d.SectionName.Val);
			iDB.insertOrThrow("bookmark", null, cv);
			iDB.setTransactionSuccessful();
			if(iOnChangeListener!=null)
				iOnChangeListener.OnChanged((byte)1,(byte)0, idBook);
		} finally{
			iDB.endTransaction();
		}
	}

	/**
	 * Bookmarks are ordered by section name, then by offset within the section.
	 */
	@Override
	public ArrayList<ZXBookmarkData> BookmarksE(int aIDBook) {
		Cursor c=null;
		ArrayList<ZXBookmarkData> ret;
		try{
			String q = "SELECT id,name,section,sectionName,vlength,voffset "+
						" FROM bookmark" +
						" WHERE idbook="+aIDBook+
						" ORDER BY sectionName,voffset";
			c = iDB.rawQuery(q, null);
			ret = new ArrayList<ZXBookmarkData>(c.getCount());
			while(c.moveToNext()){
				ZXBookmarkData d = new ZXBookmarkData();
				int p = 0;
				d.ID = c.getInt(p++);
				d.Name.Val = c.getString(p++);
				d.Section = c.getInt(p++);
				d.SectionName.Val = c.getString(p++);
				d.VLength = c.getInt(p++);
				d.VOffset = c.getInt(p++);
				ret.add(d);
			}
		} finally{
			if(c!=null)
				c.close();
		}
		return ret;
	}

	/**
	 * Renames one bookmark inside a transaction of its own.
	 */
	@Override
	public void BookmarkNameE(int aID, String aVal) throws Exception {
		iDB.beginTransaction();
		try{
			ContentValues cv = new ContentValues();
			cv.put("Name",aVal);
			iDB.update("bookmark", cv, "ID="+aID, null);
			iDB.setTransactionSuccessful();
		} finally{
			iDB.endTransaction();
		}
	}

	/**
	 * Notifies with -1 as the book ID, because the bookmark's book is not looked up.
	 */
	@Override
	public void DelBookmarkE(int aID) {
		iDB.delete("bookmark","ID="+aID, null);
		if(iOnChangeListener!=null)
			iOnChangeListener.OnChanged((byte)1,(byte)1, -1);
	}

	/**
	 * Searches books by title, comment and the three reference tables. In everywhere mode one text
	 * is tried in every field, with LEFT JOINs and OR, so a match in any one field is enough;
	 * otherwise each non-empty field adds an inner JOIN and an AND condition. The result is up to
	 * 1000 distinct book IDs ordered by title.
	 */
	@Override
	public ZXLibraryLevelContent FindE(ZXLibraryFindPrms aPrms){
		String from = "";
		// Hashtable order is unspecified, but each condition and its argument come from the same
		// entry, so placeholders and arguments stay aligned.
		Hashtable<String,String> whereAndVal = new Hashtable<String,String>(4);
		String join = aPrms.IsEverywhere?" LEFT JOIN ":" JOIN ";
		String genre = aPrms.IsEverywhere ? aPrms.Everywhere:aPrms.Genre;
		if(genre!=null && genre.length()!=0){
			from += join+"genre g ON g.idbook=b.id";
			// The text is lowercased and wrapped in % for a substring LIKE against the lowercased
			// NameLo and TitleLo copies.
			genre = genre.toLowerCase();
			whereAndVal.put("g.NameLo LIKE ?","%"+genre+"%");
		}
		String author = aPrms.IsEverywhere ? aPrms.Everywhere:aPrms.Author;
		if(author!=null && author.length()!=0){
			from += join+"author a ON a.idbook=b.id";
			author = author.toLowerCase();
			whereAndVal.put("a.NameLo LIKE ?","%"+author+"%");
		}
		String sequence = aPrms.IsEverywhere?aPrms.Everywhere:aPrms.Sequence;
		if(sequence!=null && sequence.length()!=0){
			from += join+"sequence s ON s.idbook=b.id";
			sequence = sequence.toLowerCase();
			whereAndVal.put("s.NameLo LIKE ?","%"+sequence+"%");
		}
		String title = aPrms.IsEverywhere?aPrms.Everywhere:aPrms.Title;
		if(title!=null && title.length()!=0){
			title = title.toLowerCase();
			whereAndVal.put("b.TitleLo LIKE ?","%"+title+"%");
		}
		String comment = aPrms.IsEverywhere?aPrms.Everywhere:aPrms.Comment;
		if(comment!=null && comment.length()!=0){
			whereAndVal.put("Comment LIKE ?","%"+comment+"%");
		}
		String q = "SELECT DISTINCT b.ID"+
				" FROM book b "+from;
		String[] prms=null;
		int cnt = whereAndVal.size();
		if(cnt!=0){
			q+=" WHERE";
			prms = new String[cnt];
			int i=0;
			String s = aPrms.IsEverywhere ? " OR " : " AND ";
			for(Map.Entry<String, String> e:whereAndVal.entrySet()){
				if(i!=0)
					q+=" "+s;
				q+=" "+e.getKey();
				prms[i++]=e.getValue();
			}
		}
		q+=" ORDER BY b.TitleLo LIMIT 1000";
		Cursor c = iDB.rawQuery(q,prms);
		try{
			int i=0;
			ZXLibraryLevelContent ret = new ZXLibraryLevelContent();
			ret.BookIDs = new int[c.getCount()];
			while(c.moveToNext())
				ret.BookIDs[i++] = c.getInt(0);
			return ret;
		} finally{
			c.close();
		}
	}

	/**
	 * Tests every book's Src for existence and returns the IDs of the missing ones; this touches
	 * the file system once per book.
	 */
	@Override
	public ArrayList<Integer> BooksWithAbsentSourceE(){
		Cursor c = null;
		try{
			String q = "SELECT id,src FROM book";
			c = iDB.rawQuery(q, null);
			ArrayList<Integer> ret = new ArrayList<Integer>();
			while(c.moveToNext()){
				int p=0;
				int id = c.getInt(p++);
				String src = c.getString(p++);
				if(!ZXFileUtils.IsFileExists(src))
					ret.add(id);
			}
			return ret;
		} finally{
			if(c!=null)
				c.close();
		}
	}

	/**
	 * Mode 0 lists all citation IDs by text. Mode 1 groups by author: depth 0 lists authors; depth
	 * 1 lists that author's citations plus a pseudo-folder for a by-book level; depth 2 lists the
	 * author's book titles; depth 3 or more lists citations for aPath[0] and title aPath[2]. Other
	 * modes give an empty result.
	 */
	@Override
	public ZXCitationsData CitationsE(byte aMode, ArrayList<String> aPath) throws Exception{
		String qFolders=null;
		String[] qFoldersArgs=null;
		String qCitations=null;
		String[] qCitationsArgs=null;
		String pseudoFolder = null;
		int pathSize = aPath.size();
		switch(aMode){
			case 0:
				qCitations = "SELECT id FROM citation ORDER BY text";
				break;
			case 1:
				if(pathSize==0)
					qFolders = "SELECT author FROM citation GROUP BY author ORDER BY author";
				else if(pathSize==1){
					qCitations = "SELECT id FROM citation WHERE author=? ORDER BY text";
					qCitationsArgs = new String[]{aPath.get(0)};
					pseudoFolder = ZXApp.Strings().Get(R.string.by_book);
				}else if(pathSize==2){
					qFolders = "SELECT DISTINCT bookTitle FROM citation WHERE author=? ORDER BY bookTitle";
					qFoldersArgs = new String[]{aPath.get(0)};
				}
				else{
					qCitations = "SELECT id FROM citation WHERE author=? AND bookTitle=? ORDER BY text";
					qCitationsArgs = new String[]{aPath.get(0),aPath.get(2)};
				}
				break;
		}
		ZXCitationsData ret = new ZXCitationsData();
		Cursor c;
		if(qFolders!=null){
			c = iDB.rawQuery(qFolders,qFoldersArgs);
			try{
				ret.Folders = new String[c.getCount()];
				int i=0;
				while(c.moveToNext())
					ret.Folders[i++] = c.getString(0);
			} finally{
				c.close();
			}
		}
		// The pseudo-folder is the only folder entry at depth 1.
		if(pseudoFolder!=null){
			ret.Folders = new String[1];
			ret.Folders[0] = pseudoFolder;
		}
		if(qCitations!=null){
			c = iDB.rawQuery(qCitations,qCitationsArgs);
			try{
				ret.IDs = new int[c.getCount()];
				int i=0;
				while(c.moveToNext())
					ret.IDs[i++] = c.getInt(0);
			} finally{
				c.close();
			}
		}
		return ret;
	}

	/**
	 * Returns an empty ZXCitationData rather than null when no row matches.
	 */
	@Override
	public ZXCitationData CitationE(int aID) throws Exception{
		Cursor c=null;
		try{
			String q = "SELECT id,idBook,text,section,sectionName,vlength,voffset,author,booktitle "+
						" FROM citation" +
						" WHERE id="+aID;
			c = iDB.rawQuery(q, null);
			ZXCitationData ret = new ZXCitationData();
			while(c.moveToNext()){
				int p = 0;
				ret.ID = c.getInt(p++);
				ret.IDBook = c.getInt(p++);
				ret.Text.Val = c.getString(p++);
				ret.Section = c.getInt(p++);
				ret.SectionName.Val = c.getString(p++);
				ret.VLength = c.getInt(p++);
				ret.VOffset = c.getInt(p++);
				ret.Author.Val = c.getString(p++);
				ret.BookTitle.Val = c.getString(p++);
			}
			return ret;
		} finally{
			if(c!=null)
				c.close();
		}
	}

	/**
	 * Only text, author and book title change; offsets, section and book link stay as stored.
	 */
	@Override
	public void CitationE(ZXCitationData d) {
		boolean ownTransaction = !iDB.inTransaction();
		if(ownTransaction)
			iDB.beginTransaction();
		try{
			d.CheckLength();
			ContentValues cv = new ContentValues();
			cv.put("Text", d.Text.Val);
			cv.put("Author", d.Author.Val);
			cv.put("BookTitle", d.BookTitle.Val);
			iDB.update("citation", cv, "ID="+d.ID, null);
			if(ownTransaction)
				iDB.setTransactionSuccessful();
		} finally{
			if(ownTransaction)
				iDB.endTransaction();
		}
	}

	/**
	 * Deletes one citation and notifies with -1 as the book ID.
	 */
	@Override
	public void DelCitationE(int aID) throws Exception{
		boolean ownTransaction = !iDB.inTransaction();
		if(ownTransaction)
			iDB.beginTransaction();
		try{
			iDB.delete("citation", "ID="+aID, null);
			if(ownTransaction)
				iDB.setTransactionSuccessful();
			if(iOnChangeListener!=null)
				iOnChangeListener.OnChanged((byte)0, (byte)1, -1);
		} finally{
			if(ownTransaction)
				iDB.endTransaction();
		}
	}

	/**
	 * One ZXCitationData is reused for every row, so the processor must copy anything it keeps
	 * after ProcessE returns. The first argument is the zero-based row index in text order.
	 */
	@Override
	public void ProcessCitationsE(ZXICitationProcessor aProcessor) throws Exception{
		Cursor c=null;
		try{
			String q = "SELECT id,idBook,text,section,sectionName,vlength,voffset,author,booktitle "+
						" FROM citation" +
						" ORDER BY text";
			c = iDB.rawQuery(q, null);
			ZXCitationData d = new ZXCitationData();
			int i=0;
			while(c.moveToNext()){
				int p = 0;
				d.ID = c.getInt(p++);
				d.IDBook = c.getInt(p++);
				d.Text.Val = c.getString(p++);
				d.Section = c.getInt(p++);
				d.SectionName.Val = c.getString(p++);
				d.VLength = c.getInt(p++);
				d.VOffset = c.getInt(p++);
				d.Author.Val = c.getString(p++);
				d.BookTitle.Val = c.getString(p++);
				aProcessor.ProcessE(i++, d);
			}
		} finally{
			if(c!=null)
				c.close();
		}
	}

	@Override
	public void CharsetE(int id, String aCharset) throws Exception{
		boolean ownTransaction = !iDB.inTransaction();
		if(ownTransaction)
			iDB.beginTransaction();
		try{
			ContentValues cv = new ContentValues();
			cv.put("Charset", aCharset);
			iDB.update("book", cv, "ID="+id, null);
			if(ownTransaction)
				iDB.setTransactionSuccessful();
		} finally{
			if(ownTransaction)
				iDB.endTransaction();
		}		
	}

	/**
	 * Zero is the never-opened value, which drops the book from the recent list that requires
	 * DateLastOpening!=0.
	 */
	@Override
	public void DelBookFromLastOpenedE(int aID) throws Exception {
		ContentValues cv = new ContentValues();
		cv.put("DateLastOpening", 0);
		iDB.update("book", cv, "ID="+aID, null);
	}

	/**
	 * Clears the last-opening time for all given IDs in one transaction.
	 */
	@Override
	public void DelBooksFromLastOpenedE(ArrayList<Integer> aIDs){
		iDB.beginTransaction();
		try{
			ContentValues cv = new ContentValues();
			cv.put("DateLastOpening", 0L);
			for(int id:aIDs)
				iDB.update("book", cv, "ID="+id, null);
			iDB.setTransactionSuccessful();
		} finally{
			iDB.endTransaction();
		}
	}

	/**
	 * For a set of books, finds the authors, genres and sequences that every book shares; a list
	 * is null when no value is common to all of them.
	 */
	@Override
	public ZXLibraryDBCommonDatas GetCommonDatas(HashSet<Integer> aIDs) {
		ZXLibraryDBCommonDatas ret = new ZXLibraryDBCommonDatas();
		ret.Authors = _GetUniqRef(aIDs,"author");
		ret.Genres = _GetUniqRef(aIDs,"genre");
		ret.Sequences = _GetUniqRef(aIDs,"sequence");
		return ret;
	}

	/**
	 * Intersects the per-book name sets, querying IDs in chunks of 10 bound as ? placeholders. A
	 * book without rows in aRef, or an intersection that becomes empty, sets bad and makes the
	 * result null. Rows come ordered by IDBook, so each book's names are complete before the next
	 * book starts.
	 */
	private ArrayList<String> _GetUniqRef(HashSet<Integer> aBookIDs,String aRef){
		ArrayList<String> ret = null;
		Iterator<Integer> it = aBookIDs.iterator();
		int cnt = aBookIDs.size();
		int groupingBooksSize = 10;
		StringBuilder idsStr = new StringBuilder();
		boolean bad=false;
		for(int i=0;i<cnt && !bad;i+=groupingBooksSize){
			idsStr.setLength(0);
			int idsPartCnt = Math.min(groupingBooksSize, cnt-i);
			String[] ids = new String[idsPartCnt];
			for(int j=0;j<idsPartCnt;j++){
				ids[j] = it.next().toString();
				if(j!=0)
					idsStr.append(',');
				idsStr.append('?');
			}
			Cursor c = iDB.rawQuery("SELECT IDBook,Name FROM "+aRef+" WHERE IDBook in ("+idsStr.toString()+") ORDER BY IDBook",ids);
			ArrayList<String> valsForBook;
			try{
				int curBook=-1;
				valsForBook = null;
				// The loop runs one step past the last row to flush the final book. Example: IDs
				// {1,2} with rows (1,A),(1,B),(2,B): book 1 gives [A,B], book 2 gives [B], and ret
				// becomes [B].
				for(int cntIdPartProcessed=0;;){
					boolean isEnd = !c.moveToNext();
					int idBook = isEnd ? -1 : c.getInt(0);
					if(!isEnd){
						if(curBook!=idBook)
							cntIdPartProcessed++;
					}else{
						// Fewer distinct books than IDs in the chunk means some book has no names
						// at all, so nothing can be common.
						if(cntIdPartProcessed!=idsPartCnt){
							bad=true;
							break;
						}
					}
					if(curBook!=idBook || isEnd){
						// EqualIgnoreOrder skips the intersection when the sets already match.
						if(valsForBook!=null){
							//завершаем обработку книги с curBook
							if(ret!=null && !ZXUtils.EqualIgnoreOrder(ret, valsForBook))
								ret.retainAll(valsForBook);
							if(ret==null)
								ret=valsForBook;
							if(ret.size()==0){
								bad=true;
								break;
							}
						}
						if(isEnd)
							break;
						curBook=idBook;
						valsForBook = new ArrayList<String>();
					}
					// Duplicate names for one book are kept once.
					String n = c.getString(1);
					if(!valsForBook.contains(n))
						valsForBook.add(n);
				}
			} finally{
				if(c!=null)
					c.close();
			}
			// A chunk with no rows at all leaves valsForBook null.
			if(valsForBook==null)
				bad=true;
		}
		// An empty ID set also ends here as null, because no chunk runs.
		if(bad)
			ret=null;
		return ret;
	}

	/**
	 * Turns each citation in a section into an inclusive range sorted by start: offset 100 and
	 * length 20 give First 100 and Last 119.
	 */
	@Override
	public ZXRange[] GetBeginEndCitations(int aBookID, int aSection){
		Cursor c=null;
		try{
			String q = "SELECT voffset,vlength "+
						" FROM citation" +
						" WHERE idBook="+aBookID+" AND section="+aSection+
						" ORDER BY voffset";
			c = iDB.rawQuery(q, null);
			ZXRange[] ret = new ZXRange[c.getCount()];
			int i=0;
			while(c.moveToNext()){
				int p = 0;
				ZXRange r = new ZXRange();
				r.First = c.getInt(p++);
				r.Last = r.First + c.getInt(p++) - 1;
				ret[i++] = r;
			}
			return ret;
		} finally{
			if(c!=null)
				c.close();
		}
	}

	/**
	 * Inclusive bookmark ranges, built the same way as the citation ranges.
	 */
	@Override
	public ZXRange[] GetBeginEndBookmarks(int aBookID, int aSection){
		Cursor c=null;
		try{
			String q = "SELECT voffset,vlength "+
						" FROM bookmark" +
						" WHERE idBook="+aBookID+" AND section="+aSection+
						" ORDER BY voffset";
			c = iDB.rawQuery(q, null);
			ZXRange[] ret = new ZXRange[c.getCount()];
			int i=0;
			while(c.moveToNext()){
				int p = 0;
				ZXRange r = new ZXRange();
				r.First = c.getInt(p++);
				r.Last = r.First + c.getInt(p++) - 1;
				ret[i++] = r;
			}
			return ret;
		} finally{
			if(c!=null)
				c.close();
		}
	}

	/**
	 * Only one listener is kept, and a new one replaces the previous one.
	 */
	@Override
	public void OnChangeListener(ZXILibraryOnChangeListener aListener) {
		iOnChangeListener = aListener;
		
	}
	
	/**
	 * Moves every book under a folder prefix to a new prefix, in the background. The old prefix
	 * string in Src is replaced by aDest, and the Folder columns are rebuilt as aDest's parts
	 * followed by the remaining old parts. Work is committed in batches of 500, can be stopped
	 * between rows, and progress is reported every 100 rows.
	 */
	@Override
	public void ChangeFullFolderPath(final String[] aSrcPart,final String aDest, final ZXIOperationCompleteListener aOnComplete){
		ZXCancelableAsyncTask task = new ZXCancelableAsyncTask("Updating") {
			private volatile boolean iNeedStop;
			@Override
			protected void _NeedStop() {iNeedStop=true;}
			@Override
			protected void _DoInBackgroundE() throws Throwable {
				String src = ZXFileUtils.JoinPathParts(aSrcPart);
				String where = "";
				int i;
				// Each source part constrains its Folder column; the leading AND attaches to the
				// folders.IDBook=book.ID condition.
				for(i=0;i<aSrcPart.length;i++)
					where += String.format(" AND Folder%d=?", i);
				ContentValues cvFolders = _PathToFolders(aDest,true);
				int oldPrefixPartLength = aSrcPart.length;
				// With aDir true, and aDest under 10 parts, every part of aDest is stored plus a
				// NULL marker, so size()-1 is the part count: 3 parts give 4 values and a new
				// prefix length of 3.
				int newPrefixPartLength = cvFolders.size() - 1;
				int oldPrefixStrLength = src.length();
				String folderTailStr = "";
				int maxFolderIndex = 9;
				// Selects the old Folder columns after the prefix, so they can be shifted to
				// follow the new prefix.
				for(i=oldPrefixPartLength;i<=maxFolderIndex;i++)
					folderTailStr +=",folders.Folder"+i;
				String[] oldFolderTail = new String[maxFolderIndex - oldPrefixPartLength + 1];
				ContentValues cvBook = new ContentValues();
				Cursor c = iDB.rawQuery(
						"SELECT folders.ID,book.ID,book.Src"+folderTailStr+
						" FROM folders,book WHERE folders.IDBook=book.ID "+where,aSrcPart);
				int cnt=0;
				try{
					while(c.moveToNext() && !iNeedStop){
						// At cnt 0 this starts the first mass transaction, and after that it
						// commits every 500 rows.
						if((cnt%500)==0){
							EndMassOperationE();
							BeginMassOperationE();
						}
						if((cnt%100)==0)
							publishProgress(String.format("Processed: %d", cnt));
						int i1 = 0;
						int foldersID = c.getInt(i1++);
						int bookId = c.getInt(i1++);
						String bookSrc = c.getString(i1++);
						int j = 0;
						while(j<oldFolderTail.length)
							oldFolderTail[j++] = c.getString(i1++);
						// The first oldPrefixStrLength characters of Src are replaced. If
						// JoinPathParts gives 'sd/Old', then Src 'sd/Old/x/a.fb2' with aDest
						// 'sd/New' becomes 'sd/New/x/a.fb2'.
						bookSrc = aDest + bookSrc.substring(oldPrefixStrLength);
						cvBook.put("Src",bookSrc);
						j=0;
						// cvFolders is reused across rows, and copying stops at Folder9, so a
						// deeper new prefix drops the deepest old parts.
						for(i=newPrefixPartLength;i<=maxFolderIndex && j<oldFolderTail.length;i++,j++)
							cvFolders.put("Folder"+i, oldFolderTail[j]);
						iDB.update("Book", cvBook, "ID="+bookId, null);
						iDB.update("Folders", cvFolders, "ID="+foldersID, null);
						cnt++;
					}
				} finally{
					// The last batch is committed even after a stop or an error, since
					// EndMassOperationE marks any open transaction successful.
					EndMassOperationE();
					c.close();
				}
			}

			@Override
			protected void _OnPostExecute(Throwable aTh) {
				// An error is shown to the user, and the completion callback runs either way.
				if(aTh!=null)
					ZXDialogHelper.Message(aTh);
				if(aOnComplete!=null)
					aOnComplete.Complete();
			}
		};
		task.execute();
	}

	@Override
	public String SourceE(int aID) {
		Cursor c=null;
		try{
			c = iDB.rawQuery("SELECT src FROM book WHERE id="+aID,null);
			// The result of moveToNext is not checked, so the book must exist.
			c.moveToNext();
			return c.getString(0);
		} finally{
			if(c!=null)
				c.close();
		}
	}
}
