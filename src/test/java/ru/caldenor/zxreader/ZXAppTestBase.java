package ru.caldenor.zxreader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.StorageVolumeBuilder;
import sun.misc.Unsafe;

import ru.caldenor.zxreader.CommonClasses.IZXTextViewCommon;
import ru.caldenor.zxreader.ZXDownloaderDB.ZXDownloaderDB;
import ru.caldenor.zxreader.ZXLibraryDB.ZXLibraryDB2;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

/**
 * Starts the program as its user does: the launcher activity, the storage permission granted in
 * its dialog, then ZXApp's background initialisation. ZXApp keeps its parts in static fields that
 * outlive a test, so each test ends with the program's own Exit and the fields cleared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ZXAppTestBase {
  protected ZXReaderActivity iActivity;

  /**
   * The device's shared storage, listed as a mounted volume as a device's storage manager does,
   * and the system fonts a device has. The host has none in /system/fonts/, so they go to the
   * fonts folder the program also reads, <sdcard>fonts/: copies of the Android fonts on the
   * class path.
   */
  @Before
  public void MountStorage() throws Exception {
    File ext = Environment.getExternalStorageDirectory();
    ext.mkdirs();
    StorageManager sm = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
    shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("primary", ext, "Internal storage",
        Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
    for (String f : SYSTEM_FONTS)
      CopyFontE(f);
  }

  private static final String[] SYSTEM_FONTS = {"DroidSans.ttf", "DroidSans-Bold.ttf", "DroidSansMono.ttf",
      "NotoSerif-Regular.ttf", "NotoSerif-Bold.ttf", "NotoSerif-Italic.ttf", "NotoSerif-BoldItalic.ttf"};

  /** Copies the font aName of the class path's fonts/ to <sdcard>fonts/. */
  protected void CopyFontE(String aName) throws Exception {
    try (InputStream in = getClass().getClassLoader().getResourceAsStream("fonts/" + aName)) {
      Files.copy(in, new File(ZXTestBooks.Folder("fonts"), aName).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /**
   * The databases take their file names from the data root when their classes are first used,
   * and under Robolectric those classes outlive the test that first used them. A test starts as
   * on a fresh device: with no database files.
   */
  @Before
  public void NoDatabases() throws Exception {
    Field uf = Unsafe.class.getDeclaredField("theUnsafe");
    uf.setAccessible(true);
    Unsafe u = (Unsafe) uf.get(null);
    for (Class<?> c : new Class<?>[] {ZXLibraryDB2.class, ZXDownloaderDB.class}) {
      if (u.shouldBeInitialized(c))
        continue;
      Field f = c.getDeclaredField("DATABASE_NAME");
      f.setAccessible(true);
      File db = new File((String) f.get(null));
      new File(db.getPath() + "-journal").delete();
      db.delete();
      db.getParentFile().mkdirs();
    }
  }

  protected ZXReaderActivity StartE(String aBook) {
    Intent intent = aBook == null ? new Intent(Intent.ACTION_MAIN)
        : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(aBook)));
    iActivity = Robolectric.buildActivity(ZXReaderActivity.class, intent).setup().get();
    ShadowActivity.PermissionsRequest req = shadowOf(iActivity).getLastRequestedPermission();
    if (req != null) {
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(req.requestedPermissions);
      int[] res = new int[req.requestedPermissions.length];
      java.util.Arrays.fill(res, PackageManager.PERMISSION_GRANTED);
      iActivity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, res);
    }
    WaitFor(() -> ZXApp.Reader() != null);
    Idle();
    return iActivity;
  }

  /** Runs the main looper and the background tasks until aCond holds. */
  protected void WaitFor(BooleanSupplier aCond) {
    long end = System.currentTimeMillis() + 30000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (aCond.getAsBoolean())
        return;
      if (System.currentTimeMillis() > end)
        fail("timed out");
      try { Thread.sleep(10); } catch (InterruptedException e) { }
    }
  }

  /** Lets posted work and short background tasks finish. */
  protected void Idle() {
    for (int i = 0; i < 20; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      try { Thread.sleep(10); } catch (InterruptedException e) { }
    }
  }

  protected View Root() {
    return iActivity.getWindow().getDecorView();
  }

  /** The program's string aID, in its current language. */
  protected static String S(int aID) {
    return ZXApp.Strings().Get(aID);
  }

  /** The text aView shows: a text view's or a program label's; null for other views. */
  protected static String Text(View aView) {
    if (aView instanceof IZXTextViewCommon)
      return ((IZXTextViewCommon) aView).Text();
    return aView instanceof TextView ? ((TextView) aView).getText().toString() : null;
  }

  /**
   * Adds to aFound each view of aView's tree that aIs accepts, in drawing order. A view that aLooks
   * rejects is passed over with all of its tree.
   */
  protected static void Collect(View aView, Predicate<View> aLooks, Predicate<View> aIs, ArrayList<View> aFound) {
    if (!aLooks.test(aView))
      return;
    if (aIs.test(aView))
      aFound.add(aView);
    if (aView instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) aView).getChildCount(); i++)
        Collect(((ViewGroup) aView).getChildAt(i), aLooks, aIs, aFound);
  }

  /**
   * The views of aRoot's tree that aIs accepts, in drawing order: the shown ones, those that are
   * not VISIBLE or lie in such a view too when aHidden.
   */
  protected static ArrayList<View> Views(View aRoot, boolean aHidden, Predicate<View> aIs) {
    ArrayList<View> ret = new ArrayList<>();
    Collect(aRoot, v -> aHidden || v.getVisibility() == View.VISIBLE, aIs, ret);
    return ret;
  }

  /** The first text, not null, of the views of aRoot's tree (hidden ones too) that aIs accepts. */
  protected static String FirstText(View aRoot, Predicate<View> aIs) {
    for (View v : Views(aRoot, true, aIs))
      if (Text(v) != null)
        return Text(v);
    return null;
  }

  /** The shown view whose text is aText, the last one drawn on top. */
  protected View Find(String aText) {
    ArrayList<View> found = Views(Root(), false, v -> v instanceof TextView && aText.equals(((TextView) v).getText().toString()));
    return found.isEmpty() ? null : found.get(found.size() - 1);
  }

  protected void Click(String aText) {
    View v = Find(aText);
    if (v == null)
      fail("no view " + aText);
    Tap(v);
  }

  /** Finds aText, scrolling the lists of the view on top when it is not shown yet. */
  protected View FindScrolling(String aText) throws Exception {
    View v = Find(aText);
    for (View l : Views(Top(), false, l -> l instanceof AbsListView))
      for (int i = 0; v == null && i < ((AbsListView) l).getCount(); i++) {
        ((AbsListView) l).setSelection(i);
        shadowOf(Looper.getMainLooper()).idle();
        v = Find(aText);
      }
    if (v == null)
      fail("no view " + aText);
    return v;
  }

  /** The top view's last shown view whose text is aText (aWhole) or holds it. */
  protected View Shown(String aText, boolean aWhole) {
    View ret = null;
    for (View v : Views(Top(), true, v -> true)) {
      String t = Text(v);
      if (t != null && v.isShown() && (aWhole ? t.equals(aText) : t.contains(aText)))
        ret = v;
    }
    return ret;
  }

  /** Taps the shown text aText: the row or view that takes the tap (has a click listener) gets it. */
  protected void Tap(String aText) {
    View v = Shown(aText, true);
    if (v == null)
      fail("no view " + aText);
    Tap(v, View::hasOnClickListeners, false);
  }

  /** A tap on aView reaches its nearest clickable parent, or the list it is a row of. */
  protected void Tap(View aView) {
    Tap(aView, View::isClickable, false);
  }

  /**
   * A tap (aLong: a long tap) on aView reaches its nearest parent that aTakes accepts, or else the
   * list it is a row of, as the list's item (long) click.
   */
  protected void Tap(View aView, Predicate<View> aTakes, boolean aLong) {
    View v = aView;
    while (!aTakes.test(v) && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView))
      v = (View) v.getParent();
    if (aTakes.test(v)) {
      if (aLong)
        v.performLongClick();
      else
        v.performClick();
    } else if (v.getParent() instanceof AdapterView) {
      AdapterView<?> list = (AdapterView<?>) v.getParent();
      int pos = list.getPositionForView(v);
      if (aLong)
        list.getOnItemLongClickListener().onItemLongClick(list, v, pos, list.getItemIdAtPosition(pos));
      else
        list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
    } else
      fail("nothing takes a tap on " + aView);
    Idle();
  }

  /** The container of the view on top of ZXApp's view stack: the one the user sees and touches. */
  protected View Top() {
    try {
      Field f = ZXApp.class.getDeclaredField("iView2s");
      f.setAccessible(true);
      ArrayList<?> views = (ArrayList<?>) f.get(null);
      Object top = views.get(views.size() - 1);
      Field c = top.getClass().getDeclaredField("Container");
      c.setAccessible(true);
      return (View) c.get(top);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** The shown panel items (toolbar buttons) of aRoot's tree, in drawing order. */
  protected static ArrayList<View> PanelItems(View aRoot) {
    return Views(aRoot, false, v -> v.getClass().getSimpleName().equals("ZXDockablePanelItemView"));
  }

  /** The command ID of the panel item aItem. */
  protected static int PanelID(View aItem) {
    try {
      java.lang.reflect.Method id = aItem.getClass().getDeclaredMethod("ID");
      id.setAccessible(true);
      return (Byte) id.invoke(aItem);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** The title of the panel item aItem, on one line (shown or not: a panel may show icons only). */
  protected static String PanelTitle(View aItem) {
    return Text(((ViewGroup) aItem).getChildAt(1)).replace("\r\n", " ");
  }

  /** Taps the panel item (toolbar button) with the id aID of the view on top. */
  protected void ClickPanelItem(int aID) {
    ClickPanelItem(Top(), aID);
  }

  /** Taps the first shown panel item of aRoot's tree with the id aID. */
  protected void ClickPanelItem(View aRoot, int aID) {
    for (View v : PanelItems(aRoot))
      if (PanelID(v) == aID) {
        v.performClick();
        Idle();
        return;
      }
    fail("no panel item " + aID);
  }

  /** Taps the last shown panel item of aRoot's tree titled aTitle. */
  protected void ClickPanelItem(View aRoot, String aTitle) {
    ArrayList<View> found = PanelItems(aRoot);
    found.removeIf(v -> !aTitle.equals(PanelTitle(v)));
    if (found.isEmpty())
      fail("no panel item " + aTitle);
    found.get(found.size() - 1).performClick();
    Idle();
  }

  /** Runs the reading command aCmd, as a key or a tap bound to it does. */
  protected void Cmd(int aCmd) {
    ZXApp.BookReadingCommandsExecutor().ExecuteReadingCommand((byte) aCmd);
    Idle();
  }

  /** Presses and releases the device's key aCode. */
  protected void Key(int aCode) {
    iActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, aCode));
    iActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, aCode));
    Idle();
  }

  /** Presses the device's Back key. */
  protected void Back() {
    iActivity.onBackPressed();
    Idle();
  }

  /** Runs aAction where the program may end its process (System.exit), which a test must outlive. */
  protected static void NoExit(Runnable aAction) {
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

  @After
  public void ExitApp() throws Exception {
    if (ZXApp.Context != null)
      NoExit(ZXApp::Exit);
    for (Field f : ZXApp.class.getDeclaredFields()) {
      int m = f.getModifiers();
      if (!Modifier.isStatic(m) || Modifier.isFinal(m))
        continue;
      f.setAccessible(true);
      if (f.getType() == ArrayList.class) f.set(null, new ArrayList<>());
      else if (f.getType() == int.class) f.setInt(null, -1);
      else if (f.getType() == boolean.class) f.setBoolean(null, false);
      else f.set(null, null);
    }
  }
}
