/*
 * Drives the Appearance settings through the base class's UI helpers: it adds, renames and deletes
 * light profiles and styles, sets a colour, a background image and a font size, then closes the
 * panel. The reader view is rendered onto a recording canvas before and after these changes, and
 * the test compares the recorded colour, text size and bitmap count. After a restart, the config
 * is read again to check what was saved.
 */
package ru.caldenor.zxreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import CaldeNor.ZXReader.R;
import ru.caldenor.zxreader.ZXBookReaderView.ZXBookReaderView;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

/** Light profiles, styles, colours, font size and background image, set in Appearance. */
public class ZXAppearanceSettingsTest extends ZXSettingsTestBase {

  /** What the reader puts on the screen: its background, then the page. */
  static class ZXScreen extends Canvas {
    /**
     * Color holds the colour of the last drawPaint call, Bitmaps counts calls of every drawBitmap
     * overload, and TextSize keeps the largest text size drawn.
     */
    int Color, Bitmaps;
    float TextSize;

    ZXScreen() {
      // The background is drawn before the page, so a drawPaint made by the page would overwrite
      // the background colour in Color.
      super(Bitmap.createBitmap(360, 1400, Bitmap.Config.ARGB_8888));
      ZXBookReaderView rv = (ZXBookReaderView) ZXApp.ReaderView();
      rv.getBackground().draw(this);
      rv.Draw(this);
    }

    /**
     * These overrides record values instead of drawing, so the counts depend only on the reader's
     * draw calls.
     */
    @Override public void drawPaint(Paint aPaint) { Color = aPaint.getColor(); }
    @Override public void drawBitmap(Bitmap aBmp, Rect aSrc, Rect aDst, Paint aPaint) { Bitmaps++; }
    @Override public void drawBitmap(Bitmap aBmp, Rect aSrc, RectF aDst, Paint aPaint) { Bitmaps++; }
    @Override public void drawBitmap(Bitmap aBmp, float aX, float aY, Paint aPaint) { Bitmaps++; }
    @Override public void drawBitmap(Bitmap aBmp, Matrix aMatrix, Paint aPaint) { Bitmaps++; }
    @Override public void drawText(String aText, float aX, float aY, Paint aPaint) { TextSize = Math.max(TextSize, aPaint.getTextSize()); }
  }

  @Test
  public void ProfilesStylesColourFontAndImageReachThePageAndAreSaved() throws Exception {
    StartWithBookE();
    File png = new File(ZXTestBooks.Folder("pics"), "bg.png");
    // Writes the test image into a "pics" folder so the file dialog can reach it.
    Files.write(png.toPath(), android.util.Base64.decode(ZXTestBooks.PNG_BASE64, 0));
    // Taken with the default settings as the baseline for the text size comparison.
    ZXScreen before = new ZXScreen();

    OpenSettings(R.string.view);
    Row(S(R.string.profiles));
    Row(S(R.string.add_profile));
    Input("Sepia");
    Row("Sepia");
    // Renames the new profile; the config later reports "Sepia2", not "Sepia".
    Type("Sepia2");
    ViewGroup image = RowView(S(R.string.background_image));
    // The checkbox turns the image on, and "..." opens the file dialog, which Idle lets appear
    // before its rows are clicked.
    Find(image, CheckBox.class).performClick();
    FindText(image, "...").performClick();
    Idle();
    Row("pics");
    Row("bg.png");
    Row("..");
    Row(S(R.string.night));
    // Deleting Night leaves only Day and Sepia2.
    Row(S(R.string.del_profile));
    Row(S(R.string.yes));
    Row(S(R.string.day));
    Row(S(R.string.background_color));
    Type("203040");
    View wheel = ((ViewGroup) Find(Top(), ZXColorPickerDlg.class)).getChildAt(1);
    // The tap lands at width/2 on both axes; the colour checked afterwards is still the typed
    // 203040.
    Tap(wheel, wheel.getWidth() / 2, wheel.getWidth() / 2);
    Row("..");
    Row("..");
    Row(S(R.string.styles));
    Row(S(R.string.add_style));
    Input("Big");
    Row("Big");
    Type("Large");
    Row(S(R.string.text));
    // The families the device's system fonts carry in their name tables.
    assertTrue(Items(Find(RowView(S(R.string.font_name)), Spinner.class)).containsAll(
        Arrays.asList("Roboto21382017", "Droid Sans Mono100", "Noto Serif107uh")));
    Choose(S(R.string.font_size), "20");
    Row("..");
    Row("..");
    Row("Standard");
    // Deleting Standard leaves Large as the only style.
    Row(S(R.string.delete));
    Row(S(R.string.yes));
    PanelClick(S(R.string.close));

    assertTrue(ZXApp.IsTopWindowReader());
    ZXScreen after = new ZXScreen();
    assertEquals(0xff203040, after.Color);
    assertTrue(after.TextSize > before.TextSize);
    // Switching from Day to Sepia2 brings in the background image, so this render draws more
    // bitmaps.
    ZXApp.BookReadingCommandsExecutor().ExecuteReadingCommand(ZXIConfigProvider.ZXBookReadingCommand.NextProfile);
    assertEquals("Sepia2", ZXApp.Config().CurrentLightProfileName());
    assertTrue(new ZXScreen().Bitmaps > after.Bitmaps);

    // The restart reloads the config, so the checks below cover only what was stored.
    RestartE();
    ZXIConfigProvider c = ZXApp.Config();
    assertEquals(Arrays.asList(S(R.string.day), "Sepia2"), c.LightProfileNames());
    assertEquals(Arrays.asList("Large"), c.StyleNames());
    assertEquals("Sepia2", c.CurrentLightProfileName());
    assertEquals(png.getAbsolutePath(), c.BookBackgroundImage());
    assertEquals(0xff203040, c.BookBackgroundColor(S(R.string.day)));
    assertEquals(20, c.StyleFontSizeDPI(null));
  }

  @Test
  public void RenamingAStyleToAnotherStylesNewNameKeepsBoth() throws Exception {
    StartWithBookE();
    OpenSettings(R.string.view);
    Row(S(R.string.styles));
    Row(S(R.string.add_style));
    Input("Big");
    Row("Big");
    Type("Large");
    Row("..");
    Row("Standard");
    // Standard is renamed to the name Big already took, and the list still holds two entries.
    Type("Large");

    assertEquals(Arrays.asList("Large", "Standard"), ZXApp.Config().StyleNames());
  }
}
