package ru.caldenor.zxreader;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import CaldeNor.ZXReader.R;
import ru.caldenor.zxreader.ZXCommon.ZXFileFormat;
import ru.caldenor.zxreader.ZXLibraryDB.ZXLibraryDB2;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXReader2.ZXILibraryDBProvider;

/**
 * The rules the library's jobs rest on: the add screen's paths inside a zip, the sync walk, the
 * library's queries and book ids, and the grouping paths kept across starts.
 */
public class ZXLibraryRulesTest extends ZXLibraryTestBase {

  private static HashSet<Integer> _Ids(int[] aIds) {
    HashSet<Integer> ret = new HashSet<>();
    for (int id : aIds)
      ret.add(id);
    return ret;
  }

  private static HashSet<Integer> _Ids(String... aFiles) throws Exception {
    HashSet<Integer> ret = new HashSet<>();
    for (String f : aFiles)
      ret.add(ZXApp.LibraryDB().GetIDE(f));
    return ret;
  }

  /** Checked files and folders in a folder of a zip are added under the zip's own paths. */
  @Test
  public void AddCheckedInZipFolder() throws Exception {
    File b = ZXTestBooks.Folder("Books");
    File zip = ZipE(new File(b, "arch.zip"), "dir/", null, "dir/sub/", null,
        "dir/sub/x.fb2", ZXTestBooks.Fb2E(new File(b, "x.fb2"), "Xeno", "Petrov", "sf", 1, 2),
        "dir/y.fb2", ZXTestBooks.Fb2E(new File(b, "y.fb2"), "Ypsilon", "Petrov", "sf", 1, 2));
    StartE(null);
    WaitFor(() -> Shown("Books", true) != null);
    Tap("Books");
    Tap("arch.zip");
    Tap("dir");
    Check("sub");
    Check("y.fb2");
    Panel(R.string.add);
    assertNotNull(Shown(String.format(S(R.string.add_books), 2), true));
    Tap(S(R.string.yes));
    assertEquals(S(R.string.added) + ": 2", Message(S(R.string.added)));
    assertFalse(_Ids(zip + "//dir/sub/x.fb2", zip + "//dir/y.fb2").contains(-1));
    // Deleted with its file, a book in a zip takes the zip along only when it is the zip's only book.
    ZXApp.LibraryDB().DelBookE(ZXApp.LibraryDB().GetIDE(zip + "//dir/y.fb2"), true, true);
    assertTrue(zip.exists());
  }

  /**
   * Update walks the monitored folder below its subfolders and into zips (not zips in zips, nor
   * other files), drops books whose file or zip entry is gone, and leaves out a book the user
   * deleted until the user adds it again.
   */
  @Test
  public void SyncWalkWithZips() throws Exception {
    File b = ZXTestBooks.Folder("Books");
    String a = ZXTestBooks.Fb2E(new File(b, "a.fb2"), "Alpha", "Petrov", "sf", 1, 2).getPath();
    String deep = ZXTestBooks.Fb2E(new File(b, "deep/er/b.fb2"), "Beta", "Petrov", "sf", 1, 2).getPath();
    ZXTestBooks.WriteE(new File(b, "notes.jpg"), "jpg", "UTF-8");
    File inner = ZipE(new File(b, "inner.zip"), "e.fb2", ZXTestBooks.Fb2E(new File(b, "e.fb2"), "Eta", "Kim", "sf", 1, 2));
    File c = ZXTestBooks.Fb2E(new File(b, "c.fb2"), "Gamma", "Kim", "sf", 1, 2);
    ZipE(new File(b, "pack.zip"), "dir/c.fb2", c, "d.fb2", ZXTestBooks.Fb2E(new File(b, "d.fb2"), "Delta", "Kim", "sf", 1, 2),
        "inner.zip", inner);
    String pack = b + "/pack.zip";
    assertEquals(new HashSet<>(Arrays.asList(a, deep, pack + "//dir/c.fb2", pack + "//d.fb2")),
        new HashSet<>(ZXFileUtils.AllBookFilesE(b + "/")));

    StartE(null);
    WaitFor(() -> Shown("Books", true) != null);
    Panel(R.string.close);
    ZXApp.Config().BooksMonitorFolders(new ArrayList<>(Arrays.asList(b + "/")));
    Panel(R.string.update);
    assertEquals(S(R.string.added) + ": 4\r\n" + S(R.string.deleted) + ": 0", Message(S(R.string.added)));

    new File(a).delete();
    ZipE(new File(pack), "dir/c.fb2", ZXTestBooks.Fb2E(new File(b, "c.fb2"), "Gamma", "Kim", "sf", 1, 2));
    Tap(S(R.string.all_books));
    LongTap("Beta");
    Panel(R.string.delete);
    Tap(S(R.string.delete));
    Tap(S(R.string.yes));
    Panel(R.string.update);
    String errs = ZXApp.Config().RootDir() + "errorsUpdatingFiles.txt";
    assertEquals(S(R.string.added) + ": 0\r\n" + S(R.string.deleted) + ": 2\r\n" + S(R.string.errors) + ": 1\r\n"
        + S(R.string.not_added_info) + "\r\n" + errs, Message(S(R.string.added)));
    assertTrue(ZXFileUtils.ReadE(errs).startsWith(deep + " >>>"));
    ExpectRows("..", "Gamma");

    Panel(R.string.add);
    Tap("Books");
    Tap("deep");
    Tap("er");
    Check("b.fb2");
    Panel(R.string.add);
    Tap(S(R.string.yes));
    Message(S(R.string.added));
    Panel(R.string.close);
    Panel(R.string.update);
    assertEquals(S(R.string.added) + ": 0\r\n" + S(R.string.deleted) + ": 0", Message(S(R.string.added)));
    ExpectRows("..", "Beta", "Gamma");
    ZXApp.LibraryDB().DelBookE(ZXApp.LibraryDB().GetIDE(pack + "//dir/c.fb2"), true, true);
    assertFalse(new File(pack).exists());
  }

  /** ZXLibraryDB2's searches, groupings without finished books, book paths, common values, ids. */
  @Test
  public void QueriesAndBookIds() throws Exception {
    StartWithBooksE();
    ZXILibraryDBProvider db = ZXApp.LibraryDB();
    String a = iBooks + "/a.fb2", b = iBooks + "/sub/b.epub", c = iBooks + "/c.fb2";
    int idA = db.GetIDE(a), idB = db.GetIDE(b), idC = db.GetIDE(c);

    // Everywhere: any field (OR); by fields: every filled field (AND); case is ignored.
    ZXILibraryDBProvider.ZXLibraryFindPrms f = new ZXILibraryDBProvider.ZXLibraryFindPrms();
    f.IsEverywhere = true;
    f.Everywhere = "SAGA";
    assertEquals(_Ids(a, c), _Ids(db.FindE(f).BookIDs));
    f.Everywhere = "about beta";
    assertEquals(_Ids(b), _Ids(db.FindE(f).BookIDs));
    f = new ZXILibraryDBProvider.ZXLibraryFindPrms();
    f.Author = "IVAN";
    f.Title = "a";
    f.Genre = "fiction";
    assertEquals(_Ids(a), _Ids(db.FindE(f).BookIDs));

    // Finished books hidden: gone from all books, folders and authors, kept in "finished".
    ArrayList<String> path = db.PathE((byte) 6, idA, new ArrayList<>());
    assertEquals(ZXFileUtils.SplitPathParts(iBooks.getPath()), path);
    ZXILibraryDBProvider.ZXLibraryFolderData sub = db.LibraryLevelContentE((byte) 6, path).Folders[0];
    assertEquals("sub 1", sub.Name + " " + sub.BooksCnt);
    db.FinishedE(idB, true);
    ZXApp.Config().ShowFinished(false);
    assertEquals(_Ids(a, c), _Ids(db.LibraryLevelContentE((byte) 7, new ArrayList<>()).BookIDs));
    assertEquals(_Ids(b), _Ids(db.LibraryLevelContentE((byte) 8, new ArrayList<>()).BookIDs));
    ZXILibraryDBProvider.ZXLibraryLevelContent books = db.LibraryLevelContentE((byte) 6, path);
    assertEquals(_Ids(a, c), _Ids(books.BookIDs));
    assertEquals(0, books.FoldersCnt());
    assertEquals(2, db.LibraryLevelContentE((byte) 4, new ArrayList<>()).FoldersCnt());
    ZXApp.Config().ShowFinished(true);

    // A book's path in a grouping keeps the current path's values the book has.
    assertEquals(Arrays.asList("Petrov Ivan", "x", "Saga"),
        db.PathE((byte) 4, idA, new ArrayList<>(Arrays.asList("Nobody", "x", "Saga"))));
    assertEquals(Arrays.asList("", "x", "Anna Ivanova"),
        db.PathE((byte) 5, idB, new ArrayList<>(Arrays.asList("Saga", "x", "Nobody"))));
    assertEquals(Arrays.asList(idB), _List(db.DeepLevelContentE((byte) 3, new ArrayList<>(Arrays.asList("")))));

    // Values every one of the books has.
    ZXILibraryDBProvider.ZXLibraryDBCommonDatas common = db.GetCommonDatas(_Ids(a, c));
    assertEquals(Arrays.asList("Saga"), common.Sequences);
    assertNull(common.Authors);

    // A new list of authors keeps the rows it names by their old names, reuses others, drops the rest.
    ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData> vals = new ArrayList<>();
    vals.add(new ZXILibraryDBProvider.ZXDBRefUpdateData("Petrov P.", "Petrov Ivan"));
    vals.add(new ZXILibraryDBProvider.ZXDBRefUpdateData("Kim", null));
    db.BookAuthorsE(idA, vals);
    assertEquals(Arrays.asList("Kim", "Petrov P."), db.LibraryBookMetaDataE(idA, false).Authors);
    vals.clear();
    vals.add(new ZXILibraryDBProvider.ZXDBRefUpdateData("Petrov P.", "Petrov P."));
    db.BookAuthorsE(idA, vals);
    assertEquals(Arrays.asList("Petrov P."), db.LibraryBookMetaDataE(idA, false).Authors);

    // Ids: the next is one past the highest, also once the highest is deleted; a start reads it back.
    int max = Math.max(idA, Math.max(idB, idC));
    assertEquals(max + 1, db.NextAddingBookID());
    db.DelBookE(max, false, false);
    assertEquals(max + 1, db.NextAddingBookID());
    ExitApp();
    StartE(null);
    assertEquals(max, ZXApp.LibraryDB().NextAddingBookID());
  }

  private static ArrayList<Integer> _List(int[] aIds) {
    ArrayList<Integer> ret = new ArrayList<>();
    for (int id : aIds)
      ret.add(id);
    return ret;
  }

  /** The library of an older version (3) is carried over, also its books that have no series or no author. */
  @Test
  public void OldLibraryCarriedOver() throws Exception {
    StartE(null);
    ExitApp();
    File old = new File(_DbName(Class.forName("ru.caldenor.zxreader.ZXLibraryDB.ZXLibraryDBOld")));
    File db2 = new File(_DbName(ZXLibraryDB2.class));
    db2.delete();
    new File(db2 + "-journal").delete();
    File b = ZXTestBooks.Folder("Books");
    String a = ZXTestBooks.Fb2E(new File(b, "a.fb2"), "Alpha", "Petrov", "sf", 1, 2).getPath();
    String c = ZXTestBooks.Fb2E(new File(b, "c.fb2"), "Gamma", "Kim", "sf", 1, 2).getPath();
    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(old, null);
    try {
      db.execSQL("CREATE TABLE book (ID INTEGER PRIMARY KEY,Title TEXT COLLATE NOCASE,Author TEXT COLLATE NOCASE,Sequence TEXT COLLATE NOCASE,Comment TEXT COLLATE NOCASE,SequenceNumber INTEGER,VSize INTEGER,Type BYTE,Src TEXT COLLATE NOCASE,SrcSize INTEGER,ReadOffset INTEGER,Charset TEXT COLLATE NOCASE,DateLastOpening LONG,DateAdded LONG,IsJoinLines BYTE,IsFavorite BYTE,IsReadingFinished BYTE)");
      db.execSQL("CREATE TABLE folders (ID INTEGER PRIMARY KEY AUTOINCREMENT,Folder0 TEXT,Folder1 TEXT,Folder2 TEXT,Folder3 TEXT,Folder4 TEXT,Folder5 TEXT,Folder6 TEXT,Folder7 TEXT,Folder8 TEXT,Folder9 TEXT,IDBook INTEGER)");
      db.execSQL("CREATE TABLE genres (ID INTEGER PRIMARY KEY AUTOINCREMENT,Name TEXT COLLATE NOCASE)");
      db.execSQL("CREATE TABLE genre_to_book (ID INTEGER PRIMARY KEY AUTOINCREMENT,IDBook int,IDGenre int)");
      db.execSQL("CREATE TABLE deletedByUser (ID INTEGER PRIMARY KEY AUTOINCREMENT,Src TEXT,SrcSize INTEGER)");
      db.execSQL("CREATE TABLE bookmarks (ID INTEGER PRIMARY KEY AUTOINCREMENT,IDBook INTEGER,VOffset INTEGER,Name TEXT COLLATE NOCASE,Section INTEGER,SectionName TEXT COLLATE NOCASE)");
      db.execSQL("CREATE TABLE citations3 (ID INTEGER PRIMARY KEY AUTOINCREMENT,IDBook INTEGER,VOffset INTEGER,Text TEXT COLLATE NOCASE,Author TEXT COLLATE NOCASE,Section INTEGER,SectionName TEXT COLLATE NOCASE)");
      String q = "INSERT INTO book (ID,Title,Author,Sequence,Comment,SequenceNumber,VSize,Type,Src,SrcSize,ReadOffset,Charset,DateLastOpening,DateAdded,IsJoinLines,IsFavorite,IsReadingFinished)"
          + " VALUES (?,?,?,?,?,0,100,?,?,100,0,'UTF-8',0,1,0,0,0)";
      int type = ZXFileFormat.GetType("fb2") + 1;
      db.execSQL(q, new Object[] {1, "Alpha", "Petrov", null, null, type, a});
      db.execSQL(q, new Object[] {2, "Gamma", null, "Saga", "About Gamma.", type, c});
      db.setVersion(3);
    } finally {
      db.close();
    }
    try {
      StartE(null);
      Tap(S(R.string.all_books));
      ExpectRows("..", "Alpha", "Gamma");
      Panel(R.string.to_root);
      Tap(S(R.string.sequence));
      ExpectRows("..", "???", "Saga");
    } finally {
      old.delete();
    }
  }

  /** The data file name of the database class aClass, once the program has used it. */
  private static String _DbName(Class<?> aClass) throws Exception {
    Field f = aClass.getDeclaredField("DATABASE_NAME");
    f.setAccessible(true);
    return (String) f.get(null);
  }

  /** Each grouping keeps its path, and the search its fields, across a new start of the program. */
  @Test
  public void GroupingPathsAcrossStarts() throws Exception {
    StartWithBooksE();
    Tap(S(R.string.author));
    Tap("Petrov Ivan");
    Tap(S(R.string.by_sequence));
    Panel(R.string.find);
    InRow(S(R.string.book_title), EditText.class).setText("gam");
    InRow(S(R.string.author), EditText.class).setText("sid");
    Tap(S(R.string.find));
    ExitApp();
    StartE(null);
    ExpectRows("..", "Gamma");
    Panel(R.string.find);
    assertEquals("gam", InRow(S(R.string.book_title), EditText.class).getText().toString());
    assertEquals("sid", InRow(S(R.string.author), EditText.class).getText().toString());
    Back();
    Tap("..");
    ExpectRows(RootRows());
    Tap(S(R.string.author));
    ExpectRows("..", "Saga");
    assertNotNull(Shown(S(R.string.author) + ":/Petrov Ivan/" + S(R.string.by_sequence) + "/", true));
  }
}
