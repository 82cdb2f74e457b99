package ru.caldenor.zxreader.ZXBookReader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.robolectric.annotation.GraphicsMode;

import ru.caldenor.zxreader.ZXAppTestBase;
import ru.caldenor.zxreader.ZXBookReaderView.ZXBookReaderView;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXTestBooks;

/**
 * A user of the open book: touches on the page, commands, list items and panel items, and the
 * page read back from the reader's laid-out lines. Text is laid out with real fonts.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ZXReaderUserBase extends ZXAppTestBase {

  protected static File Book(String aName) {
    return new File(ZXTestBooks.Folder("Books"), aName);
  }

  protected void OpenE(File aBook) {
    StartE(aBook.getPath());
    WaitFor(() -> ZXApp.Reader().Parser() != null);
    Idle();
    while (shadowOf(iActivity).getNextStartedActivity() != null);
    while (shadowOf(iActivity).getNextStartedActivityForResult() != null);
  }

  protected static ZXBookReader Reader() {
    return (ZXBookReader) ZXApp.Reader();
  }

  /** The text of the first page, a line a row. */
  protected static String PageText() throws Exception {
    StringBuilder b = new StringBuilder();
    Lines((line, y) -> {
      for (ZXToken t : line.Tokens)
        if (t.FirstSymbol >= 0)
          b.append(line.Paragraph.Text.Val, t.FirstSymbol, t.LastSymbol - t.FirstSymbol + 1);
      b.append('\n');
      return false;
    });
    return b.toString();
  }

  /** The middle of the aN-th token on the first page that reads aWord, in the page view. */
  protected static Point WordAt(String aWord, int aN) throws Exception {
    ZXBookReader r = Reader();
    Point[] ret = new Point[1];
    int[] n = {aN};
    Lines((line, y) -> {
      for (ZXToken t : line.Tokens)
        if (t.FirstSymbol >= 0 && new String(line.Paragraph.Text.Val, t.FirstSymbol, t.LastSymbol - t.FirstSymbol + 1).equals(aWord) && --n[0] == 0) {
          ret[0] = new Point(r._PageGlobalX(0) + t.Rect.centerX(), r._PageGlobalY() + y + t.Rect.centerY());
          return true;
        }
      return false;
    });
    if (ret[0] == null)
      fail("no word " + aWord + " on the page:\n" + PageText());
    return ret[0];
  }

  protected static Point WordAt(String aWord) throws Exception {
    return WordAt(aWord, 1);
  }

  private interface LineVisitor {
    boolean Visit(ZXLine aLine, int aY) throws Exception;
  }

  private static void Lines(LineVisitor aVisitor) throws Exception {
    ZXBookReader r = Reader();
    ZXPage p = r.iPages[0];
    int y = -p.VisibleZone.FirstVisible.VertOffset;
    ZXLine line = p.VisibleZone.FirstVisible.Line;
    while (line != null && !aVisitor.Visit(line, y) && line != p.VisibleZone.LastVisibleLine) {
      y = line.NextLineY(y);
      line = ZXPageRenderer.NextLineE(r.iParser, r.iCurrentContext.Section, p, r.iPageSize, line);
    }
  }

  /** The first page's position: offset of its first line and how far that line is scrolled. */
  protected static String Position() {
    ZXFirstVisible f = Reader().iPages[0].VisibleZone.FirstVisible;
    return f.Offset + "/" + f.VertOffset;
  }

  /** The page as drawn, background and text, reduced to a hash of its pixels. */
  protected static int PageImage() {
    ZXBookReaderView rv = (ZXBookReaderView) ZXApp.ReaderView();
    Bitmap b = Bitmap.createBitmap(rv.getWidth(), rv.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(b);
    rv.getBackground().draw(c);
    // The page without the infobar, whose clock moves on by itself.
    ZXApp.Reader().Draw(c);
    int[] px = new int[b.getWidth() * b.getHeight()];
    b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
    return Arrays.hashCode(px);
  }

  private void Touch(Point aPt, long aHoldMs) {
    View v = ((ZXBookReaderView) ZXApp.ReaderView()).View();
    long t = SystemClock.uptimeMillis();
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, aPt.x, aPt.y, 0));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(aHoldMs));
    v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, aPt.x, aPt.y, 0));
    Idle();
  }

  protected void Tap(Point aPt) {
    Touch(aPt, 50);
  }

  protected void LongTap(Point aPt) {
    Touch(aPt, 1000);
  }

  /** A finger drawn from (aX, aY0) to (aX, aY1). */
  protected void Drag(int aX, int aY0, int aY1) {
    View v = ((ZXBookReaderView) ZXApp.ReaderView()).View();
    long t = SystemClock.uptimeMillis();
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, aX, aY0, 0));
    for (int k = 1; k <= 10; k++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
      v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, aX, aY0 + (aY1 - aY0) * k / 10, 0));
    }
    v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, aX, aY1, 0));
    Idle();
  }

  protected void Later(long aMs) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(aMs));
    Idle();
  }

  /** Long tap on aWord, then the context menu item aItem ("Copy: ...", ...). */
  protected void Menu(String aWord, int aItem) throws Exception {
    LongTap(WordAt(aWord));
    ClickItem(S(aItem) + ":");
  }

  /** The texts of the top list's items. */
  protected ArrayList<String> Items() {
    ListView lv = TopList();
    ArrayList<String> ret = new ArrayList<>();
    for (int i = 0; i < lv.getAdapter().getCount(); i++)
      ret.add(ItemText(lv.getAdapter().getView(i, null, lv)));
    return ret;
  }

  /** Taps the item of the top list whose text starts with aPrefix. */
  protected void ClickItem(String aPrefix) {
    ListView lv = TopList();
    for (int i = 0; i < lv.getAdapter().getCount(); i++) {
      View v = lv.getAdapter().getView(i, null, lv);
      String t = ItemText(v);
      if (t != null && t.startsWith(aPrefix)) {
        lv.performItemClick(v, i, i);
        Idle();
        return;
      }
    }
    fail("no item " + aPrefix + " in " + Items());
  }

  protected void LongClickItem(String aPrefix) {
    ListView lv = TopList();
    for (int i = 0; i < lv.getAdapter().getCount(); i++) {
      View v = lv.getAdapter().getView(i, null, lv);
      if (aPrefix.equals(ItemText(v))) {
        lv.getOnItemLongClickListener().onItemLongClick(lv, v, i, i);
        Idle();
        return;
      }
    }
    fail("no item " + aPrefix + " in " + Items());
  }

  private ListView TopList() {
    ArrayList<View> found = Views(Root(), false, v -> v instanceof ListView);
    if (found.isEmpty())
      fail("no list shown");
    return (ListView) found.get(found.size() - 1);
  }

  /** Taps the item aTitle on the panel of the top screen. */
  protected void PanelItem(int aTitle) {
    ClickPanelItem(Root(), S(aTitle));
  }

  /** The text of a list item: that of its first text view, shown or not. */
  protected static String ItemText(View aView) {
    return FirstText(aView, v -> v instanceof TextView);
  }

  protected String Clip() {
    ClipboardManager cm = (ClipboardManager) iActivity.getSystemService(Context.CLIPBOARD_SERVICE);
    return cm.getPrimaryClip().getItemAt(0).getText().toString();
  }

  /** The intent last sent to another app, taken out of the chooser if there is one. */
  protected Intent Sent() {
    Intent in = shadowOf(iActivity).getNextStartedActivity();
    if (in != null && Intent.ACTION_CHOOSER.equals(in.getAction()))
      in = in.getParcelableExtra(Intent.EXTRA_INTENT);
    return in;
  }
}
