/*
 * Tests downloading from a catalog served by ZXOpdsTestBase's local server. It covers the book
 * file, its library entry, the toasts, and the downloader's task list and task rows. _OpenCatalogE
 * must run before _DownloadE, since _DownloadE starts from the book list the former leaves shown.
 * _Tasks and _Task read the downloader's task data directly. _TaskButton and _Progress read the
 * task row as it is drawn. Several tests pause the downloader first, so that a new task waits and
 * its controls can be used before it runs.
 */
package ru.caldenor.zxreader.ZXDownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import ru.caldenor.zxreader.ZXDownloaderView.ZXDownloaderTaskView;
import ru.caldenor.zxreader.ZXInterfaces.ZXIDownloaderDB;
import ru.caldenor.zxreader.ZXOPDSView.ZXOpdsTestBase;
import ru.caldenor.zxreader.ZXProgressBar;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXTestBooks;

/** Books fetched into a folder and the library. */
public class ZXDownloaderTest extends ZXOpdsTestBase {

  /** From the catalog's book list: the book's dialog, its format button, the folder Books. */
  private void _DownloadE(String aBook, String aFormat) {
    Tap(aBook);
    WaitShown("Title: " + aBook);
    Click(aFormat);
    // " ... " opens the folder chooser. The first Apply confirms the folder, and the second
    // confirms the download dialog.
    Click(" ... ");
    Tap("Books");
    PanelClick("Apply");
    Click("Apply");
  }

  /** Opens the catalog's book list, with the login the catalog asks for when aUser isn't null. */
  private void _OpenCatalogE(String aUser, String aPwd) throws Exception {
    AddCatalogE("Stand-in", Serve(aUser, aPwd));
    Tap("Stand-in");
    // A catalog without a login opens straight onto its root.
    if (aUser != null) {
      WaitShown("Password");
      Type(aUser, aPwd);
      Click("Apply");
    }
    WaitShown("All books");
    Tap("All books");
    WaitShown("Alpha");
  }

  private ArrayList<ZXIDownloaderDB.ZXDownloaderTaskData> _Tasks() {
    try {
      // Any Throwable becomes an AssertionError, so callers, including WaitFor conditions, need no
      // throws clause.
      return ZXApp.Downloader().TasksE();
    } catch (Throwable th) {
      throw new AssertionError(th);
    }
  }

  private ZXIDownloaderDB.ZXDownloaderTaskData _Task() {
    // The task list is read twice. Null means there are no tasks, as after a confirmed delete.
    return _Tasks().isEmpty() ? null : _Tasks().get(0);
  }

  /** The task row's start/stop (0) or delete (1) button, as now drawn. */
  private View _TaskButton(int aIndex) {
    // Idle first, so that the buttons collected belong to the row as last redrawn.
    Idle();
    return Views(Last(ZXDownloaderTaskView.class), true, v -> v instanceof Button).get(aIndex);
  }

  /** The text the task's progress bar draws. */
  private String _Progress() {
    try {
      // The text is read from the bar's private field iText by reflection. Renaming that field
      // makes this helper fail with an AssertionError.
      Field f = ZXProgressBar.class.getDeclaredField("iText");
      f.setAccessible(true);
      return (String) f.get(Last(ZXProgressBar.class));
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  private File _Downloaded(String aName) {
    // The folder "Books" is the one chosen in _DownloadE.
    return new File(ZXTestBooks.Folder("Books"), aName);
  }

  @Test
  public void DownloadIntoTheLibraryAndOpen() throws Throwable {
    _OpenCatalogE(null, null);
    _DownloadE("Alpha", "fb2");
    // The toast joins a fixed phrase and the book's name with CRLF.
    WaitFor(() -> "Download finished\r\nAlpha".equals(ShadowToast.getTextOfLatestToast()));
    File book = _Downloaded("alpha.fb2");
    // The downloaded file has the same length as the served file under iBooks.
    assertEquals(new File(iBooks, "alpha.fb2").length(), book.length());
    int id = ZXApp.LibraryDB().GetIDE(book.getPath());
    // GetIDE gives -1 for a path the library doesn't hold.
    assertNotEquals(-1, id);
    // asked again, the dialog sends to the download list, where the finished task opens the book
    Click("fb2");
    // Asking for a book that was already downloaded shows book_downloaded instead of starting
    // again.
    WaitShown(S(CaldeNor.ZXReader.R.string.book_downloaded));
    Click("Downloads");
    WaitFor(() -> Last(ZXDownloaderTaskView.class) != null);
    Last(ZXDownloaderTaskView.class).performClick();
    WaitFor(() -> ZXApp.IsTopWindowReader() && ZXApp.Reader().Parser() != null);
    // The book opened from the task is the same library entry the download created.
    assertEquals(id, ZXApp.Reader().IDBook());
  }

  /** The session the login opened lets the download through. */
  @Test
  public void DownloadFromACatalogThatAsksForALogin() throws Throwable {
    _OpenCatalogE("reader", "secret");
    _DownloadE("Beta", "fb2");
    WaitFor(() -> "Download finished\r\nBeta".equals(ShadowToast.getTextOfLatestToast()));
    File book = _Downloaded("beta.fb2");
    assertEquals(new File(iBooks, "beta.fb2").length(), book.length());
    assertNotEquals(-1, ZXApp.LibraryDB().GetIDE(book.getPath()));
  }

  /** Checked folders are crawled for their books, which all go to the downloader. */
  @Test
  public void BulkAddOfCheckedFolders() throws Throwable {
    AddCatalogE("Stand-in", Serve(null, null));
    Tap("Stand-in");
    WaitShown("Authors");
    PanelClick("Multiple selection");
    View row = Shown("Authors", true);
    // Climbs from the label to the list's row, so that the row's first CheckBox is its selection
    // box.
    while (!(row.getParent() instanceof ListView))
      row = (View) row.getParent();
    Views(row, true, v -> v instanceof CheckBox).get(0).performClick();
    PanelClick("Add");
    Click(" ... ");
    Tap("Books");
    PanelClick("Apply");
    Click("Apply");
    // the first page of authors: Anna Ivanova's and Ivan Petrov's books
    WaitShown("Added: 2");
    // Both books get a task, and the wait lasts until each task's State is 3.
    WaitFor(() -> _Tasks().size() == 2 && _Tasks().get(0).State == 3 && _Tasks().get(1).State == 3);
    assertTrue(_Downloaded("alpha.fb2").exists() && _Downloaded("gamma.epub").exists());
  }

  @Test
  public void PauseStartAndDeleteATask() throws Throwable {
    _OpenCatalogE(null, null);
    PanelClick("Downloads");
    // The downloader-wide pause keeps the new task from starting, so its bar still reads "?/?".
    PanelClick("Pause");
    assertTrue(ZXApp.Downloader().IsStopped());
    iActivity.onBackPressed();
    _DownloadE("Beta", "fb2");
    iActivity.onBackPressed();
    PanelClick("Downloads");
    WaitFor(() -> Last(ZXDownloaderTaskView.class) != null);
    assertEquals("?/?", _Progress());
    // Button 0 toggles the task's own IsPaused, and a second click clears it. This is separate
    // from the downloader's pause, which Start lifts.
    _TaskButton(0).performClick();
    assertTrue(_Task().IsPaused);
    _TaskButton(0).performClick();
    assertTrue(!_Task().IsPaused);
    PanelClick("Start");
    WaitFor(() -> _Task().State == 3);
    String length = "" + new File(iBooks, "beta.fb2").length();
    // Once the task is done, the bar shows the file's length alone, as a string.
    WaitFor(() -> length.equals(_Progress()));
    _TaskButton(1).performClick();
    Click("Yes");
    assertEquals(null, _Task());
    Idle();
    assertEquals(null, Last(ZXDownloaderTaskView.class));
    // The delete removes the task and its row but keeps the downloaded file.
    assertTrue(_Downloaded("beta.fb2").exists());
  }

  /** The confirmed delete removes the task tapped, though a book added meanwhile took its row. */
  @Test
  public void DeleteRemovesTheTappedTaskWhenTheListChanges() throws Throwable {
    _OpenCatalogE(null, null);
    PanelClick("Downloads");
    PanelClick("Pause");
    iActivity.onBackPressed();
    _DownloadE("Beta", "fb2");
    iActivity.onBackPressed();
    PanelClick("Downloads");
    WaitFor(() -> Last(ZXDownloaderTaskView.class) != null);
    // The delete confirmation for Beta is open while Alpha is added straight to the downloader
    // with the same destination. Idle lets the list redraw, so that Alpha can take the row that
    // was tapped.
    _TaskButton(1).performClick();
    Idle();
    // The book's address is the server's catalog address with "/opds" replaced by
    // "/books/alpha.fb2".
    ZXApp.Downloader().AddE("Alpha", iServer.Url().replace("/opds", "/books/alpha.fb2"), _Task().Dest, (byte) 0);
    Idle();
    Click("Yes");
    assertEquals(1, _Tasks().size());
    assertEquals("Alpha", _Task().Name);
  }

  /** With "Wi-Fi only" on, a task waits on a mobile network and goes on when Wi-Fi comes. */
  @Test
  public void WiFiOnlyWaitsForWiFi() throws Throwable {
    _OpenCatalogE(null, null);
    // The setting is made before the download, so the new task starts under it.
    ZXApp.Config().DownloaderOnlyWIFI(true);
    _DownloadE("Beta", "fb2");
    // On the network the shadow reports before the change, the task stays at State 0 and the
    // downloader reports "No connection".
    assertEquals(0, _Task().State);
    assertEquals("No connection", ZXApp.Downloader().Error().getMessage());
    ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    // Making Wi-Fi active isn't enough by itself. The CONNECTIVITY_ACTION broadcast is what lets
    // the waiting task go on, after which Error is cleared.
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    WaitFor(() -> _Task().State == 3);
    assertEquals(null, ZXApp.Downloader().Error());
  }

  /** A book gone from the server leaves the task with the server's answer; Start tries again. */
  @Test
  public void FailedDownloadKeepsItsError() throws Throwable {
    _OpenCatalogE(null, null);
    File beta = new File(iBooks, "beta.fb2");
    File moved = new File(iBooks.getParentFile(), "beta.fb2");
    // Moving the file out of the served folder makes the server answer 404.
    assertTrue(beta.renameTo(moved));
    _DownloadE("Beta", "fb2");
    WaitFor(() -> _Task().Error != null);
    // The error text doubles as the assertion's message.
    assertTrue(_Task().Error, _Task().Error.contains("404 - Not Found"));
    iActivity.onBackPressed();
    PanelClick("Downloads");
    WaitFor(() -> Last(ZXDownloaderTaskView.class) != null);
    // Tapping a failed task shows its stored error.
    Last(ZXDownloaderTaskView.class).performClick();
    WaitShown("404 - Not Found");
    iActivity.onBackPressed();
    assertTrue(moved.renameTo(beta));
    // With the file back in place, button 0 restarts the task.
    _TaskButton(0).performClick();
    WaitFor(() -> _Task().State == 3);
    assertTrue(_Downloaded("beta.fb2").exists());
  }
}
