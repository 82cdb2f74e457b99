/*
 * Keeps a book library in an Android SQLite database: a book table plus per-book rows for folders,
 * genres, authors, sequences, bookmarks and citations, and a table of sources the user removed.
 * Browse calls build SQL from a grouping type and the depth of a path, then return folder names
 * with book counts and the book IDs for that level. Most edit calls join a transaction that is
 * already open, or open and commit their own. Adding books needs BeginMassOperationE first, and
 * batches are committed every 50 operations. New IDs come from a cached maximum ID, and cover
 * images are stored as files, mostly written on background tasks.
 */
package CaldeNor.ZXReader.ZXLibraryDB;

import CaldeNor.ZXReader.CommonClasses.ZXOperationFinishedListener;
import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXCommon.ZXAsyncTask.ZXAsyncTask;
import CaldeNor.ZXReader.ZXCommon.ZXAsyncTask.ZXCancelableAsyncTask;
import CaldeNor.ZXReader.ZXCommon.ZXMessageException;
import CaldeNor.ZXReader.ZXCommon.ZXRange;
import CaldeNor.ZXReader.ZXDebugs;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXFileUtils;
import CaldeNor.ZXReader.ZXInterfaces.ZXIBookFileParser;
import CaldeNor.ZXReader.ZXInterfaces.ZXIOperationCompleteListener;
import CaldeNor.ZXReader.ZXInterfaces.ZXIQueuedImageFileLoader;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXReader2.ZXILibraryDBProvider;
import CaldeNor.ZXReader.ZXSQLiteOpenHelper;
import CaldeNor.ZXReader.ZXUtils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Provides access to android sqlite database for library.
 */
public class ZXLibraryDB2 extends ZXSQLiteOpenHelper implements ZXILibraryDBProvider  {
    /**
     * True between BeginMassOperationE and EndMassOperationE; AddBookE refuses to run while it is
     * false, and DelBookE reads it to decide whether to split the running batch.
     */
    private boolean iInMassOperation = false;
    /**
     * Adds and deletes done in the current batch transaction; when it reaches 50 the batch is
     * committed and a new one begun, which bounds how much one transaction holds.
     * BeginMassOperationE resets it to 0.
     */
    private int iMassOperationCntInTransaction;
    /**
     * One writable handle, opened in the constructor and shared by every method; after Close it is
     * null, so the object must not be used again.
     */
    private SQLiteDatabase iDB;

    private static final int DATABASE_VERSION = 1;
    /**
     * Full path under the app's root directory, so the database file lives there rather than in
     * the default database folder.
     */
    private static final String DATABASE_NAME =  ZXApp.Config().RootDir()+"zxlibrary2.db";
    private ZXILibraryOnChangeListener iOnChangeListener;
    private int iMaxBookID = 0; //max book id which is present in library

    /**
     * Opening the writable database makes SQLiteOpenHelper run onCreate for a new file. The
     * constructor then reads the largest book ID, so NextAddingBookID continues from it; with an
     * empty table MAX(ID) gives NULL and iMaxBookID keeps its initial 0.
     */
    public ZXLibraryDB2() {
        super(ZXApp.AppCtx, DATABASE_NAME, null, DATABASE_VERSION);
        iDB = getWritableDatabase();
        Cursor c = iDB.rawQuery("SELECT MAX(ID) FROM book", null);
        try {
            // The aggregate yields a single row; the loop only reads it when present.
            while (c.moveToNext())
                iMaxBookID = c.getInt(0);
        }finally{
            c.close();
        }

    }

    /**
     * Closing twice is harmless because the handle is cleared after the first close.
     */
    @Override
    public void Close() {
        if (iDB != null) {
            iDB.close();
            iDB = null;
        }
    }

    /**
     * Builds the full schema once for a new database file, then hands the fresh database to the
     * converter so the old library's data is copied in.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // ID is not autoincremented: AddBookE supplies it explicitly. TitleLo holds the lowercased
        // title and is what listings sort and search by. DateLastOpening 0 means the book is not
        // in the recently opened list.
        db.execSQL("CREATE TABLE book (" +
                "ID INTEGER PRIMARY KEY," +
                "Title TEXT COLLATE NOCASE," +
                "TitleLo TEXT," +
                "Comment TEXT COLLATE NOCASE," +
                "VSize INTEGER," +
                "Type BYTE," +
                //book file path; a file inside an archive follows "//"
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

        // One row per book; Folder0..Folder9 hold the directory names of the book's Src as
        // produced by _PathToFolders. The first NULL column marks how deep the book sits, which
        // the folder grouping depends on.
        db.execSQL("CREATE TABLE folders (" +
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
                "IDBook INTEGER);");
        db.execSQL("CREATE INDEX if not exists  IDX_FoldersBookID ON folders (idbook)");

        // Genre, author and sequence tables share a layout: any number of rows per book, a Name
        // compared without case and a lowercased NameLo used for ordering and LIKE searches.
        db.execSQL("CREATE TABLE genre (" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "IDBook Integer," +
                "Name TEXT COLLATE NOCASE," +
                "NameLo TEXT" +
                ");");
        db.execSQL("CREATE INDEX if not exists  IDX_GenreBookID ON genre (idbook)");

        db.execSQL("CREATE TABLE author (" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "IDBook Integer," +
                "Name TEXT COLLATE NOCASE," +
                "NameLo TEXT" +
                "" +
                ");");
        db.execSQL("CREATE INDEX if not exists  IDX_AuthorBookID ON author (idbook)");

        // Number is the book's position within the sequence; sequence listings sort by it before
        // the title.
        db.execSQL("CREATE TABLE sequence (" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "IDBook Integer," +
                "Name TEXT COLLATE NOCASE," +
                "NameLo TEXT," +
                "Number Integer" +
                ");");
        db.execSQL("CREATE INDEX if not exists  IDX_SequenceBookID ON sequence (idbook)");

        // Remembers the Src of books the user removed, so AddBookE can reject putting them back
        // unless the user adds them again.
        db.execSQL("CREATE TABLE deletedByUser (" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                //full src name
                "Src TEXT COLLATE NOCASE" +
                "" +
                ");");

        // VOffset and VLength describe the marked span; GetBeginEndBookmarks turns them into
        // inclusive ranges.
        db.execSQL("CREATE TABLE bookmark (" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "IDBook INTEGER," +
                //bookmark offset
                "VOffset INTEGER," +
                //bookmark length
                "VLength INTEGER," +
                //bookmark name
                "Name TEXT COLLATE NOCASE," +
                //bookmark section
                "Section INTEGER," +
                //bookmark section name
                "SectionName TEXT COLLATE NOCASE" +
                ");");

        // Citations keep their own author and book title copies; _DelBookDBE sets IDBook to -1
        // instead of deleting them, so they survive removal of their book.
        db.execSQL("CREATE TABLE citation (" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "IDBook INTEGER," +
                //citation offset
                "VOffset INTEGER," +
                //citation length
                "VLength INTEGER," +
                //citation text
                "Text TEXT COLLATE NOCASE," +
                //citation author
                "Author TEXT COLLATE NOCASE," +
                //citation book title
                "BookTitle TEXT COLLATE NOCASE," +
                //citation section
                "Section INTEGER," +
                //citation section name
                "SectionName TEXT COLLATE NOCASE" +
                ");");

        //convert old database
        ZXLibraryDBToDB2Converter.Convert(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //at this moment there are no such changes that really require onUpgrade
    }

    /**
     * Returns every book ID beneath a path, with no ShowFinished filter and no folder list. The
     * folder grouping matches any depth below the path, and the other groupings ignore the pseudo
     * folder in path[1]. Cases 0 and 1 are capped at 20 and 30 rows.
     */
    @Override
    public int[] DeepLevelContentE(byte aLibraryGroupingType, ArrayList<String> aPath) throws Exception {
        String queryBooks = null;
        String[] queryBooksArgs = null;
        int pathLength = aPath.size();
        // For groupings 3 to 5, refTable is the first-level table and refTableInner the table
        // listed inside the pseudo folder; the query is built after the switch from the path
        // length.
        String refTable=null, refTableInner=null;
        switch (aLibraryGroupingType) {
            case 0:
                queryBooks = "SELECT ID FROM book WHERE DateLastOpening!=0 ORDER BY DateLastOpening DESC LIMIT 20";
                break;
            case 1:
                queryBooks = "SELECT ID FROM book ORDER BY DateAdded DESC LIMIT 30";
                break;
            case 2:
                queryBooks = "SELECT ID FROM book WHERE isFavorite=1 ORDER BY titleLo";
                break;

            case 3:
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
            {
                // One folderN=? test per path element: a path of ["books","sf"] gives "folder0=?
                // AND folder1=?" with those two arguments. Deeper columns are not tested, so books
                // in subfolders match too. An empty path leaves the condition out and returns
                // every book with a folders row.
                String where="";
                queryBooksArgs = new String[pathLength];
                for (int i=0;i<pathLength;i++){
                    if (where.length()!=0)
                        where+=" AND ";
                    where+="folder"+i+"=?";
                    queryBooksArgs[i]=aPath.get(i);
                }
                queryBooks = "SELECT book.id FROM folders,book WHERE "+where+(where.length()!=0?" AND ":"")+"folders.IDBook=book.ID ORDER BY book.Src";
                break;
            }
            case 7:
                queryBooks = "SELECT ID FROM book ORDER BY titleLo";
                break;
            case 8:
                queryBooks = "SELECT ID FROM book WHERE IsReadingFinished=1 ORDER BY titleLo";
                break;
            default:
                throw new Exception("Unknown grouping "+aLibraryGroupingType);
        }

        if (refTable!=null){
            // No group chosen yet, so every book belongs to the level.
            if (pathLength==0){
                queryBooks = "SELECT ID FROM book ORDER BY titleLo";
            //first level - group names should be available as path[0]
            }else if (pathLength==1 || pathLength==2){
                // Depth 2 only adds the pseudo folder name in path[1], so it selects the same
                // books as depth 1.
                String grpName = aPath.get(0);
                // An empty group name stands for books with no row in refTable; the LEFT JOIN with
                // r.id IS NULL finds exactly those.
                if (grpName.length()==0){
                    //items without refTable item
                    queryBooks = "SELECT b.ID FROM book b left join "+refTable+" r on b.id=r.idbook where r.id is null ORDER BY b.TitleLo";
                }else {
                    queryBooks = "SELECT r.IDBook FROM " + refTable + " r JOIN book b ON b.id=r.idbook WHERE r.Name=? ORDER BY ";
                    // Books of a sequence are listed in series order, with the title breaking
                    // ties.
                    if (refTable.equalsIgnoreCase("sequence"))
                        queryBooks += "r.number,b.TitleLo";
                    else
                        queryBooks += "b.TitleLo";
                    queryBooksArgs = new String[]{grpName};
                }
            //second level
            }else if (pathLength==3){
                // Depth 3 reads path[0] as the outer group, path[1] as the pseudo folder and
                // path[2] as the inner group. Each empty name turns its JOIN into a LEFT JOIN and
                // tests for a missing row instead of a name.
                boolean grpEmpty = aPath.get(0).length()==0;
                boolean grpInnerEmpty = aPath.get(2).length()==0;
                queryBooks = "SELECT b.id FROM book b "+(grpEmpty?"LEFT ":"")+"JOIN "+refTable+" r ON b.id=r.idbook "+
                        (grpInnerEmpty?"LEFT ":"")+"JOIN "+refTableInner+" ri ON b.id=ri.idbook "+
                        "WHERE "+(grpEmpty?"r.id is null ":"r.Name=? ")+
                        "AND "+(grpInnerEmpty?"ri.id is null ":"ri.Name=? ") +
                        "ORDER BY ";
                if (refTableInner.equalsIgnoreCase("sequence") && !grpInnerEmpty)
                    queryBooks+="ri.number,b.TitleLo";
                else
                    queryBooks+="b.TitleLo";
                // One argument per non-empty name; "(grpEmpty?0:+1)" is just 0 or 1. Example:
                // outer "Tolkien" and inner "" give a one-element array holding "Tolkien".
                queryBooksArgs=new String[(grpEmpty?0:+1)+(grpInnerEmpty?0:1)];
                if (!grpEmpty) {
                    int i = 0;
                    queryBooksArgs[i++] = aPath.get(0);
                }
                if (!grpInnerEmpty) {
                    // The inner name goes after the outer one when the outer placeholder exists,
                    // matching the order of the ? marks in the query.
                    int i = 0;
                    if (!grpEmpty)
                        i++;
                    queryBooksArgs[i++] = aPath.get(2);
                }
            }
        }
        Cursor c = iDB.rawQuery(queryBooks, queryBooksArgs);
        try {
            // The row count sizes the result array exactly; each row contributes one book ID.
            int rowCnt = c.getCount();
            int[] ret = new int[rowCnt];
            int idx=0;
            while (c.moveToNext())
                ret[idx++] = c.getInt(0);
            return ret;
        }finally{
            c.close();
        }
    }

    /**
     * Returns one level of the library tree: subfolders with book counts and the IDs of books at
     * that level. When ShowFinished is off, finished books are filtered out of every case except
     * 8, which lists only finished books.
     */
    @Override
    public ZXLibraryLevelContent LibraryLevelContentE(byte aLibraryGroupingType, ArrayList<String> aPath) throws Exception {
        String queryBooks = null;
        String[] queryBooksArgs = null;
        String queryFolders = null;
        String[] queryFoldersArgs = null;
        String refTable = null, refTableInner=null, refTableInnerTitle = null;
        // Read on every call, so a change to the setting takes effect on the next listing.
        boolean hideFinished = !ZXApp.Config().ShowFinished();
        int pathLength = aPath.size();
        switch (aLibraryGroupingType) {
            case 0:
                queryBooks = "SELECT ID FROM book WHERE DateLastOpening!=0 "+(hideFinished?"AND IsReadingFinished=0 ":"")+"ORDER BY DateLastOpening DESC LIMIT 20";
                break;
            case 1:
                queryBooks = "SELECT ID FROM book "+(hideFinished?" WHERE IsReadingFinished=0 ":"")+"ORDER BY DateAdded DESC LIMIT 30";
                break;
            case 2:
                queryBooks = "SELECT ID FROM book WHERE isFavorite=1 "+(hideFinished?" AND IsReadingFinished=0 ":"")+" ORDER BY titleLo";
                break;
            case 8:
                queryBooks = "SELECT ID FROM book WHERE IsReadingFinished=1 ORDER BY titleLo";
                break;
            case 4:
                refTable = "author";
                refTableInner = "sequence";
                // Localized label of the single pseudo folder shown inside a group; whatever the
                // UI passes back as path[1] is never used in a query.
                refTableInnerTitle = ZXApp.Strings().Get(R.string.by_sequence);
                break;
            case 3:
                refTable = "genre";
                refTableInner = "author";
                refTableInnerTitle = ZXApp.Strings().Get(R.string.by_author);
                break;
            case 5:
                refTable = "sequence";
                refTableInner = "author";
                refTableInnerTitle = ZXApp.Strings().Get(R.string.by_author);
                break;
            case 6:
            {
                // Folder grouping: the folders query lists the distinct values of the next column,
                // Folder{cnt}, with book counts, and the books query takes books whose Folder{cnt}
                // is NULL, meaning they sit directly in this folder. For the path ["a","b"],
                // subfolders come from folder2 where folder0=a and folder1=b, and books need
                // folder2 IS NULL.
                int cnt = aPath.size();
                String whereCommon="";
                queryFoldersArgs=new String[cnt];
                for (int i=0;i<cnt;i++){
                    if (whereCommon.length()!=0)
                        whereCommon+=" AND ";
                    whereCommon+="f.folder"+i+"=?";
                    queryFoldersArgs[i]=aPath.get(i);
                }
                String nextField="f.folder"+cnt;
                String whereFolders = whereCommon;
                // There is no Folder10 column, so at depth 10 no subfolder list is built and the
                // books query uses the path match alone.
                if (cnt<10) {
                    if (whereFolders.length() != 0)
                        whereFolders += " AND ";
                    whereFolders += nextField + " IS NOT NULL";
                    // The count covers books at any depth below each subfolder, because only the
                    // prefix columns are constrained.
                    queryFolders="SELECT DISTINCT "+nextField+",Count(f.IDBook) FROM folders f "+
                            (hideFinished?" JOIN book b ON b.id=f.idbook":"")+
                            " WHERE "+ whereFolders + (hideFinished?" AND b.IsReadingFinished=0 ":"")+
                            " GROUP BY " + nextField + " ORDER BY " + nextField;
                }
                String whereBooks = whereCommon;
                if (cnt<10) {
                    if (whereBooks.length()!=0)
                        whereBooks+=" AND ";
                    whereBooks+=nextField+" IS NULL";
                }
                // At the root (cnt 0) the condition becomes "f.folder0 IS NULL", which selects
                // books whose Src had no directory part.
                queryBooks="SELECT b.id FROM folders f,book b WHERE "+whereBooks+" AND f.IDBook=b.ID"+(hideFinished?" AND b.IsReadingFinished=0 ":"")+" ORDER BY b.Src";
                // Both queries use the same placeholders in the same order, so one argument array
                // serves both.
                queryBooksArgs = queryFoldersArgs;
                break;
            }
            case 7:
                queryBooks="SELECT ID FROM book "+(hideFinished?" WHERE IsReadingFinished=0 ":"")+"ORDER BY titleLo";
                break;
            default:
                throw new Exception("Unknown grouping "+aLibraryGroupingType);
        }

        ZXLibraryLevelContent ret = new ZXLibraryLevelContent();
        if (refTable!=null){
            // Null only at depth 0, where the group name is not read.
            String grpName = pathLength>0 ? aPath.get(0) : null;
            //top level: list of groups
            if (pathLength==0){
                // Top level: one folder per distinct group name with its book count. Books with no
                // row come back under a NULL name, which is turned into "" below and later treated
                // as the "no value" group. A book with two authors is counted under each of them.
                queryFolders="SELECT r.Name, COUNT(b.ID) FROM book b LEFT JOIN "+refTable+" r on r.IDBook=b.ID "+(hideFinished?" WHERE b.IsReadingFinished=0 ":"")+"GROUP BY r.Name ORDER BY r.NameLo";
                //first level
            }else if (pathLength==1){
                // Depth 1 shows the pseudo folder plus the group's books. queryFolders stays null
                // here, so this one-element array is not replaced later.
                if (refTableInner!=null){
                    ret.Folders = new ZXLibraryFolderData[1];
                    ret.Folders[0] = new ZXLibraryFolderData();
                    ret.Folders[0].Name = refTableInnerTitle;
                }
                // The same empty-name rule as the top level: "" selects books lacking any refTable
                // row.
                if (grpName.length()==0){
                    //items without refTable item
                    queryBooks = "SELECT b.ID FROM book b left join "+refTable+" r on b.id=r.idbook where r.id is null "+
                        (hideFinished?" AND b.IsReadingFinished=0 ":"")+"ORDER BY b.TitleLo";
                }else {
                    queryBooks = "SELECT r.IDBook FROM " + refTable + " r JOIN book b ON b.id=r.idbook WHERE r.Name=? "+
                            (hideFinished?" AND b.IsReadingFinished=0 ":"")+"ORDER BY ";
                    if (refTable.equalsIgnoreCase("sequence"))
                        queryBooks += "r.number,b.TitleLo";
                    else
                        queryBooks += "b.TitleLo";
                    queryBooksArgs = new String[]{grpName};
                }
            }else if (pathLength==2) {
                // Depth 2, inside the pseudo folder: inner group names with counts, limited to
                // books without an outer row when the outer name is empty.
                if (grpName.length()==0){
                    queryFolders="SELECT ri.Name, COUNT(b.ID) FROM book b LEFT JOIN "+refTable+" r ON b.id=r.idbook LEFT JOIN "+refTableInner+" ri " +
                        "ON ri.IDBook=b.ID WHERE r.id is null "+(hideFinished?" AND b.IsReadingFinished=0 ":"")+"GROUP BY ri.Name ORDER BY ri.NameLo";
                }else {
                    // r.Name=? sits in the JOIN condition, so only the chosen group's books take
                    // part. Their missing inner rows still appear through the LEFT JOIN as a NULL
                    // name, which becomes "".
                    queryFolders="SELECT ri.Name, COUNT(b.ID) FROM book b JOIN "+refTable+" r on r.IDBook=b.ID AND r.Name=? " +
                        "LEFT JOIN "+refTableInner+" ri on ri.IDBook=b.ID "+(hideFinished?" WHERE b.IsReadingFinished=0 ":"")+"GROUP BY ri.Name ORDER BY ri.NameLo";
                    queryFoldersArgs=new String[]{aPath.get(0)};
                }
            }else{
                //second level
                boolean grpEmpty = aPath.get(0).length()==0;
                // Depth 3 and deeper build the same query as DeepLevelContentE, with the finished
                // filter added.
                boolean grpInnerEmpty = aPath.get(2).length()==0;
                queryBooks = "SELECT b.id FROM book b "+(grpEmpty?"LEFT ":"")+"JOIN "+refTable+" r ON b.id=r.idbook "+
                        (grpInnerEmpty?"LEFT ":"")+"JOIN "+refTableInner+" ri ON b.id=ri.idbook "+
                        "WHERE "+(grpEmpty?"r.id is null ":"r.Name=? ")+
                        "AND "+(grpInnerEmpty?"ri.id is null ":"ri.Name=? ") +
                        (hideFinished?" AND b.IsReadingFinished=0 ":"")+"ORDER BY ";
                if (refTableInner.equalsIgnoreCase("sequence") && !grpInnerEmpty)
                    queryBooks+="ri.number,b.TitleLo";
                else
                    queryBooks+="b.TitleLo";
                queryBooksArgs=new String[(grpEmpty?0:+1)+(grpInnerEmpty?0:1)];
                if (!grpEmpty) {
                    int i = 0;
                    queryBooksArgs[i++] = aPath.get(0);
                }
                if (!grpInnerEmpty) {
                    int i = 0;
                    if (!grpEmpty)
                        i++;
                    queryBooksArgs[i++] = aPath.get(2);
                }
            }
        }


        Cursor c;
        // Folders are read first; a flat list or the depth-1 pseudo folder leaves queryFolders
        // null and keeps ret.Folders as it was.
        if (queryFolders!=null) {
            c = iDB.rawQuery(queryFolders, queryFoldersArgs);
            try {
                ret.Folders = new ZXLibraryFolderData[c.getCount()];
                int idx = 0;
                while (c.moveToNext()) {
                    int col = 0;
                    ret.Folders[idx] = new ZXLibraryFolderData();
                    ret.Folders[idx].Name = c.getString(col++);
                    // A NULL group name becomes "", the value later calls treat as "books without
                    // this kind of entry".
                    if (ret.Folders[idx].Name == null)
                        ret.Folders[idx].Name = "";
                    ret.Folders[idx].BooksCnt = c.getInt(col++);
                    idx++;
                }
            } finally {
                c.close();
            }
        }
        // BookIDs stays null when the level has no books query, as at the top and the
        // pseudo-folder levels of groupings 3 to 5.
        if (queryBooks!=null) {
            c = iDB.rawQuery(queryBooks, queryBooksArgs);
            try {
                int rowCnt = c.getCount();
                ret.BookIDs = new int[rowCnt];
                int idx=0;
                while (c.moveToNext())
                    ret.BookIDs[idx++] = c.getInt(0);

            }finally{
                c.close();
            }
        }
        return ret;
    }

    /**
     * Groupings 3 to 5 return a path no deeper than the current one, capped at three items.
     * Example for grouping 4: with current ["Asimov","By sequence","Foundation"] and a book whose
     * only author is "Clarke", the result starts ["Clarke","By sequence"], then keeps "Foundation"
     * if the book has that sequence, otherwise uses its first sequence or "". Flat groupings give
     * an empty list.
     */
    @Override
    public ArrayList<String> PathE(byte aGrouping, int aBookID, ArrayList<String> aCurrentPath) throws Exception {
        //builds the path leading to the book: current path items are kept while the book still fits them,
        //otherwise the book's own first value is used

        int curPathLength = aCurrentPath.size();
        ArrayList<String> ret=new ArrayList<String>();
        switch (aGrouping) {
            case 0:
                //no path, only list
            case 1:
            case 2:
            case 8:
            case 7:
                break;
            case 3:
            {
                // Comments are not needed here; Genres, Authors and Sequences come back sorted by
                // their lowercased names, so index 0 is the alphabetically first.
                ZXLibraryBookMetaData b=LibraryBookMetaDataE(aBookID, false);
                String d="";
                //group
                if (curPathLength>=1 && b.Genres.contains(aCurrentPath.get(0)))
                    d = aCurrentPath.get(0);
                else if (b.Genres.size()==0)
                    d="";
                else
                    d=b.Genres.get(0);
                // "" selects the group of books without genres, matching the empty-name handling
                // in the listing queries.
                ret.add(d);
                //pseudo folder is kept as is
                if (curPathLength>=2)
                    ret.add(aCurrentPath.get(1));
                //author in genre
                if (curPathLength>=3){
                    if (b.HasAuthor(aCurrentPath.get(2)))
                        d = aCurrentPath.get(2);
                    else if (b.Authors.size()==0)
                        d="";
                    else
                        d=b.Authors.get(0);
                    ret.add(d);
                }

                break;
            }
            case 4:
            {
                ZXLibraryBookMetaData b=LibraryBookMetaDataE(aBookID, false);
                String d="";
                //author
                if (curPathLength>=1 && b.HasAuthor(aCurrentPath.get(0)))
                    d = aCurrentPath.get(0);
                else if (b.Authors.size()==0)
                    d="";
                else
                    d=b.Authors.get(0);
                ret.add(d);
                //pseudo folder is kept as is
                if (curPathLength>=2)
                    ret.add(aCurrentPath.get(1));
                //sequence of author
                if (curPathLength>=3){
                    if (b.HasSequence(aCurrentPath.get(2)))
                        d = aCurrentPath.get(2);
                    else if (b.Sequences.size()==0)
                        d="";
                    else
                        d=b.Sequences.get(0).Name;
                    ret.add(d);
                }
                break;
            }
            case 5:
            {
                ZXLibraryBookMetaData b=LibraryBookMetaDataE(aBookID, false);
                String d="";
                //sequence
                if (curPathLength>=1 && b.HasSequence(aCurrentPath.get(0)))
                    d = aCurrentPath.get(0);
                else if (b.Sequences.size()==0)
                    d="";
                else
                    d=b.Sequences.get(0).Name;
                ret.add(d);
                //pseudo folder is kept as is
                if (curPathLength>=2)
                    ret.add(aCurrentPath.get(1));
                //author in sequence
                if (curPathLength>=3){
                    if (b.HasAuthor(aCurrentPath.get(2)))
                        d = aCurrentPath.get(2);
                    else if (b.Authors.size()==0)
                        d="";
                    else
                        d=b.Authors.get(0);
                    ret.add(d);
                }
                break;
            }
            case 6:
            {
                // Folder names are taken until the first NULL or empty column. A book without a
                // folders row gives all nulls and so an empty path.
                String[] path = BookPathParts(aBookID);
                for (String p:path){
                    if (p == null || p.length()==0)
                        break;
                    ret.add(p);
                }
                break;
            }
            default:
                // An unknown grouping shows a message and returns an empty path instead of
                // throwing.
                ZXDialogHelper.Message("Unknown grouping "+aGrouping);
                break;
        }
        return ret;
    }

    /**
     * Returns all ten folder columns of the book's folders row, with NULL for unused depths. If no
     * row exists every entry is null; if several exist the last one read wins.
     */
    private String[] BookPathParts(int aBookID) {
        Cursor c = iDB.rawQuery("SELECT Folder0,Folder1,Folder2,Folder3,Folder4,Folder5,Folder6,Folder7,Folder8,Folder9 FROM folders WHERE IDBook="+aBookID, null);
        try{
            String[] ret = new String[c.getColumnCount()];
            while (c.moveToNext()){
                for (int i=0;i<ret.length;i++)
                    ret[i] = c.getString(i);
            }
            return ret;
        }finally{
            c.close();
        }
    }

    /**
     * Returns null when no book has that ID. Reading Comment is optional, and when it is skipped
     * the column counter runs one lower and comment is "". Genres, authors and sequences are
     * loaded with separate queries per book.
     */
    @Override
    public ZXLibraryBookMetaData LibraryBookMetaDataE(int aID, boolean aWithComments) throws Exception {
        ZXLibraryBookMetaData ret=null;
        Cursor c = iDB.rawQuery("SELECT Title,"+(aWithComments?"Comment,":"")+"SrcSize,VSize,Type,Src,IsFavorite,IsReadingFinished,Charset,ReadOffset FROM book WHERE id="+aID, null);
        try{
            while (c.moveToNext()){
                int col = 0;
                String title = c.getString(col++);
                String comment=aWithComments?c.getString(col++):"";
                int srcSize = c.getInt(col++);
                int vSize = c.getInt(col++);
                // Type is read as a short and narrowed to byte; the flags count as set only when
                // stored as exactly 1.
                byte type = (byte)c.getShort(col++);
                String src = c.getString(col++);
                boolean isFav = c.getShort(col++)==1;
                boolean isRdFinished = c.getShort(col++)==1;
                String charset = c.getString(col++);
                int readingPos = c.getInt(col++);
                ArrayList<String> genres=_BookRefs(aID, "genre");
                ArrayList<String> authors=_BookRefs(aID, "author");
                ArrayList<ZXIBookFileParser.ZXSequenceData> sequences=_BookSequences(aID);
                ret=new ZXLibraryBookMetaData(aID, title, authors, genres, sequences, comment, src, type, srcSize, vSize, isFav, isRdFinished, charset, readingPos);
            }
            return ret;
        }finally{
            c.close();
        }
    }

    /**
     * Sequences of one book with their numbers, sorted by lowercased name.
     */
    private ArrayList<ZXIBookFileParser.ZXSequenceData> _BookSequences(int aBookID) {
        Cursor c = iDB.rawQuery("SELECT Name,Number FROM sequence WHERE IDBook="+aBookID+" ORDER BY NameLo", null);
        try{
            ArrayList<ZXIBookFileParser.ZXSequenceData> ret=new ArrayList<ZXIBookFileParser.ZXSequenceData>(c.getCount());
            while (c.moveToNext()){
                int col = 0;
                String Name=c.getString(col++);
                int Number=c.getInt(col++);
                ZXIBookFileParser.ZXSequenceData d = new ZXIBookFileParser.ZXSequenceData(Name, Number);
                ret.add(d);
            }
            return ret;
        }finally{
            c.close();
        }
        
    }

    /**
     * refTable is concatenated into the SQL; the callers in this class pass only the literal table
     * names.
     */
    private ArrayList<String> _BookRefs(int aBookID, String refTable) {
        Cursor c = iDB.rawQuery("SELECT Name FROM "+refTable+" WHERE IDBook="+aBookID+" ORDER BY NameLo", null);
        try{
            ArrayList<String> ret=new ArrayList<String>(c.getCount());
            while (c.moveToNext()){
                int col = 0;
                String name=c.getString(col++);
                ret.add(name);
            }
            return ret;
        }finally{
            c.close();
        }
    }
    /**
     * Uses the class's transaction pattern: inside an outer transaction, such as a mass operation,
     * it only writes and leaves the commit to the owner. Otherwise it opens its own transaction
     * and commits only if the update did not throw.
     */
    @Override
    public void FavoriteE(int aID, boolean aVal) throws Exception {
        boolean ownTransaction = iDB.inTransaction()?false:true;
        if (ownTransaction)
            iDB.beginTransaction();
        try{
            ContentValues cv = new ContentValues();
            cv.put("IsFavorite", !aVal?0:1);
            iDB.update("book", cv, "ID="+aID, null);
            if (ownTransaction)
                iDB.setTransactionSuccessful();
        }finally{
            if (ownTransaction)
                iDB.endTransaction();
        }
    }

    @Override
    public void FinishedE(int aID, boolean aVal) throws Exception {
        boolean ownTransaction = iDB.inTransaction()?false:true;
        if (ownTransaction)
            iDB.beginTransaction();
        try{
            ContentValues cv = new ContentValues();
            cv.put("IsReadingFinished", !aVal?0:1);
            iDB.update("book", cv, "ID="+aID, null);
            if (ownTransaction)
                iDB.setTransactionSuccessful();
        }finally{
            if (ownTransaction)
                iDB.endTransaction();
        }
    }

    /**
     * Titles are cut to 250 characters; TitleLo is refreshed with the lowercase copy so sorting
     * and searching stay consistent.
     */
    @Override
    public void TitleE(int aID, String aVal) throws Exception {
        boolean ownTransaction = !iDB.inTransaction();
        if (ownTransaction)
            iDB.beginTransaction();
        try{
            if (aVal.length()>250)
                aVal = aVal.substring(0, 250);
            ContentValues cv = new ContentValues();
            cv.put("Title", aVal);
            cv.put("TitleLo", aVal.toLowerCase());
            iDB.update("book", cv, "ID="+aID, null);
            if (ownTransaction)
                iDB.setTransactionSuccessful();
        }finally{
            if (ownTransaction)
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
     * Distinct names across the whole library, ordered by lowercased name; used for the genre,
     * author and sequence pickers.
     */
    private String[] _RefsE(String refTable) throws Exception {
        String q="SELECT DISTINCT Name FROM " + refTable + " ORDER BY NameLo";
        Cursor c = iDB.rawQuery(q, null);
        try{
            String[] ret = new  String[c.getCount()];
            int idx=0;
            while (c.moveToNext()){
                int col = 0;
                String name=c.getString(col++);
                ret[idx++]=name;
            }
            return ret;
        }finally{
            c.close();
        }
    }

    /**
     * Order matters: Src is read first because the row is about to go; the app is asked to close
     * the book by ID and its cache entry is removed, with a failure there only logged so deletion
     * continues; then the database rows are deleted; only then is the source file removed, if
     * requested.
     */
    @Override
    public void DelBookE(int aID, boolean aWithSrc, boolean aByUser) throws Exception {
        // During a mass operation the batch is committed and restarted every 50 deletions, the
        // same rule AddBookE uses.
        if (iInMassOperation)
            if (iMassOperationCntInTransaction==50){
                EndMassOperationE();
                BeginMassOperationE();
            }
        iMassOperationCntInTransaction++;
        String q,src=null;
        q="SELECT Src FROM book WHERE id="+aID;
        Cursor c = iDB.rawQuery(q, null);
        try{
            while (c.moveToNext())    {
                int col = 0;
                src = c.getString(col++);
            }
        }finally{
            c.close();
        }
        ZXApp.CloseIfCurrentBook(aID);
        try {
            ZXApp.BooksCache().RemoveE(aID);
        }catch(Throwable th){
            ZXDebugs.LogPermanent(ZXUtils.PrepareExceptionForMessage(th));
        }

        String srcForDel=null;
        //delete source if it is demanded
        if (aWithSrc)
            srcForDel = src;
        // src is null when no book has this ID; the deletion still runs and matches no rows.
        _DelBookDBE(aID, aByUser, src);

        if (srcForDel!=null){
            // Archive entries are stored as "archive//entry". For "dir/a.zip//b.fb2", sep is the
            // index of "//". The prefix "dir/a.zip/" is passed to AllBookFilesE, and the archive
            // "dir/a.zip" is deleted only when that call returns exactly one entry.
            int sep=srcForDel.indexOf("//");
            if (sep!=-1){
                srcForDel=srcForDel.substring(0, sep+1);
                //if some other books used current archive - dont remove archive even if aWithSrc=true
                if (ZXFileUtils.AllBookFilesE(srcForDel).size()!=1)
                    srcForDel="";
                else
                    srcForDel=srcForDel.substring(0, sep);
            }
            // An empty value means a shared archive is kept; a plain file path is deleted
            // directly.
            if (srcForDel.length()!=0)
                ZXFileUtils.DelFileOrDirE(srcForDel);
        }

    }

    /**
     * All child rows of the book are handled in one transaction, so when it owns the transaction a
     * failure part-way commits nothing. Bookmarks, genres, authors, sequences and folders are
     * deleted. Citations are detached with IDBook -1, and the Src is recorded in deletedByUser
     * when the user asked for the deletion.
     */
    private void _DelBookDBE(int aID, boolean aByUser, String aSrc) {
        boolean ownTransaction = iDB.inTransaction()?false:true;
        if (ownTransaction)
            iDB.beginTransaction();
        try{
            if (aByUser){
                ContentValues cv = new ContentValues();
                cv.put("Src", aSrc);
                iDB.insertOrThrow("deletedByUser", null, cv);
            }
            ContentValues cv = new ContentValues();
            cv.put("IDBook", -1);
            iDB.update("citation", cv, "IDBook="+aID, null);
            iDB.delete("bookmark", "IDBook="+aID, null);
            iDB.delete("genre", "IDBook="+aID, null);
            iDB.delete("author", "IDBook="+aID, null);
            iDB.delete("sequence", "IDBook="+aID, null);
            iDB.delete("folders", "IDBook="+aID, null);
            iDB.delete("book", "ID="+aID, null);

            if (ownTransaction)
                iDB.setTransactionSuccessful();

        }finally{
            if (ownTransaction)
                iDB.endTransaction();
        }
    }

    /**
     * The cover file name is the book's cache location from BooksCache with "coverFullSize"
     * appended; it throws if the cache lookup fails.
     */
    @Override
    public String CoverFilenameE(int aBookID) throws Exception {
        return ZXApp.BooksCache().GetE(aBookID)+"coverFullSize";
    }

    /**
     * Any failure while resolving the name counts as "no cover".
     */
    @Override
    public boolean IsCoverExists(int aBookID) {
        boolean ret = false;
        try{
            String coverName = CoverFilenameE(aBookID);
            ret = ZXFileUtils.IsFileExists(coverName);
        }catch(Exception ex){}
        return ret;
    }

    /**
     * If a cover file exists, the queued loader is asked for it at portrait screen size, and the
     * wrapper passes on only results for this exact file name. When Add returns no bitmap at once,
     * the default image is delivered now with a null file name, and the real cover may arrive
     * later through the wrapper.
     */
    @Override
    public void CoverE(int aBookID, final ZXIQueuedImageFileLoader.ZXIQueuedImageLoaderListener aListener) throws Exception {
        Bitmap cover=null;
        final String coverName = CoverFilenameE(aBookID);
        try {
            if (ZXFileUtils.IsFileExists(coverName)) {
                ZXIQueuedImageFileLoader.ZXIQueuedImageLoaderListener coverLoadedListener = new ZXIQueuedImageFileLoader.ZXIQueuedImageLoaderListener() {
                    @Override
                    public void Loaded(final String filename, Bitmap aBmp) {
                        if (filename.equals(coverName)) {
                            aListener.Loaded(filename, aBmp);
                        }
                    }
                };
                cover = ZXApp.QueuedImageFileLoader().Add(coverName, ZXApp.System().PortraitScreenSize(), coverLoadedListener);
            }
        }catch (Throwable ex){
            ex.printStackTrace();
        }
        if (cover==null) {
            //default cover image
            try{
                // Used when no cover file exists, or the loader did not return one synchronously,
                // or it threw.
                cover = ZXApp.Images().Get((short) 21, (byte) 2);
            }catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (cover!=null)
            aListener.Loaded(null, cover);
    }

    /**
     * Decoding and saving run on a background task; a file that does not decode fails with an
     * exception passed to the listener. After the task, the loader's cached copy is dropped even
     * on failure, so the next load reads the file from disk.
     */
    @Override
    public void CoverE(final int aBookID, final String filename, final ZXOperationFinishedListener aFinishedListener) throws Exception {
        ZXAsyncTask task = new ZXAsyncTask(ZXApp.Strings().Get(R.string.applying)){
            @Override
            protected void _DoInBackgroundE() throws Throwable {
                Bitmap bmp = BitmapFactory.decodeFile(filename);
                if (bmp == null)
                    throw new Exception("Can't decode image "+filename);
                // The image is re-encoded as JPEG and overwrites any existing cover; the decoded
                // bitmap is recycled straight after.
                _SaveCoverE(aBookID, bmp, true);
                bmp.recycle();
            }

            @Override
            protected void _OnPostExecute(Throwable aTh) {
                try {
                    ZXApp.QueuedImageFileLoader().DelFromCache(CoverFilenameE(aBookID));
                }catch(Exception ex){
                    ex.printStackTrace();
                }
                aFinishedListener.Finished(aTh);
            }
        };
        task.execute();
    }

    /**
     * Removes the queued load request for this book's cover; errors are only printed.
     */
    @Override
    public void StopLoadCover(int aBookID) {
        try {
            final String coverName = CoverFilenameE(aBookID);
            ZXApp.QueuedImageFileLoader().Del(coverName);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Comments are cut to 800 characters before storing.
     */
    @Override
    public void CommentsE(int aBookID, String aVal) throws Exception {
        boolean ownTransaction = !iDB.inTransaction();
        if (ownTransaction)
            iDB.beginTransaction();
        try{
            String s=aVal.length()>800?aVal.substring(0, 800):aVal;
            ContentValues cv = new ContentValues();
            cv.put("Comment", s);
            iDB.update("book", cv, "ID="+aBookID, null);
            if (ownTransaction)
                iDB.setTransactionSuccessful();
        }finally{
            if (ownTransaction)
                iDB.endTransaction();
        }
    }

    /**
     * Changes the book's Src and rewrites its folder columns from the new path in the same
     * transaction, so the folder grouping follows the new location. The path is stored as given,
     * without the normalization AddBookE applies.
     */
    @Override
    public void SourceE(int aBookID, String aResult) {
        boolean ownTransaction = !iDB.inTransaction();
        if (ownTransaction)
            iDB.beginTransaction();
        try{
            ContentValues cv = new ContentValues();
            cv.put("Src", aResult);
            iDB.update("book", cv, "ID="+aBookID, null);
            //update folders
            cv = _PathToFolders(aResult, false);
            iDB.update("folders", cv, "IDBook="+aBookID, null);
            if (ownTransaction)
                iDB.setTransactionSuccessful();
        }finally{
            if (ownTransaction)
                iDB.endTransaction();
        }
    }

    /**
     * Opens a transaction that stays open until EndMassOperationE. Methods using the
     * ownTransaction pattern join it instead of committing on their own, so the batch commits as a
     * whole.
     */
    @Override
    public void BeginMassOperationE() throws Exception {
        iInMassOperation = true;
        iMassOperationCntInTransaction = 0;
        iDB.beginTransaction();
    }

    /**
     * Commits whatever transaction is open on the handle; calling it when none is open only clears
     * the flag.
     */
    @Override
    public void EndMassOperationE() throws Exception {
        iInMassOperation = false;
        if (iDB.inTransaction()) {
            iDB.setTransactionSuccessful();
            iDB.endTransaction();
        }
    }

    /**
     * Must run inside a mass operation. The ID is iMaxBookID+1 and is not reserved until the book
     * row is inserted, so a failed add leaves the same ID for the next try. The path is normalized
     * so duplicate checks and GetIDE compare like with like; references get lowercased copies; the
     * cover is written afterwards on a background task.
     */
    @Override
    public int AddBookE(ZXIBookFileParser.ZXBookMetaData aData, boolean aByUser) throws Exception {
        if (!iInMassOperation)
            throw new Exception("not in Begin/End");
        if (iInMassOperation && iMassOperationCntInTransaction==50){
            EndMassOperationE();
            BeginMassOperationE();
        }
        iMassOperationCntInTransaction++;
        int id = NextAddingBookID();
        ZXApp.BooksCache().GetE(id);
        aData.Src = ZXFileUtils.NormalizePathE(aData.Src);
        // The deletedByUser check compares Src without case because the column is declared COLLATE
        // NOCASE.
        boolean deletedByUser=_IsDeletedByUserE(aData.Src);
        //a book deleted by user may be added again only by user
        if (deletedByUser)
            if (!aByUser)
                throw new ZXMessageException(R.string.deleted_by_user_cant_add);
        ContentValues cv = new ContentValues();
        cv.put("ID", id);
        cv.put("Title", aData.Title);
        cv.put("TitleLo", aData.Title.toLowerCase());
        cv.put("Comment", aData.Comment);
        cv.put("VSize", aData.VSize);
        cv.put("Type", aData.Type);
        cv.put("Src", aData.Src);
        cv.put("SrcSize", aData.SrcSize);
        cv.put("ReadOffset", 0);
        cv.put("Charset", aData.Charset);
        cv.put("DateLastOpening", 0);
        cv.put("DateAdded", System.currentTimeMillis());
        cv.put("IsJoinLines", 0);
        cv.put("IsFavorite", 0);
        cv.put("IsReadingFinished", 0);
        iDB.insertOrThrow("book", null, cv);
        // Advanced only after the insert succeeded, so a rejected book does not use up an ID.
        iMaxBookID = id;
        // aDir is false because Src names a file; its last part is dropped and only directories
        // fill the Folder columns.
        cv = _PathToFolders(aData.Src, false);
        cv.put("IDBook", id);
        iDB.insertOrThrow("folders", null, cv);
        //book is added again by user - drop it from "deletedByUser"
        if (deletedByUser)
            iDB.delete("deletedByUser", "Src=?", new String[]{aData.Src});

        for (String ref:aData.Authors){
            cv = new ContentValues();
            cv.put("Name", ref);
            cv.put("NameLo", ref.toLowerCase());
            cv.put("IDBook", id);
            iDB.insertOrThrow("author", null, cv);
        }
        for (String ref:aData.Genres){
            cv = new ContentValues();
            cv.put("Name", ref);
            cv.put("NameLo", ref.toLowerCase());
            cv.put("IDBook", id);
            iDB.insertOrThrow("genre", null, cv);
        }

        for (ZXIBookFileParser.ZXSequenceData ref:aData.Sequences){
            cv = new ContentValues();
            cv.put("Number", ref.Number);
            cv.put("Name", ref.Name);
            cv.put("NameLo", ref.Name.toLowerCase());
            cv.put("IDBook", id);
            iDB.insertOrThrow("sequence", null, cv);
        }
        // Writing the cover does not wait for the transaction and does not affect the returned ID.
        CoverE(id, aData);
        return id;
    }

    /**
     * Only runs when the parser produced a cover, preferring the decoded bitmap over raw bytes.
     * Raw bytes are written to the file unchanged. Every error is swallowed, so a bad cover never
     * fails the book import.
     */
    @Override
    public void CoverE(final int id, final ZXIBookFileParser.ZXBookMetaData aData) {
        //cover is saved in a background task
        try {
            if (aData.CoverBitmap!=null || aData.CoverBuf!=null) {
                ZXApp.BooksCache().GetE(id);
                ZXAsyncTask task = new ZXAsyncTask(null) {
                    @Override
                    protected void _DoInBackgroundE() throws Throwable {
                        try {
                            if (aData.CoverBitmap!=null)
                                _SaveCoverE(id, aData.CoverBitmap, true);
                            else
                                _SaveCoverE(id, aData.CoverBuf, true);
                        } catch (Exception aEx) {
                        }
                    }

                    @Override
                    protected void _OnPostExecute(Throwable aTh) {
                    }
                };
                task.execute();
            }
        } catch (Throwable th) {
        }

    }

    /**
     * Not stored anywhere: it is one above the largest ID seen at startup or added since. After a
     * restart it is recomputed from MAX(ID), so the ID of a deleted newest book can be given out
     * again.
     */
    @Override
    public int NextAddingBookID() {
        return iMaxBookID+1;
    }

    /**
     * A Bitmap is written as JPEG at quality 80 and a byte[] is written as-is. With aOverwrite
     * false an existing file is kept. On success the loader's cached copy is dropped. On any
     * exception the partly written file is deleted and the exception rethrown.
     */
    private void _SaveCoverE(int aIDBook, Object aCover, boolean aOverwrite) throws Exception {
        String filename = CoverFilenameE(aIDBook);
        try {
            if (!ZXFileUtils.IsFileExists(filename) || aOverwrite) {
                OutputStream stream = new FileOutputStream(filename) ;
                try {
                    if (aCover instanceof Bitmap)
                        ((Bitmap)aCover).compress(Bitmap.CompressFormat.JPEG, 80, stream);
                    else
                        stream.write((byte[])aCover);
                } finally {
                    stream.close();
                }
                ZXApp.QueuedImageFileLoader().DelFromCache(filename);
            }
        } catch (Exception ex) {
            try {
                ZXFileUtils.DelFileOrDirE(filename);
            }catch(Exception aEx){
            }
            throw ex;
        }
    }

    /**
     * Splits a path into Folder0..Folder9 values; for a file the last part (file name) is skipped.
     */
    public static ContentValues _PathToFolders(String aPath, boolean aDir) {
        ArrayList<String> parts = ZXFileUtils.SplitPathParts(aPath);
        ContentValues cv = new ContentValues();
        int l = parts.size();
        // Example: if SplitPathParts gives [sdcard, Books, sf, a.fb2] for a file, l becomes 3, so
        // Folder0..Folder2 get sdcard, Books and sf and Folder3 is set to NULL. At most ten parts
        // are kept.
        if (!aDir)
            l--;
        l=Math.min(10, l);
        int i;
        for (i=0;i<l;i++)
            cv.put("Folder"+i, parts.get(i));
        // The column just after the last used one is set to NULL explicitly, so an update also
        // writes the end marker. With ten parts there is no such column. ChangeFullFolderPath
        // relies on this extra key when it uses size()-1 as the part count.
        if (l<10)
            cv.put("Folder"+i, (String) null);
        return cv;
    }

    /**
     * True when any deletedByUser row has this Src; the NOCASE column makes the match
     * case-insensitive.
     */
    private boolean _IsDeletedByUserE(String aFilename) {
        Cursor c = iDB.rawQuery("SELECT ID FROM deletedByUser WHERE Src=?", new String[]{aFilename});
        try {
            boolean ret = false;
            while (c.moveToNext())
                ret=true;
            return ret;
        } finally {
            c.close();
        }
    }
    /**
     * Normalizes the name the same way AddBookE does so lookups match stored Src values. Returns
     * -1 when no book has it, and the last row read if several do.
     */
    @Override
    public int GetIDE(String aFilename) throws Exception{
        String s=ZXFileUtils.NormalizePathE(aFilename);
        int ret=-1;
        Cursor c = iDB.rawQuery("SELECT ID FROM book WHERE Src=?", new String[]{s});
        try {
            while (c.moveToNext())
                ret = c.getInt(0);
            return ret;
        } finally {
            c.close();
        }
    }

    /**
     * Runs 100 rounds of reading genre names, renaming genre rows named "ref901" to "rrrr" and
     * querying with LIKE; it changes stored data.
     */
    @Override
    public void Test1() {
        String refTable = "genre";
        for (int i=0;i<100;i++){
            Cursor c = iDB.rawQuery("SELECT DISTINCT Name FROM " + refTable + " ORDER BY NameLO", null);
            try{
                while (c.moveToNext()){
                    c.getString(0);
                }
            }finally{
                c.close();
            }
            ContentValues cv = new ContentValues();
            cv.put("Name", "rrrr");
            iDB.update(refTable, cv, "Name=?", new String[]{"ref901"});
            c = iDB.rawQuery("SELECT ID FROM " + refTable + " WHERE Name LIKE ?", new String[]{"ref9*"});
            try{
                while (c.moveToNext()){
                    c.getInt(0);
                }
            }finally{
                c.close();
            }
        }
    }

    /**
     * Author names are limited to 250 characters, while genres and sequences are limited to 100
     * through the two methods below.
     */
    @Override
    public void BookAuthorsE(int aIDBook, ArrayList<ZXDBRefUpdateData> vals) throws Exception {
        _BookRefsE(aIDBook, vals, "author", 250);
    }
    @Override
    public void BookGenresE(int aIDBook, ArrayList<ZXDBRefUpdateData> vals) throws Exception {
        _BookRefsE(aIDBook, vals, "genre", 100);
    }

    @Override
    public void BookSequencesE(int aIDBook, ArrayList<ZXDBRefUpdateData> vals) throws Exception {
        _BookRefsE(aIDBook, vals, "sequence", 100);
    }

    /**
     * Makes the book's rows in refTable match vals, reusing existing rows where possible. Entries
     * with NameOrig rename that exact old row, and an unknown NameOrig throws, rolling back an
     * owned transaction. Entries equal to an old name keep that row and only change the sequence
     * number. What remains is paired by position: old rows are renamed, extra new names inserted
     * and surplus old rows deleted. Example: old [A(1), B(2)] and vals [B, C] keep row 2 and
     * rename row 1 to C.
     */
    private void _BookRefsE(int aIDBook, ArrayList valsInput, String refTable, int aMaxLength) throws Exception {
        boolean ownTransaction = iDB.inTransaction()?false:true;
        if (ownTransaction)
            iDB.beginTransaction();
        try {
            boolean isSeq=refTable.equals("sequence");
            // The entries are copied into a new list so removals do not touch the caller's list;
            // truncated names, however, are written back into the caller's objects.
            ArrayList<ZXDBRefUpdateData> vals = new ArrayList<ZXDBRefUpdateData>(valsInput.size());
            for (Object d:valsInput)
                vals.add((ZXDBRefUpdateData)d);
            ArrayList<ZXRefInnerData> old=_BookRefsInner(aIDBook, refTable);

            //scanning vals back to see if NameOrig is sent or name itself. If name itself
            //remove from old and vals if they equal in content
            for (int i=vals.size()-1;i>=0;i--){
                // The loop runs backwards so vals.remove(i) only shifts entries that were already
                // visited.
                ZXDBRefUpdateData valNew=vals.get(i);
                if (valNew.Name.length()>aMaxLength)
                    valNew.Name=valNew.Name.substring(0, aMaxLength);
                ZXSequenceUpdateData valNewSeq=isSeq?(ZXSequenceUpdateData)valNew:null;
                if (valNew.NameOrig!=null){
                    boolean found = false;
                    for (ZXRefInnerData dOld:old){
                        if (!dOld.Name.equals(valNew.NameOrig))
                            continue;
                        found = true;
                        if (!dOld.Name.equals(valNew.Name) ||
                                isSeq && valNewSeq.Number!=null && ((ZXSequenceInnerData)dOld).Number!=valNewSeq.Number){
                            ContentValues cv = new ContentValues();
                            if (isSeq && valNewSeq.Number!=null)
                                cv.put("Number", valNewSeq.Number);
                            cv.put("Name", valNew.Name);
                            cv.put("NameLo", valNew.Name.toLowerCase());
                            iDB.update(refTable, cv, "ID="+dOld.ID, null);
                        }
                        // The break straight after removing keeps the for-each loop from stepping
                        // on over the changed list.
                        old.remove(dOld);
                        vals.remove(i);
                        break;
                    }
                    if (!found)
                        throw new Exception("Impossible. Origin not found!");
                }else{
                    for (ZXRefInnerData dOld:old){
                        if (dOld.Name.equals(valNew.Name)){
                            if (isSeq && valNewSeq.Number!=null && ((ZXSequenceInnerData)dOld).Number!=valNewSeq.Number){
                                ContentValues cv = new ContentValues();
                                if (isSeq && valNewSeq.Number!=null)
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
            }

            int cntVals=vals.size(),cntOld=old.size();
            int cnt=Math.min(cntVals,cntOld);
            //common values - with old
            for (int i=0;i<cnt;i++){
                ZXDBRefUpdateData valNew=vals.get(i);
                ZXRefInnerData dOld=old.get(i);
                ZXSequenceUpdateData valNewSeq=isSeq?(ZXSequenceUpdateData)valNew:null;
                ContentValues cv = new ContentValues();
                if (isSeq && valNewSeq.Number!=null)
                    cv.put("Number", valNewSeq.Number);
                cv.put("Name", valNew.Name);
                cv.put("NameLo", valNew.Name.toLowerCase());
                iDB.update(refTable, cv, "ID="+dOld.ID, null);
            }
            //new values - insert as new
            for (int i=cnt;i<cntVals;i++){
                ZXDBRefUpdateData valNew=vals.get(i);
                ZXSequenceUpdateData valNewSeq=isSeq?(ZXSequenceUpdateData)valNew:null;
                ContentValues cv = new ContentValues();
                if (isSeq)
                    cv.put("Number", valNewSeq.Number==null?0:valNewSeq.Number);
                cv.put("Name", valNew.Name);
                cv.put("NameLo", valNew.Name.toLowerCase());
                cv.put("IDBook", aIDBook);
                iDB.insertOrThrow(refTable, null, cv);
            }
            //old values not used by new - delete
            for (int i=cnt;i<cntOld;i++){
                iDB.delete(refTable, "ID="+old.get(i).ID, null);
            }

            if (ownTransaction)
                iDB.setTransactionSuccessful();
        }finally{
            if (ownTransaction)
                iDB.endTransaction();
        }
    }

    /**
     * Snapshot of an existing reference row, its row ID and name, used only while matching rows in
     * _BookRefsE.
     */
    private class ZXRefInnerData{
        public ZXRefInnerData(int aID, String aName) {
            ID=aID;
            Name=aName;
        }
        public int ID;
        public String Name;
    }
    /**
     * Adds the stored sequence number so _BookRefsE can tell whether a number changed.
     */
    private class ZXSequenceInnerData extends ZXRefInnerData{
        public ZXSequenceInnerData(int aID, String aName, int aNumber) {
            super(aID, aName);
            Number=aNumber;
        }
        public int Number;
    }
    /**
     * Rows come back sorted by lowercased name, and that order decides which leftover old rows
     * _BookRefsE renames first.
     */
    private ArrayList<ZXRefInnerData> _BookRefsInner(int aBookID, String refTable) {
        boolean isSeq = refTable.equalsIgnoreCase("sequence");
        Cursor c = iDB.rawQuery("SELECT id,Name"+(isSeq?",number":"")+" FROM "+refTable+" WHERE IDBook="+aBookID+" ORDER BY NameLo", null);
        try{
            ArrayList<ZXRefInnerData> ret=new ArrayList<ZXRefInnerData>(c.getCount());
            while (c.moveToNext()){
                int col = 0;
                int id=c.getInt(col++);
                String name=c.getString(col++);
                ZXRefInnerData data=isSeq?new ZXSequenceInnerData(id, name, c.getInt(col++)):new ZXRefInnerData(id, name);
                ret.add(data);
            }
            return ret;
        }finally{
            c.close();
        }
    }
    /**
     * Debugging helper: runs a query and optionally logs it with its result rows.
     */
    private ArrayList<Hashtable<String, String>> _DebugExecSql(String sql, boolean aToLog) {
        return _DebugExecSql(sql, null, aToLog);
    }
    /**
     * Returns each row as a map of column name to text. NULL columns are left out because
     * Hashtable cannot hold null values. In the log, CR is first turned into LF and each LF into
     * "(EOL)", so "\r\n" shows as two markers.
     */
    private ArrayList<Hashtable<String, String>> _DebugExecSql(String sql, String[] args, boolean aToLog) {
        if (aToLog){
            String prms="";
            if (args!=null)
                for (String arg:args)
                    prms+=arg+" ; ";
            ZXDebugs.LogPermanent("exec %s,  %s", sql, prms);
        }
        ArrayList<Hashtable<String, String>> ret=new ArrayList<Hashtable<String, String>>();
        Cursor c = iDB.rawQuery(sql, args);
        try{
            while (c.moveToNext()){
                Hashtable<String, String> row=new Hashtable<String, String>();
                for (int i=0;i<c.getColumnCount();i++)
                    if (c.getString(i)!=null)
                        row.put(c.getColumnName(i), c.getString(i));
                ret.add(row);
            }
        }finally{
            c.close();
        }
        if (aToLog){
            for (Hashtable<String, String> row:ret){
                String strRow="";
                for (String col:row.keySet())
                    strRow+=" | "+col+"="+row.get(col);
                strRow=strRow.replace("\r", "\n").replace("\n", "(EOL)");
                ZXDebugs.LogPermanent(strRow);
            }
        }
        return ret;
    }

    /**
     * Stores the current time in milliseconds, which makes the book appear first in the recently
     * opened list; failures are ignored.
     */
    @Override
    public void UpdateLastOpened(int aID) {
        try{
            ContentValues cv = new ContentValues();
            cv.put("DateLastOpening", System.currentTimeMillis());
            iDB.update("book", cv, "ID="+aID, null);
        }catch(Exception ex){
        }
    }

    /**
     * Applies only the fields that are non-null, all in one transaction. References go through
     * _BookRefsE, which joins it. When Folder is given, the new Src is Folder followed by the
     * current Src's file name, replacing any Source value, and the folder columns are rebuilt.
     * Title and comments are cut to 250 and 800 characters as in TitleE and CommentsE.
     */
    @Override
    public void UpdateBookDataE(int aID, ZXILibraryDBProvider.ZXLibraryUpdateBookMetaData aData) throws Exception {
        boolean ownTransaction = iDB.inTransaction()?false:true;
        if (ownTransaction)
            iDB.beginTransaction();
        try{
            ContentValues cv = new ContentValues();
            if (aData.Title!=null) {
                if (aData.Title.length() > 250)
                    aData.Title = aData.Title.substring(0, 250);
                cv.put("Title", aData.Title);
                cv.put("TitleLo", aData.Title.toLowerCase());
            }
            if (aData.Comments!=null) {
                if (aData.Comments.length() > 800)
                    aData.Comments = aData.Comments.substring(0, 800);
                cv.put("Comment", aData.Comments);
            }
            if (aData.Genres!=null)
                _BookRefsE(aID, aData.Genres, "genre", 100);
            if (aData.Authors!=null)
                _BookRefsE(aID, aData.Authors, "author", 250);
            if (aData.Sequences!=null)
                _BookRefsE(aID, aData.Sequences, "sequence", 250);
            if (aData.IsFavorite!=null)
                cv.put("IsFavorite", aData.IsFavorite.booleanValue());
            if (aData.IsFinished!=null)
                cv.put("IsReadingFinished", aData.IsFinished.booleanValue());
            if (aData.SrcSize!=null)
                cv.put("srcSize", aData.SrcSize.intValue());
            if (aData.VSize!=null)
                cv.put("vSize", aData.VSize.intValue());
            if (aData.Charset!=null)
                cv.put("charset", aData.Charset);
            //src and folders
            if (aData.Source!=null || aData.Folder!=null){
                String src=aData.Source;
                if (aData.Folder!=null){
                    //need get current src, remove its old base path and add new
                    Cursor c=null;
                    // Runs for an existing book only; with no row and no Source given, src stays
                    // null and neither Src nor folders change.
                    try {
                        c = iDB.rawQuery("SELECT Src FROM book WHERE id=" + aID, null);
                        while (c.moveToNext()) {
                            src = c.getString(0);
                            src = aData.Folder + ZXFileUtils.FileNameExt(src);
                        }
                    }finally {
                        if (c != null)
                            c.close();
                    }
                }
                if (src!=null) {
                    cv.put("Src", src);
                    ContentValues cv1 = _PathToFolders(src, false);
                    iDB.update("folders", cv1, "IDBook=" + aID, null);
                }
            }

            // The book row is touched only when at least one of its columns changed.
            if (cv.size()!=0)
                iDB.update("book", cv, "ID="+aID, null);

            if (ownTransaction)
                iDB.setTransactionSuccessful();
        }finally{
            if (ownTransaction)
                iDB.endTransaction();
        }
    }

    /**
     * A plain update outside the transaction pattern; the offset is what LibraryBookMetaDataE
     * returns as the reading position.
     */
    @Override
    public void SaveReadingPos(int aID, int offset) {
        ContentValues cv = new ContentValues();
        cv.put("ReadOffset", offset);
        iDB.update("book", cv, "ID="+aID, null);
    }

    /**
     * LIMIT 1 keeps the check to at most one row, however big the library is.
     */
    @Override
    public boolean IsEmpty() {
        Cursor c = iDB.rawQuery("SELECT ID FROM book LIMIT 1", null);
        try{
            return c.getCount()==0;
        }finally{
            c.close();
        }
    }

    /**
     * Reads and writes inside one transaction so the flip is based on the current value: (0+1)%2
     * gives 1 and (1+1)%2 gives 0. An unknown ID reads 0, and its update matches no row.
     */
    @Override
    public void ToggleFavoriteE(int idBook) {
        boolean ownTransaction = !iDB.inTransaction();
        if (ownTransaction)
            iDB.beginTransaction();
        Cursor c=null;
        try{
            int isFav=0;
            c = iDB.rawQuery("SELECT IsFavorite FROM book WHERE id="+idBook, null);
            while (c.moveToNext())
                isFav=c.getInt(0);
            isFav=(isFav+1) %2;
            ContentValues cv = new ContentValues();
            cv.put("IsFavorite", isFav);
            iDB.update("book", cv, "ID="+idBook, null);
            if (ownTransaction)
                iDB.setTransactionSuccessful();
        }finally{
            if (c!=null)
                c.close();
            if (ownTransaction)
                iDB.endTransaction();
        }

    }

    /**
     * Same flip as ToggleFavoriteE, applied to the reading-finished flag.
     */
    @Override
    public void ToggleReadingFinishedE(int idBook) {
        boolean ownTransaction = !iDB.inTransaction();
        if (ownTransaction)
            iDB.beginTransaction();
        Cursor c=null;
        try{
            int is=0;
            c = iDB.rawQuery("SELECT IsReadingFinished FROM book WHERE id="+idBook, null);
            while (c.moveToNext())
                is=c.getInt(0);
            is=(is+1) %2;
            ContentValues cv = new ContentValues();
            cv.put("IsReadingFinished", is);
            iDB.update("book", cv, "ID="+idBook, null);
            if (ownTransaction)
                iDB.setTransactionSuccessful();
        }finally{
            if (c!=null)
                c.close();
            if (ownTransaction)
                iDB.endTransaction();
        }
    }

    /**
     * Always begins a transaction, nesting inside one already open. The listener runs after the
     * insert is marked successful, so an exception from the listener still leaves the citation
     * committed when this is the outermost transaction.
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
            cv.put("Section", d.Section);
            cv.put("SectionName", d.SectionName.Val);
            iDB.insertOrThrow("citation", null, cv);
            iDB.setTransactionSuccessful();
            //citation added
            if (iOnChangeListener!=null)
                iOnChangeListener.OnChanged((byte) 0, (byte) 0, d.IDBook);
        }finally{
            iDB.endTransaction();
        }
    }

    /**
     * Name and section name go through CheckLength before the insert; the listener is notified the
     * same way as for citations.
     */
    @Override
    public void AddBookmarkE(int idBook, ZXBookmarkData d) {
        iDB.beginTransaction();
        try{
            d.Name.CheckLength();
            d.SectionName.CheckLength();
            ContentValues cv = new ContentValues();
            cv.put("IDBook", idBook);
            cv.put("Name", d.Name.Val);
            cv.put("VOffset", d.VOffset);
            cv.put("VLength", d.VLength);
            cv.put("Section", d.Section);
            cv.put("SectionName", d.SectionName.Val);
            iDB.insertOrThrow("bookmark", null, cv);
            iDB.setTransactionSuccessful();
            //bookmark added
            if (iOnChangeListener!=null)
                iOnChangeListener.OnChanged((byte) 1, (byte) 0, idBook);
        }finally{
            iDB.endTransaction();
        }
    }

    /**
     * Bookmarks of one book, grouped by section name and then ordered by offset within each
     * section.
     */
    @Override
    public ArrayList<ZXBookmarkData> BookmarksE(int aIDBook) {
        Cursor c=null;
        try{
            c = iDB.rawQuery("SELECT id,name,section,sectionName,vlength,voffset "+
                    " FROM bookmark WHERE idbook="+aIDBook+" ORDER BY sectionName,voffset", null);
            ArrayList<ZXBookmarkData> ret=new ArrayList<ZXBookmarkData>(c.getCount());
            while (c.moveToNext()){
                ZXBookmarkData d=new ZXBookmarkData();
                int col = 0;
                d.ID = c.getInt(col++);
                d.Name.Val = c.getString(col++);
                d.Section = c.getInt(col++);
                d.SectionName.Val = c.getString(col++);
                d.VLength = c.getInt(col++);
                d.VOffset = c.getInt(col++);
                ret.add(d);
            }
            return ret;
        }finally{
            if (c!=null)
                c.close();
        }
    }

    /**
     * Renames one bookmark in its own nested transaction; the name is stored as given.
     */
    @Override
    public void BookmarkNameE(int aID, String aVal) throws Exception {
        iDB.beginTransaction();
        try{
            ContentValues cv = new ContentValues();
            cv.put("Name", aVal);
            iDB.update("bookmark", cv, "ID="+aID, null);
            iDB.setTransactionSuccessful();
        }finally{
            iDB.endTransaction();
        }
    }

    /**
     * Deletes outside any explicit transaction; the listener gets -1 because the bookmark's book
     * is not looked up.
     */
    @Override
    public void DelBookmarkE(int aID) {
        iDB.delete("bookmark", "ID="+aID, null);
        //bookmark deleted
        if (iOnChangeListener!=null)
            iOnChangeListener.OnChanged((byte) 1, (byte) 1, -1);
    }

    /**
     * In the everywhere mode one text is matched against genre, author, sequence, title and
     * comment using LEFT JOINs and OR; otherwise each filled field must match using JOINs and AND.
     * Reference and title terms are lowercased and matched against the lowercased columns.
     * DISTINCT removes the duplicates the joins create, and results are capped at 1000, sorted by
     * title.
     */
    @Override
    public ZXLibraryLevelContent FindE(ZXLibraryFindPrms aPrms) {
        String from="";
        Hashtable<String,String> whereAndVal=new Hashtable<String, String>(4);
        String join,genre,author,sequence,title,comment;
        join = aPrms.IsEverywhere?" LEFT JOIN ":" JOIN ";
        genre = aPrms.IsEverywhere?aPrms.Everywhere:aPrms.Genre;
        if (genre!=null && genre.length()!=0){
            from+=join+"genre g ON g.idbook=b.id";
            genre=genre.toLowerCase();
            whereAndVal.put("g.NameLo LIKE ?", "%"+genre+"%");
        }
        author = aPrms.IsEverywhere?aPrms.Everywhere:aPrms.Author;
        if (author!=null && author.length()!=0){
            from+=join+"author a ON a.idbook=b.id";
            author=author.toLowerCase();
            whereAndVal.put("a.NameLo LIKE ?", "%"+author+"%");
        }
        sequence = aPrms.IsEverywhere?aPrms.Everywhere:aPrms.Sequence;
        if (sequence!=null && sequence.length()!=0){
            from+=join+"sequence s ON s.idbook=b.id";
            sequence=sequence.toLowerCase();
            whereAndVal.put("s.NameLo LIKE ?", "%"+sequence+"%");
        }
        title = aPrms.IsEverywhere?aPrms.Everywhere:aPrms.Title;
        if (title!=null && title.length()!=0){
            title=title.toLowerCase();
            whereAndVal.put("b.TitleLo LIKE ?", "%"+title+"%");
        }
        comment = aPrms.IsEverywhere?aPrms.Everywhere:aPrms.Comment;
        if (comment!=null && comment.length()!=0){
            whereAndVal.put("Comment LIKE ?", "%"+comment+"%");
        }
        String q="SELECT DISTINCT b.ID FROM book b "+from;
        String[] prms=null;
        int cnt=whereAndVal.size();
        if (cnt!=0){
            q+=" WHERE";
            prms=new String[cnt];
            String andOr = aPrms.IsEverywhere?" OR ":" AND ";
            int i=0;
            // Hashtable order is arbitrary, but each argument is stored in the same pass as its
            // condition, so the placeholders and prms stay aligned.
            for (Map.Entry<String, String> e:whereAndVal.entrySet()){
                if (i!=0)
                    q+=" "+andOr;
                q+=" "+e.getKey();
                prms[i++]=e.getValue();
            }
        }
        q+=" ORDER BY b.TitleLo LIMIT 1000";
        Cursor c = iDB.rawQuery(q, prms);
        try{
            int i=0;
            ZXLibraryLevelContent ret=new ZXLibraryLevelContent();
            ret.BookIDs=new int[c.getCount()];
            while (c.moveToNext()){
                ret.BookIDs[i++]=c.getInt(0);
            }
            return ret;
        }finally{
            c.close();
        }
    }

    /**
     * Checks every book's Src against the file system, one call per book, so its cost grows with
     * the library.
     */
    @Override
    public ArrayList<Integer> BooksWithAbsentSourceE() {
        Cursor c=null;
        try{
            c = iDB.rawQuery("SELECT id,src FROM book", null);
            ArrayList<Integer> ret=new ArrayList<Integer>();
            while (c.moveToNext()){
                int col=0;
                int id=c.getInt(col++);
                String src=c.getString(col++);
                if (!ZXFileUtils.IsFileExists(src))
                    ret.add(id);
            }
            return ret;
        }finally{
            if (c!=null)
                c.close();
        }
    }

    /**
     * Mode 0 lists all citations. Mode 1 is a tree: authors at depth 0, one author's citations
     * plus a "by book" pseudo folder at depth 1, that author's book titles at depth 2, and
     * citations for author and title at depth 3 with path[1] ignored. Other modes return an empty
     * result.
     */
    @Override
    public ZXCitationsData CitationsE(byte aMode, ArrayList<String> aPath) throws Exception {
        String qFolders=null;
        String[] qFoldersArgs=null;
        String qCitations=null;
        String[] qCitationsArgs=null;
        String pseudoFolder=null;
        int pathSize=aPath.size();
        switch(aMode){
            case 0:
                qCitations="SELECT id FROM citation ORDER BY text";
                break;
            case 1:
                if (pathSize==0)
                    qFolders="SELECT author FROM citation GROUP BY author ORDER BY author";
                else if (pathSize==1){
                    qCitations="SELECT id FROM citation WHERE author=? ORDER BY text";
                    qCitationsArgs=new String[]{aPath.get(0)};
                    pseudoFolder = ZXApp.Strings().Get(R.string.by_book);
                }else if (pathSize==2){
                    qFolders="SELECT DISTINCT bookTitle FROM citation WHERE author=? ORDER BY bookTitle";
                    qFoldersArgs=new String[]{aPath.get(0)};
                }else{
                    qCitations="SELECT id FROM citation WHERE author=? AND bookTitle=? ORDER BY text";
                    qCitationsArgs=new String[]{aPath.get(0),aPath.get(2)};
                }
                break;
        }
        Cursor c=null;
        int index=0;
        ZXCitationsData ret=new ZXCitationsData();
        if (qFolders!=null){
            c=iDB.rawQuery(qFolders, qFoldersArgs);
            try{
                ret.Folders=new String[c.getCount()];
                while (c.moveToNext()){
                    int col=0;
                    ret.Folders[index++]=c.getString(col++);
                }
            }finally{
                c.close();
            }
        }
        // At depth 1 the pseudo folder is the only folder, shown beside the author's citations.
        if (pseudoFolder!=null){
            ret.Folders=new String[1];
            ret.Folders[0] = pseudoFolder;
        }
        if (qCitations!=null){
            c=iDB.rawQuery(qCitations, qCitationsArgs);
            index=0;
            try{
                ret.IDs=new int[c.getCount()];
                while (c.moveToNext()){
                    int col=0;
                    ret.IDs[index++]=c.getInt(col++);
                }
            }finally{
                c.close();
            }
        }
        return ret;
    }

    /**
     * When no citation has the ID, the returned object keeps its default values instead of being
     * null.
     */
    @Override
    public ZXCitationData CitationE(int aID) throws Exception {
        Cursor c=null;
        try{
            c = iDB.rawQuery("SELECT id,idBook,text,section,sectionName,vlength,voffset,author,booktitle"+
                " FROM citation WHERE id="+aID, null);
            ZXCitationData ret=new ZXCitationData();
            while (c.moveToNext()){
                int col = 0;
                ret.ID = c.getInt(col++);
                ret.IDBook = c.getInt(col++);
                ret.Text.Val = c.getString(col++);
                ret.Section = c.getInt(col++);
                ret.SectionName.Val = c.getString(col++);
                ret.VLength = c.getInt(col++);
                ret.VOffset = c.getInt(col++);
                ret.Author.Val = c.getString(col++);
                ret.BookTitle.Val = c.getString(col++);
            }
            return ret;
        }finally{
            if (c!=null)
                c.close();
        }
    }

    /**
     * Only text, author and book title are updated, after CheckLength; offsets and section stay as
     * stored.
     */
    @Override
    public void CitationE(ZXCitationData d) {
        boolean ownTransaction = iDB.inTransaction()?false:true;
        if (ownTransaction)
            iDB.beginTransaction();
        try{
            d.CheckLength();
            ContentValues cv = new ContentValues();
            cv.put("Text", d.Text.Val);
            cv.put("Author", d.Author.Val);
            cv.put("BookTitle", d.BookTitle.Val);
            iDB.update("citation", cv, "ID="+d.ID, null);
            if (ownTransaction)
                iDB.setTransactionSuccessful();
        }finally{
            if (ownTransaction)
                iDB.endTransaction();
        }
    }

    /**
     * The listener is notified before the owned transaction ends, with -1 as book ID because the
     * citation's book is not read.
     */
    @Override
    public void DelCitationE(int aID) throws Exception {
        boolean ownTransaction = iDB.inTransaction()?false:true;
        if (ownTransaction)
            iDB.beginTransaction();
        try{
            iDB.delete("citation", "ID="+aID, null);
            if (ownTransaction)
                iDB.setTransactionSuccessful();
            //citation deleted
            if (iOnChangeListener!=null)
                iOnChangeListener.OnChanged((byte) 0, (byte) 1, -1);
        }finally{
            if (ownTransaction)
                iDB.endTransaction();
        }
    }

    /**
     * A single ZXCitationData is reused for every row, so a processor that keeps citations must
     * copy them; i is the row index in text order.
     */
    @Override
    public void ProcessCitationsE(ZXICitationProcessor aProcessor) throws Exception {
        Cursor c=null;
        try{
            c = iDB.rawQuery("SELECT id,idBook,text,section,sectionName,vlength,voffset,author,booktitle"+
                    " FROM citation ORDER BY text", null);
            ZXCitationData d=new ZXCitationData();
            int i=0;
            while (c.moveToNext()){
                int col = 0;
                d.ID = c.getInt(col++);
                d.IDBook = c.getInt(col++);
                d.Text.Val = c.getString(col++);
                d.Section = c.getInt(col++);
                d.SectionName.Val = c.getString(col++);
                d.VLength = c.getInt(col++);
                d.VOffset = c.getInt(col++);
                d.Author.Val = c.getString(col++);
                d.BookTitle.Val = c.getString(col++);
                aProcessor.ProcessE(i, d);
                i++;
            }
        }finally{
            if (c!=null)
                c.close();
        }
    }

    /**
     * Stores the text encoding name read back by LibraryBookMetaDataE.
     */
    @Override
    public void CharsetE(int id, String aCharset) throws Exception {
        boolean ownTransaction = iDB.inTransaction()?false:true;
        if (ownTransaction)
            iDB.beginTransaction();
        try{
            ContentValues cv = new ContentValues();
            cv.put("Charset", aCharset);
            iDB.update("book", cv, "ID="+id, null);
            if (ownTransaction)
                iDB.setTransactionSuccessful();
        }finally{
            if (ownTransaction)
                iDB.endTransaction();
        }
    }

    /**
     * A DateLastOpening of 0 drops the book from the recently opened grouping, which selects only
     * non-zero values.
     */
    @Override
    public void DelBookFromLastOpenedE(int aID) throws Exception {
        ContentValues cv = new ContentValues();
        cv.put("DateLastOpening", 0);
        iDB.update("book", cv, "ID="+aID, null);
    }

    /**
     * Clears all given books in one transaction, so either every one leaves the recent list or
     * none does.
     */
    @Override
    public void DelBooksFromLastOpenedE(ArrayList<Integer> aIDs) {
        iDB.beginTransaction();
        try{
            ContentValues cv = new ContentValues();
            cv.put("DateLastOpening", 0L);
            for (int id:aIDs)
                iDB.update("book", cv, "ID="+id, null);
            iDB.setTransactionSuccessful();
        }finally{
            iDB.endTransaction();
        }
    }

    /**
     * For a set of books, gives the author, genre and sequence names that all of them share; each
     * list is null when there is none in common.
     */
    @Override
    public ZXLibraryDBCommonDatas GetCommonDatas(HashSet<Integer> aIDs) {
        ZXLibraryDBCommonDatas ret=new ZXLibraryDBCommonDatas();
        ret.Authors = _GetUniqRef(aIDs, "author");
        ret.Genres = _GetUniqRef(aIDs, "genre");
        ret.Sequences = _GetUniqRef(aIDs, "sequence");
        return ret;
    }

    /**
     * Reads IDs in chunks of 10 bound as ? parameters, with rows ordered by IDBook so each book's
     * names are contiguous. The running intersection carries across chunks. Any book without rows,
     * or an empty intersection, gives null. Example: book 1 with [A,B] and book 2 with [B] give
     * [B]. An empty ID set gives null.
     */
    private ArrayList<String> _GetUniqRef(HashSet<Integer> aBookIDs, String aRef) {
        int groupingBooksSize = 10;
        ArrayList<String> ret=null;
        Iterator<Integer> it = aBookIDs.iterator();
        int cnt=aBookIDs.size();
        StringBuilder idsStr=new StringBuilder();
        boolean bad = false;
        for (int i=0;i<cnt && !bad;i+=groupingBooksSize){
            idsStr.setLength(0);
            int idsPartCnt = Math.min(groupingBooksSize, cnt-i);
            String ids[]=new String[idsPartCnt];
            for (int j=0;j<idsPartCnt;j++){
                // One iterator serves all chunks, so each chunk takes the next up to ten IDs.
                ids[j]=it.next().toString();
                if (j!=0)
                    idsStr.append(',');
                idsStr.append('?');
            }

            Cursor c = iDB.rawQuery("SELECT IDBook,Name FROM "+aRef+" WHERE IDBook in (" +
                    idsStr.toString()+") ORDER BY IDBook", ids);
            try{
                // cntIdPartProcessed counts the distinct books seen in this chunk; fewer than the
                // chunk size at the end means some book had no names.
                int curBook=-1,cntIdPartProcessed=0;
                ArrayList<String> valsForBook=null;
                while (true){
                    boolean isEnd = c.moveToNext()?false:true;
                    int idBook = isEnd?-1:c.getInt(0);
                    if (!isEnd && curBook!=idBook)
                        cntIdPartProcessed++;
                    if (isEnd){
                        //some book has no values at all
                        if (cntIdPartProcessed!=idsPartCnt){
                            bad=true;
                            break;
                        }
                    }
                    if (curBook!=idBook || isEnd){
                        //values of the finished book are intersected with the common ones
                        if (valsForBook!=null){
                            // Intersecting is skipped when both lists already hold the same names.
                            if (ret==null || ZXUtils.EqualIgnoreOrder(ret, valsForBook)){
                                //ret does not change - nop
                            }else{
                                ret.retainAll(valsForBook);
                            }
                            // The first finished book's names start the intersection.
                            if (ret == null)
                                ret=valsForBook;
                            if (ret.size()==0){
                                bad=true;
                                break;
                            }
                        }
                        if (isEnd)
                            break;
                        //start processing next book
                        curBook = idBook;
                        valsForBook=new ArrayList<String>();
                    }
                    String n=c.getString(1);
                    // A name repeated for the same book is kept once.
                    if (!valsForBook.contains(n))
                        valsForBook.add(n);
                }
                if (valsForBook==null)
                    bad=true;
            }finally{
                c.close();
            }
        }
        if (bad)
            ret=null;
        return ret;
    }


    /**
     * Returns inclusive ranges of a section's citations sorted by offset: offset 100 with length
     * 20 gives First 100 and Last 119.
     */
    @Override
    public ZXRange[] GetBeginEndCitations(int aBookID, int aSection) {
        Cursor c=null;
        try{
            c = iDB.rawQuery("SELECT voffset,vlength"+
                " FROM citation WHERE idBook="+aBookID+" AND section="+aSection+" ORDER BY voffset", null);
            ZXRange[] ret=new ZXRange[c.getCount()];
            int i=0;
            while (c.moveToNext()){
                int col = 0;
                ZXRange r=new ZXRange();
                r.First = c.getInt(col++);
                r.Last = r.First+c.getInt(col++)-1;
                ret[i++] = r;
            }
            return ret;
        }finally{
            if (c!=null)
                c.close();
        }
    }

    /**
     * Same inclusive ranges as for citations, built from the section's bookmarks.
     */
    @Override
    public ZXRange[] GetBeginEndBookmarks(int aBookID, int aSection) {
        Cursor c=null;
        try{
            c = iDB.rawQuery("SELECT voffset,vlength"+
                    " FROM bookmark WHERE idBook="+aBookID+" AND section="+aSection+" ORDER BY voffset", null);
            ZXRange[] ret=new ZXRange[c.getCount()];
            int i=0;
            while (c.moveToNext()){
                int col = 0;
                ZXRange r=new ZXRange();
                r.First = c.getInt(col++);
                r.Last = r.First+c.getInt(col++)-1;
                ret[i++] = r;
            }
            return ret;
        }finally{
            if (c!=null)
                c.close();
        }
    }

    /**
     * Holds one listener; a new call replaces the old one and null stops notifications.
     */
    @Override
    public void OnChangeListener(ZXILibraryOnChangeListener aListener) {
        iOnChangeListener = aListener;
    }

    /**
     * On a cancelable background task, moves every book whose folder columns begin with aSrcPart
     * to aDest. The Src prefix and the folder columns are rewritten per row, committing every 500
     * rows through the mass-operation calls. The completion listener runs whether the task failed
     * or not.
     */
    @Override
    public void ChangeFullFolderPath(final String[] aSrcPart, final String aDest, final ZXIOperationCompleteListener aOnComplete) {
        //the update can be long - use cancelable task
        ZXCancelableAsyncTask task = new ZXCancelableAsyncTask("Updating"){
            // Set by _NeedStop; the loop checks it before each row and stops.
            private volatile boolean iNeedStop;

            @Override
            protected void _NeedStop() {
                iNeedStop = true;
            }

            @Override
            protected void _DoInBackgroundE() throws Throwable {
                String src = ZXFileUtils.JoinPathParts(aSrcPart);
                String where="";
                for (int i=0;i<aSrcPart.length;i++)
                    where+=String.format(" AND Folder%d=?", i);
                ContentValues cvFolders = _PathToFolders(aDest, true);
                int oldPrefixPartLength=aSrcPart.length;
                // _PathToFolders adds a trailing NULL entry when fewer than ten parts are set, so
                // size()-1 is the number of destination parts.
                int newPrefixPartLength=cvFolders.size()-1;
                int oldPrefixStrLength=src.length();
                String folderTailStr="";
                int maxFolderIndex=9;
                for (int i=oldPrefixPartLength;i<=maxFolderIndex;i++)
                    folderTailStr+=",folders.Folder"+i;
                // Holds Folder{old part count}..Folder9 of each row. Copied after the new prefix,
                // they are cut to fit ten columns: a 2-part source and a 3-part destination move 8
                // old values into Folder3..Folder9, dropping the last.
                String[] oldFolderTail=new String[maxFolderIndex-oldPrefixPartLength+1];
                ContentValues cvBook = new ContentValues();
                // Each part adds " AND FolderN=?", appended after the join condition, with
                // aSrcPart itself as the arguments.
                Cursor c = iDB.rawQuery("SELECT folders.ID,book.ID,book.Src"+folderTailStr+" FROM folders,book WHERE folders.IDBook=book.ID "+where, aSrcPart);
                try{
                    int cnt=0;
                    while (c.moveToNext() && !iNeedStop){
                        // The first pass calls EndMassOperationE with no transaction open, which
                        // only clears the flag before the batch begins.
                        if (cnt%500==0){
                            EndMassOperationE();
                            BeginMassOperationE();
                        }
                        if (cnt%100==0)
                            publishProgress(String.format("Processed: %d", cnt));
                        int col=0;
                        int foldersID=c.getInt(col++);
                        int bookId=c.getInt(col++);
                        String bookSrc=c.getString(col++);
                        for (int j=0;j<oldFolderTail.length;j++)
                            oldFolderTail[j]=c.getString(col++);
                        // The Src prefix is replaced by length: the first src.length() characters
                        // are assumed to be the joined source path.
                        bookSrc = aDest+bookSrc.substring(oldPrefixStrLength);
                        cvBook.put("Src", bookSrc);
                        //both oldFolderTail and cv are cut to fit:
                        for (int k=0,l=newPrefixPartLength;l<=maxFolderIndex && k<oldFolderTail.length;k++,l++)
                            cvFolders.put("Folder"+l, oldFolderTail[k]);
                        iDB.update("Book", cvBook, "ID="+bookId, null);
                        iDB.update("Folders", cvFolders, "ID="+foldersID, null);
                        cnt++;
                    }
                }finally{
                    // Rows already rewritten are committed whether the loop finished, was stopped
                    // or threw.
                    EndMassOperationE();
                    c.close();
                }
            }

            @Override
            protected void _OnPostExecute(Throwable aTh) {
                if (aTh!=null)
                    ZXDialogHelper.Message(aTh);
                if (aOnComplete!=null)
                    aOnComplete.Complete();
            }
        };
        task.execute();
    }

    /**
     * Expects the ID to exist: with no row the cursor stays before the first row and getString
     * throws.
     */
    @Override
    public String SourceE(int aID) {
        Cursor c=null;
        try{
            c = iDB.rawQuery("SELECT src FROM book WHERE id="+aID, null);
            c.moveToNext();
            return c.getString(0);
        }finally{
            if (c!=null)
                c.close();
        }
    }
}
