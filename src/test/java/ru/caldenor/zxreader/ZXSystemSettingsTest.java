/*
 * Drives the System settings screen through a series of option changes, checks the effect of each
 * one in the running app, and then checks after RestartE that the config provider reports the same
 * values. A local HttpServer takes the place of the proxy and records each request URI it
 * receives. That makes the proxy setting testable: a request to an .invalid host can only be
 * answered if it went through the proxy. The server is stopped in the finally block whether the
 * test passes or fails.
 */
package ru.caldenor.zxreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

import CaldeNor.ZXReader.R;
import ru.caldenor.zxreader.ZXCommon.ZXBool;
import ru.caldenor.zxreader.ZXCommon.ZXLong;
import ru.caldenor.zxreader.ZXCommon.ZXString;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

/** The System options, each applied at once and kept by the next start. */
public class ZXSystemSettingsTest extends ZXSettingsTestBase {

  @Test
  public void SystemOptionsAreAppliedAndSaved() throws Exception {
    // A proxy on this machine: it answers every request and notes the URL asked for.
    ArrayList<String> asked = new ArrayList<>();
    // Binding to port 0 lets the system pick a free port. The port is read back through getAddress
    // both when typing the proxy field and when checking the saved value.
    HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    proxy.createContext("/", ex -> {
      asked.add(ex.getRequestURI().toString());
      // The declared length of 2 matches the two bytes of "ok". The stream read further down
      // expects 'o' as its first byte.
      ex.sendResponseHeaders(200, 2);
      ex.getResponseBody().write("ok".getBytes());
      ex.close();
    });
    proxy.start();
    try {
      StartWithBookE();
      // Before any option changes, the downloader reports no error. That makes the later "No
      // connection" error attributable to the only-Wi-Fi choice.
      assertNull(ZXApp.Downloader().Error());
      OpenSettings(R.string.system);
      Choose(S(R.string.orientation), S(R.string.landscape));
      Choose(S(R.string.backlight), S(R.string.three_minutes));
      Choose(S(R.string.downloading_network_type), S(R.string.only_wifi));
      ViewGroup row = RowView(S(R.string.opds_proxy));
      // The row's checkbox turns the proxy on before its address is typed into the row's text
      // field.
      Find(row, CheckBox.class).performClick();
      Find(row, EditText.class).setText("127.0.0.1:" + proxy.getAddress().getPort());
      Find(RowView(S(R.string.vibro)), CheckBox.class).performClick();
      Choose(S(R.string.dictionary), "Fora Dictionary");
      Choose(S(R.string.sliding_menu_pos), S(R.string.right));
      Choose(S(R.string.menu_type), S(R.string.grid));
      // Back goes up to the partition chooser, then closes the settings.
      iActivity.onBackPressed();
      Back();
      assertTrue(ZXApp.IsTopWindowReader());

      assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, iActivity.getRequestedOrientation());
      assertEquals("No connection", ZXApp.Downloader().Error().getMessage());
      // The .invalid domain never resolves, so the 'o' read here and the URI recorded by the proxy
      // can only come from the proxy.
      try (InputStream in = ZXApp.Network().OpenHttpConnectionE("http://zx.invalid/catalog", null, null, new ZXString(""), new ZXLong(0))) {
        assertEquals('o', in.read());
      }
      assertEquals("http://zx.invalid/catalog", asked.get(0));
      DrawerLayout drawer = Find(Top(), DrawerLayout.class);
      // With the menu on the right, the left drawer stays locked closed and the right drawer is
      // free to open.
      assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.LEFT));
      assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.RIGHT));
      Tap(Root(), 100, 300);
      // With vibration switched on, the tap on the root view must start a vibration. The shadow
      // reports its length.
      assertEquals(70, shadowOf((Vibrator) iActivity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
      // 170 s is still inside the chosen three-minute (180 s) backlight time, and 170 + 20 = 190 s
      // is past it. So the wake lock must be held after the first wait and released after the
      // second.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(170));
      assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
      assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
      // A full press of the Menu key, down then up, must open the menu as a grid because the grid
      // menu type was chosen.
      Key(KeyEvent.KEYCODE_MENU, KeyEvent.ACTION_DOWN, 0);
      Key(KeyEvent.KEYCODE_MENU, KeyEvent.ACTION_UP, 0);
      assertNotNull(Find(Top(), GridView.class));
      iActivity.onBackPressed();
      // Translating a word must start the chosen dictionary's activity with that word in the
      // "query" extra.
      ZXApp.TranslateManager().Translate("Alpha");
      Intent dict = shadowOf(iActivity).getNextStartedActivity();
      assertEquals("com.ngc.fora", dict.getComponent().getPackageName());
      assertEquals("Alpha", dict.getStringExtra("query"));

      RestartE();
      assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, iActivity.getRequestedOrientation());
      ZXIConfigProvider c = ZXApp.Config();
      // After the restart the config returns list choices as numbers: 2 here for the three-minute
      // backlight, and likewise below for the right-side menu and the grid menu.
      assertEquals(2, c.BacklightDuration());
      assertTrue(c.DownloaderOnlyWIFI());
      // OpdsProxy sets the passed flag as an out-value. Starting it at false means a true
      // afterwards proves the checkbox state was saved.
      ZXBool on = new ZXBool(false);
      assertEquals("127.0.0.1:" + proxy.getAddress().getPort(), c.OpdsProxy(on));
      assertTrue(on.Val);
      assertTrue(c.Vibro());
      assertEquals("Fora Dictionary", c.Dictionary());
      assertEquals(2, c.SlidingMenuPos());
      assertEquals(2, c.MenuType());
    } finally {
      proxy.stop(0);
    }
  }
}
