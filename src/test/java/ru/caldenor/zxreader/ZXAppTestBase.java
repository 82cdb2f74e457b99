package ru.caldenor.zxreader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.Permission;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.StorageVolumeBuilder;
import sun.misc.Unsafe;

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

  /** The device's shared storage, listed as a mounted volume as a device's storage manager does. */
  @Before
  public void MountStorage() {
    File ext = Environment.getExternalStorageDirectory();
    ext.mkdirs();
    StorageManager sm = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
    shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("primary", ext, "Internal storage",
        Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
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
      shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(req.requestedPermissions);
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

  /** The shown view whose text is aText, the last one drawn on top. */
  protected View Find(String aText) {
    ArrayList<View> found = new ArrayList<>();
    _Find(Root(), aText, found);
    return found.isEmpty() ? null : found.get(found.size() - 1);
  }

  private void _Find(View aView, String aText, ArrayList<View> aFound) {
    if (aView.getVisibility() != View.VISIBLE)
      return;
    if (aView instanceof TextView && aText.equals(((TextView) aView).getText().toString()))
      aFound.add(aView);
    if (aView instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) aView).getChildCount(); i++)
        _Find(((ViewGroup) aView).getChildAt(i), aText, aFound);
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
    ArrayList<View> lists = new ArrayList<>();
    _FindLists(TopView(), lists);
    for (View l : lists)
      for (int i = 0; v == null && i < ((AbsListView) l).getCount(); i++) {
        ((AbsListView) l).setSelection(i);
        shadowOf(Looper.getMainLooper()).idle();
        v = Find(aText);
      }
    if (v == null)
      fail("no view " + aText);
    return v;
  }

  private void _FindLists(View aView, ArrayList<View> aFound) {
    if (aView.getVisibility() != View.VISIBLE)
      return;
    if (aView instanceof AbsListView)
      aFound.add(aView);
    else if (aView instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) aView).getChildCount(); i++)
        _FindLists(((ViewGroup) aView).getChildAt(i), aFound);
  }

  /** A tap on aView reaches its nearest clickable parent, or the list it is a row of. */
  protected void Tap(View aView) {
    View v = aView;
    while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView))
      v = (View) v.getParent();
    if (!v.isClickable() && v.getParent() instanceof AdapterView) {
      AdapterView<?> list = (AdapterView<?>) v.getParent();
      int pos = list.getPositionForView(v);
      list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
    } else
      v.performClick();
    Idle();
  }

  /** The container of the view on top of ZXApp's view stack. */
  protected View TopView() throws Exception {
    Field f = ZXApp.class.getDeclaredField("iView2s");
    f.setAccessible(true);
    ArrayList<?> views = (ArrayList<?>) f.get(null);
    Object top = views.get(views.size() - 1);
    Field c = top.getClass().getDeclaredField("Container");
    c.setAccessible(true);
    return (View) c.get(top);
  }

  /** Taps the panel item (toolbar button) with the id aID of the view on top. */
  protected void ClickPanelItem(int aID) throws Exception {
    ArrayList<View> found = new ArrayList<>();
    _FindPanelItems(TopView(), found);
    for (View v : found) {
      java.lang.reflect.Method id = v.getClass().getDeclaredMethod("ID");
      id.setAccessible(true);
      if (((Byte) id.invoke(v)) == aID) {
        v.performClick();
        Idle();
        return;
      }
    }
    fail("no panel item " + aID);
  }

  private void _FindPanelItems(View aView, ArrayList<View> aFound) {
    if (aView.getVisibility() != View.VISIBLE)
      return;
    if (aView.getClass().getSimpleName().equals("ZXDockablePanelItemView"))
      aFound.add(aView);
    if (aView instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) aView).getChildCount(); i++)
        _FindPanelItems(((ViewGroup) aView).getChildAt(i), aFound);
  }

  @After
  public void ExitApp() throws Exception {
    if (ZXApp.Context != null) {
      SecurityManager sm = new SecurityManager() {
        @Override public void checkPermission(Permission perm) { }
        @Override public void checkExit(int status) { throw new SecurityException("exit"); }
      };
      System.setSecurityManager(sm);
      try {
        ZXApp.Exit();
      } catch (SecurityException e) {
      } finally {
        System.setSecurityManager(null);
      }
    }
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
