package ru.caldenor.zxreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.annotation.Config;

import CaldeNor.ZXReader.R;
import ru.caldenor.zxreader.CommonClasses.IZXTextViewCommon;
import ru.caldenor.zxreader.ZXLibrary2.ZXLibraryItemViewBook;
import ru.caldenor.zxreader.ZXLibrary2.ZXLibraryItemViewFolder;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXReader2.ZXILibraryDBProvider;

/**
 * The library screens as their user sees them: labels, list rows with their check boxes, and the
 * dockable panel's items, found on the top screen. A tall screen keeps every row of the tests'
 * short lists shown.
 */
@Config(qualifiers = "w480dp-h1200dp")
public abstract class ZXLibraryTestBase extends ZXAppTestBase {

  protected File iBooks;

  /**
   * Starts on an empty library, which opens the adding screen by itself, and adds all of Books:
   * a.fb2 "Alpha" (Petrov Ivan, sf, Saga 2), sub/b.epub "Beta" (Anna Ivanova), c.fb2 "Gamma"
   * (Sidorov Ivan, detective, Saga 2).
   */
  protected void StartWithBooksE() throws Exception {
    iBooks = ZXTestBooks.Folder("Books");
    ZXTestBooks.Fb2E(new File(iBooks, "a.fb2"), "Alpha", "Petrov", "sf", 5, 10);
    ZXTestBooks.EpubE(new File(iBooks, "sub/b.epub"), "Beta", "Anna Ivanova", 2);
    ZXTestBooks.Fb2E(new File(iBooks, "c.fb2"), "Gamma", "Sidorov", "detective", 2, 3);
    StartE(null);
    WaitFor(() -> Shown("Books", true) != null);
    Tap("Books");
    Panel(R.string.select_all);
    Panel(R.string.add);
    Tap(S(R.string.yes));
    assertEquals(S(R.string.added) + ": 3", Message(S(R.string.added)));
    Panel(R.string.close);
  }

  /** A zip of aEntries: a name, then the file it takes (deleted after), or null for a folder. */
  protected static File ZipE(File aZip, Object... aEntries) throws Exception {
    try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(aZip))) {
      for (int i = 0; i < aEntries.length; i += 2) {
        z.putNextEntry(new ZipEntry((String) aEntries[i]));
        if (aEntries[i + 1] != null)
          z.write(Files.readAllBytes(((File) aEntries[i + 1]).toPath()));
      }
    }
    for (int i = 1; i < aEntries.length; i += 2)
      if (aEntries[i] != null)
        ((File) aEntries[i]).delete();
    return aZip;
  }

  /** The top list's rows: book titles, folder and grouping names (".." for up). */
  protected ArrayList<String> Rows() {
    ArrayList<String> ret = new ArrayList<>();
    for (View v : Views(Top(), false, v -> v instanceof ZXLibraryItemViewBook || v instanceof ZXLibraryItemViewFolder))
      ret.add(v instanceof ZXLibraryItemViewBook ? ((ZXLibraryItemViewBook) v).Data().TitleOrSource()
          : _Title(v));
    return ret;
  }

  private static String _Title(View aView) {
    return FirstText(aView, v -> v instanceof IZXTextViewCommon);
  }

  protected View Last(Predicate<View> aCond) {
    ArrayList<View> all = Views(Top(), false, aCond);
    return all.isEmpty() ? null : all.get(all.size() - 1);
  }

  /** The top label whose text holds aPart. */
  protected String TextWith(String aPart) {
    View v = Shown(aPart, false);
    return v == null ? null : Text(v);
  }

  /** Long-taps the item showing aText: its view that takes a long tap, or its list's item. */
  protected void LongTap(String aText) {
    View v = Shown(aText, true);
    if (v == null)
      fail("no item " + aText);
    Tap(v, View::isLongClickable, true);
  }

  /** The first aClass view in the nearest row around the label aLabel. */
  protected <T extends View> T InRow(String aLabel, Class<T> aClass) {
    View v = Shown(aLabel, true);
    if (v == null)
      fail("no row " + aLabel);
    ArrayList<View> found = new ArrayList<>();
    while (found.isEmpty()) {
      v = (View) v.getParent();
      found = Views(v, false, aClass::isInstance);
    }
    return aClass.cast(found.get(0));
  }

  /** Ticks the check box of the list row showing aText. */
  protected void Check(String aText) {
    InRow(aText, CheckBox.class).performClick();
    Idle();
  }

  /** Taps the item of the top screen's dockable panel titled with string aTitleID. */
  protected void Panel(int aTitleID) {
    ClickPanelItem(Top(), S(aTitleID));
  }

  /** Types aText into the top text field now holding aCurrent. */
  protected void Type(String aCurrent, String aText) {
    View e = Last(v -> v instanceof EditText && aCurrent.equals(Text(v)));
    if (e == null)
      fail("no field " + aCurrent);
    ((EditText) e).setText(aText);
  }

  /** The library's top level: its groupings. */
  protected static String[] RootRows() {
    return new String[] {S(R.string.last_opened), S(R.string.last_added), S(R.string.favorites), S(R.string.author),
        S(R.string.genre), S(R.string.sequence), S(R.string.by_filesystem), S(R.string.all_books), S(R.string.reading_finished)};
  }

  protected void ExpectRows(String... aRows) {
    assertEquals(Arrays.asList(aRows), Rows());
  }

  /** The library's record of the book file aFile (with comments). */
  protected static ZXILibraryDBProvider.ZXLibraryBookMetaData Meta(String aFile) throws Exception {
    return ZXApp.LibraryDB().LibraryBookMetaDataE(ZXApp.LibraryDB().GetIDE(aFile), true);
  }

  /** The title of the book open in the reader, null while none is ready. */
  protected String Reading() {
    try {
      int id = ZXApp.Reader().IDBook();
      return id == -1 || ZXApp.Reader().Parser() == null ? null : ZXApp.LibraryDB().LibraryBookMetaDataE(id, false).Title;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** Waits for a message holding aPart, returns its text and closes it with Back. */
  protected String Message(String aPart) {
    WaitFor(() -> TextWith(aPart) != null);
    String ret = TextWith(aPart);
    Back();
    return ret;
  }
}
