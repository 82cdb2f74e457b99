/*
 * Drives the OPDS catalog screens through ZXOpdsTestBase's helpers, against a local server that
 * serves its three books two entries per page. Each test calls Serve first, which starts the
 * server and returns its address, then AddCatalogE, which starts the program and adds a catalog.
 * The tests then tap labels and panel items and wait for text to show, because feeds load in the
 * background. Checks read both the screen and ZXApp.Config().OPDSList(), where the added catalog
 * follows two entries the list already holds, at index 2.
 */
package ru.caldenor.zxreader.ZXOPDSView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;

import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXTestBooks;

/** Browse a catalog, search it, log in to it, keep the list of catalogs. */
public class ZXOPDSTest extends ZXOpdsTestBase {

  @Test
  public void BrowseLevelsAndBookInfo() throws Exception {
    AddCatalogE("Stand-in", Serve(null, null));
    Tap("Stand-in");
    WaitShown("Authors");
    Tap("Authors");
    WaitShown("Anna Ivanova");
    Tap("Anna Ivanova");
    WaitShown("Gamma");
    // Alpha is by Petrov, so Anna Ivanova's level lists only Gamma.
    assertNull(Shown("Alpha", true));
    // Two Ups lead from her books, through Authors, back to the catalog's root.
    PanelClick("Up");
    PanelClick("Up");
    Tap("All books");
    WaitShown("Alpha");
    assertNotNull(Shown("Beta", true));
    // With pages of two, All books' first page holds Alpha and Beta, and Gamma waits on the next
    // page.
    assertNull(Shown("Gamma", true));
    Tap("Alpha");
    WaitShown("Title: Alpha");
    assertNotNull(Shown("Author: Ivan Petrov", true));
    assertNotNull(Shown("Genre: sf", true));
    assertNotNull(Shown("About Alpha.", true));
    assertNotNull(Shown("fb2", true));
    // the cover beside the book comes in as the dialog's third row
    WaitFor(() -> !Views(Last(ZXOPDSBookInfoDlg.class), true, v -> v instanceof ImageView).isEmpty());
  }

  @Test
  public void SearchByTitleOrAuthor() throws Exception {
    AddCatalogE("Stand-in", Serve(null, null));
    Tap("Stand-in");
    WaitShown("All books");
    PanelClick("Find");
    // Waits for the search dialog's Find button, not the panel item of the same label.
    WaitFor(() -> Shown("Find", true) instanceof android.widget.Button);
    // The lower-case "ivanova" finds Gamma by its author, Anna Ivanova.
    Type("ivanova");
    Click("Find");
    WaitShown("Gamma");
    assertNull(Shown("Alpha", true));
    PanelClick("Find");
    // Part of a title also matches: "bet" finds Beta.
    Type("bet");
    Click("Find");
    WaitShown("Beta");
    assertNull(Shown("Gamma", true));
  }

  @Test
  public void LoginWhenTheCatalogAsks() throws Exception {
    AddCatalogE("Locked", Serve("reader", "secret"));
    Tap("Locked");
    WaitShown("Password");
    // Fills the prompt's last two fields, login and password.
    Type("reader", "wrong");
    // Kept so a new prompt can be told apart from this one.
    View prompt = Top();
    Click("Apply");
    // a wrong password brings the prompt back, with the login kept
    WaitFor(() -> Top() != prompt && Shown("Password", true) != null && Shown("reader", true) != null);
    Type("reader", "secret");
    Click("Apply");
    WaitShown("All books");
    Tap("All books");
    WaitShown("Alpha");
  }

  @Test
  public void EditTheCatalogList() throws Exception {
    String url = Serve(null, null);
    // An empty name is refused with a message, and the add dialog stays open for another try.
    AddCatalogE("", url);
    WaitShown(S(CaldeNor.ZXReader.R.string.empty_name_not_allowed));
    Back();
    Type("Stand-in", url.substring("http://".length()));
    Click("Apply");
    Tap("Stand-in");
    WaitShown("All books");
    PanelClick("Up");
    PanelClick("Add");
    // A second catalog with the same address is refused.
    Type("Same", url);
    Click("Apply");
    WaitShown("already exists");
    Back();
    // The long tap opens the edit dialog, and Type then replaces its name and address.
    LongTap("Stand-in");
    Type("Shelf", url);
    Click("Apply");
    assertNotNull(Shown("Shelf", true));
    ArrayList<ZXIConfigProvider.ZXOPDSData> list = ZXApp.Config().OPDSList();
    assertEquals("Shelf", list.get(2).Name);
    assertEquals(url, list.get(2).URL);
    LongTap("Shelf");
    Click("Delete");
    Click("Yes");
    assertNull(Shown("Shelf", true));
    // Deleting leaves only the two entries the list had before.
    assertEquals(2, ZXApp.Config().OPDSList().size());
  }

  /** A catalog address corrected only in letter case is kept, and the catalog opens. */
  @Test
  public void CaseOnlyCorrectionOfTheAddressIsKept() throws Exception {
    String url = Serve(null, null);
    // Added with "/OPDS" in its path, then edited to the served "/opds".
    AddCatalogE("Stand-in", url.replace("/opds", "/OPDS"));
    LongTap("Stand-in");
    Type("Stand-in", url);
    Click("Apply");
    assertEquals(url, ZXApp.Config().OPDSList().get(2).URL);
    Tap("Stand-in");
    WaitShown("All books");
  }

  /** The pages of a level stack up and go back one by one; Up leaves the paged level whole. */
  @Test
  public void PagesStackAndFeedsAreCachedUntilUpdate() throws Exception {
    // Five books page as [Alpha, Beta], [Delta, Epsilon] and [Gamma].
    for (String t : new String[] { "Delta", "Epsilon" })
      ZXTestBooks.Fb2E(new File(iBooks, t.toLowerCase() + ".fb2"), t, "Petrov", "sf", 1, 1);
    AddCatalogE("Stand-in", Serve(null, null));
    Tap("Stand-in");
    WaitShown("All books");
    Tap("All books");
    WaitShown("Alpha");
    PanelClick("Next page");
    WaitShown("Delta");
    PanelClick("Next page");
    WaitShown("Gamma");
    // The last page offers no Next page.
    assertFalse(PanelShown("Next page"));
    PanelClick("Previous page");
    WaitShown("Delta");
    PanelClick("Previous page");
    WaitShown("Alpha");
    // Up from the first page goes straight to the root.
    PanelClick("Up");
    assertNotNull(Shown("Authors", true));
    // a feed read in the last 24 hours is shown from the cache until Update
    ZXTestBooks.Fb2E(new File(iBooks, "aaron.fb2"), "Aaron", "Petrov", "sf", 1, 1);
    Tap("All books");
    WaitShown("Alpha");
    // Aaron's file exists, but the feed still comes from the cache.
    assertNull(Shown("Aaron", true));
    PanelClick("Update");
    WaitShown("Aaron");
  }
}
