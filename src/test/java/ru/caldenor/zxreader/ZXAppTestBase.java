package ru.caldenor.zxreader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.Permission;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import ru.caldenor.zxreader.ZXReader2.ZXApp;

/**
 * Starts the program as its user does: the launcher activity, the storage permission granted in
 * its dialog, then ZXApp's background initialisation. ZXApp keeps its parts in static fields that
 * outlive a test, so each test ends with the program's own Exit and the fields cleared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ZXAppTestBase {
  protected ZXReaderActivity iActivity;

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
    v.performClick();
    Idle();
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
