/*
 * Drives the Controls settings screen with Robolectric. It binds commands to the volume-down key
 * and to one tap zone, then checks that closing the settings is refused while nothing opens the
 * menu. After closing, it presses the key and taps the zone in the reader and reads the results
 * from ZXApp.Config(). _Press must come right after the Add row, because the key pressed there
 * becomes the key being bound. _Commands then fills the command chooser that opens for it.
 */
package ru.caldenor.zxreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;

import CaldeNor.ZXReader.R;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

/** A key and a tap zone get their commands in Controls, and the reader runs them. */
public class ZXControlsSettingsTest extends ZXSettingsTestBase {

  /** In the shown command chooser, picks the reading-mode command of each press kind given. */
  private void _Commands(int... aCmdNames) {
    // Spinners are matched to the list's children by position, so aCmdNames[i] goes to the i-th
    // row. Only rows that are currently laid out can be reached.
    ListView lv = Find(Top(), ListView.class);
    for (int i = 0; i < aCmdNames.length; i++)
      Choose(Find(lv.getChildAt(i), Spinner.class), S(aCmdNames[i]));
    // Back leaves the chooser, so the next Row or Choose call acts on the screen below it.
    Back();
  }

  private void _Press(int aCode, boolean aLong) {
    Key(aCode, KeyEvent.ACTION_DOWN, 0);
    // A long press is sent as an extra ACTION_DOWN, with 1 as the third argument, between the
    // first down and the up.
    if (aLong)
      Key(aCode, KeyEvent.ACTION_DOWN, 1);
    Key(aCode, KeyEvent.ACTION_UP, 0);
  }

  private void _Wait(int aMs) {
    // Advances the paused main looper's clock by aMs and runs the tasks that fall due in that
    // span, so delayed posts fire.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(aMs));
  }

  @Test
  public void KeyAndZoneCommandsSetInControlsRunInTheReader() throws Exception {
    StartWithBookE();
    OpenSettings(R.string.controls);
    Row(S(R.string.keys));
    Row(S(R.string.add));
    _Press(KeyEvent.KEYCODE_VOLUME_DOWN, false);
    _Commands(R.string.font_up, R.string.toggle_infobar, R.string.next_profile);
    Row("..");
    Row(S(R.string.zones));
    // Two columns and three rows, which is the 2x3 grid the tap further down aims at.
    Choose(S(R.string.active_zones_horizontal), "2");
    Choose(S(R.string.active_zones_vertical), "3");
    Choose(S(R.string.action_by_long_tap), S(R.string.command));
    ((TableRow) Find(Top(), TableLayout.class).getChildAt(2)).getChildAt(1).performClick();
    Idle();
    // The zone gets a tap command and a long-tap command. The asserts further down show font_down
    // on a tap and prev_profile on a hold.
    _Commands(R.string.font_down, R.string.prev_profile);
    PanelClick(S(R.string.close));
    assertTrue(ZXApp.IsTopWindowReader());

    ZXIConfigProvider c = ZXApp.Config();
    int size = c.StyleFontSizeDPI(null);
    _Press(KeyEvent.KEYCODE_VOLUME_DOWN, false);
    // The single-press font change is only checked after this wait. The two presses just below
    // come with no wait and leave the font as it was, running next_profile instead.
    _Wait(400);
    assertEquals(size + 1, c.StyleFontSizeDPI(null));
    _Press(KeyEvent.KEYCODE_VOLUME_DOWN, true);
    assertFalse(c.ShowInfobar());
    _Press(KeyEvent.KEYCODE_VOLUME_DOWN, false);
    _Press(KeyEvent.KEYCODE_VOLUME_DOWN, false);
    assertEquals(S(R.string.night), c.CurrentLightProfileName());
    assertEquals(size + 1, c.StyleFontSizeDPI(null));

    // The bottom right of a 2x3 grid, in the reader's view.
    View reader = ZXApp.ReaderView().View();
    int[] at = new int[2];
    reader.getLocationInWindow(at);
    // Integer arithmetic is done before the offset is added. For example, a width of 800 gives
    // 600, the middle of the right column, and a height of 600 gives 500, the middle of the bottom
    // row.
    float x = at[0] + reader.getWidth() * 3 / 4, y = at[1] + reader.getHeight() * 5 / 6;
    Tap(Root(), x, y);
    // The tap runs font_down, undoing the font_up from the key press.
    assertEquals(size, c.StyleFontSizeDPI(null));
    Touch(Root(), MotionEvent.ACTION_DOWN, x, y);
    // Holding for 1000 ms makes this a long tap, which switches the profile back to day.
    _Wait(1000);
    Touch(Root(), MotionEvent.ACTION_UP, x, y);
    assertEquals(S(R.string.day), c.CurrentLightProfileName());
    assertEquals(size, c.StyleFontSizeDPI(null));
  }

  @Test
  public void SettingsStayOpenUntilTheMenuCanBeReached() throws Exception {
    StartWithBookE();
    OpenSettings(R.string.controls);
    Row(S(R.string.keys));
    Row(S(R.string.add));
    // Binding Menu to next_page is what leaves the menu with no way to be opened.
    _Press(KeyEvent.KEYCODE_MENU, false);
    _Commands(R.string.next_page);
    PanelClick(S(R.string.close));
    // The refusal keeps the settings open and shows menu_impossible, which Back dismisses.
    assertEquals(S(R.string.menu_impossible), Text(Find(Top(), TextView.class)));
    Back();
    // A zone that opens the menu on a tap makes it reachable again.
    Row("..");
    Row(S(R.string.zones));
    Choose(S(R.string.action_by_tap), S(R.string.command));
    ((TableRow) Find(Top(), TableLayout.class).getChildAt(0)).getChildAt(0).performClick();
    Idle();
    _Commands(R.string.show_menu);
    PanelClick(S(R.string.close));
    // With a tap zone that opens the menu, closing now reaches the reader.
    assertTrue(ZXApp.IsTopWindowReader());
  }

  @Test
  public void AKeyWithoutAShortPressCommandDoesNotReachTheMenu() throws Exception {
    StartWithBookE();
    OpenSettings(R.string.controls);
    Row(S(R.string.keys));
    Row(S(R.string.add));
    _Press(KeyEvent.KEYCODE_VOLUME_DOWN, false);
    // Only the second row gets a command, leaving the first row's command unset. Per the test's
    // name, the first row is the short-press one.
    Choose(Find(Find(Top(), ListView.class).getChildAt(1), Spinner.class), S(R.string.font_up));
    Back();
    Row(S(R.string.add));
    _Press(KeyEvent.KEYCODE_MENU, false);
    _Commands(R.string.next_page);
    PanelClick(S(R.string.close));
    // A key with only this command still doesn't count as a way to the menu.
    assertEquals(S(R.string.menu_impossible), Text(Find(Top(), TextView.class)));
  }
}
