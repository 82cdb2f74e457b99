/*
 * Drives the settings export and import screens end to end under Robolectric, then calls the
 * provider's import directly. The first test stores a night profile with a background image, a
 * style with a font, and a dictionary. It exports them and deletes them along with the image and
 * font files. It then imports with removal of current settings, so everything must come from the
 * file alone and land under the config root after a restart. The second test exports everything
 * once, re-imports that file in modes 1, 2 and 0 checking names and values each time, then feeds
 * CanImport a zip it cannot read.
 */
package ru.caldenor.zxreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.CheckBox;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import CaldeNor.ZXReader.R;
import ru.caldenor.zxreader.ZXCommon.ZXBool;
import ru.caldenor.zxreader.ZXCommon.ZXIDsListButton;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

/**
 * Settings exported to a .zxrcfg file come back on import, with their background images
 * and fonts; then the rules of the three import modes.
 */
public class ZXConfigExportImportTest extends ZXSettingsTestBase {

  /**
   * Writes a small PNG into the test pics folder; the copy the import restores is later checked by
   * its byte length.
   */
  private File _ImageE() throws Exception {
    File png = new File(ZXTestBooks.Folder("pics"), "bg.png");
    Files.write(png.toPath(), android.util.Base64.decode(ZXTestBooks.PNG_BASE64, 0));
    return png;
  }

  /** Ticks aItem in the list that the Choose button of the row aCaption opens. */
  private void _Pick(String aCaption, String aItem) {
    // Opens the item list from the row's button and waits for the UI to settle. It then taps the
    // item and goes back to the export screen.
    Find(RowView(aCaption), ZXIDsListButton.class).performClick();
    Idle();
    Row(aItem);
    Back();
  }

  @Test
  public void ChosenSettingsWithImageAndFontComeBackOnImport() throws Exception {
    StartWithBookE();
    File png = _ImageE();
    ZXIConfigProvider c = ZXApp.Config();
    String night = S(R.string.night);
    c.BookBackgroundImage(night, png.getAbsolutePath(), true);
    c.AddStyle("Big");
    c.StyleFontName("Big", (byte) 1, FONT, true);
    c.LightProfileStyleName(night, "Big");
    c.Dictionary("Dictan");

    PanelClick(S(R.string.settings));
    PanelClick(S(R.string.export));
    // Ticks Common, which carries the dictionary, then picks only the night profile and the Big
    // style.
    Find(RowView(S(R.string.common)), CheckBox.class).performClick();
    _Pick(S(R.string.profiles), night);
    _Pick(S(R.string.styles), "Big");
    Row(S(R.string.apply));
    WaitFor(() -> FindText("Ok") != null);
    iActivity.onBackPressed();

    // What the file must bring back is lost.
    c.DelLightProfile(night);
    c.DelStyle("Big");
    c.Dictionary("");
    // With the source image and font file gone, the import has to bring both back from the file
    // itself.
    assertTrue(png.delete());
    assertTrue(new File(ZXTestBooks.Folder("fonts"), "AndroidClock.ttf").delete());

    PanelClick(S(R.string.import_));
    Row("...");
    Row("cfg.zxrcfg");
    // Remove-current mode with All ticked, so only what the file holds should be left.
    Choose(S(R.string.mode), S(R.string.remove_current));
    Find(RowView(S(R.string.all)), CheckBox.class).performClick();
    Row(S(R.string.apply));
    WaitFor(() -> FindText("Ok") != null);
    // After this import, going back schedules an alarm whose intent targets ZXReaderActivity,
    // checked next; RestartE then plays out the restart.
    NoExit(() -> iActivity.onBackPressed());
    AlarmManager alarms = (AlarmManager) iActivity.getSystemService(Context.ALARM_SERVICE);
    assertEquals(ZXReaderActivity.class.getName(),
        shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());

    RestartE();
    c = ZXApp.Config();
    assertEquals(Arrays.asList(night), c.LightProfileNames());
    assertEquals(Arrays.asList("Big"), c.StyleNames());
    assertEquals("Big", c.CurrentStyleName());
    assertEquals(FONT, c.StyleFontName("Big", (byte) 1, new ZXBool(false)));
    assertEquals("Dictan", c.Dictionary());
    String image = c.BookBackgroundImage();
    // The image now lives in the config root's images folder, not at the deleted pics path.
    assertEquals(c.RootDir() + "images/bg.png", image);
    assertEquals(69, new File(image).length());
    assertTrue(new File(c.RootDir() + "fonts/AndroidClock.ttf").exists());
    assertTrue(ZXFontManager.GetAllFamilies(true, c).containsKey(FONT));
  }

  /**
   * Asks which items the file offers, switches on only the first, and imports with the mode passed
   * as a byte.
   */
  private static void _Import(ZXIConfigProvider aCfg, String aFile, int aMode) throws Throwable {
    ZXIConfigProvider.ZXCfgExportImportItemData[] all = aCfg.CanImport(aFile);
    all[0].On = true;
    aCfg.Import(aFile, all, (byte) aMode);
  }

  @Test
  public void ImportModesAndAWrongFile() throws Throwable {
    StartE(null);
    ZXIConfigProvider c = ZXApp.Config();
    String day = S(R.string.day), night = S(R.string.night);
    String file = c.SDCard() + "all.zxrcfg";
    ZXIConfigProvider.ZXCfgExportImportItemData[] all = c.CanExport();
    all[0].On = true;
    // One export made before any change; every import below reads this same file.
    c.Export(file, all);

    // Override: profiles and styles of the file replace those of the same name, others stay.
    c.BookBackgroundColor(day, 0xff112233);
    c.AddLightProfile("Extra");
    _Import(c, file, 1);
    assertEquals(Arrays.asList(day, "Extra", night), c.LightProfileNames());
    // The day colour set after the export is overwritten by the file's white.
    assertEquals(0xffffffff, c.BookBackgroundColor(day));

    // Rename: what exists stays, each import of it gets a new name.
    _Import(c, file, 2);
    _Import(c, file, 2);
    // Each rename takes the next free suffix, _imported and then _imported1, and the names come
    // back sorted.
    assertEquals(Arrays.asList(day, day + "_imported", day + "_imported1", "Extra", night, night + "_imported", night + "_imported1"),
        c.LightProfileNames());
    assertEquals(Arrays.asList("Standard", "Standard_imported", "Standard_imported1"), c.StyleNames());

    // Replace: only what the file holds is left.
    _Import(c, file, 0);
    assertEquals(Arrays.asList(day, night), c.LightProfileNames());
    assertEquals(Arrays.asList("Standard"), c.StyleNames());

    // A zip with a cfg entry whose bytes are not an export; CanImport must refuse it with the
    // message Wrong file.
    File wrong = new File(c.SDCard() + "wrong.zxrcfg");
    try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(wrong))) {
      z.putNextEntry(new ZipEntry("cfg"));
      z.write(new byte[] {0, 0, 0, 40, 0, 0, 0, 1, 1, 0});
    }
    try {
      c.CanImport(wrong.getAbsolutePath());
      fail();
    } catch (Exception e) {
      assertEquals("Wrong file", e.getMessage());
    }
  }
}
