package ru.caldenor.zxreader.ZXBookReader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import CaldeNor.ZXReader.R;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXReader2.ZXILibraryDBProvider;
import ru.caldenor.zxreader.ZXTestBooks;

/**
 * The selected text and its context menu, citations, a dictionary app and sharing,
 * each run from the open book through touches, commands, menus and panels.
 */
public class ZXReaderActsTest extends ZXReaderUserBase {

  private File Alpha(String aTitle) throws Exception {
    return ZXTestBooks.Fb2E(Book("alpha.fb2"), aTitle, "Petrov", "prose", 3, 6);
  }

  private static byte[] Read(File aFile) throws Exception {
    return Files.readAllBytes(aFile.toPath());
  }

  /** Types aName into the open file dialog and presses its Ok. */
  private void SaveAs(String aName) {
    View ok = Find("Ok");
    ((EditText) ((ViewGroup) ok.getParent()).getChildAt(0)).setText(aName);
    Click("Ok");
  }

  /**
   * The library's file name is fixed when its class loads, so one library serves every test of a
   * run: the citations of earlier tests are removed first.
   */
  private static void ClearCitations() throws Exception {
    ArrayList<Integer> ids = new ArrayList<>();
    ZXApp.LibraryDB().ProcessCitationsE((i, d) -> ids.add(d.ID));
    for (int id : ids)
      ZXApp.LibraryDB().DelCitationE(id);
  }

  private ArrayList<String> Citations() throws Exception {
    ArrayList<String> ret = new ArrayList<>();
    ZXApp.LibraryDB().ProcessCitationsE((i, d) -> ret.add(d.Text.Val + " (" + d.Author.Val + ", " + d.BookTitle.Val + ")"));
    return ret;
  }

  // A long tap on a word opens the context menu, each item acts on the word.
  @Test
  public void SelectedTextContextMenu() throws Exception {
    OpenE(Alpha("Альфа"));
    ClearCitations();
    Cmd(1);
    int id = ZXApp.Reader().IDBook();

    Menu("Альфа", R.string.copy);
    assertEquals("Альфа", Clip());

    Menu("Альфа", R.string.add_bookmark);
    Click(S(R.string.apply));
    assertEquals("Альфа", ZXApp.LibraryDB().BookmarksE(id).get(0).Name.Val);

    Menu("tells", R.string.add_citation);
    Click(S(R.string.apply));
    assertEquals(Arrays.asList("tells (Petrov Ivan, Альфа)"), Citations());

    Menu("Альфа", R.string.save);
    SaveAs("sel.txt");
    assertArrayEquals("Альфа".getBytes(StandardCharsets.UTF_8), Read(new File(ZXApp.Config().SDCard(), "sel.txt")));

    Menu("Альфа", R.string.translate);
    Intent in = Sent();
    assertEquals("colordict.intent.action.SEARCH", in.getAction());
    assertEquals("Альфа", in.getStringExtra("EXTRA_QUERY"));

    Menu("Альфа", R.string.share);
    in = Sent();
    assertEquals(Intent.ACTION_SEND, in.getAction());
    assertEquals("text/plain", in.getType());
    assertEquals("Альфа", in.getStringExtra(Intent.EXTRA_TEXT));

    Menu("words", R.string.find);
    assertTrue(Find("words") instanceof EditText);
  }

  // Selection mode (command 19), taps that set its ends, the panel's moves and its menu; a long
  // tap on blank space offers no text items; the book's own toggles.
  @Test
  public void SelectionModeAndMenuBranches() throws Exception {
    OpenE(Alpha("Alpha"));
    Cmd(1);
    Cmd(1);
    Cmd(19);
    Tap(WordAt("tells"));
    Tap(WordAt("Paragraph", 2));
    Click("≡");
    ClickItem(S(R.string.copy));
    assertEquals("tells a story. The words go on for a while to fill the line and the page.\r\nParagraph", Clip());

    // the menu of the selection leaves selection mode on; the end moves a word at a time
    Click("≫");
    Click("≫");
    Click("≡");
    ClickItem(S(R.string.copy));
    assertTrue(Clip(), Clip().endsWith("page.\r\nParagraph 1"));
    Click("≪");
    Click("≡");
    ClickItem(S(R.string.copy));
    assertTrue(Clip(), Clip().endsWith("page.\r\nParagraph"));
    Click("X");
    assertNull(Find("≡"));

    LongTap(WordAt(" "));
    assertEquals(Arrays.asList(S(R.string.selection_mode), S(R.string.toggle_favorite), S(R.string.toggle_reading_finished)), Items());
    ClickItem(S(R.string.toggle_favorite));
    LongTap(WordAt(" "));
    ClickItem(S(R.string.toggle_reading_finished));
    ZXILibraryDBProvider.ZXLibraryBookMetaData md = ZXApp.LibraryDB().LibraryBookMetaDataE(ZXApp.Reader().IDBook(), false);
    assertTrue(md.IsFavorite);
    assertTrue(md.IsFinished);

    // the menu's first item turns selection mode on with the word already chosen
    LongTap(WordAt("tells"));
    ClickItem(S(R.string.selection_mode));
    Click("≡");
    ClickItem(S(R.string.copy));
    assertEquals("tells", Clip());
  }

  // Citations from two books, browsed all and by author; a tap opens the other book there.
  @Test
  public void CitationsBrowseAndJump() throws Exception {
    File b = ZXTestBooks.EpubE(Book("beta.epub"), "Beta", "Anna Smirnova", 3);
    OpenE(Alpha("Alpha"));
    ClearCitations();
    Cmd(1);
    Cmd(1);
    Menu("tells", R.string.add_citation);
    assertNotNull(Find("Petrov Ivan"));
    Click(S(R.string.apply));
    int idA = ZXApp.Reader().IDBook();
    Cmd(2);
    Cmd(2);

    ZXApp.OnFileActivated(b.getPath());
    WaitFor(() -> ZXApp.Reader().IDBook() != idA && ZXApp.Reader().Parser() != null);
    Idle();
    Cmd(1);
    Menu("chapter", R.string.add_citation);
    Click(S(R.string.apply));

    Cmd(33);
    PanelItem(R.string.all);
    assertEquals(Arrays.asList("..", "chapter", "tells"), Items());
    PanelItem(R.string.by_author);
    assertEquals(Arrays.asList("..", "Anna Smirnova", "Petrov Ivan"), Items());
    ClickItem("Petrov Ivan");
    assertEquals(Arrays.asList("..", S(R.string.by_book), "tells"), Items());
    ClickItem("tells");
    WaitFor(() -> ZXApp.Reader().IDBook() == idA && ZXApp.Reader().Parser() != null);
    Idle();
    assertTrue(PageText().startsWith("Paragraph 1.4 of Alpha tells"));
  }

  // Citation export: UTF-8 with a BOM, text or HTML by the name's extension; editing, sharing and
  // deleting a citation from the list.
  @Test
  public void CitationsEditAndExport() throws Exception {
    OpenE(Alpha("Alpha"));
    ClearCitations();
    Cmd(1);
    Menu("tells", R.string.add_citation);
    Click(S(R.string.apply));
    Menu("words", R.string.add_citation);
    Click(S(R.string.apply));
    Menu("line", R.string.add_citation);
    Click(S(R.string.apply));
    Cmd(33);
    PanelItem(R.string.all);

    LongClickItem("words");
    ((EditText) Find("words")).setText("more <&> words");
    Click(S(R.string.apply));
    LongClickItem("tells");
    Click(S(R.string.share));
    assertEquals("tells\r\n (Petrov Ivan, \"Alpha\")", Sent().getStringExtra(Intent.EXTRA_TEXT));
    Click(S(R.string.delete));
    Click(S(R.string.yes));
    assertEquals(Arrays.asList("..", "line", "more <&> words"), Items());

    PanelItem(R.string.export_to_file);
    Click(S(R.string.apply));
    WaitFor(() -> Find(S(R.string.export_complete)) != null);
    String info = "(Petrov Ivan, \"Alpha\")";
    assertEquals("\uFEFFline\r\n\t\t" + info + "\r\n--------------------------\r\nmore <&> words\r\n\t\t" + info + "\r\n",
        new String(Read(new File(ZXApp.Config().SDCard(), "citations.txt")), StandardCharsets.UTF_8));
    Back();

    PanelItem(R.string.export_to_file);
    Click("...");
    SaveAs("cit.htm");
    Click(S(R.string.apply));
    WaitFor(() -> Find(S(R.string.export_complete)) != null);
    String html = new String(Read(new File(ZXApp.Config().SDCard(), "cit.htm")), StandardCharsets.UTF_8);
    assertTrue(html, html.startsWith("\uFEFF<html>"));
    assertTrue(html, html.contains("<p>line<br>\r\n<i style='margin-left: 40px;'>(Petrov Ivan, &quot;Alpha&quot;)</i>\r\n</p>\r\n<hr>\r\n<p>more &lt;&amp;&gt; words<br>"));
    assertTrue(html, html.endsWith("</body>\r\n</html>"));
    assertEquals(ZXApp.Config().SDCard() + "cit.htm", ZXApp.Config().CitationsExportFilename());
  }

  // A citation deleted from the list after its book was removed from the library and so closed.
  @Test
  public void CitationDeletedWithNoBookOpen() throws Exception {
    OpenE(Alpha("Alpha"));
    ClearCitations();
    Cmd(1);
    Menu("tells", R.string.add_citation);
    Click(S(R.string.apply));
    ZXApp.LibraryDB().DelBookE(ZXApp.Reader().IDBook(), false, false);
    Idle();
    assertNull(ZXApp.Reader().Parser());

    Cmd(33);
    PanelItem(R.string.all);
    LongClickItem("tells");
    Click(S(R.string.delete));
    Click(S(R.string.yes));
    assertEquals(Arrays.asList(".."), Items());
    assertTrue(Citations().isEmpty());
  }

  private static final String[][] DICTS = {
      // name, package, activity or null, action, the extra that carries the word, name in messages
      {"ColorDict3/GoldenDict", "com.socialnmobile.colordict", null, "colordict.intent.action.SEARCH", "EXTRA_QUERY", "ColorDict 3"},
      {"Fora Dictionary", "com.ngc.fora", "com.ngc.fora.ForaDictionary", Intent.ACTION_SEARCH, "query", "Fora Dictionary"},
      {"Dictan", "info.softex.dictan", null, Intent.ACTION_VIEW, "article.word", "Dictan"},
      {"GoogleTranslate", "com.google.android.apps.translate", "com.google.android.apps.translate.TranslateActivity", Intent.ACTION_SEND, Intent.EXTRA_TEXT, "Google Translate"},
  };

  /** Tells the package manager that the dictionary app aDict is installed. */
  private static void Install(String[] aDict) throws Exception {
    ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    ComponentName cn = new ComponentName(aDict[1], aDict[2] != null ? aDict[2] : aDict[1] + ".Lookup");
    pm.addActivityIfNotPresent(cn);
    IntentFilter f = new IntentFilter(aDict[3]);
    f.addCategory(Intent.CATEGORY_DEFAULT);
    f.addCategory("info.softex.dictan.EXTERNAL_DISPATCHER");
    pm.addIntentFilterForActivity(cn, f);
  }

  // The word from the context menu goes to the dictionary app chosen in the settings.
  @Test
  public void TranslateInDictionaryApp() throws Exception {
    OpenE(Alpha("Alpha"));
    Cmd(1);
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    Install(DICTS[0]);
    Menu("tells", R.string.translate);
    Intent in = Sent();
    assertEquals(DICTS[0][3], in.getAction());
    assertEquals("tells", in.getStringExtra("EXTRA_QUERY"));
    assertFalse(in.getBooleanExtra("EXTRA_FULLSCREEN", true));
  }

  // Each dictionary of the setting, by the "translate" tap action: "not installed" while the app is
  // absent, then its own intent; Dictan's answer comes back through the activity.
  @Test
  public void TranslateEachDictionary() throws Exception {
    OpenE(Alpha("Alpha"));
    Cmd(1);
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    ZXApp.Config().BookReadingActionByTap((byte) 2);
    assertEquals(4, ZXApp.TranslateManager().AllTranslators().length);
    for (String[] d : DICTS) {
      ZXApp.Config().Dictionary(d[0]);
      Tap(WordAt("tells"));
      assertNull(Sent());
      assertNotNull(d[0], Find(d[5] + " " + S(R.string.not_installed)));
      Back();
      Install(d);
      Tap(WordAt("tells"));
      Intent in = Sent();
      assertEquals(d[3], in.getAction());
      assertEquals("tells", in.getStringExtra(d[4]));
      assertEquals(d[2], in.getComponent() == null ? null : in.getComponent().getClassName());
    }

    ShadowActivity.IntentForResult ir = shadowOf(iActivity).getNextStartedActivityForResult();
    while (!ir.intent.hasCategory("info.softex.dictan.EXTERNAL_DISPATCHER"))
      ir = shadowOf(iActivity).getNextStartedActivityForResult();
    assertEquals(111, ir.requestCode);
    Intent res = new Intent().putExtra("article.word", "tells").putExtra("error.message", "No such word");
    shadowOf(iActivity).receiveResult(ir.intent, Activity.RESULT_CANCELED, res);
    Idle();
    assertNotNull(Find("tells\r\nNo such word"));
    iActivity.onBackPressed();
    shadowOf(iActivity).receiveResult(ir.intent, 5, null);
    Idle();
    assertNotNull(Find("Unknown Result Code: 5"));
  }

  private static File ShareZip(Intent aIn) {
    assertEquals(Intent.ACTION_SEND, aIn.getAction());
    assertEquals("*/*", aIn.getType());
    return new File(((Uri) aIn.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
  }

  // The open book's file, from its info screen, packed into Temp/share.zip and sent.
  @Test
  public void ShareBookFile() throws Exception {
    File a = Alpha("Alpha");
    OpenE(a);
    PanelItem(R.string.info);
    PanelItem(R.string.share);
    WaitFor(() -> shadowOf(iActivity).peekNextStartedActivity() != null);
    File zip = ShareZip(Sent());
    assertEquals(new File(ZXApp.Config().TempDir(), "share.zip"), zip);
    try (ZipFile z = new ZipFile(zip)) {
      assertEquals(1, z.size());
      assertArrayEquals(Read(a), z.getInputStream(z.getEntry("alpha.fb2")).readAllBytes());
    }
  }

  // A book inside a one-entry zip is sent as that zip; several files, one of them inside an
  // archive, are packed together and the extracted copy removed; an empty list is refused.
  @Test
  public void SharePacking() throws Exception {
    File a = Alpha("Alpha");
    File zip = Book("pair.zip");
    try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
      for (String n : new String[] {"x.fb2", "y.txt"}) {
        z.putNextEntry(new ZipEntry(n));
        z.write(Read(a));
        z.closeEntry();
      }
    }
    File one = Book("one.zip");
    try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(one))) {
      z.putNextEntry(new ZipEntry("inner.fb2"));
      z.write(Read(a));
      z.closeEntry();
    }
    OpenE(one);
    PanelItem(R.string.info);
    PanelItem(R.string.share);
    WaitFor(() -> shadowOf(iActivity).peekNextStartedActivity() != null);
    assertEquals(one, ShareZip(Sent()));

    ZXApp.ShareManager().Share(Arrays.asList(a.getPath(), zip.getPath() + "//y.txt"));
    WaitFor(() -> shadowOf(iActivity).peekNextStartedActivity() != null);
    try (ZipFile z = new ZipFile(ShareZip(Sent()))) {
      assertEquals(2, z.size());
      assertNotNull(z.getEntry("alpha.fb2"));
      assertNotNull(z.getEntry("y.txt"));
    }
    assertFalse(new File(ZXApp.Config().TempDir(), "y.txt").exists());

    ZXApp.ShareManager().Share(new ArrayList<String>());
    WaitFor(() -> Find("List is empty") != null);
    assertNull(Sent());
  }
}
