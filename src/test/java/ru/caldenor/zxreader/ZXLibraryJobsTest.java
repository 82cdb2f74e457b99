/*
 * Runs the library's user jobs through its screens. These are browsing each grouping, searching,
 * adding files and zips, syncing monitored folders, editing one or several books, choosing covers,
 * deleting, and repointing a moved folder. Each test starts the program, with StartWithBooksE or
 * with files written before StartE(null). It then acts through Tap, Panel, LongTap and Type, and
 * checks the shown rows with ExpectRows and the stored data through ZXApp.LibraryDB(). _Open links
 * the library to the reader by waiting until the tapped book is the one being read.
 */
package ru.caldenor.zxreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import CaldeNor.ZXReader.R;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXReader2.ZXILibraryDBProvider;

/**
 * The library's jobs, each from the program's start, through the library's screens.
 */
public class ZXLibraryJobsTest extends ZXLibraryTestBase {
  private void _Open(String aTitle) {
    // For a row labelled with the book's own title.
    _Open(aTitle, aTitle);
  }

  /** Taps the item aItem and waits for the reader to show the book aTitle. */
  private void _Open(String aItem, String aTitle) {
    Tap(aItem);
    // Polls until Reading() reports aTitle, so the next step acts on the opened book.
    WaitFor(() -> aTitle.equals(Reading()));
  }

  @Test
  public void BrowseGroupingsAndOpenAtSavedPosition() throws Exception {
    StartWithBooksE();
    ExpectRows(RootRows());
    Tap(S(R.string.author));
    ExpectRows("..", "Anna Ivanova", "Petrov Ivan", "Sidorov Ivan");
    Tap("Petrov Ivan");
    // An author's level lists a by-sequence subgrouping before the author's books.
    ExpectRows("..", S(R.string.by_sequence), "Alpha");
    Tap(S(R.string.by_sequence));
    ExpectRows("..", "Saga");
    Tap("Saga");
    ExpectRows("..", "Alpha");
    Panel(R.string.to_root);
    Tap(S(R.string.genre));
    ExpectRows("..", "???", "Detective", "Science fiction");
    Tap("???");
    ExpectRows("..", S(R.string.by_author), "Beta");
    Panel(R.string.to_root);
    Tap(S(R.string.sequence));
    ExpectRows("..", "???", "Saga");
    Panel(R.string.to_root);
    Tap(S(R.string.by_filesystem));
    // substring(1) drops the leading slash. A path of /x/y/Books is tapped as x, then y, then
    // Books.
    for (String part : iBooks.getAbsolutePath().substring(1).split("/"))
      Tap(part);
    ExpectRows("..", "sub", "Alpha", "Gamma");
    Tap("sub");
    ExpectRows("..", "Beta");
    Panel(R.string.to_root);
    Tap(S(R.string.last_added));
    // Compared as sets, so the order of this grouping isn't checked.
    assertEquals(new HashSet<>(Arrays.asList("..", "Alpha", "Beta", "Gamma")), new HashSet<>(Rows()));
    // A fresh library has nothing in these three groupings.
    for (int g : new int[] {R.string.last_opened, R.string.favorites, R.string.reading_finished}) {
      Panel(R.string.to_root);
      Tap(S(g));
      ExpectRows("..");
    }

    // Tiles, chosen in the library's settings.
    Panel(R.string.settings);
    // Selection 1 is the tiles mode.
    InRow(S(R.string.change_items_mode), Spinner.class).setSelection(1);
    Idle();
    Back();
    Panel(R.string.to_root);
    Tap(S(R.string.all_books));
    ExpectRows("..", "Alpha", "Beta", "Gamma");
    // In tiles, several books share a list item, so there are fewer adapter items than the four
    // labels shown.
    assertTrue(((ListView) Last(v -> v instanceof ListView)).getAdapter().getCount() < 4);

    _Open("Alpha");
    Panel(R.string.goto_menu);
    Tap(S(R.string.end));
    float end = ZXApp.Reader().CurrentPercent();
    // Going to the end puts the reading position past 50 percent.
    assertTrue(end > 50);
    Panel(R.string.library);
    _Open("Gamma");
    Panel(R.string.library);
    Panel(R.string.to_root);
    Tap(S(R.string.last_opened));
    // Last opened lists the most recent book first.
    ExpectRows("..", "Gamma", "Alpha");
    _Open("Alpha");
    // Reopening restores the position saved on leaving, within 0.01 percent.
    assertEquals(end, ZXApp.Reader().CurrentPercent(), 0.01);
  }

  @Test
  public void FindByEverywhereTitleAuthor() throws Exception {
    StartWithBooksE();
    Panel(R.string.find);
    // Upper-case text still matches, since case is ignored, and only Gamma is found.
    InRow(S(R.string.find_everywhere), EditText.class).setText("DETECT");
    Tap(S(R.string.find_everywhere));
    ExpectRows("..", "Gamma");
    Panel(R.string.find);
    // The form keeps the last search's fields, so the everywhere text is cleared before the field
    // search.
    Type("DETECT", "");
    InRow(S(R.string.book_title), EditText.class).setText("a");
    InRow(S(R.string.author), EditText.class).setText("ivan");
    Tap(S(R.string.find));
    // Every filled field has to match.
    ExpectRows("..", "Alpha", "Beta", "Gamma");
    Panel(R.string.find);
    Type("a", "");
    // Changing the author field narrows the result to one book.
    Type("ivan", "IVANOVA");
    Tap(S(R.string.find));
    ExpectRows("..", "Beta");
    // Empty fields: the form says so and stays open.
    Panel(R.string.find);
    Type("IVANOVA", "");
    Tap(S(R.string.find_everywhere));
    assertNotNull(Shown(S(R.string.find_prms_empty), true));
    Back();
    // After the error, Back returns to the still-open form.
    assertNotNull(Shown(S(R.string.find_everywhere), true));
  }

  @Test
  public void AddFoldersZipAndTappedFile() throws Exception {
    File dir = ZXTestBooks.Folder("Books");
    ZXTestBooks.Fb2E(new File(dir, "a.fb2"), "Alpha", "Petrov", "sf", 2, 3);
    ZXTestBooks.EpubE(new File(dir, "sub/b.epub"), "Beta", "Anna Ivanova", 2);
    // A file named .epub that isn't a zip is what gives the single error.
    File bad = ZXTestBooks.WriteE(new File(dir, "bad.epub"), "not a zip", "UTF-8");
    ZipE(new File(dir, "arch.zip"), "c.fb2", ZXTestBooks.Fb2E(new File(dir, "c.fb2"), "Gamma", "Sidorov", "sf", 2, 3));
    StartE(null);
    WaitFor(() -> Shown("Books", true) != null);
    Tap("Books");
    Tap("arch.zip");
    // Books can be opened straight from inside a zip in the file browser.
    _Open("c.fb2", "Gamma");
    Panel(R.string.library);
    Panel(R.string.add);
    Panel(R.string.to_parent);
    Panel(R.string.select_all);
    Panel(R.string.add);
    // Select all in the folder offers 4 books to add.
    assertNotNull(Shown(String.format(S(R.string.add_books), 4), true));
    Check(S(R.string.add_folders_to_sync));
    Tap(S(R.string.yes));
    String errs = ZXApp.Config().RootDir() + "errorsAddingFiles.txt";
    // The summary lists added, existing and error counts, then where the error list is written.
    assertEquals(S(R.string.added) + ": 2\r\n" + S(R.string.exists) + ": 1\r\n" + S(R.string.errors) + ": 1\r\n"
        + S(R.string.not_added_info) + "\r\n" + errs, Message(S(R.string.added)));
    assertTrue(ZXFileUtils.ReadE(errs).contains(bad.getAbsolutePath() + " >>>"));
    // Only the checked subfolder is recorded as a monitored folder.
    assertEquals(Arrays.asList(dir.getAbsolutePath() + "/sub/"), ZXApp.Config().BooksMonitorFolders());
    Panel(R.string.close);
    Tap(S(R.string.all_books));
    ExpectRows("..", "Alpha", "Beta", "Gamma");
  }

  @Test
  public void SyncFoldersAndUpdate() throws Exception {
    StartWithBooksE();
    Panel(R.string.settings);
    // ">>>" opens the list of monitored folders.
    Tap(">>>");
    String storage = iBooks.getParent();
    Panel(R.string.add);
    Tap(storage.substring(1));
    // A long tap picks a folder for the list.
    LongTap("Books");
    // The chooser now starts in the first listed folder.
    Panel(R.string.add);
    Panel(R.string.to_parent);
    LongTap("Data");
    Check(storage + "/Data/");
    Panel(R.string.delete);
    Tap(S(R.string.yes));
    // Deleting Data leaves Books as the only monitored folder.
    assertEquals(Arrays.asList(iBooks + "/"), ZXApp.Config().BooksMonitorFolders());
    Back();
    Back();

    new File(iBooks, "c.fb2").delete();
    ZXTestBooks.Fb2E(new File(iBooks, "sub/new.fb2"), "Newest", "Kim", "sf", 1, 2);
    ZipE(new File(iBooks, "sub/z.zip"), "d.fb2", ZXTestBooks.Fb2E(new File(iBooks, "d.fb2"), "Delta", "Kim", "sf", 1, 2));
    Panel(R.string.update);
    // Update adds the new book and the zip's book, and drops the book whose file was deleted.
    assertEquals(S(R.string.added) + ": 2\r\n" + S(R.string.deleted) + ": 1", Message(S(R.string.added)));
    Tap(S(R.string.all_books));
    ExpectRows("..", "Alpha", "Beta", "Delta", "Newest");
  }

  @Test
  public void OneBookInfo() throws Exception {
    StartWithBooksE();
    File pics = ZXTestBooks.Folder("Pics");
    try (FileOutputStream o = new FileOutputStream(new File(pics, "cover.png"))) {
      // Writes a picture into Pics for use as a cover.
      o.write(android.util.Base64.decode(ZXTestBooks.PNG_BASE64, 0));
    }
    Tap(S(R.string.all_books));
    _Open("Alpha");
    Panel(R.string.library);
    String a = new File(iBooks, "a.fb2").getAbsolutePath();
    int id = ZXApp.LibraryDB().GetIDE(a);
    String cover = ZXApp.LibraryDB().CoverFilenameE(id);
    // The cover file appears after opening. Its bytes are kept to detect when it changes.
    WaitFor(() -> new File(cover).exists());
    byte[] oldCover = Files.readAllBytes(new File(cover).toPath());
    LongTap("Alpha");
    Panel(R.string.author);
    // Type replaces the field's current text with the new text.
    Type("Petrov Ivan", "Petrov Pyotr");
    Back();
    Panel(R.string.title);
    Type("Alpha", "Alpha Two");
    Tap(S(R.string.apply));
    Panel(R.string.genre);
    Type("Science fiction", "Space");
    Back();
    Panel(R.string.sequence);
    Type("2", "5");
    Back();
    Panel(R.string.comment);
    Type("About Alpha.", "My note");
    Tap(S(R.string.apply));
    Panel(R.string.favorites);
    Panel(R.string.reading_finished);
    Panel(R.string.cover);
    Tap("Pics");
    Tap("cover.png");
    // _Read gives null when the file can't be read, which keeps this wait going.
    WaitFor(() -> !Arrays.equals(oldCover, _Read(cover)));
    ZXILibraryDBProvider.ZXLibraryBookMetaData m = Meta(a);
    // One joined string checks all the edits at once.
    assertEquals("Alpha Two/[Petrov Pyotr]/[Space]/Saga 5/My note/true/true", m.Title + "/" + m.Authors + "/" + m.Genres
        + "/" + m.Sequences.get(0).Name + " " + m.Sequences.get(0).Number + "/" + m.Comments + "/" + m.IsFavorite + "/" + m.IsFinished);

    // The file was moved to Books/Moved/: the book follows it there.
    File moved = new File(iBooks, "Moved/a.fb2");
    moved.getParentFile().mkdirs();
    assertTrue(new File(a).renameTo(moved));
    Panel(R.string.src);
    Tap(S(R.string.folder));
    LongTap("Moved");
    Tap(S(R.string.apply));
    // Choosing the new folder updates the book's source to the moved file.
    assertEquals(moved.getAbsolutePath(), ZXApp.LibraryDB().SourceE(id));

    Panel(R.string.goto_menu);
    Tap(S(R.string.sequence) + ": Saga");
    // goto_menu leads to the book's sequence, where the renamed book is listed.
    ExpectRows("..", S(R.string.by_author), "Gamma", "Alpha Two");

    LongTap("Alpha Two");
    Panel(R.string.delete);
    // This deletes the book from last opened only, so it stays in favorites.
    Tap(S(R.string.delete_from_last_opened));
    Back();
    Panel(R.string.to_root);
    Tap(S(R.string.last_opened));
    ExpectRows("..");
    Panel(R.string.to_root);
    Tap(S(R.string.favorites));
    ExpectRows("..", "Alpha Two");
    LongTap("Alpha Two");
    Panel(R.string.delete);
    // Deleting with the source removes both the file and the library entry.
    Tap(S(R.string.delete_with_source));
    Tap(S(R.string.yes));
    ExpectRows("..");
    assertFalse(moved.exists());
    assertEquals(-1, ZXApp.LibraryDB().GetIDE(moved.getAbsolutePath()));
  }

  /** On a device a file that is no picture decodes to nothing, as Robolectric's native graphics do. */
  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void CoverFromBrokenPictureKeepsOldCover() throws Exception {
    StartWithBooksE();
    // A file that is text, not a picture.
    ZXTestBooks.WriteE(new File(ZXTestBooks.Folder("Pics"), "broken.png"), "not a picture", "UTF-8");
    Tap(S(R.string.all_books));
    _Open("Alpha");
    Panel(R.string.library);
    String cover = ZXApp.LibraryDB().CoverFilenameE(ZXApp.LibraryDB().GetIDE(new File(iBooks, "a.fb2").getAbsolutePath()));
    WaitFor(() -> new File(cover).exists());
    byte[] oldCover = Files.readAllBytes(new File(cover).toPath());
    LongTap("Alpha");
    Panel(R.string.cover);
    Tap("Pics");
    Tap("broken.png");
    // The error names the picture.
    Message("broken.png");
    // The failed decode leaves the stored cover byte for byte unchanged.
    assertArrayEquals(oldCover, _Read(cover));
  }

  /**
   * Returns null when reading fails, so it can be used in WaitFor conditions without a throws
   * clause.
   */
  private static byte[] _Read(String aFile) {
    try {
      return Files.readAllBytes(new File(aFile).toPath());
    } catch (Exception e) {
      return null;
    }
  }

  @Test
  public void SeveralBooksInfo() throws Exception {
    StartWithBooksE();
    File moved = new File(iBooks, "Moved");
    moved.mkdirs();
    Tap(S(R.string.all_books));
    Panel(R.string.toggle_multi_select);
    Check("Alpha");
    Check("Gamma");
    // A long tap on a checked book opens the edit screen for all the checked books, here 2.
    LongTap("Gamma");
    assertNotNull(Shown(String.format(S(R.string.books_change), 2), true));

    Panel(R.string.share);
    WaitFor(() -> shadowOf(iActivity).peekNextStartedActivity() != null);
    // Share starts a chooser that wraps the ACTION_SEND in EXTRA_INTENT. Its stream is a zip of
    // both books' files.
    Intent send = shadowOf(iActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    try (ZipFile z = new ZipFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())) {
      assertNotNull(z.getEntry("a.fb2"));
      assertNotNull(z.getEntry("c.fb2"));
    }

    Panel(R.string.favorites);
    Panel(R.string.reading_finished);
    Panel(R.string.title);
    // The field starts empty when the books differ in it. Type fills in the value for all of them.
    Type("", "Same");
    Tap(S(R.string.apply));
    Panel(R.string.comment);
    Type("", "Bulk");
    Tap(S(R.string.apply));
    Panel(R.string.author);
    Panel(R.string.add);
    Type("", "Co Author");
    Back();
    Panel(R.string.genre);
    Panel(R.string.add);
    Type("", "Common");
    Back();
    Panel(R.string.sequence);
    Panel(R.string.add);
    Type("", "Cycle");
    Back();
    // The user has moved the files to Books/Moved/.
    for (String f : new String[] {"a.fb2", "c.fb2"})
      assertTrue(new File(iBooks, f).renameTo(new File(moved, f)));
    Panel(R.string.folder);
    Tap(iBooks.getParent().substring(1));
    Tap("Books");
    LongTap("Moved");
    Back();
    // The folder choice is confirmed only after the chooser is left.
    Tap(S(R.string.yes));
    WaitFor(() -> Shown("Same", true) != null);
    ExpectRows("..", "Beta", "Same", "Same");
    for (String f : new String[] {"a.fb2", "c.fb2"}) {
      ZXILibraryDBProvider.ZXLibraryBookMetaData m = Meta(new File(moved, f).getAbsolutePath());
      assertEquals("Same/Bulk/true/true/[Common]/Cycle", m.Title + "/" + m.Comments + "/" + m.IsFavorite + "/" + m.IsFinished
          + "/" + m.Genres + "/" + m.Sequences.get(0).Name);
      // contains, not equals, because the books keep their other authors besides the one added.
      assertTrue(m.Authors.contains("Co Author"));
    }

    Panel(R.string.select_all);
    LongTap("Beta");
    Panel(R.string.delete);
    Tap(S(R.string.delete));
    // This delete leaves the files, as the check further down shows.
    Tap(S(R.string.yes));
    WaitFor(() -> ZXApp.LibraryDB().IsEmpty());
    assertTrue(new File(moved, "a.fb2").exists());
  }

  @Test
  public void RepointMovedFolder() throws Exception {
    StartWithBooksE();
    Tap(S(R.string.all_books));
    _Open("Alpha");
    Panel(R.string.library);
    Panel(R.string.to_root);
    Tap(S(R.string.by_filesystem));
    String[] parts = iBooks.getAbsolutePath().substring(1).split("/");
    // The walk stops one level above Books, so that Books is a row that can be long-tapped.
    for (int i = 0; i < parts.length - 1; i++)
      Tap(parts[i]);
    File moved = new File(iBooks.getParentFile(), "Moved");
    // The whole folder is renamed on disk before the library is told.
    assertTrue(iBooks.renameTo(moved));
    LongTap("Books");
    Tap(S(R.string.change_full_folder));
    LongTap("Moved");
    Tap(S(R.string.yes));
    WaitFor(() -> Shown("Moved", true) != null);
    // Repointing closes the book open in the reader, so IDBook becomes -1.
    assertEquals(-1, ZXApp.Reader().IDBook());
    ExpectRows("..", "Moved");
    Tap("Moved");
    ExpectRows("..", "sub", "Alpha", "Gamma");
    _Open("Alpha");
    assertEquals(moved + "/a.fb2", ZXApp.LibraryDB().SourceE(ZXApp.Reader().IDBook()));
    // Books in subfolders are repointed too.
    assertNotEquals(-1, ZXApp.LibraryDB().GetIDE(moved + "/sub/b.epub"));
  }
}
