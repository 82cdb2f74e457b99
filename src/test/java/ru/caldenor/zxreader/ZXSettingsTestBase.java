package ru.caldenor.zxreader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.Predicate;

import org.robolectric.annotation.Config;

import CaldeNor.ZXReader.R;
import ru.caldenor.zxreader.CommonClasses.IZXTextViewCommon;
import ru.caldenor.zxreader.CommonClasses.ZXLabel;
import ru.caldenor.zxreader.ZXConfigView.ZXAllSettingsView;
import ru.caldenor.zxreader.ZXInterfaces.ZXIInterfaceConfigApplier;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

/**
 * What the settings tests share: a tall screen, so that a settings level shows all its rows; a
 * font in the user's fonts folder (a device has one); finding and clicking rows, panel items and
 * dialog buttons of the shown view.
 */
@Config(qualifiers = "w360dp-h1400dp")
public abstract class ZXSettingsTestBase extends ZXAppTestBase {
  /** The font family of fonts/AndroidClock.ttf. */
  protected static final String FONT = "AndroidClock1000002012";

  /** A book, a font in <sdcard>fonts/, then the program's start with the book. */
  protected void StartWithBookE() throws Exception {
    File book = ZXTestBooks.Fb2E(new File(ZXTestBooks.Folder("books"), "a.fb2"), "Alpha", "Ivanov", "prose", 3, 5);
    try (InputStream in = getClass().getClassLoader().getResourceAsStream("fonts/AndroidClock.ttf")) {
      Files.copy(in, new File(ZXTestBooks.Folder("fonts"), "AndroidClock.ttf").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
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

  /** Runs aAction where the program may end its process (System.exit), which a test must outlive. */
  protected void NoExit(Runnable aAction) {
    SecurityManager sm = new SecurityManager() {
      @Override public void checkPermission(Permission aPerm) { }
      @Override public void checkExit(int aStatus) { throw new SecurityException("exit"); }
    };
    System.setSecurityManager(sm);
    try {
      aAction.run();
    } catch (SecurityException e) {
    } finally {
      System.setSecurityManager(null);
    }
  }

  protected static String S(int aId) {
    return ZXApp.Strings().Get(aId);
  }

  protected static String Text(View aView) {
    if (aView instanceof TextView)
      return ((TextView) aView).getText().toString();
    if (aView instanceof IZXTextViewCommon)
      return ((IZXTextViewCommon) aView).Text();
    return null;
  }

  /** The view shown on top of ZXApp's stack. */
  protected View Top() {
    ViewGroup frame = (ViewGroup) ((ViewGroup) Root().findViewById(android.R.id.content)).getChildAt(0);
    return frame.getChildAt(frame.getChildCount() - 1);
  }

  protected <T extends View> T Find(View aRoot, Class<T> aClass) {
    ArrayList<View> found = new ArrayList<>();
    _Find(aRoot, v -> aClass.isInstance(v), found, false);
    if (found.isEmpty())
      fail("no " + aClass.getSimpleName());
    return aClass.cast(found.get(0));
  }

  protected View FindText(String aText) {
    return FindText(Top(), aText);
  }

  protected View FindText(View aRoot, String aText) {
    ArrayList<View> found = new ArrayList<>();
    _Find(aRoot, v -> aText.equals(Text(v)), found, false);
    return found.isEmpty() ? null : found.get(0);
  }

  private void _Find(View aView, Predicate<View> aIs, ArrayList<View> aFound, boolean aHidden) {
    if (aView.getVisibility() != View.VISIBLE && !aHidden)
      return;
    if (aIs.test(aView))
      aFound.add(aView);
    if (aView instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) aView).getChildCount(); i++)
        _Find(((ViewGroup) aView).getChildAt(i), aIs, aFound, aHidden);
  }

  /** Taps the row (or list item) of the top view that shows aText. */
  protected void Row(String aText) {
    View v = FindText(aText);
    if (v == null)
      fail("no row " + aText);
    while (!v.isClickable() && !(v.getParent() instanceof AdapterView))
      v = (View) v.getParent();
    if (v.isClickable())
      v.performClick();
    else {
      AdapterView<?> lv = (AdapterView<?>) v.getParent();
      int pos = lv.getPositionForView(v);
      lv.performItemClick(v, pos, pos);
    }
    Idle();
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
    ArrayList<View> found = new ArrayList<>();
    _Find(Top(), v -> v instanceof ViewGroup && v.hasOnClickListeners() && _HasTitle((ViewGroup) v, aTitle), found, false);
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
  protected void Choose(Spinner aSpinner, String aItem) {
    FrameLayout parent = new FrameLayout(iActivity);
    for (int i = 0; i < aSpinner.getAdapter().getCount(); i++) {
      ArrayList<View> found = new ArrayList<>();
      _Find(aSpinner.getAdapter().getDropDownView(i, null, parent), v -> aItem.equals(Text(v)), found, true);
      if (!found.isEmpty()) {
        aSpinner.setSelection(i);
        Idle();
        return;
      }
    }
    fail("no item " + aItem);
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
