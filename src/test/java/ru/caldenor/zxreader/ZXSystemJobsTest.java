/*
 * Drives the reader's system jobs in Robolectric the way a user would: moving the data folder,
 * backlight and brightness, e-ink refresh modes, the panel, menus and the reorder dialog, exit,
 * background, about and crash reports. Most tests begin with _OpenBook, which writes a fresh fb2
 * and starts ZXReaderActivity on it, then find views through _Shown, _ShownList and Row and check
 * the result through ZXApp, the config and Robolectric shadows. Each test starts from the same
 * state: @Before points the database files at the data root and installs a security manager that
 * turns System.exit into ZXExited, and @After undoes both and restores the crash handler. Tests
 * that restart the program call _Exiting to expect the exit, then _NewProcess to clear the
 * process-wide state before they build a new activity.
 */
package ru.caldenor.zxreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.onyx.android.sdk.device.EpdController;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import CaldeNor.ZXReader.R;
import ru.caldenor.zxreader.ZXCommon.ZXBool;
import ru.caldenor.zxreader.ZXConfigView.ZXAllSettingsView;
import ru.caldenor.zxreader.ZXConfigView.ZXConfigListViewBase;
import ru.caldenor.zxreader.ZXConfigView.ZXSystemListView;
import ru.caldenor.zxreader.ZXDownloaderDB.ZXDownloaderDB;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXLibraryDB.ZXLibraryDB2;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

/**
 * System jobs run as a user does: moving the data folder, backlight, e-ink refresh, menus and
 * their items, exit, background, about and crash reports. Pages are laid out with real fonts, so
 * the graphics are native.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZXSystemJobsTest extends ZXAppTestBase {

  /** What System.exit does in these tests: the process ends here. */
  static class ZXExited extends Error {
  }

  /** The Onyx device's refreshes, in order. */
  @Implements(EpdController.class)
  public static class ZXOnyxRecorder {
    /**
     * Static, so it outlives a single test and collects every refresh since the class loaded;
     * tests clear it before they count.
     */
    static final ArrayList<EpdController.UpdateMode> Modes = new ArrayList<>();

    /**
     * Replaces EpdController.invalidate only in tests that list this class in their shadows; the
     * mode is recorded and the view is still invalidated, so the page redraws as it would on the
     * device.
     */
    @Implementation
    public static void invalidate(View aView, EpdController.UpdateMode aMode) {
      Modes.add(aMode);
      aView.invalidate();
    }
  }

  /**
   * The databases' names are static finals taken from the data root when their classes load, once
   * a process; here one process runs many tests, so each test sets them for its own data root.
   */
  private Thread.UncaughtExceptionHandler iDefaultCrashHandler;

  @Before
  public void DatabasesInDataRoot() throws Exception {
    // Saved before any test installs its own handler or the program installs its crash handler, so
    // @After can put the JVM's handler back.
    iDefaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
    // The default data root is taken as Data/ZXReader under external storage, which is why
    // DataFolderChoiceAndFailedMove treats "Data" as the current parent.
    _DatabaseNames(Environment.getExternalStorageDirectory() + "/Data/ZXReader/");
    // An exit the test does not expect fails it instead of ending the JVM.
    System.setSecurityManager(new SecurityManager() {
      // Left empty, so reflection, setAccessible and the reset of the security manager in @After
      // stay permitted; only exits are refused.
      @Override public void checkPermission(Permission perm) { }
      // ZXExited is an Error, so catch (Exception) blocks do not catch it; it reaches _Exiting,
      // which treats it as the expected end of the process.
      @Override public void checkExit(int status) { throw new ZXExited(); }
    });
  }

  @After
  public void ResetSettingsPartition() throws Exception {
    // Removed first, so the tests and runner that follow can exit normally.
    System.setSecurityManager(null);
    Thread.setDefaultUncaughtExceptionHandler(iDefaultCrashHandler);
    // The settings screen keeps its last partition in a static; a new process starts on the chooser.
    java.lang.reflect.Field f = ZXAllSettingsView.class.getDeclaredField("iPartition");
    // iPartition is private; setByte works only while the field's type is byte.
    f.setAccessible(true);
    f.setByte(null, (byte) 3);
  }

  // Data folder ----------------------------------------------------------------------------------

  @Test
  public void MovesDataFolderOnRestart() throws Exception {
    File book = _OpenBook("move.fb2");
    File target = ZXTestBooks.Folder("NewPlace");
    // The root expected after the move, with the same trailing slash that RootDir returns.
    String oldRoot = ZXApp.Config().RootDir(), newRoot = target.getPath() + "/ZXReader/";
    // The open book's ID, so the test can check that the same book comes back in the new process.
    int id = ZXApp.Reader().IDBook();
    String profile = ZXApp.Config().CurrentLightProfileName();
    // A background image inside the old root, so the test can check that its stored path is
    // rewritten to the new root.
    _Png(new File(oldRoot + "images/bg.png"));
    ZXApp.Config().BookBackgroundImage(profile, oldRoot + "images/bg.png", true);

    _DataFolderButton();
    _ChooseFolder("NewPlace");
    // Taken before the confirmation, so the restart alarm's time can be checked against it.
    long before = System.currentTimeMillis();
    // Confirming the move ends the process through System.exit, which _Exiting expects.
    _Exiting(() -> Click(S(R.string.yes)));

    // The restart is scheduled as an alarm before the exit; the assertions below require an RTC
    // alarm at least 2000 ms after the click that opens ZXReaderActivity.
    ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) iActivity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    assertEquals(AlarmManager.RTC, alarm.type);
    assertTrue(alarm.triggerAtTime >= before + 2000);
    Intent restart = shadowOf(alarm.operation).getSavedIntent();
    assertEquals(ZXReaderActivity.class.getName(), restart.getComponent().getClassName());

    // The new process has the new root, so the databases must be named under it before the
    // activity starts.
    _NewProcess(newRoot);
    // Started with the very intent the alarm holds, as the system would deliver it.
    iActivity = Robolectric.buildActivity(ZXReaderActivity.class, restart).setup().get();
    WaitFor(() -> ZXApp.Reader() != null && ZXApp.Reader().IDBook() == id);
    assertEquals(newRoot, ZXApp.Config().RootDir());
    // After the move the old root is removed, the newDataFolder marker is gone, and the library
    // database, the book's ID and the background image are all found under the new root.
    assertFalse(new File(oldRoot).exists());
    assertFalse(new File(iActivity.getFilesDir(), "newDataFolder").exists());
    assertTrue(new File(newRoot + "zxlibrary2.db").exists());
    assertEquals(id, ZXApp.LibraryDB().GetIDE(book.getPath()));
    assertEquals(newRoot + "images/bg.png", ZXApp.Config().BookBackgroundImage(profile, new ZXBool(false)));
    assertTrue(new File(newRoot + "images/bg.png").exists());
  }

  // Backlight ------------------------------------------------------------------------------------

  @Test
  public void BacklightFollowsProfileAndActivity() throws Exception {
    _OpenBook("light.fb2");
    // -1 is the window's default screenBrightness: the screen follows the system.
    assertEquals(-1f, _Brightness(), 0);
    // Reading command 8 sets the window's brightness to 0.49, and command 3 below gives it back to
    // the system.
    ZXApp.BookReadingCommandsExecutor().ExecuteReadingCommand((byte) 8);
    assertEquals(0.49f, _Brightness(), 0.001);
    ZXApp.BookReadingCommandsExecutor().ExecuteReadingCommand((byte) 3);
    assertEquals(-1f, _Brightness(), 0);

    // Backlight item 1: the wake lock is held for 59 s and released by 61 s, so its time lies
    // between those two values.
    SystemOption(R.string.backlight, 1);
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(lock.isHeld());
    ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
    assertTrue(lock.isHeld());
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    assertFalse(lock.isHeld());
    // A touch counts as activity: the lock is taken again and the count starts over, so after 59 s
    // more it is still held.
    _Touch();
    assertTrue(lock.isHeld());
    ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
    assertTrue(lock.isHeld());
  }

  // E-ink refresh --------------------------------------------------------------------------------

  @Config(shadows = ZXOnyxRecorder.class, instrumentedPackages = "com.onyx.android.sdk.device")
  @Test
  public void EInkRefreshesFullyEveryNPages() throws Exception {
    // The Build fields are set before the book opens, so the program sees a device whose refreshes
    // go through the shadowed EpdController.
    ShadowBuild.setModel("i63sml_hd");
    ShadowBuild.setDevice("i63sml_hd");
    _OpenBook("ink.fb2");
    // Fast-refresh count 2: two fast refreshes come between full ones.
    SystemOption(R.string.eink_fast_update_cnt, 2);
    // Cleared after the book opens and the option is set, so only the seven page turns below are
    // counted.
    ZXOnyxRecorder.Modes.clear();
    for (int i = 0; i < 7; i++) {
      Cmd(1);
    }
    // One refresh per page; a run such as GU,GU,GC,GU,GU,GC,GU holds exactly one GC in each of its
    // five windows of three.
    assertEquals(7, ZXOnyxRecorder.Modes.size());
    // Two fast refreshes between full ones: every three pages in a row hold one full refresh.
    for (int i = 0; i + 3 <= 7; i++)
      assertEquals(1, java.util.Collections.frequency(ZXOnyxRecorder.Modes.subList(i, i + 3), EpdController.UpdateMode.GC));
  }

  // Menus ----------------------------------------------------------------------------------------

  @Test
  public void MenusShowTheArrangedPanelItems() throws Exception {
    _OpenBook("menus.fb2");
    // The panel's default order holds IDs 1 to 14.
    assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14), PanelIDs());

    // A long press on a panel item opens the reorder dialog for the panel.
    PanelItem(4).performLongClick();
    Idle();
    ListView dlg = _Shown(ZXReorderableListView.class).get(0);
    // Find is switched off and opds moved up; Back applies the changes, so by the expected list 4
    // drops out and 3 comes before 2.
    _Check(Row(dlg, S(R.string.find)), false);
    _Arrow(dlg, S(R.string.opds), true);
    Back();
    assertEquals(Arrays.asList(1, 3, 2, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14), PanelIDs());
    // The first four titles expected from every menu kind, in the arranged order.
    ArrayList<String> arranged = new ArrayList<>();
    for (int id : new int[] {R.string.close, R.string.opds, R.string.library, R.string.contents})
      arranged.add(S(id));

    // Menu type 0: the panel is gone and the menu key opens the window's options menu, read
    // through reflection in _OptionsMenu.
    SystemOption(R.string.menu_type, 0);
    assertTrue(PanelIDs().isEmpty());
    Key(KeyEvent.KEYCODE_MENU);
    Menu menu = _OptionsMenu();
    ArrayList<String> titles = new ArrayList<>();
    for (int i = 0; i < menu.size(); i++)
      titles.add(menu.getItem(i).getTitle().toString());
    assertEquals(arranged, titles.subList(0, 4));
    // The settings entry comes last in the options menu, after the arranged items.
    assertEquals(S(R.string.menu_settings), titles.get(titles.size() - 1));

    // Menu type 2 shows the items as a grid, which follows the same order and hides find as well.
    SystemOption(R.string.menu_type, 2);
    Key(KeyEvent.KEYCODE_MENU);
    GridView grid = _Shown(GridView.class).get(0);
    titles = _Titles(grid);
    assertFalse(titles.contains(S(R.string.find)));
    assertTrue(titles.indexOf(S(R.string.opds)) < titles.indexOf(S(R.string.library)));
    // Clicking the about cell must open the about text; Back closes it again.
    grid.performItemClick(null, titles.indexOf(S(R.string.about)), 0);
    Idle();
    assertNotNull(Find(S(R.string.about_text)));
    Back();

    // Sliding menu position 2 puts the drawer on the right: the left edge is locked closed and the
    // right edge is unlocked.
    SystemOption(R.string.sliding_menu_pos, 2);
    DrawerLayout drawer = _Shown(DrawerLayout.class).get(0);
    assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.LEFT));
    assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.RIGHT));
    drawer.openDrawer(Gravity.RIGHT);
    Idle();
    // The right drawer is the ListView child whose layout gravity is RIGHT; the last such child
    // wins.
    ListView right = null;
    for (int i = 0; i < drawer.getChildCount(); i++)
      if (drawer.getChildAt(i) instanceof ListView && ((DrawerLayout.LayoutParams) drawer.getChildAt(i).getLayoutParams()).gravity == Gravity.RIGHT)
        right = (ListView) drawer.getChildAt(i);
    assertEquals(arranged, _Titles(right).subList(0, 4));
  }

  @Test
  public void GridMenuLeavesOutHiddenItems() throws Exception {
    // While the body is read the close-note item is hidden: the grid shows what the toolbar shows.
    _OpenBook("grid.fb2");
    // The toolbar's count before the menu type changes, which the grid must match item for item.
    int shown = PanelIDs().size();
    SystemOption(R.string.menu_type, 2);
    Key(KeyEvent.KEYCODE_MENU);
    GridView grid = _Shown(GridView.class).get(0);
    assertEquals(shown, grid.getAdapter().getCount());
    assertFalse(_Titles(grid).contains(S(R.string.close_note)));
  }

  // Exit, background, about and crash reports ----------------------------------------------------

  @Test
  public void ExitBackgroundAboutAndCrashReport() throws Exception {
    ArrayList<Throwable> passedOn = new ArrayList<>();
    // Installed before the program starts, so the handler that the program installs receives this
    // one as the handler to pass crashes on to.
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
    _OpenBook("exit.fb2");
    // Panel item 13 opens the about text.
    Tap(13);
    assertNotNull(Find(S(R.string.about_text)));
    Back();
    assertTrue(ZXApp.IsTopWindowReader());

    Exception crash = new IllegalStateException("broken page");
    // The default handler is now the program's; it writes a report and passes the crash on, as the
    // list below shows.
    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
    assertEquals(Arrays.asList(crash), passedOn);
    // Reports are named by a timestamp shaped like 2024.01.31-12:00:00.txt; exactly one must exist
    // and hold the message.
    File[] reports = new File(ZXApp.Config().CrashDir()).listFiles((d, n) -> n.matches("\\d{4}\\.\\d\\d\\.\\d\\d-\\d\\d:\\d\\d:\\d\\d\\.txt"));
    assertEquals(1, reports.length);
    assertTrue(new String(Files.readAllBytes(reports[0].toPath()), "UTF-8").contains("broken page"));

    // Panel item 1 opens the choice with to_background and exit; going to the background leaves
    // the reader on top.
    Tap(1);
    Click(S(R.string.to_background));
    assertTrue(shadowOf(iActivity).isTaskMovedToBack());
    assertTrue(ZXApp.IsTopWindowReader());

    // Two reading commands run before the position and font size are read, so the exit must save
    // whatever they changed.
    ZXApp.BookReadingCommandsExecutor().ExecuteReadingCommand((byte) 1);
    ZXApp.BookReadingCommandsExecutor().ExecuteReadingCommand((byte) 6);
    Idle();
    float pos = ZXApp.Reader().CurrentPercent();
    short size = _FontSize();
    String root = ZXApp.Config().RootDir();
    Tap(1);
    _Exiting(() -> Click(S(R.string.exit)));
    assertTrue(iActivity.isFinishing());

    // The new process keeps the same root; the position is checked within 0.01 and the font size
    // exactly.
    _NewProcess(root);
    StartE(null);
    WaitFor(() -> ZXApp.Reader().Parser() != null);
    assertEquals(pos, ZXApp.Reader().CurrentPercent(), 0.01);
    assertEquals(size, _FontSize());
  }

  // Rules the jobs rest on ------------------------------------------------------------------------

  @Test
  public void DataFolderChoiceAndFailedMove() throws Exception {
    File target = ZXTestBooks.Folder("NewPlace");
    _OpenBook("same.fb2");
    String root = ZXApp.Config().RootDir();
    // The current parent chosen again: the chooser stays and asks nothing.
    _DataFolderButton();
    // Choosing the folder that already holds the root asks nothing, and just one chooser stays
    // shown.
    _ChooseFolder("Data");
    assertNull(Find(S(R.string.yes)));
    assertEquals(1, _Shown(ru.caldenor.zxreader.ZXDirectoryChooser.ZXDirectoryChooser.class).size());

    // A move whose copy fails: the error is shown, the marker is gone and the old root stays.
    File notAFolder = ZXTestBooks.WriteE(new File(target, "file"), "x", "UTF-8");
    // The marker that asks the next start to move the data, pointing under that file.
    ZXTestBooks.WriteE(new File(iActivity.getFilesDir(), "newDataFolder"), notAFolder.getPath() + "/", "UTF-8");
    _NewProcess(root);
    iActivity = Robolectric.buildActivity(ZXReaderActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    // The program shows the error in a ZXViewIView and opens no reader until it is dismissed.
    WaitFor(() -> _Shown(ru.caldenor.zxreader.CommonClasses.ZXViewIView.class).size() != 0);
    assertNull(ZXApp.Reader());
    // Back dismisses the error and the reader comes up on the old root.
    iActivity.onBackPressed();
    WaitFor(() -> ZXApp.Reader() != null && ZXApp.Reader().Parser() != null);
    assertEquals(root, ZXApp.Config().RootDir());
    // Even the failed move consumes the marker, and nothing is created under the file.
    assertFalse(new File(iActivity.getFilesDir(), "newDataFolder").exists());
    assertFalse(new File(notAFolder, "ZXReader").exists());
  }

  @Test
  public void LongPressOnRefusedFolderKeepsTheChooserWhereItIs() throws Exception {
    _OpenBook("press.fb2");
    _DataFolderButton();
    ListView list = _ShownList();
    View row = _ShownRow(list, "Data");
    // The current parent, long-pressed: refused, so the chooser asks nothing and does not enter it.
    _TouchAt(list, row, MotionEvent.ACTION_DOWN);
    // Idled for twice the long-press timeout, so the press counts as long before the finger lifts.
    ShadowLooper.idleMainLooper(2 * android.view.ViewConfiguration.getLongPressTimeout(), TimeUnit.MILLISECONDS);
    _TouchAt(list, row, MotionEvent.ACTION_UP);
    Idle();
    assertNull(Find(S(R.string.yes)));
    // The list still shows "Data", so the chooser stayed in the same folder.
    assertNotNull(Row(_ShownList(), "Data"));
  }

  @Test
  public void UnreachableDataFolderAsksForAnother() throws Exception {
    File target = ZXTestBooks.Folder("NewPlace");
    File notAFolder = ZXTestBooks.WriteE(new File(target, "file"), "x", "UTF-8");
    // The stored data folder points under a plain file, so the program cannot reach it at start.
    ZXTestBooks.WriteE(new File(RuntimeEnvironment.getApplication().getFilesDir(), "dataFolder"), notAFolder.getPath() + "/", "UTF-8");
    // Storage permissions granted, so the only problem left at start is the folder itself.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
    iActivity = Robolectric.buildActivity(ZXReaderActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    Idle();
    // Yes asks for another folder; the first item of the list of roots is then opened.
    Click(S(R.string.yes));
    ListView roots = _ShownList();
    roots.performItemClick(null, 0, 0);
    Idle();
    // Named before the choice, since the chosen root is used in this same process.
    _DatabaseNames(target.getPath() + "/ZXReader/");
    _ChooseFolder("NewPlace");
    WaitFor(() -> ZXApp.Reader() != null);
    assertEquals(target.getPath() + "/ZXReader/", ZXApp.Config().RootDir());
    assertTrue(new File(target, "ZXReader/zxlibrary2.db").exists());
  }

  @Test
  public void ExitEntries() throws Exception {
    // Back with nothing to close asks; Cancel keeps reading; 21 goes to background; 20 exits, saving.
    _OpenBook("keys.fb2");
    Key(KeyEvent.KEYCODE_BACK);
    assertNotNull(Find(S(R.string.exit)));
    Click(S(R.string.cancel));
    assertTrue(ZXApp.IsTopWindowReader());
    ZXApp.BookReadingCommandsExecutor().ExecuteReadingCommand((byte) 21);
    assertTrue(shadowOf(iActivity).isTaskMovedToBack());
    // The config file is deleted so that its return proves the exit wrote it.
    File common = new File(ZXApp.Config().ConfigDir(), "common.239");
    common.delete();
    _Exiting(() -> ZXApp.BookReadingCommandsExecutor().ExecuteReadingCommand((byte) 20));
    assertTrue(common.exists());
  }

  @Test
  public void PanelItemsFollowTheStoredList() throws Exception {
    _OpenBook("order.fb2");
    ZXIConfigProvider.ZXCfgReorderableListItemData[] cfg = new ZXIConfigProvider.ZXCfgReorderableListItemData[3];
    // Stored pairs of ID and on-flag: 99 is no known item, 5 is on, 3 is off.
    int[][] stored = {{99, 1}, {5, 1}, {3, 0}};
    for (int i = 0; i < 3; i++) {
      cfg[i] = new ZXIConfigProvider.ZXCfgReorderableListItemData();
      cfg[i].ID = (byte) stored[i][0];
      cfg[i].On = stored[i][1] == 1;
    }
    ZXApp.Config().DockablePanelItems(ZXIConfigProvider.ZXCfgKey.ReaderViewPanelItems, cfg);
    Idle();
    // Unknown entries drop out, switched-off ones hide, unlisted ones follow in their own order.
    assertEquals(Arrays.asList(5, 1, 2, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14), PanelIDs());

    PanelItem(5).performLongClick();
    Idle();
    ZXReorderableListView dlg = _Shown(ZXReorderableListView.class).get(0);
    ArrayList<String> names = new ArrayList<>();
    // Each name gets " off" when its item is switched off, so order and state are checked
    // together.
    for (ZXReorderableListView.ZXReorderableListViewBaseItemData d : dlg.Items())
      names.add(d.Name() + (d.On() ? "" : " off"));
    // The dialog lists the stored entries first, then the rest; with 15 entries it holds the item
    // that the panel hides as well.
    assertEquals(Arrays.asList(S(R.string.contents), S(R.string.opds) + " off", S(R.string.close), S(R.string.close_note)), names.subList(0, 4));
    assertEquals(15, names.size());

    // A held arrow moves on after 1.3 s, then every 0.9 s; the first item stays on an up tap.
    View down = _ArrowOf(dlg, S(R.string.contents), false);
    // The down arrow of contents is held: no move at 1.2 s, the first move by 1.4 s (after 1.3 s),
    // the next by 2.3 s (1.3 + 0.9).
    _TouchAt(dlg, down, MotionEvent.ACTION_DOWN);
    ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
    assertEquals(S(R.string.contents), dlg.Items()[0].Name());
    ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    assertEquals(S(R.string.contents), dlg.Items()[1].Name());
    ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
    // After the release 2 s pass with no further move, so contents stays third.
    _TouchAt(dlg, down, MotionEvent.ACTION_UP);
    ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
    assertEquals(S(R.string.contents), dlg.Items()[2].Name());
    // opds is first by now; an up tap leaves it first.
    _Arrow(dlg, S(R.string.opds), true);
    assertEquals(S(R.string.opds), dlg.Items()[0].Name());
    Back();
    // Back applies the dialog; the config keeps all 15 entries and drops the unknown 99.
    assertEquals(Arrays.asList(1, 5, 2, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14), PanelIDs());
    assertEquals(15, ZXApp.Config().DockablePanelItems(ZXIConfigProvider.ZXCfgKey.ReaderViewPanelItems).length);
  }

  @Test
  public void ArrowTappedThenHeldMovesAtTheHeldPace() throws Exception {
    // A tap moves an item once; an arrow held just after moves on 1.3 s later, then every 0.9 s.
    _OpenBook("pace.fb2");
    PanelItem(1).performLongClick();
    Idle();
    ZXReorderableListView dlg = _Shown(ZXReorderableListView.class).get(0);
    String tapped = dlg.Items()[0].Name(), held = dlg.Items()[1].Name();
    // The tap moves the first item down once, so the held item is now first.
    _Arrow(dlg, tapped, false);
    assertEquals(tapped, dlg.Items()[1].Name());
    // A gap of 0.3 s between the tap and the hold, so the hold's timing is measured from its own
    // press.
    ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    View down = _ArrowOf(dlg, held, false);
    _TouchAt(dlg, down, MotionEvent.ACTION_DOWN);
    ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
    // Still first at 1.2 s, second by 1.4 s, third by 2.3 s: the same pace as a hold with no tap
    // before it.
    assertEquals(held, dlg.Items()[0].Name());
    ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    assertEquals(held, dlg.Items()[1].Name());
    ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
    assertEquals(held, dlg.Items()[2].Name());
    _TouchAt(dlg, down, MotionEvent.ACTION_UP);
  }

  @Test
  public void CrashReportNamesTheCauseAndAlwaysPassesOn() throws Exception {
    ArrayList<Throwable> passedOn = new ArrayList<>();
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
    _OpenBook("crash.fb2");
    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    File crashDir = new File(ZXApp.Config().CrashDir());
    // An exception with a cause, so the report must name the cause's class and the outer message.
    Exception wrapped = new RuntimeException("while turning", new java.io.IOException("disk gone"));
    handler.uncaughtException(Thread.currentThread(), wrapped);
    String report = new String(Files.readAllBytes(crashDir.listFiles()[0].toPath()), "UTF-8");
    assertTrue(report.contains("class java.io.IOException") && report.contains("while turning"));
    // After exit there is no config to name the folder: nothing is written, the crash passes on.
    _Exiting(() -> ZXApp.BookReadingCommandsExecutor().ExecuteReadingCommand((byte) 20));
    Exception late = new IllegalStateException("late");
    handler.uncaughtException(Thread.currentThread(), late);
    // Both crashes reach the handler installed before the program, and the folder still holds only
    // the first report.
    assertEquals(Arrays.asList(wrapped, late), passedOn);
    assertEquals(1, crashDir.listFiles().length);
  }

  @Test
  public void BacklightTimeRules() throws Exception {
    // The system's screen timeout is 120 s, longer than the backlight item's own time.
    Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 120000);
    _OpenBook("time.fb2");
    SystemOption(R.string.backlight, 1);
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    // Never shorter than the system's own screen timeout.
    ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
    assertTrue(lock.isHeld());
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    assertFalse(lock.isHeld());
    // "Always" keeps it an hour.
    SystemOption(R.string.backlight, 5);
    ShadowLooper.idleMainLooper(3599, TimeUnit.SECONDS);
    assertTrue(lock.isHeld());
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    assertFalse(lock.isHeld());
    // Leaving the program releases it and a touch takes it no more, until the program is back.
    _Touch();
    // Instrumentation calls the activity's lifecycle methods directly, as the system does when the
    // user leaves.
    android.app.Instrumentation life = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
    life.callActivityOnUserLeaving(iActivity);
    life.callActivityOnPause(iActivity);
    assertFalse(lock.isHeld());
    // A touch while paused does not take the lock; resuming takes it again.
    _Touch();
    assertFalse(lock.isHeld());
    life.callActivityOnResume(iActivity);
    Idle();
    assertTrue(lock.isHeld());
  }

  @Test
  public void BrightnessRules() throws Exception {
    _OpenBook("bright.fb2");
    String profile = ZXApp.Config().CurrentLightProfileName();
    // The third argument true applies the profile's own value: 70 gives 0.70.
    ZXApp.Config().Brightness(profile, 70, true);
    assertEquals(0.70f, _Brightness(), 0.001);
    // Below the safe minimum (6 %), and in the colour-dimming range, the screen stays at the minimum.
    ZXApp.Config().Brightness(profile, 3, true);
    assertEquals(0.06f, _Brightness(), 0.001);
    ZXApp.Config().Brightness(profile, -10, true);
    assertEquals(0.06f, _Brightness(), 0.001);
    // Raising the safe minimum to 10 lifts the screen to 0.10 while the stored value stays -10.
    ZXApp.Config().MinSafeBrightness((byte) 10);
    assertEquals(0.10f, _Brightness(), 0.001);
    // With the third argument false the window goes back to the system's brightness, -1.
    ZXApp.Config().Brightness(profile, 70, false);
    assertEquals(-1f, _Brightness(), 0);
  }

  @Test
  public void EInkDevicesByBuildFields() throws Exception {
    // Each row is manufacturer, model, device and the names of the expected e-ink kinds joined; an
    // empty name means none.
    String[][] devices = {
      {"Sony", "PRS-T2", "", "Sony"}, {"sony", "PRS-T3", "", ""},
      {"barnesandnoble", "NOOK", "zoom2", "Nook1"}, {"BarnesAndNoble", "BNRV350", "zoom2", "Nook2"},
      {"barnesandnoble", "BNRV350", "other", ""}, {"Onyx", "i63ML_HD", "i63ml_hd", "Onyx"},
      {"", "i63ml_hd", "i63sl_hd", ""}, {"", "rk29sdk", "Texet", "Texet"}, {"Google", "Pixel", "oriole", ""}};
    // ZXApp keeps the system provider in the static iSystem; setting it to null makes
    // ZXApp.System() build it again from the current Build fields.
    java.lang.reflect.Field system = ZXApp.class.getDeclaredField("iSystem");
    system.setAccessible(true);
    for (String[] d : devices) {
      ShadowBuild.setManufacturer(d[0]);
      ShadowBuild.setModel(d[1]);
      ShadowBuild.setDevice(d[2]);
      system.set(null, null);
      ru.caldenor.zxreader.ZXReader2.ZXISystemProvider sys = ZXApp.System();
      // The names of every kind the provider reports are joined, so a row with two true flags
      // would fail against a single expected name.
      String found = (sys.IsEInkSony() ? "Sony" : "") + (sys.IsEInkNook1() ? "Nook1" : "") + (sys.IsEInkNook2() ? "Nook2" : "")
          + (sys.IsEInkOnyx() ? "Onyx" : "") + (sys.IsEInkTexet() ? "Texet" : "");
      assertEquals(Arrays.toString(d), d[3], found);
      // IsEInk must be true exactly when some kind is expected.
      assertEquals(d[3].length() != 0, sys.IsEInk());
    }
  }

  @Config(shadows = ZXOnyxRecorder.class, instrumentedPackages = "com.onyx.android.sdk.device")
  @Test
  public void EInkClockRefreshIsFastAndUncounted() throws Exception {
    ShadowBuild.setModel("i63sl_hd");
    ShadowBuild.setDevice("i63sl_hd");
    _OpenBook("clock.fb2");
    // Count 1: full and fast refreshes alternate, so consecutive pages differ.
    SystemOption(R.string.eink_fast_update_cnt, 1);
    ArrayList<EpdController.UpdateMode> pages = new ArrayList<>();
    for (int i = 0; i < 4; i++) {
      Cmd(1);
      pages.add(ZXOnyxRecorder.Modes.get(ZXOnyxRecorder.Modes.size() - 1));
      ZXOnyxRecorder.Modes.clear();
      // A clock tick redraws only with GU and must not count towards the fast refreshes, or the
      // page modes would stop alternating.
      iActivity.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
      Idle();
      assertEquals(Arrays.asList(EpdController.UpdateMode.GU), ZXOnyxRecorder.Modes);
    }
    assertTrue(pages.get(0) != pages.get(1) && pages.get(1) != pages.get(2) && pages.get(2) != pages.get(3));
    // Off: every page is a full refresh.
    SystemOption(R.string.eink_fast_update_cnt, 0);
    ZXOnyxRecorder.Modes.clear();
    for (int i = 0; i < 3; i++)
      ZXApp.BookReadingCommandsExecutor().ExecuteReadingCommand((byte) 1);
    Idle();
    assertEquals(Arrays.asList(EpdController.UpdateMode.GC, EpdController.UpdateMode.GC, EpdController.UpdateMode.GC), ZXOnyxRecorder.Modes);
  }

  // Helpers --------------------------------------------------------------------------------------

  private File _OpenBook(String aName) throws Exception {
    File book = ZXTestBooks.Fb2E(new File(ZXTestBooks.Folder("Books"), aName), "Book " + aName, "Petrov", "prose", 3, 30);
    // The book's path is given as the intent's data, as when a file is opened from outside.
    StartE(book.getPath());
    WaitFor(() -> ZXApp.Reader().Parser() != null);
    Idle();
    return book;
  }

  private static void _Png(File aFile) throws Exception {
    // Makes the parent folders first, so the image can go under a folder that does not exist yet.
    aFile.getParentFile().mkdirs();
    Files.write(aFile.toPath(), android.util.Base64.decode(ZXTestBooks.PNG_BASE64, 0));
  }

  /** Runs aAction, which ends the process through System.exit. */
  private void _Exiting(Runnable aAction) {
    try {
      aAction.run();
      // Reached only if the action returns normally; ZXExited skips it and is caught below.
      fail("the program did not exit");
    } catch (ZXExited e) {
    }
  }

  /** The process has ended: of it only its files stay; the next one has aRoot as its data root. */
  private void _NewProcess(String aRoot) throws Exception {
    // The context and the program's statics are cleared, as a new process would start without
    // them.
    ZXApp.Context = null;
    ExitApp();
    ResetSettingsPartition();
    _DatabaseNames(aRoot);
  }

  private static void _DatabaseNames(String aRoot) throws Exception {
    // Field.set refuses static final fields, so the new name is written through sun.misc.Unsafe at
    // the field's static base and offset.
    java.lang.reflect.Field uf = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
    uf.setAccessible(true);
    sun.misc.Unsafe u = (sun.misc.Unsafe) uf.get(null);
    // Each pair is the database class and its file name under the root.
    for (Object[] db : new Object[][] {{ZXLibraryDB2.class, "zxlibrary2.db"}, {ZXDownloaderDB.class, "zxdownload.db"}}) {
      java.lang.reflect.Field f = ((Class<?>) db[0]).getDeclaredField("DATABASE_NAME");
      u.putObject(u.staticFieldBase(f), u.staticFieldOffset(f), aRoot + db[1]);
    }
  }

  /** aView and all of its tree, hidden views too. */
  private static ArrayList<View> _Views(View aView) {
    return Views(aView, true, v -> true);
  }

  @SuppressWarnings("unchecked")
  private <T> ArrayList<T> _Shown(Class<T> aClass) {
    ArrayList<T> ret = new ArrayList<>();
    for (View v : _Views(Root()))
      if (aClass.isInstance(v) && v.isShown())
        ret.add((T) v);
    return ret;
  }

  /** The list the user sees on top. */
  private ListView _ShownList() {
    ArrayList<ListView> l = _Shown(ListView.class);
    // The last shown list in tree order is the one drawn on top.
    return l.get(l.size() - 1);
  }

  /** The row of aList, as its adapter makes it, that shows aText. */
  private static View Row(ListView aList, String aText) {
    for (int i = 0; i < aList.getAdapter().getCount(); i++) {
      // A fresh row from the adapter with no convertView, not the attached one; clicks go to the
      // adapter's listeners, and null comes back when no row shows aText.
      View row = aList.getAdapter().getView(i, null, aList);
      for (View v : _Views(row))
        if (aText.equals(Text(v)))
          return row;
    }
    return null;
  }

  private static ArrayList<String> _Titles(android.widget.AdapterView<?> aList) {
    // Every TextView of every item adds a title, so an item with two text views adds two entries.
    ArrayList<String> ret = new ArrayList<>();
    for (int i = 0; i < aList.getAdapter().getCount(); i++)
      for (View v : _Views(aList.getAdapter().getView(i, null, aList)))
        if (v instanceof TextView)
          ret.add(Text(v));
    return ret;
  }

  /** The options menu that the window has opened. */
  private Menu _OptionsMenu() throws Exception {
    // The window's panel state for the options panel, read without creating one; its menu field
    // holds the items shown.
    java.lang.reflect.Method state = iActivity.getWindow().getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
    state.setAccessible(true);
    Object panel = state.invoke(iActivity.getWindow(), android.view.Window.FEATURE_OPTIONS_PANEL, false);
    java.lang.reflect.Field menu = panel.getClass().getDeclaredField("menu");
    menu.setAccessible(true);
    return (Menu) menu.get(panel);
  }

  /** The IDs of the toolbar items shown, in order, as the user sees them. */
  private ArrayList<Integer> PanelIDs() throws Exception {
    ArrayList<Integer> ret = new ArrayList<>();
    for (View v : PanelItems(Root()))
      ret.add(PanelID(v));
    return ret;
  }

  private View PanelItem(int aID) throws Exception {
    // An ID not on the panel gives index -1, and get throws.
    return PanelItems(Root()).get(PanelIDs().indexOf(aID));
  }

  private void Tap(int aID) throws Exception {
    ClickPanelItem(Root(), aID);
  }

  private void _Touch() {
    long now = SystemClock.uptimeMillis();
    // Down and, 20 ms later, up at (160, 200) on the activity, which counts as user activity.
    iActivity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 160, 200, 0));
    iActivity.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 160, 200, 0));
    Idle();
  }

  /** Settings → System: picks item aPos of the option aCaption, then goes back to the reader. */
  private void SystemOption(int aCaption, int aPos) throws Exception {
    // The listener is called directly as well, so the option takes effect at once instead of
    // waiting for the spinner's layout.
    for (View v : _Views(Row(_SystemList(), S(aCaption))))
      if (v instanceof Spinner) {
        ((Spinner) v).setSelection(aPos);
        ((Spinner) v).getOnItemSelectedListener().onItemSelected((Spinner) v, null, aPos, aPos);
      }
    // Up to three Backs while any settings list is shown, then the reader must be on top.
    for (int i = 0; i < 3 && _Shown(ZXConfigListViewBase.class).size() != 0; i++)
      iActivity.onBackPressed();
    Idle();
    assertTrue(ZXApp.IsTopWindowReader());
  }

  /** Settings (from the reader's panel, or as its item does when the panel is hidden) → System. */
  private ListView _SystemList() throws Exception {
    // 12 is the panel's settings item; with no panel, settings are opened as that item would open
    // them.
    if (PanelIDs().contains(12))
      Tap(12);
    else {
      ZXApp.ShowSettings();
      Idle();
    }
    // Settings reopen where they were left, so System is chosen only when it is not already shown.
    if (!(_ShownList() instanceof ZXSystemListView)) {
      Row(_ShownList(), S(R.string.system)).performClick();
      Idle();
    }
    return _ShownList();
  }

  /** Settings → System → the data folder's button, which opens the folder chooser. */
  private void _DataFolderButton() throws Exception {
    // Every Button of the data folder row is clicked; the row is the one its adapter makes.
    for (View v : _Views(Row(_SystemList(), S(R.string.data_folder))))
      if (v instanceof Button)
        v.performClick();
    Idle();
  }

  /** Taps the choose button of the folder aName in the shown folder chooser. */
  private void _ChooseFolder(String aName) {
    ViewGroup row = (ViewGroup) Row(_ShownList(), aName);
    // The last child of a chooser row is its choose button.
    row.getChildAt(row.getChildCount() - 1).performClick();
    Idle();
  }

  private static void _Check(View aRow, boolean aOn) {
    // Clicks only a box whose state differs, so calling it twice changes nothing.
    for (View v : _Views(aRow))
      if (v instanceof CheckBox && ((CheckBox) v).isChecked() != aOn)
        v.performClick();
  }

  /** Taps the up or down arrow of the shown row of aList that holds aText. */
  private void _Arrow(ListView aList, String aText, boolean aUp) {
    View arrow = _ArrowOf(aList, aText, aUp);
    // Given to the list as a down and an up at the arrow's centre, which the list treats as a tap.
    _TouchAt(aList, arrow, MotionEvent.ACTION_DOWN);
    _TouchAt(aList, arrow, MotionEvent.ACTION_UP);
    Idle();
  }

  /** The up or down arrow of the shown row of aList that shows aText. */
  private static View _ArrowOf(ListView aList, String aText, boolean aUp) {
    // Views with a tag are the arrows: for up the first one in tree order is kept, for down the
    // last, so each row must hold the up arrow before the down arrow.
    View arrow = null;
    for (View v : _Views(_ShownRow(aList, aText)))
      if (v.getTag() != null && (arrow == null || !aUp))
        arrow = v;
    return arrow;
  }

  /** The row of aList, as it is shown, that shows aText. */
  private static View _ShownRow(ListView aList, String aText) {
    // Only the attached children are searched, so the row must be scrolled into view.
    for (int i = 0; i < aList.getChildCount(); i++)
      if (_Views(aList.getChildAt(i)).stream().anyMatch(v -> aText.equals(Text(v))))
        return aList.getChildAt(i);
    fail("no row " + aText);
    return null;
  }

  /** A touch event on aTarget, given to aList as the screen gives it. */
  private static void _TouchAt(ListView aList, View aTarget, int aAction) {
    android.graphics.Rect a = new android.graphics.Rect(), l = new android.graphics.Rect();
    aTarget.getGlobalVisibleRect(a);
    aList.getGlobalVisibleRect(l);
    long now = SystemClock.uptimeMillis();
    // The arrow's centre relative to the list's top left, as the list expects its own touch
    // coordinates.
    aList.dispatchTouchEvent(MotionEvent.obtain(now, now, aAction, a.centerX() - l.left, a.centerY() - l.top, 0));
  }

  private float _Brightness() {
    // Idled first, so any brightness change still posted is applied before it is read.
    Idle();
    return iActivity.getWindow().getAttributes().screenBrightness;
  }

  private short _FontSize() {
    // The current style's font size for index 0.
    return ZXApp.Config().StyleFontSizeDPIOrPercent(ZXApp.Config().CurrentStyleName(), (byte) 0, new ZXBool(false));
  }
}
