/*
 * Drives the open reader through numbered commands, touches on the page and the fast settings
 * panel. Each check is made twice: once on the values the config provider reports and once on what
 * the reader shows, which is the page text, a pixel hash, the scroll position or the window's
 * brightness and flags. Every test first calls OpenAlphaE and then works from the page it leaves.
 * The config returned by ZXApp.Config() carries state from one step to the next inside a test, so
 * the order of steps decides each expected number.
 */
package ru.caldenor.zxreader.ZXBookReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import CaldeNor.ZXReader.R;
import ru.caldenor.zxreader.ZXCommon.ZXBool;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXTestBooks;

/**
 * Auto-scroll, the quick adjustment commands and the fast settings panel, each
 * seen in the config and on the page.
 */
public class ZXReaderAdjustTest extends ZXReaderUserBase {

  private void OpenAlphaE() throws Exception {
    // The book is generated and opened, then Cmd(1) turns one page forward. This lets Cmd(2) later
    // go back a page without hitting the start of the book.
    OpenE(ZXTestBooks.Fb2E(Book("alpha.fb2"), "Alpha", "Petrov", "prose", 3, 6));
    Cmd(1);
  }

  private static ZXIConfigProvider Cfg() {
    return ZXApp.Config();
  }

  private static int FontSize() {
    // Reads element 0 of the current style. The provider may write the ZXBool it is given, as
    // FastSettingsRules shows for brightness, but that result is dropped here.
    return Cfg().StyleFontSizeDPIOrPercent(Cfg().CurrentStyleName(), (byte) 0, new ZXBool(false));
  }

  private static int Interval(byte aKey) {
    return Cfg().StyleParagraphBetweenLinesIntervalDPI(Cfg().CurrentStyleName(), aKey, new ZXBool(false));
  }

  private static int Brightness() {
    return Cfg().Brightness(new ZXBool(false));
  }

  private float Window() {
    // This is the window's own value as a fraction, so a config brightness of 49 shows as 0.49f,
    // and -1f leaves the light to the system.
    return iActivity.getWindow().getAttributes().screenBrightness;
  }

  private static View ReaderView() {
    return ZXApp.ReaderView().View();
  }

  /** A second style "Large", its text bigger. */
  private static void AddLargeStyle() {
    Cfg().AddStyle("Large");
    // A size of 14 against the 9 that Standard reports, so switching to this style always changes
    // the page text.
    Cfg().StyleFontSizeDPIOrPercent("Large", (byte) 0, (short) 14, true);
  }

  // Command 27 starts the scrolling, the zones speed it up and down, a long tap stops it.
  @Test
  public void AutoScroll() throws Exception {
    OpenAlphaE();
    // Position is "offset/vertOffset", so scrolling within a single line still counts as movement.
    String start = Position();
    Cmd(27);
    assertTrue(ZXApp.Reader().IsAutoTurning());
    Later(3000);
    assertNotEquals(start, Position());

    // Each tap changes the speed by one and toasts the new value: the top zone gives 4, then two
    // bottom taps give 5 and then 6.
    Tap(new Point(ReaderView().getWidth() / 2, 10));
    assertEquals(4, Cfg().BookScrollingAutoScrollSpeed());
    assertEquals("4", ShadowToast.getTextOfLatestToast());
    Tap(new Point(ReaderView().getWidth() / 2, ReaderView().getHeight() - 10));
    Tap(new Point(ReaderView().getWidth() / 2, ReaderView().getHeight() - 10));
    assertEquals(6, Cfg().BookScrollingAutoScrollSpeed());
    assertEquals("6", ShadowToast.getTextOfLatestToast());
    assertTrue(ZXApp.Reader().IsAutoTurning());
    String moving = Position();
    Later(1000);
    assertNotEquals(moving, Position());

    // A long tap stops the scrolling, and the position is then unchanged 3 s later.
    LongTap(new Point(ReaderView().getWidth() / 2, ReaderView().getHeight() / 2));
    assertFalse(ZXApp.Reader().IsAutoTurning());
    String stopped = Position();
    Later(3000);
    assertEquals(stopped, Position());
  }

  /** A finger put down on the reader's panel. */
  private void TouchPanel() {
    ArrayList<View> items = PanelItems(Root());
    // The window coordinates of the first panel item are made relative to the container, with 5 px
    // added so the touch lands inside the item.
    View c = ZXApp.ReaderView().ContainerView();
    int[] at = new int[2], cat = new int[2];
    items.get(0).getLocationInWindow(at);
    c.getLocationInWindow(cat);
    long t = SystemClock.uptimeMillis();
    c.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] - cat[0] + 5, at[1] - cat[1] + 5, 0));
    // CANCEL rather than UP, so the item is touched but never clicked.
    c.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_CANCEL, at[0] - cat[0] + 5, at[1] - cat[1] + 5, 0));
    Idle();
  }

  // Page turning waits (speed - 1) * 3 + 7 s a page and stops at the end by itself; a wave stopped
  // by hand goes back to the page being read; an unmapped key, a touch on the panel or another
  // setting stops it.
  @Test
  public void AutoScrollTypes() throws Exception {
    OpenAlphaE();
    Cfg().BookAutoScrollType((byte) 1);
    String page = PageText();
    Cmd(27);
    // At speed 5 the wait is (5 - 1) * 3 + 7 = 19 s, so the page is still the same at 18.5 s and
    // has turned at 19.5 s.
    Later(18500);
    assertEquals(page, PageText());
    Later(1000);
    assertNotEquals(page, PageText());
    // Stepping back by hand keeps the turning running.
    Cmd(2);
    assertEquals(page, PageText());
    assertTrue(ZXApp.Reader().IsAutoTurning());
    ZXApp.Reader().ToEnd();
    Idle();
    // After ToEnd, 20 s is more than one wait, so turning has reached the end and stopped by
    // itself.
    Later(20000);
    assertFalse(ZXApp.Reader().IsAutoTurning());

    Cmd(2);
    page = PageText();
    Cfg().BookAutoScrollType((byte) 2);
    Cmd(27);
    Later(500);
    assertTrue(ZXApp.Reader().IsAutoTurning());
    // In mode 2 a second Cmd(27) stops the wave and restores the page that was being read.
    Cmd(27);
    assertFalse(ZXApp.Reader().IsAutoTurning());
    assertEquals(page, PageText());

    Cmd(27);
    iActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
    assertFalse(ZXApp.Reader().IsAutoTurning());
    Cmd(27);
    TouchPanel();
    assertFalse(ZXApp.Reader().IsAutoTurning());
    Cmd(27);
    // Cmd(6) enlarges the font, and changing that setting stops the turning.
    Cmd(6);
    assertFalse(ZXApp.Reader().IsAutoTurning());
  }

  // Each quick command changes its setting and the page, and its pair undoes it.
  @Test
  public void QuickAdjustments() throws Exception {
    OpenAlphaE();
    String text = PageText();
    int image = PageImage();

    // Font size steps by one, from 9 to 10 and back again.
    Cmd(6);
    assertEquals(10, FontSize());
    assertNotEquals(text, PageText());
    Cmd(5);
    assertEquals(9, FontSize());
    assertEquals(text, PageText());

    Cmd(10);
    assertEquals(1, Interval((byte) 0));
    assertNotEquals(text, PageText());
    Cmd(9);
    assertEquals(0, Interval((byte) 0));
    assertEquals(text, PageText());

    // At 45 the brightness step is 4.
    Cmd(8);
    assertEquals(49, Brightness());
    assertEquals(0.49f, Window(), 0.001f);
    Cmd(7);
    assertEquals(45, Brightness());
    assertEquals(0.45f, Window(), 0.001f);

    Cmd(3);
    assertEquals("Night", Cfg().CurrentLightProfileName());
    assertNotEquals(image, PageImage());
    Cmd(30);
    assertEquals("Day", Cfg().CurrentLightProfileName());
    assertEquals(image, PageImage());

    AddLargeStyle();
    Cmd(35);
    assertEquals("Large", Cfg().CurrentStyleName());
    assertNotEquals(text, PageText());
    Cmd(36);
    assertEquals("Standard", Cfg().CurrentStyleName());
    assertEquals(text, PageText());

    Cmd(4);
    assertFalse(Cfg().ShowInfobar());
    // With the infobar hidden, its space holds more lines of text.
    assertTrue(PageText().length() > text.length());
    Cmd(4);
    assertEquals(text, PageText());

    Cmd(17);
    assertFalse(Cfg().ShowAndroidBar());
    assertTrue((iActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    Cmd(17);
    assertEquals(0, iActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

    // Cmd(28) toggles between 0 (sensor) and 1 (portrait), while Cmd(29) sets 2 (landscape).
    Cmd(28);
    assertEquals(1, Cfg().ScreenOrientation());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, iActivity.getRequestedOrientation());
    Cmd(28);
    assertEquals(0, Cfg().ScreenOrientation());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, iActivity.getRequestedOrientation());
    Cmd(29);
    assertEquals(2, Cfg().ScreenOrientation());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, iActivity.getRequestedOrientation());
  }

  /** Command aCmd from brightness aFrom (own value of the current profile). */
  private int BrightnessAfter(int aFrom, int aCmd) {
    // The start value is stored as the current profile's own value, so each case steps from a
    // known value whatever the earlier steps did.
    Cfg().Brightness(Cfg().CurrentLightProfileName(), aFrom, true);
    Cmd(aCmd);
    return Brightness();
  }

  // Brightness steps by 4, by 2 below 33 and by 1 below 25, within -25..100 and snapped to the
  // allowed values, where the gap below the minimum leads into the dimmed colours; profiles and
  // styles wrap; the interval moves every element but 10; the page's edges drag font size and
  // brightness.
  @Test
  public void QuickCommandRules() throws Exception {
    OpenAlphaE();
    // 98 + 4 would be 102, so it is clamped to 100. 30 is below 33, so it steps by 2 to 32. 24 is
    // below 25, so it steps by 1 to 23.
    assertEquals(100, BrightnessAfter(98, 8));
    assertEquals(32, BrightnessAfter(30, 8));
    assertEquals(23, BrightnessAfter(24, 7));
    int lit = PageImage();
    // Going down from 6 lands on -1, not 5. The window stays at 0.06, and the dimming shows only
    // in the page colours.
    assertEquals(-1, BrightnessAfter(6, 7));
    assertEquals(0.06f, Window(), 0.001f);
    assertNotEquals(lit, PageImage());
    assertEquals(6, BrightnessAfter(-1, 8));
    // -25 is the floor, so stepping down leaves it unchanged.
    assertEquals(-25, BrightnessAfter(-25, 7));

    // Cmd(30) from Day wraps round to Night, and Cmd(3) from Night wraps round to Day.
    Cmd(30);
    assertEquals("Night", Cfg().CurrentLightProfileName());
    Cmd(3);
    assertEquals("Day", Cfg().CurrentLightProfileName());
    AddLargeStyle();
    Cmd(36);
    assertEquals("Large", Cfg().CurrentStyleName());
    Cmd(36);
    assertEquals("Standard", Cfg().CurrentStyleName());

    int[] before = new int[15];
    for (byte k = 0; k < 15; k++)
      before[k] = Interval(k);
    Cmd(10);
    for (byte k = 0; k < 15; k++)
      assertEquals("element " + k, before[k] + (k == 10 ? 0 : 1), Interval(k));
    // Restores the intervals so the drags below start from the same layout.
    Cmd(9);

    int font = FontSize();
    // A drag from near the bottom to the top along the left edge enlarges the font; the same drag
    // along the right edge raises brightness.
    Drag(2, ReaderView().getHeight() - 20, 20);
    assertTrue(FontSize() > font);
    int bright = Brightness();
    Drag(ReaderView().getWidth() - 2, ReaderView().getHeight() - 20, 20);
    assertTrue(Brightness() > bright);

    Cmd(99);
    assertTrue(Find("Not implement yet") != null);
  }

  /** Picks the value aSteps places on in the combo box captioned aCaption. */
  private void Pick(int aCaption, int aSteps) {
    // The spinner sits under the same parent as its caption. Each item of the list is one step of
    // the setting.
    ArrayList<View> found = Views((View) Find(S(aCaption)).getParent(), false, v -> v instanceof Spinner);
    Spinner sp = (Spinner) found.get(0);
    // Moving by aSteps items relative to the current one, so the result depends on the value
    // before. For font width, 100 plus 2 steps gives 110, which is 5 a step.
    sp.setSelection(sp.getSelectedItemPosition() + aSteps);
    Idle();
  }

  /** Taps the profile or style row aName. */
  private void Row(String aName) {
    // A profile or style row is a group with one child. Its text carries a "(*) " mark when it is
    // the current one, so the mark is removed before comparing.
    ArrayList<View> found = Views(Root(), false, v -> v instanceof ViewGroup && ((ViewGroup) v).getChildCount() == 1
        && ItemText(v) != null && ItemText(v).trim().replace("(*) ", "").equals(aName));
    // The last match is taken because it belongs to the view added most recently.
    found.get(found.size() - 1).performClick();
    Idle();
  }

  private static void FastItems(boolean aOn, int aOnlyId) {
    ZXIConfigProvider.ZXCfgReorderableListItemData[] items = Cfg().FastSettingsItems();
    for (ZXIConfigProvider.ZXCfgReorderableListItemData d : items)
      d.On = aOn || d.ID == aOnlyId;
    Cfg().FastSettingsItems(items);
  }

  // Every item of the fast settings panel changes its setting and the page.
  @Test
  public void FastSettings() throws Exception {
    OpenAlphaE();
    FastItems(true, -1);
    AddLargeStyle();
    PanelItem(R.string.fast_settings);
    String text = PageText();
    int image = PageImage();

    Pick(R.string.font_size, 2);
    assertEquals(11, FontSize());
    // The arguments are evaluated left to right, so the old text is compared and then replaced.
    // Each check is therefore against the step before it.
    assertNotEquals(text, text = PageText());
    Pick(R.string.between_lines_interval, 2);
    assertEquals(2, Interval((byte) 0));
    assertNotEquals(text, text = PageText());
    Pick(R.string.font_width, 2);
    assertEquals(110, Cfg().StyleFontWidth(Cfg().CurrentStyleName(), (byte) 0, new ZXBool(false)));
    assertNotEquals(text, text = PageText());
    Pick(R.string.space_width, 20);
    assertEquals(200, Cfg().StyleSpaceWidth(Cfg().CurrentStyleName(), (byte) 0, new ZXBool(false)));
    assertNotEquals(text, text = PageText());
    // The image is taken again here because the earlier steps have already changed the page.
    image = PageImage();
    Pick(R.string.font_extra_weight, 2);
    assertEquals(2, Cfg().StyleFontExtraWeight(Cfg().CurrentStyleName(), (byte) 0, new ZXBool(false)));
    assertNotEquals(image, image = PageImage());

    ((CheckBox) ((ViewGroup) Find(S(R.string.brightness)).getParent()).getChildAt(1)).performClick();
    Idle();
    Pick(R.string.brightness, 2);
    assertEquals(47, Brightness());
    assertEquals(0.47f, Window(), 0.001f);

    Row("Night");
    assertEquals("Night", Cfg().CurrentLightProfileName());
    assertNotEquals(image, PageImage());
    Row("Large");
    assertEquals("Large", Cfg().CurrentStyleName());
    assertNotEquals(text, PageText());
  }

  // The combos for interval, weight, width and space width move every element but 10 by the same
  // step; items switched off are left out, and with none on there is no panel; the brightness
  // box off gives the light back to the system; a profile row may close the panel.
  @Test
  public void FastSettingsRules() throws Exception {
    OpenAlphaE();
    String style = Cfg().CurrentStyleName();
    // With element 3 at 80 and element 10 at 90, 4 steps of 5 give element 0 100→120 and element 3
    // 80→100, while element 10 keeps its 90.
    Cfg().StyleFontWidth(style, (byte) 3, 80, true);
    Cfg().StyleFontWidth(style, (byte) 10, 90, true);
    FastItems(false, 4);
    // Cmd(25) opens the fast settings panel, which here holds only item 4, so the font size
    // caption is absent.
    Cmd(25);
    assertNull(Find(S(R.string.font_size)));
    Pick(R.string.font_width, 4);
    assertEquals(120, Cfg().StyleFontWidth(style, (byte) 0, new ZXBool(false)));
    assertEquals(100, Cfg().StyleFontWidth(style, (byte) 3, new ZXBool(false)));
    assertEquals(90, Cfg().StyleFontWidth(style, (byte) 10, new ZXBool(false)));
    Back();

    FastItems(false, 2);
    Cfg().Brightness("Day", 50, true);
    Cmd(25);
    assertEquals(0.5f, Window(), 0.001f);
    ((CheckBox) ((ViewGroup) Find(S(R.string.brightness)).getParent()).getChildAt(1)).performClick();
    Idle();
    ZXBool own = new ZXBool(true);
    // Clearing the box also clears the profile's own-value flag that the provider writes into this
    // ZXBool.
    Cfg().Brightness(own);
    assertFalse(own.Val);
    assertEquals(-1f, Window(), 0.001f);
    Back();

    FastItems(false, 3);
    Cmd(25);
    // With this option on, choosing a profile row closes the panel.
    Click(S(R.string.close_fast_setting_by_profile));
    assertTrue(Cfg().CloseFastSettingAfterChoosingProfile());
    Row("Night");
    assertEquals("Night", Cfg().CurrentLightProfileName());
    assertNull(Find(S(R.string.fast_settings)));

    FastItems(false, -1);
    // With no items switched on, Cmd(25) opens no panel at all.
    Cmd(25);
    assertNull(Find(S(R.string.fast_settings)));
  }
}
