package ru.caldenor.zxreader.ZXOPDSView;

import static org.junit.Assert.fail;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;

import opds.OpdsServer;
import ru.caldenor.zxreader.CommonClasses.ZXLabel;
import ru.caldenor.zxreader.ZXAppTestBase;
import ru.caldenor.zxreader.ZXCommon.ZXNetwork;
import ru.caldenor.zxreader.ZXDownloaderDB.ZXDownloaderDB;
import ru.caldenor.zxreader.ZXTestBooks;

/**
 * The OPDS tests' start: a folder of three books (Alpha by Ivan Petrov with a cover, Beta by Ivan
 * Sidorov, Gamma by Anna Ivanova) served by the stand-in catalog server with pages of two, the
 * device's storage mounted, and the program started. Helpers tap what a user taps.
 */
public abstract class ZXOpdsTestBase extends ZXAppTestBase {
  protected File iBooks;
  protected OpdsServer iServer;

  /** The OPDS and network state the process keeps from an earlier test is dropped. */
  @Before
  public void MakeBooks() throws Exception {
    for (String f : new String[] { "iPath", "iOPDSList" })
      _Field(ZXOPDSAdapter.class, f).set(null, null);
    ((Hashtable<?, ?>) _Field(Class.forName(ZXNetwork.class.getName() + "$ZXDownloadTask"), "iHostLoginPwd").get(null)).clear();
    iBooks = ZXTestBooks.Folder("catalog");
    ZXTestBooks.Fb2E(new File(iBooks, "alpha.fb2"), "Alpha", "Petrov", "sf", 2, 2);
    Files.write(new File(iBooks, "alpha.png").toPath(), android.util.Base64.decode(ZXTestBooks.PNG_BASE64, 0));
    ZXTestBooks.Fb2E(new File(iBooks, "beta.fb2"), "Beta", "Sidorov", "adventure", 2, 2);
    ZXTestBooks.EpubE(new File(iBooks, "gamma.epub"), "Gamma", "Anna Ivanova", 2);
    ZXTestBooks.Folder("Books");
  }

  /** Starts the stand-in on a free port; aUser null serves without a login. */
  protected String Serve(String aUser, String aPwd) throws Exception {
    iServer = new OpdsServer(iBooks, 0, aUser, aPwd, 2);
    return iServer.Url();
  }

  @After
  public void StopServer() {
    if (iServer != null)
      iServer.Stop();
  }

  private static Field _Field(Class<?> aClass, String aName) throws Exception {
    Field f = aClass.getDeclaredField(aName);
    f.setAccessible(true);
    return f;
  }

  /** Starts the program, closes the add-books view it opens on an empty library, opens the library
   * panel's OPDS view and adds the catalog there. */
  protected void AddCatalogE(String aName, String aUrl) {
    StartE(null);
    PanelClick("Close");
    PanelClick("OPDS catalogs");
    PanelClick("Add");
    Type(aName, aUrl);
    Click("Apply");
  }

  /** Fills the last text fields of the top view, in order. */
  protected void Type(String... aTexts) {
    ArrayList<View> ets = Views(Top(), true, v -> v instanceof EditText);
    for (int i = 0; i < aTexts.length; i++)
      ((EditText) ets.get(ets.size() - aTexts.length + i)).setText(aTexts[i]);
  }

  /** Clicks the item of the top panel whose title is aText. */
  protected void PanelClick(String aText) {
    View item = _PanelItem(aText);
    if (item == null)
      fail("no panel item " + aText);
    item.performClick();
    Idle();
  }

  protected boolean PanelShown(String aText) {
    return _PanelItem(aText) != null;
  }

  private View _PanelItem(String aText) {
    View item = null;
    for (View l : Views(Top(), true, v -> v instanceof ZXLabel))
      if (((ZXLabel) l).Text().replace("\r\n", " ").equals(aText) && ((View) l.getParent()).isShown())
        item = (View) l.getParent();
    return item;
  }

  /** Clicks the top view's button (or text) aText. */
  @Override
  protected void Click(String aText) {
    View v = Shown(aText, true);
    if (v == null)
      fail("no view " + aText);
    v.performClick();
    Idle();
  }

  /** Long-taps the row that shows aText. */
  protected void LongTap(String aText) {
    View v = Shown(aText, true);
    while (!(v.getParent() instanceof AdapterView))
      v = (View) v.getParent();
    v.performLongClick();
    Idle();
  }

  protected void WaitShown(String aText) {
    WaitFor(() -> Shown(aText, false) != null);
  }

  protected <T extends View> T Last(Class<T> aClass) {
    ArrayList<View> all = Views(Root(), true, aClass::isInstance);
    return all.isEmpty() ? null : aClass.cast(all.get(all.size() - 1));
  }
}
