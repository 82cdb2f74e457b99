package ru.caldenor.zxreader.ZXBookReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;

import ru.caldenor.zxreader.CommonClasses.IZXTextViewCommon;
import ru.caldenor.zxreader.ZXAppTestBase;
import ru.caldenor.zxreader.ZXBookReaderView.ZXBookReaderView;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXTestBooks;

/**
 * Reading jobs with a book open from the start: the page is read from the reader's laid-out
 * lines. Robolectric's legacy Paint measures no glyphs, so the shadow below gives text a width
 * and a height as a font would.
 */
@Config(shadows = ZXReadingTest.ZXFontMetricsShadow.class)
public class ZXReadingTest extends ZXAppTestBase {

  @Implements(Paint.class)
  public static class ZXFontMetricsShadow extends ShadowPaint {
    @Implementation
    protected float measureText(char[] aText, int aIndex, int aCount) {
      return aCount * getTextSize() / 2;
    }

    @Implementation
    protected float getFontMetrics(Paint.FontMetrics aMetrics) {
      if (aMetrics != null) {
        aMetrics.top = aMetrics.ascent = -getTextSize();
        aMetrics.bottom = aMetrics.descent = getTextSize() / 4;
      }
      return getTextSize() * 5 / 4;
    }
  }

  // ---- the reader's state, read as the page shows it

  private static ZXBookReader Reader() {
    return (ZXBookReader) ZXApp.Reader();
  }

  private static ZXPage Page() {
    return Reader().iPages[0];
  }

  private static int First() {
    return Page().VisibleZone.FirstVisible.Offset;
  }

  private static int Last() {
    return Page().VisibleZone.LastVisibleLine.LastOffset;
  }

  /** The text lines of the page on screen, images left out. */
  private static String PageText() throws Exception {
    ZXBookReader r = Reader();
    ZXPage page = Page();
    StringBuilder b = new StringBuilder();
    ZXLine line = page.VisibleZone.FirstVisible.Line;
    while (line != null) {
      if (!line.IsImage())
        b.append(line.DebugText()).append('\n');
      if (line == page.VisibleZone.LastVisibleLine)
        break;
      line = ZXPageRenderer.NextLineE(r.iParser, r.iCurrentContext.Section, page, r.iPageSize, line);
    }
    return b.toString();
  }

  /** The strings the reader view draws: the page's tokens are drawn apart, the infobar whole. */
  private ArrayList<String> DrawnTexts() {
    final ArrayList<String> ret = new ArrayList<>();
    Canvas c = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)) {
      @Override
      public void drawText(String aText, float aX, float aY, Paint aPaint) {
        ret.add(aText);
      }
    };
    ((ZXBookReaderView) ZXApp.ReaderView()).Draw(c);
    return ret;
  }

  // ---- the user's hands

  private File OpenE(File aBook) throws Exception {
    StartE(aBook.getPath());
    WaitFor(() -> ZXApp.Reader().Parser() != null);
    Idle();
    return aBook;
  }

  /** A touch on the reader surface from (x0,y0) to (x1,y1), a tap when both are the same. */
  private void Touch(float x0, float y0, float x1, float y1) {
    View v = ZXApp.ReaderView().View();
    int[] at = new int[2];
    v.getLocationInWindow(at);
    long t = SystemClock.uptimeMillis();
    iActivity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x0, at[1] + y0, 0));
    if (x0 != x1 || y0 != y1)
      for (int i = 1; i <= 4; i++)
        iActivity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
            at[0] + x0 + (x1 - x0) * i / 4, at[1] + y0 + (y1 - y0) * i / 4, 0));
    iActivity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + x1, at[1] + y1, 0));
    Idle();
  }

  /** Binds a key's short press to a command, as the Controls settings store it. */
  private static void BindKey(int aCode, int aCmd) {
    ArrayList<ZXIConfigProvider.ZXBookReadingOnKeyActionData> keys = ZXApp.Config().BookReadingOnKeyActionData();
    ZXIConfigProvider.ZXBookReadingOnKeyActionData k = new ZXIConfigProvider.ZXBookReadingOnKeyActionData(aCode);
    k.Cmd((byte) 0, (byte) 0, (byte) aCmd);
    keys.add(k);
    ZXApp.Config().BookReadingOnKeyActionData(keys);
  }

  /** The shown label (list rows, panel items) whose text is aText. */
  private View Label(String aText) {
    return Label(aText, false);
  }

  private View Label(String aText, boolean aHiddenTitle) {
    ArrayList<View> found = new ArrayList<>();
    Collect(Root(), v -> v.getVisibility() == View.VISIBLE || aHiddenTitle && v instanceof IZXTextViewCommon,
        v -> v instanceof IZXTextViewCommon && aText.equals(((IZXTextViewCommon) v).Text().replace("\r\n", " ")), found);
    return found.isEmpty() ? null : found.get(found.size() - 1);
  }

  /** Taps the shown panel's item titled aText; the panel shows icons, their titles hidden. */
  private void PanelItem(String aText) {
    View v = Label(aText, true);
    assertNotNull(aText, v);
    ((View) v.getParent()).performClick();
    Idle();
  }

  /** Types aText in the Go to view's number field aIndex (0 page, 1 percent) and taps its ">>>". */
  private void GotoField(int aIndex, String aText) {
    ArrayList<View> fields = Views(Root(), false, v -> v instanceof ru.caldenor.zxreader.ZXNumbersEditText);
    android.widget.EditText et = (android.widget.EditText) fields.get(aIndex);
    et.setText(aText);
    ViewGroup row = (ViewGroup) et.getParent();
    row.getChildAt(row.indexOfChild(et) + 1).performClick();
    Idle();
  }

  /** The match marked on the page: its text (the book's paragraphs are plain) and offset. */
  private static String Match() throws Exception {
    java.lang.reflect.Field field = ZXBookReader.class.getDeclaredField("iFindData");
    field.setAccessible(true);
    ZXFindData f = (ZXFindData) field.get(Reader());
    if (f == null || f.Result == null)
      return null;
    assertTrue(First() <= f.Result.First && f.Result.Last <= Last());
    ZXParagraph par = ZXParagraphRenderer.RenderParagraphE(Reader().iParser, Reader().iCurrentContext.Section, f.Result.First, Reader().iPageSize);
    int at = f.Result.First - par.FirstOffset;
    return new String(par.Text.Val, at, f.Result.Last - f.Result.First + 1) + "@" + f.Result.First;
  }

  /** Where on the reader surface the page shows the first link with text aText; null: an image. */
  private static android.graphics.Point TokenAt(String aText) throws Exception {
    ZXBookReader r = Reader();
    ZXPage page = Page();
    ZXLine line = page.VisibleZone.FirstVisible.Line;
    while (line != null) {
      for (ZXToken t : line.Tokens)
        if (aText == null ? t.Type == ZXTokenType.Image
            : t.LinkType != ZXTokenLinkType.None && aText.equals(new String(line.Paragraph.Text.Val, t.FirstSymbol, t.LastSymbol - t.FirstSymbol + 1)))
          return new android.graphics.Point(r._PageGlobalX(0) + t.Rect.centerX(), r._PageGlobalY() + r._InPageLineYE(page, line) + t.Rect.centerY());
      if (line == page.VisibleZone.LastVisibleLine)
        break;
      line = ZXPageRenderer.NextLineE(r.iParser, r.iCurrentContext.Section, page, r.iPageSize, line);
    }
    throw new AssertionError("no token " + aText);
  }

  private void Tap(android.graphics.Point aPt) {
    Touch(aPt.x, aPt.y, aPt.x, aPt.y);
  }

  private void LongTap(android.graphics.Point aPt) {
    View v = ZXApp.ReaderView().View();
    int[] at = new int[2];
    v.getLocationInWindow(at);
    long t = SystemClock.uptimeMillis();
    iActivity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + aPt.x, at[1] + aPt.y, 0));
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    iActivity.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at[0] + aPt.x, at[1] + aPt.y, 0));
    Idle();
  }

  /** Taps (or long-taps) the list row showing aText, scrolling the list to its top if needed. */
  private void ListRow(String aText, boolean aLong) {
    if (Find(aText) == null && Label(aText) == null) {
      for (View l : Views(Root(), false, v -> v instanceof android.widget.ListView))
        ((android.widget.ListView) l).setSelection(0);
      Idle();
    }
    View v = Find(aText) != null ? Find(aText) : Label(aText);
    assertNotNull(aText, v);
    View row = v;
    while (!(row.getParent() instanceof android.widget.ListView))
      row = (View) row.getParent();
    android.widget.ListView lv = (android.widget.ListView) row.getParent();
    int pos = lv.getPositionForView(row);
    if (aLong)
      lv.getOnItemLongClickListener().onItemLongClick(lv, row, pos, pos);
    else if (row.hasOnClickListeners())
      row.performClick();
    else
      lv.performItemClick(row, pos, pos);
    Idle();
  }

  // ---- page by page

  @Test
  public void PageByPage() throws Exception {
    OpenE(ZXTestBooks.Fb2E(new File(ZXTestBooks.Folder("Books"), "alpha.fb2"), "Alpha", "Petrov", "sf", 3, 12));
    BindKey(KeyEvent.KEYCODE_VOLUME_DOWN, 1);
    BindKey(KeyEvent.KEYCODE_VOLUME_UP, 2);
    assertEquals(0, First());
    assertTrue(PageText().startsWith("About Alpha."));

    ArrayList<String> pages = new ArrayList<>();
    pages.add(PageText());
    // Key, tap in the lower zone, swipe to the left: each shows the next page, which goes on
    // from the last line of the one before.
    for (int i = 0; i < 3; i++) {
      int last = Last();
      if (i == 0)
        Key(KeyEvent.KEYCODE_VOLUME_DOWN);
      else if (i == 1)
        Touch(160, 380, 160, 380);
      else
        Touch(250, 200, 40, 200);
      assertEquals(last + 1, First());
      pages.add(PageText());
    }
    assertTrue(pages.get(1).startsWith("Chapter 1\nParagraph 1.1 of Alpha"));
    assertTrue(pages.get(2).startsWith("the page.\nParagraph 1.4"));

    // The infobar shows percent and page of the page on screen.
    String bar = String.format("%s%%(%d/%d)", new java.text.DecimalFormat("#.##").format(Reader().CurrentPercent()),
        ZXApp.CalcPages2000(Last()), ZXApp.Reader().PagesCnt());
    assertTrue(bar + " in " + DrawnTexts(), DrawnTexts().stream().anyMatch(t -> t.startsWith(bar)));

    // Back by swipe to the right, tap in the upper zone and key.
    Touch(40, 200, 250, 200);
    assertEquals(pages.get(2), PageText());
    Touch(160, 20, 160, 20);
    assertEquals(pages.get(1), PageText());
    Key(KeyEvent.KEYCODE_VOLUME_UP);
    assertEquals(pages.get(0), PageText());

    // The app stops on another page and is started again: the last book opens at that page.
    Cmd(1);
    Cmd(1);
    int pos = First();
    String text = PageText();
    androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(iActivity);
    assertEquals(pos, ZXApp.LibraryDB().LibraryBookMetaDataE(ZXApp.Reader().IDBook(), false).ReadingPosition);
    // The system ends the stopped app: its files close, nothing more of it runs (no Exit).
    ZXApp.LibraryDB().Close();
    ZXApp.Context = null;
    ExitApp();
    StartE(null);
    WaitFor(() -> ZXApp.Reader().Parser() != null);
    Idle();
    assertEquals(pos, First());
    assertEquals(text, PageText());
  }

  // ---- contents

  /** An FB2 book with two parts of chapters: a contents tree two levels deep. */
  private static File NestedFb2E(File aFile) throws Exception {
    StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\">"
        + "<description><title-info><genre>prose</genre><author><last-name>Orlov</last-name></author><book-title>Tree</book-title></title-info></description><body>");
    int c = 0;
    for (int part = 1; part <= 2; part++) {
      b.append("<section><title><p>Part ").append(part).append("</p></title>");
      for (int i = 0; i < 2; i++) {
        b.append("<section><title><p>Chapter ").append(++c).append("</p></title>");
        for (int p = 1; p <= 8; p++)
          b.append("<p>Line ").append(c).append('.').append(p).append(" of the tree book goes on and on to fill a page.</p>");
        b.append("</section>");
      }
      b.append("</section>");
    }
    return ZXTestBooks.WriteE(aFile, b.append("</body></FictionBook>").toString(), "UTF-8");
  }

  @Test
  public void Contents() throws Exception {
    OpenE(NestedFb2E(new File(ZXTestBooks.Folder("Books"), "tree.fb2")));
    PanelItem(S(CaldeNor.ZXReader.R.string.contents));
    // The reader is at the start of Part 1: it is marked and unfolded, Part 2 is folded.
    assertNotNull(Label("(*) Part 1"));
    assertNotNull(Label("Chapter 1"));
    assertNotNull(Label("Chapter 2"));
    assertNotNull(Label("Part 2"));
    assertEquals(null, Label("Chapter 3"));
    PanelItem(S(CaldeNor.ZXReader.R.string.collapse_all));
    assertEquals(null, Label("Chapter 1"));
    PanelItem(S(CaldeNor.ZXReader.R.string.expand_all));
    assertNotNull(Label("Chapter 3"));
    PanelItem(S(CaldeNor.ZXReader.R.string.collapse_all));
    // Unfold Part 2 by its arrow and tap its second chapter.
    View part2 = (View) Label("Part 2").getParent();
    ((ViewGroup) part2).getChildAt(0).performClick();
    Idle();
    ((View) Label("Chapter 4").getParent()).performClick();
    Idle();
    assertTrue(ZXApp.IsTopWindowReader());
    assertTrue(PageText(), PageText().startsWith("Chapter 4\nLine 4.1 of the tree"));
  }

  // ---- go to

  @Test
  public void GoTo() throws Exception {
    OpenE(ZXTestBooks.Fb2E(new File(ZXTestBooks.Folder("Books"), "long.fb2"), "Long", "Petrov", "sf", 6, 20));
    int length = Reader().iCurrentContext.Section.LSD.VLength;
    int pages = ZXApp.Reader().PagesCnt();
    assertEquals((length - 1) / 2000 + 1, pages);
    String goTo = S(CaldeNor.ZXReader.R.string.goto_menu);

    PanelItem(goTo);
    Click(S(CaldeNor.ZXReader.R.string.end));
    assertTrue(ZXApp.IsTopWindowReader());
    assertEquals(length - 1, Last());
    int end = First();
    PanelItem(goTo);
    Click(S(CaldeNor.ZXReader.R.string.begin));
    assertEquals(0, First());

    PanelItem(goTo);
    GotoField(0, "3");
    assertEquals(4000, First());
    assertTrue(PageText().length() > 100);
    PanelItem(goTo);
    GotoField(1, "50");
    int half = length / 2 - 1;
    assertTrue(First() <= half && half <= Last());
    // The seek bar moves the reader as it moves, in tenths of a percent; the view stays open.
    PanelItem(goTo);
    ArrayList<View> bars = Views(Root(), false, v -> v instanceof android.widget.SeekBar);
    ((android.widget.SeekBar) bars.get(0)).setProgress(255);
    Idle();
    int at = (int) (length * 25.5f / 100 - 1);
    assertTrue(First() <= at && at <= Last());
    assertTrue(!ZXApp.IsTopWindowReader());

    // Back through the jumps: 50 %, page 3, begin, end; forward again to page 3.
    Click(S(CaldeNor.ZXReader.R.string.backward));
    assertTrue(First() <= half && half <= Last());
    Cmd(15);
    assertEquals(4000, First());
    Cmd(15);
    assertEquals(0, First());
    Cmd(15);
    assertEquals(end, First());
    Cmd(15);
    assertEquals(0, First());
    Cmd(16);
    assertEquals(end, First());
    Cmd(16);
    Cmd(16);
    assertEquals(4000, First());
    // A new jump from here drops the jumps ahead of it (50 % and the seek bar's).
    Cmd(24);
    Click(S(CaldeNor.ZXReader.R.string.begin));
    Cmd(16);
    assertEquals(0, First());
    Cmd(15);
    assertEquals(4000, First());

    // A page number beyond the book goes to the last page, 0 to the first.
    Cmd(24);
    GotoField(0, "99");
    assertEquals(2000 * (pages - 1), First());
    Cmd(24);
    GotoField(0, "0");
    assertEquals(0, First());
  }

  // ---- finding text

  @Test
  public void FindText() throws Exception {
    File book = new File(ZXTestBooks.Folder("Books"), "find.fb2");
    StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><FictionBook><description><title-info><book-title>Find</book-title></title-info></description><body><section>");
    for (int p = 1; p <= 40; p++)
      b.append("<p>").append(p == 5 ? "The Raven came. " : p == 30 ? "A raven went. " : "").append("Filler line ").append(p).append(" has some words to pass the time.</p>");
    OpenE(ZXTestBooks.WriteE(book, b.append("</section></body></FictionBook>").toString(), "UTF-8"));

    PanelItem(S(CaldeNor.ZXReader.R.string.find));
    ArrayList<View> edits = Views(Root(), false, v -> v instanceof android.widget.EditText);
    ((android.widget.EditText) edits.get(0)).setText("raven");
    Click(" > ");
    String first = Match();
    assertTrue(first, first.startsWith("Raven@"));
    Click(" > ");
    String second = Match();
    assertTrue(second, second.startsWith("raven@"));
    assertTrue(First() > 0);
    Click(" < ");
    assertEquals(first, Match());

    // Case sensitive: only the second one matches, and past it there is no other.
    Click("A=a");
    Click(" > ");
    assertEquals(second, Match());
    Click(" > ");
    assertNotNull(Find(S(CaldeNor.ZXReader.R.string.find_over)));
    assertEquals(second, Match());
  }

  // ---- bookmarks

  @Test
  public void Bookmarks() throws Exception {
    OpenE(ZXTestBooks.Fb2E(new File(ZXTestBooks.Folder("Books"), "marks.fb2"), "Marks", "Petrov", "sf", 4, 12));
    String bookmarks = S(CaldeNor.ZXReader.R.string.bookmarks);
    Cmd(1);
    int p2 = First();
    Cmd(11);
    Click(S(CaldeNor.ZXReader.R.string.apply));
    Cmd(1);
    Cmd(1);
    int p4 = First();
    Cmd(11);
    ArrayList<View> edits = Views(Root(), false, v -> v instanceof android.widget.EditText);
    ((android.widget.EditText) edits.get(edits.size() - 1)).setText("Fourth page");
    Click(S(CaldeNor.ZXReader.R.string.apply));
    Cmd(1);

    // The list: names with percents; a tap goes to the bookmark.
    PanelItem(bookmarks);
    assertNotNull(Find("Chapter 1"));
    int length = Reader().iCurrentContext.Section.LSD.VLength;
    assertNotNull(Find(String.format("%.2f%%", p2 * 100f / (length - 1))));
    assertNotNull(Find(String.format("%.2f%%", p4 * 100f / (length - 1))));
    assertNotNull(Find("Fourth page"));
    ListRow("Chapter 1", false);
    assertTrue(ZXApp.IsTopWindowReader());
    assertEquals(p2, First());

    // Next and previous bookmark, wrapping around.
    Cmd(14);
    assertEquals(p4, First());
    Cmd(14);
    assertEquals(p2, First());
    Cmd(13);
    assertEquals(p4, First());

    // Rename and delete from the list by a long tap.
    Cmd(1);
    PanelItem(bookmarks);
    ListRow("Fourth page", true);
    edits = Views(Root(), false, v -> v instanceof android.widget.EditText);
    ((android.widget.EditText) edits.get(edits.size() - 1)).setText("Page four");
    Click(S(CaldeNor.ZXReader.R.string.rename));
    assertNotNull(Find("Page four"));
    ListRow("Chapter 1", true);
    Click(S(CaldeNor.ZXReader.R.string.delete));
    assertEquals(null, Find("Chapter 1"));
    assertEquals(1, ZXApp.LibraryDB().BookmarksE(ZXApp.Reader().IDBook()).size());
    assertEquals("Page four", ZXApp.LibraryDB().BookmarksE(ZXApp.Reader().IDBook()).get(0).Name.Val);
    ListRow("Page four", false);
    assertEquals(p4, First());
  }

  // ---- links, notes and images

  @Test
  public void LinksNotesImages() throws Exception {
    StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\" xmlns:l=\"http://www.w3.org/1999/xlink\">"
        + "<description><title-info><book-title>Links</book-title></title-info></description><body><section><title><p>Chapter 1</p></title>"
        + "<p>See <a l:href=\"#c3\">third</a> chapter, and a note<a l:href=\"#n1\" type=\"note\">1</a>.</p><image l:href=\"#pic.png\"/>");
    for (int c = 1; c <= 2; c++) {
      if (c == 2)
        b.append("</section><section><title><p>Chapter 2</p></title>");
      for (int p = 1; p <= 15; p++)
        b.append("<p>Filler ").append(c).append('.').append(p).append(" makes the chapter longer than one page.</p>");
    }
    b.append("</section><section id=\"c3\"><title><p>Chapter 3</p></title><p>Third chapter text.</p></section></body>"
        + "<body name=\"notes\"><section id=\"n1\"><title><p>1</p></title><p>The note text.</p></section></body>"
        + "<binary id=\"pic.png\" content-type=\"image/png\">").append(ZXTestBooks.PNG_BASE64).append("</binary></FictionBook>");
    OpenE(ZXTestBooks.WriteE(new File(ZXTestBooks.Folder("Books"), "links.fb2"), b.toString(), "UTF-8"));
    String first = PageText();
    assertTrue(first, first.startsWith("Chapter 1\nSee third chapter"));

    // The link goes to chapter 3; back goes to where it was.
    Tap(TokenAt("third"));
    assertTrue(PageText(), PageText().startsWith("Chapter 3\nThird chapter text."));
    Cmd(15);
    assertEquals(first, PageText());

    // The note opens in its own section; "Close note" or the Back key closes it.
    String closeNote = S(CaldeNor.ZXReader.R.string.close_note);
    Tap(TokenAt("1"));
    assertTrue(PageText(), PageText().contains("The note text."));
    PanelItem(closeNote);
    assertEquals(first, PageText());
    assertEquals(null, Label(closeNote, true));
    Tap(TokenAt("1"));
    assertTrue(PageText().contains("The note text."));
    Key(KeyEvent.KEYCODE_BACK);
    assertEquals(first, PageText());
    // Going back with no jump made in the note leaves it too.
    Tap(TokenAt("1"));
    Cmd(15);
    assertEquals(first, PageText());

    // A long tap on the picture offers to open it: a PNG in Temp, viewed by another app.
    LongTap(TokenAt(null));
    ListRow(S(CaldeNor.ZXReader.R.string.activate) + ": image", false);
    android.content.Intent sent = shadowOf(iActivity).getNextStartedActivity();
    assertEquals(android.content.Intent.ACTION_VIEW, sent.getAction());
    assertEquals("image/*", sent.getType());
    File png = new File(sent.getData().getPath());
    assertEquals(new File(ZXApp.Config().TempDir()), png.getParentFile());
    assertNotNull(android.graphics.BitmapFactory.decodeFile(png.getPath()));
  }

  // ---- charsets

  @Test
  public void Charset() throws Exception {
    String text = "\u0421\u0442\u0430\u0440\u044b\u0439 \u0434\u043e\u043c \u0441\u0442\u043e\u044f\u043b \u043d\u0430 \u0445\u043e\u043b\u043c\u0435.";
    StringBuilder b = new StringBuilder();
    for (int i = 1; i <= 5; i++)
      b.append("    ").append(text).append(' ').append(i).append("\r\n");
    File book = ZXTestBooks.WriteE(new File(ZXTestBooks.Folder("Books"), "koi.txt"), b.toString(), "KOI8-R");
    OpenE(book);
    String charset = S(CaldeNor.ZXReader.R.string.charset);
    PanelItem(charset);
    ListRow("WINDOWS-1251", false);
    WaitFor(() -> ZXApp.Reader().Parser() != null);
    Idle();
    String wrong = new String(text.getBytes("KOI8-R"), "windows-1251");
    assertTrue(PageText(), PageText().startsWith(wrong + " 1"));

    PanelItem(charset);
    assertNotNull(Find("WINDOWS-1251 (*)"));
    ListRow("KOI8-R", false);
    WaitFor(() -> ZXApp.Reader().Parser() != null);
    Idle();
    assertTrue(PageText(), PageText().startsWith(text + " 1"));
    assertEquals("KOI8-R", ZXApp.LibraryDB().LibraryBookMetaDataE(ZXApp.Reader().IDBook(), false).Charset);
  }

  // ---- the rules the jobs rest on

  @Test
  public void PageLayout() throws Exception {
    OpenE(ZXTestBooks.Fb2E(new File(ZXTestBooks.Folder("Books"), "layout.fb2"), "Layout", "Petrov", "sf", 3, 10));
    int length = Reader().iCurrentContext.Section.LSD.VLength;
    ArrayList<Integer> chapters = new ArrayList<>();
    for (ru.caldenor.zxreader.ZXInterfaces.ZXIBookFileParser.ZXParserContentsItem c : Reader().iContents)
      chapters.add(c.VOffset);
    assertEquals(3, chapters.size());
    // Forward: a page goes on from the line after the last one, a chapter begins a page, the last
    // page ends the section and a further turn keeps it.
    ArrayList<Integer> firsts = new ArrayList<>();
    firsts.add(First());
    while (Last() < length - 1) {
      int last = Last();
      Cmd(1);
      assertEquals(last + 1, First());
      firsts.add(First());
    }
    assertTrue(firsts.containsAll(chapters));
    assertTrue(firsts.size() > 6);
    Cmd(1);
    assertEquals(firsts.get(firsts.size() - 1).intValue(), First());
    // Back: a page begins before the one after it and reaches it, with no gap between.
    while (First() > 0) {
      int next = First();
      Cmd(2);
      assertTrue(First() + "-" + Last() + " before " + next, First() < next && Last() >= next - 1);
    }
    // A page with a note link shows the note at its foot.
    Cmd(1);
    assertTrue(PageText().startsWith("Chapter 1\nParagraph 1.1"));
    assertEquals(1, Page().VisibleZone.Notes.size());
    assertEquals("1. The note text.", new String(Page().VisibleZone.Notes.get(0).Paragraph.Text.Val).trim());
    // Without full-page turns the last line of a page comes again at the top of the next.
    ZXApp.Config().TurnFullPage(false);
    Cmd(1);
    ZXLine last = Page().VisibleZone.LastVisibleLine;
    Cmd(1);
    assertEquals(last.FirstOffset, First());
  }

  @Test
  public void KeysAndZonesToCommands() throws Exception {
    OpenE(ZXTestBooks.Fb2E(new File(ZXTestBooks.Folder("Books"), "keys.fb2"), "Keys", "Petrov", "sf", 6, 20));
    // Unmapped keys: Back asks to exit, Search opens and closes find, Menu hides the panel.
    Key(KeyEvent.KEYCODE_BACK);
    assertNotNull(Find(S(CaldeNor.ZXReader.R.string.to_background)));
    Click(S(CaldeNor.ZXReader.R.string.cancel));
    assertTrue(ZXApp.IsTopWindowReader());
    Key(KeyEvent.KEYCODE_SEARCH);
    assertEquals(1, Views(Root(), false, v -> v instanceof android.widget.EditText).size());
    Key(KeyEvent.KEYCODE_SEARCH);
    assertEquals(0, Views(Root(), false, v -> v instanceof android.widget.EditText).size());
    assertTrue(ZXApp.Config().DockablePanelVisible());
    Key(KeyEvent.KEYCODE_MENU);
    assertTrue(!ZXApp.Config().DockablePanelVisible());

    // One key with a command for each of short, long and double press.
    ArrayList<ZXIConfigProvider.ZXBookReadingOnKeyActionData> keys = new ArrayList<>();
    ZXIConfigProvider.ZXBookReadingOnKeyActionData k = new ZXIConfigProvider.ZXBookReadingOnKeyActionData(KeyEvent.KEYCODE_VOLUME_DOWN);
    k.Cmd((byte) 0, (byte) 0, (byte) 1);
    k.Cmd((byte) 0, (byte) 1, (byte) 32);
    k.Cmd((byte) 0, (byte) 2, (byte) 24);
    keys.add(k);
    ZXApp.Config().BookReadingOnKeyActionData(keys);
    int first = First();
    long t = SystemClock.uptimeMillis();
    for (int repeat = 0; repeat < 3; repeat++)
      iActivity.dispatchKeyEvent(new KeyEvent(t, t + 400 * repeat, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, repeat));
    iActivity.dispatchKeyEvent(new KeyEvent(t, t + 900, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN, 0));
    Idle();
    assertEquals(first + 5 * 2000, First());
    Cmd(31);
    Key(KeyEvent.KEYCODE_VOLUME_DOWN);
    assertEquals(first, First());
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
    assertNotEquals(first, First());
    Key(KeyEvent.KEYCODE_VOLUME_DOWN);
    Key(KeyEvent.KEYCODE_VOLUME_DOWN);
    assertNotNull(Find(S(CaldeNor.ZXReader.R.string.percent)));
    Key(KeyEvent.KEYCODE_BACK);
    assertTrue(ZXApp.IsTopWindowReader());

    // Zones 3x3, indexed [column][row]; a long tap runs a zone's long command when set to.
    ZXIConfigProvider.ZXBookReadingOnZoneActionData[][] zones = ZXApp.Config().BookReadingOnZoneActionData();
    for (ZXIConfigProvider.ZXBookReadingOnZoneActionData[] col : zones)
      for (ZXIConfigProvider.ZXBookReadingOnZoneActionData z : col)
        z.Cmd((byte) 0, (byte) 0, (byte) 0);
    zones[2][2].Cmd((byte) 0, (byte) 0, (byte) 1);
    zones[0][2].Cmd((byte) 0, (byte) 0, (byte) 2);
    zones[2][0].Cmd((byte) 0, (byte) 0, (byte) 4);
    zones[1][1].Cmd((byte) 0, (byte) 0, (byte) 24);
    zones[1][1].Cmd((byte) 0, (byte) 1, (byte) 23);
    ZXApp.Config().BookReadingOnZoneActionData(zones);
    ZXApp.Config().BookControlHorizontalZonesCount((byte) 3);
    ZXApp.Config().BookControlVerticalZonesCount((byte) 3);
    ZXApp.Config().BookReadingActionByLongTap((byte) 6);
    first = First();
    Touch(70, 210, 70, 210);
    assertEquals(first, First());
    Touch(270, 380, 270, 380);
    int next = First();
    assertTrue(next > first);
    Touch(70, 380, 70, 380);
    assertEquals(first, First());
    boolean infobar = ZXApp.Config().ShowInfobar();
    Touch(270, 60, 270, 60);
    assertEquals(!infobar, ZXApp.Config().ShowInfobar());
    Touch(160, 210, 160, 210);
    assertNotNull(Find(S(CaldeNor.ZXReader.R.string.percent)));
    Key(KeyEvent.KEYCODE_BACK);
    LongTap(new android.graphics.Point(160, 210));
    assertNotNull(Label("Chapter 3"));
  }

  @Test
  public void DoublePressWithSlowSecondRelease() throws Exception {
    OpenE(ZXTestBooks.Fb2E(new File(ZXTestBooks.Folder("Books"), "keys.fb2"), "Keys", "Petrov", "sf", 6, 20));
    ArrayList<ZXIConfigProvider.ZXBookReadingOnKeyActionData> keys = new ArrayList<>();
    ZXIConfigProvider.ZXBookReadingOnKeyActionData k = new ZXIConfigProvider.ZXBookReadingOnKeyActionData(KeyEvent.KEYCODE_VOLUME_DOWN);
    k.Cmd((byte) 0, (byte) 0, (byte) 1);
    k.Cmd((byte) 0, (byte) 2, (byte) 24);
    keys.add(k);
    ZXApp.Config().BookReadingOnKeyActionData(keys);
    int first = First();
    // The second press is held past the 300 ms that follow the first release.
    Key(KeyEvent.KEYCODE_VOLUME_DOWN);
    iActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
    iActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
    Idle();
    assertNotNull(Find(S(CaldeNor.ZXReader.R.string.percent)));
    assertEquals(first, First());
  }
}
