/*
 * Checks ZXConfigProvider2 by setting values through ZXApp.Config(), saving, and reading them back
 * with a fresh provider that loads the saved files. One test sets a value of each kind, including
 * an out-of-range count, reordered fast-settings items, an OPDS entry, and key and zone commands.
 * Another cuts the common file short inside each list record and expects that list's default. The
 * last links a profile to a style, then switches, renames, steps and deletes before checking what
 * survives a reload.
 */
package ru.caldenor.zxreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;

import org.junit.Test;

import CaldeNor.ZXReader.R;
import ru.caldenor.zxreader.ZXCommon.ZXBool;
import ru.caldenor.zxreader.ZXConfigProvider2.ZXConfigProvider2;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookReadingCommandsExecutor;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

/**
 * The rules under the settings jobs: ZXConfigProvider2 writes every kind of item (kept within its
 * bounds) to its Config2 files and a new provider reads them back; light profiles and styles are
 * added, renamed, deleted and switched.
 */
public class ZXConfigProviderTest extends ZXSettingsTestBase {

  /**
   * Saves the live config and loads it into a new provider, so the asserts see only what reached
   * the files.
   */
  private static ZXConfigProvider2 _ReadBackE() throws Exception {
    ZXApp.Config().Save();
    ZXConfigProvider2 ret = new ZXConfigProvider2();
    ret.InitE();
    return ret;
  }

  @Test
  public void EveryItemKindIsSavedAndReadBack() throws Exception {
    StartE(null);
    ZXIConfigProvider c = ZXApp.Config();
    String p = c.CurrentLightProfileName(), s = c.CurrentStyleName();
    c.Vibro(true);
    c.MenuType((byte) 2);
    // 9999 is above the allowed range and is read back as 2500.
    c.SymbolsOnPage((short) 9999);
    c.BookBackgroundColor(p, 0xff102030);
    c.Brightness(p, 30, true);
    c.StyleBold(s, (byte) 5, true, true);
    c.StyleAlignment(s, (byte) 5, (byte) 3, true);
    c.StyleFontSizeDPIOrPercent(s, (byte) 0, (short) 21, true);
    c.OpdsProxy("127.0.0.1:8080", true);
    c.Dictionary("Fora Dictionary");
    c.BooksMonitorFolders(new ArrayList<>(Arrays.asList("/b/", "/a/")));
    ZXIConfigProvider.ZXCfgReorderableListItemData[] fast = c.FastSettingsItems();
    ZXIConfigProvider.ZXCfgReorderableListItemData first = fast[0];
    // Swaps the items at 0 and 7 and turns off the one now at 7. Read back, IDs 7 and 0 have
    // traded places and ID 0 stays off.
    fast[0] = fast[7];
    fast[7] = first;
    fast[7].On = false;
    c.FastSettingsItems(fast);
    ZXIConfigProvider.ZXOPDSData opds = new ZXIConfigProvider.ZXOPDSData();
    opds.Name = "Local";
    opds.URL = "http://127.0.0.1/opds";
    // Appended after the two entries the list already holds, so it is read back at index 2.
    c.AddOPDS(opds);
    ZXIConfigProvider.ZXBookReadingOnKeyActionData key = new ZXIConfigProvider.ZXBookReadingOnKeyActionData(24);
    // Stores command 35 under slots 0,2 and command 2 under slots 1,0 for key 24.
    // BookReadingOnKeyCmd looks them up by the same three values.
    key.Cmd((byte) 0, (byte) 2, (byte) 35);
    key.Cmd((byte) 1, (byte) 0, (byte) 2);
    ArrayList<ZXIConfigProvider.ZXBookReadingOnKeyActionData> keys = c.BookReadingOnKeyActionData();
    keys.add(key);
    c.BookReadingOnKeyActionData(keys);
    ZXIConfigProvider.ZXBookReadingOnZoneActionData[][] zones = c.BookReadingOnZoneActionData();
    zones[4][3].Cmd((byte) 0, (byte) 1, (byte) 33);
    c.BookReadingOnZoneActionData(zones);

    ZXConfigProvider2 r = _ReadBackE();
    assertTrue(r.Vibro());
    assertEquals(2, r.MenuType());
    assertEquals(2500, r.SymbolsOnPage());
    assertEquals(0xff102030, r.BookBackgroundColor(p));
    // Each getter fills own; it reads true here, matching the true passed when the brightness was
    // set.
    ZXBool own = new ZXBool(false);
    assertEquals(30, r.Brightness(p, own));
    assertTrue(own.Val);
    assertTrue(r.StyleBold(s, (byte) 5, own));
    assertEquals(3, r.StyleAlignment(s, (byte) 5, own));
    assertEquals(21, r.StyleFontSizeDPIOrPercent(s, (byte) 0, own));
    assertEquals("127.0.0.1:8080", r.OpdsProxy(own));
    assertTrue(own.Val);
    assertEquals("Fora Dictionary", r.Dictionary());
    assertEquals(Arrays.asList("/b/", "/a/"), r.BooksMonitorFolders());
    ZXIConfigProvider.ZXCfgReorderableListItemData[] fast2 = r.FastSettingsItems();
    assertEquals(7, fast2[0].ID);
    assertEquals(0, fast2[7].ID);
    assertFalse(fast2[7].On);
    assertEquals("http://127.0.0.1/opds", r.OPDSList().get(2).URL);
    assertEquals(35, r.BookReadingOnKeyCmd(24, (byte) 0, (byte) 2));
    assertEquals(2, r.BookReadingOnKeyCmd(24, (byte) 1, (byte) 0));
    assertEquals(33, r.BookReadingOnZoneActionData()[4][3].Cmd((byte) 0, (byte) 1));
  }

  @Test
  public void AListCutOffInTheFileKeepsItsDefault() throws Exception {
    StartE(null);
    ZXIConfigProvider c = ZXApp.Config();
    // Two folders and two extra keys give these lists several entries, so cutting the last one
    // still leaves others.
    c.BooksMonitorFolders(new ArrayList<>(Arrays.asList("/b/", "/a/")));
    ArrayList<ZXIConfigProvider.ZXBookReadingOnKeyActionData> keys = c.BookReadingOnKeyActionData();
    keys.add(new ZXIConfigProvider.ZXBookReadingOnKeyActionData(24));
    keys.add(new ZXIConfigProvider.ZXBookReadingOnKeyActionData(25));
    c.BookReadingOnKeyActionData(keys);
    c.Save();
    // common.239 is a chain of records: a 2-byte key, a 2-byte data length, then that many data
    // bytes.
    File common = new File(c.ConfigDir() + "common.239");
    byte[] saved = Files.readAllBytes(common.toPath());
    // d is never loaded from files, so it holds the defaults each damaged list is compared with.
    ZXConfigProvider2 d = new ZXConfigProvider2();
    Map<Short, Function<ZXConfigProvider2, Object>> lists = Map.of(
        ZXIConfigProvider.ZXCfgKey.BooksMonitorFolders, x -> x.BooksMonitorFolders(),
        ZXIConfigProvider.ZXCfgKey.OPDSList, x -> x.OPDSList().size(),
        ZXIConfigProvider.ZXCfgKey.BookReadingOnKeyActionData, x -> x.BookReadingOnKeyActionData().size());
    for (Map.Entry<Short, Function<ZXConfigProvider2, Object>> list : lists.entrySet()) {
      // The file ends one byte short of the list's end, after all but its last entry.
      int pos = 0;
      // Walks record headers from the start until the list's key; each step skips 4 header bytes
      // plus the data length.
      while (ZXUtils.ShortFromByteArray(saved, pos) != list.getKey())
        pos += 4 + ZXUtils.ShortFromByteArray(saved, pos + 2);
      // Keeps one byte less than the record's end: a record at 10 with length 20 ends at 34, so 33
      // bytes are kept. Each pass cuts the full saved bytes, so only one list is damaged at a
      // time.
      Files.write(common.toPath(), Arrays.copyOf(saved, pos + 3 + ZXUtils.ShortFromByteArray(saved, pos + 2)));
      ZXConfigProvider2 r = new ZXConfigProvider2();
      r.InitE();
      // The cut list must equal the default, not the entries read before the cut.
      assertEquals(list.getValue().apply(d), list.getValue().apply(r));
    }
  }

  @Test
  public void ProfilesAndStylesSwitchRenameAndDelete() throws Exception {
    StartE(null);
    ZXIConfigProvider c = ZXApp.Config();
    String day = S(R.string.day), night = S(R.string.night);
    c.AddStyle("Big");
    c.LightProfileStyleName(night, "Big");
    // A profile brings its style; a profile without one keeps the style shown.
    c.CurrentLightProfileName(night);
    assertEquals("Big", c.CurrentStyleName());
    c.CurrentLightProfileName(day);
    assertEquals("Big", c.CurrentStyleName());
    // An unknown name is ignored and the current style stays Big.
    c.CurrentStyleName("None such");
    assertEquals("Big", c.CurrentStyleName());
    // Renames follow in what is current and in the profile's link.
    c.StyleName("Big", "Large");
    assertEquals("Large", c.CurrentStyleName());
    assertEquals("Large", c.LightProfileStyleName(night));
    c.LightProfileName(day, "Morning");
    assertEquals("Morning", c.CurrentLightProfileName());
    // The reader's commands go round the sorted names.
    ZXIBookReadingCommandsExecutor cmds = ZXApp.BookReadingCommandsExecutor();
    // Only Morning and night exist, so PrevProfile and NextProfile each move to the other one.
    cmds.ExecuteReadingCommand(ZXIConfigProvider.ZXBookReadingCommand.PrevProfile);
    assertEquals(night, c.CurrentLightProfileName());
    cmds.ExecuteReadingCommand(ZXIConfigProvider.ZXBookReadingCommand.NextProfile);
    assertEquals("Morning", c.CurrentLightProfileName());
    // Large and Standard: NextStyle from Large reaches Standard, and PrevStyle comes back.
    cmds.ExecuteReadingCommand(ZXIConfigProvider.ZXBookReadingCommand.NextStyle);
    assertEquals("Standard", c.CurrentStyleName());
    cmds.ExecuteReadingCommand(ZXIConfigProvider.ZXBookReadingCommand.PrevStyle);
    assertEquals("Large", c.CurrentStyleName());
    // Deleting what is current makes another current; a link to a deleted style is cleared.
    c.DelStyle("Large");
    assertEquals("Standard", c.CurrentStyleName());
    assertEquals("", c.LightProfileStyleName(night));
    // Morning is current; deleting it leaves night as the only profile, which becomes current.
    c.DelLightProfile("Morning");
    assertEquals(night, c.CurrentLightProfileName());

    // After a reload, only the remaining profile and style exist, and night is still current.
    ZXConfigProvider2 r = _ReadBackE();
    assertEquals(Arrays.asList(night), r.LightProfileNames());
    assertEquals(Arrays.asList("Standard"), r.StyleNames());
    assertEquals(night, r.CurrentLightProfileName());
  }
}
