package ru.caldenor.zxreader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.robolectric.annotation.Config;

import CaldeNor.ZXReader.R;
import ru.caldenor.zxreader.CommonClasses.IZXTextViewCommon;
import ru.caldenor.zxreader.CommonClasses.ZXLabel;
import ru.caldenor.zxreader.ZXConfigView.ZXAllSettingsView;
import ru.caldenor.zxreader.ZXInterfaces.ZXIInterfaceConfigApplier;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

/**
 * What the settings tests share: a tall screen, so that a settings level shows all its rows; a
 * font of the user's own beside the system fonts in the fonts folder; finding and clicking rows,
 * panel items and dialog buttons of the shown view.
 */
@Config(qualifiers = "w360dp-h1400dp")
public abstract class ZXSettingsTestBase extends ZXAppTestBase {
  /** The font family of fonts/AndroidClock.ttf. */
  protected static final String FONT = "AndroidClock1000002012";

  /** A book, a font in <sdcard>fonts/, then the program's start with the book. */
  protected void StartWithBookE() throws Exception {
    File book = ZXTestBooks.Fb2E(new File(ZXTestBooks.Folder("books"), "a.fb2"), "Alpha", "Ivanov", "prose", 3, 5);
    CopyFontE("AndroidClock.ttf");
    StartE(book.getAbsolutePath());
    WaitFor(() -> ZXApp.Reader().Parser() != null);
    // The font list is kept for the process; an earlier test's list names other folders.
    ZXFontManager.GetAllFamilies(true, ZXApp.Config());
  }

  /** Lets the posted work finish, exits the program as ZXApp does and starts it again. */
  protected void RestartE() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    try {
      ExitApp();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    StartE(null);
    WaitFor(() -> ZXApp.Reader().Parser() != null);
  }

  protected <T extends View> T Find(View aRoot, Class<T> aClass) {
    ArrayList<View> found = Views(aRoot, false, aClass::isInstance);
    if (found.isEmpty())
      fail("no " + aClass.getSimpleName());
    return aClass.cast(found.get(0));
  }

  protected View FindText(String aText) {
    return FindText(Top(), aText);
  }

  protected View FindText(View aRoot, String aText) {
    ArrayList<View> found = Views(aRoot, false, v -> aText.equals(Text(v)));
    return found.isEmpty() ? null : found.get(0);
  }

  /** Taps the row (or list item) of the top view that shows aText. */
  protected void Row(String aText) {
    View v = FindText(aText);
    if (v == null)
      fail("no row " + aText);
    Tap(v);
  }

  /** The settings row whose caption is aCaption. */
  protected ViewGroup RowView(String aCaption) {
    View v = FindText(aCaption);
    if (v == null)
      fail("no row " + aCaption);
    while (!(v instanceof ZXIInterfaceConfigApplier.ZXListItemBase))
      v = (View) v.getParent();
    return (ViewGroup) v;
  }

  /** Taps the item of the top view's panel whose title (shown or not) is aTitle. */
  protected void PanelClick(String aTitle) {
    ArrayList<View> found = Views(Top(), false, v -> v instanceof ViewGroup && v.hasOnClickListeners() && _HasTitle((ViewGroup) v, aTitle));
    if (found.isEmpty())
      fail("no panel item " + aTitle);
    found.get(0).performClick();
    Idle();
  }

  private static boolean _HasTitle(ViewGroup aItem, String aTitle) {
    for (int i = 0; i < aItem.getChildCount(); i++)
      if (aItem.getChildAt(i) instanceof IZXTextViewCommon && aTitle.equals(Text(aItem.getChildAt(i))))
        return true;
    return false;
  }

  /**
   * Opens Settings from the reader's panel (unless shown), then the partition whose panel item is
   * aPartition, at its top level (the settings reopen where they were left).
   */
  protected void OpenSettings(int aPartition) {
    if (!(Top() instanceof ZXAllSettingsView))
      PanelClick(S(R.string.settings));
    PanelClick(S(aPartition));
    while (Text(Find(Find(Top(), ZXWindowTitleBar.class), ZXLabel.class)).contains("/"))
      PanelClick(S(R.string.to_parent));
  }

  /** Types aText into the first edit field of the top view. */
  protected void Type(String aText) {
    Find(Top(), EditText.class).setText(aText);
    Idle();
  }

  /** Types aText into the input dialog and applies it. */
  protected void Input(String aText) {
    Type(aText);
    Row(S(R.string.apply));
  }

  /** Picks the item showing aItem in the spinner's drop-down list. */
  /** The texts of aSpinner's drop-down items. */
  protected ArrayList<String> Items(Spinner aSpinner) {
    FrameLayout parent = new FrameLayout(iActivity);
    ArrayList<String> ret = new ArrayList<>();
    for (int i = 0; i < aSpinner.getAdapter().getCount(); i++)
      ret.add(FirstText(aSpinner.getAdapter().getDropDownView(i, null, parent), v -> true));
    return ret;
  }

  protected void Choose(Spinner aSpinner, String aItem) {
    int i = Items(aSpinner).indexOf(aItem);
    if (i < 0)
      fail("no item " + aItem);
    aSpinner.setSelection(i);
    Idle();
  }

  /** Picks aItem in the spinner of the row aCaption. */
  protected void Choose(String aCaption, String aItem) {
    Choose(Find(RowView(aCaption), Spinner.class), aItem);
  }

  protected void Key(int aCode, int aAction, int aRepeat) {
    long t = SystemClock.uptimeMillis();
    iActivity.dispatchKeyEvent(new KeyEvent(t, t, aAction, aCode, aRepeat));
    Idle();
  }

  protected void Touch(View aView, int aAction, float aX, float aY) {
    long t = SystemClock.uptimeMillis();
    MotionEvent ev = MotionEvent.obtain(t, t, aAction, aX, aY, 0);
    aView.dispatchTouchEvent(ev);
    ev.recycle();
  }

  protected void Tap(View aView, float aX, float aY) {
    Touch(aView, MotionEvent.ACTION_DOWN, aX, aY);
    Touch(aView, MotionEvent.ACTION_UP, aX, aY);
    Idle();
  }
}
