/*
 * Acts as the app's static hub: it holds the current Activity, the configuration, the library
 * database, the reader and the other services in static fields, and every screen reaches them
 * through the static accessors. Init either re-attaches an already built app or resolves the data
 * root. That can mean asking for a new folder or moving the data to a folder requested earlier
 * through a marker file, before _Init builds the services and shows the reader. Screens form a
 * stack in iView2s, each wrapped in a container inside one FrameLayout. Show pushes a screen, its
 * listener's Close pops it, and the top entry receives keys, back presses and menus. Configuration
 * changes fan out to the services and to every stacked view, and Exit stops all of them before
 * killing the process.
 */
package ru.caldenor.zxreader.ZXReader2;

import CaldeNor.ZXReader.R;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import ru.caldenor.zxreader.CommonClasses.ZXViewIView;
import ru.caldenor.zxreader.Tests;
import ru.caldenor.zxreader.ZXAddBooksView.ZXAddBooksView;
import ru.caldenor.zxreader.ZXBackgroundDrawable.ZXBookBackgroundDrawable;
import ru.caldenor.zxreader.ZXBackgroundDrawable.ZXLibraryBackgroundDrawable;
import ru.caldenor.zxreader.ZXBackgroundDrawable.ZXLibraryItemBackgroundDrawable;
import ru.caldenor.zxreader.ZXBacklightManager.ZXBacklightManager;
import ru.caldenor.zxreader.ZXBookContentsView.ZXBookContentsView;
import ru.caldenor.zxreader.ZXBookFilesProcessor.ZXBookFilesProcessor;
import ru.caldenor.zxreader.ZXBookInfoView.ZXBookInfoView;
import ru.caldenor.zxreader.ZXBookParser.ZXBookFileParserBase;
import ru.caldenor.zxreader.ZXBookReader.ZXBookReader;
import ru.caldenor.zxreader.ZXBookReaderTouchProcessor.ZXBookReaderViewTouchProcessor;
import ru.caldenor.zxreader.ZXBookReaderView.ZXBookReaderSurfaceView;
import ru.caldenor.zxreader.ZXBookReaderView.ZXBookReaderView;
import ru.caldenor.zxreader.ZXBookReaderViewKeyProcessor.ZXBookReaderViewKeyProcessor;
import ru.caldenor.zxreader.ZXBookReadingCommandsExecutor.ZXBookReadingCommandsExecutor;
import ru.caldenor.zxreader.ZXBookmarksView.ZXBookmarksView;
import ru.caldenor.zxreader.ZXBooksInfoView.ZXBooksInfoView;
import ru.caldenor.zxreader.ZXCitationsView.ZXCitationsView;
import ru.caldenor.zxreader.ZXCommon.ZXAsyncTask.ZXAsyncTask;
import ru.caldenor.zxreader.ZXCommon.ZXAsyncTask.ZXCancelableAsyncTask;
import ru.caldenor.zxreader.ZXCommon.ZXNetwork;
import ru.caldenor.zxreader.ZXConfigImportExport.ZXConfigImportExport;
import ru.caldenor.zxreader.ZXConfigProvider2.ZXConfigProvider2;
import ru.caldenor.zxreader.ZXConfigView.ZXAllSettingsView;
import ru.caldenor.zxreader.ZXConfigView.ZXLibrarySettingsView;
import ru.caldenor.zxreader.ZXDebugs;
import ru.caldenor.zxreader.ZXDialogsHelper.ZXDialogHelper;
import ru.caldenor.zxreader.ZXDialogsHelper.ZXIMenuProvider;
import ru.caldenor.zxreader.ZXDirectoryChooser.ZXDirectoryChooser;
import ru.caldenor.zxreader.ZXDownloader.ZXDownloader;
import ru.caldenor.zxreader.ZXDownloaderDB.ZXDownloaderDB;
import ru.caldenor.zxreader.ZXDownloaderView.ZXDownloaderView;
import ru.caldenor.zxreader.ZXFastSettings.ZXFastSettingsView;
import ru.caldenor.zxreader.ZXFileUtils;
import ru.caldenor.zxreader.ZXGotoView.ZXGotoView;
import ru.caldenor.zxreader.ZXImageManager.ZXImageManager;
import ru.caldenor.zxreader.ZXInfobar.ZXInfobar;
import ru.caldenor.zxreader.ZXInterfaceConfigApplier.ZXInterfaceConfigApplier;
import ru.caldenor.zxreader.ZXInterfaces.ZXIAddBookView;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBackgroundDrawable;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBacklightManager;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookBackgroundDrawable;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookContentsView;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookFileParser;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookFilesProcessor;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookInfoView;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookReaderViewKeyProcessor;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookReaderViewTouchProcessor;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookReadingCommandsExecutor;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookmarksView;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBooksInfoView;
import ru.caldenor.zxreader.ZXInterfaces.ZXICitationsView;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigView;
import ru.caldenor.zxreader.ZXInterfaces.ZXIDirectoryChooser;
import ru.caldenor.zxreader.ZXInterfaces.ZXIDownloader;
import ru.caldenor.zxreader.ZXInterfaces.ZXIDownloaderDB;
import ru.caldenor.zxreader.ZXInterfaces.ZXIDownloaderView;
import ru.caldenor.zxreader.ZXInterfaces.ZXIGotoView;
import ru.caldenor.zxreader.ZXInterfaces.ZXIImageProvider;
import ru.caldenor.zxreader.ZXInterfaces.ZXIInfobar;
import ru.caldenor.zxreader.ZXInterfaces.ZXIInterfaceConfigApplier;
import ru.caldenor.zxreader.ZXInterfaces.ZXILibraryView;
import ru.caldenor.zxreader.ZXInterfaces.ZXINetwork;
import ru.caldenor.zxreader.ZXInterfaces.ZXIOPDSView;
import ru.caldenor.zxreader.ZXInterfaces.ZXIQueuedImageFileLoader;
import ru.caldenor.zxreader.ZXInterfaces.ZXIShare;
import ru.caldenor.zxreader.ZXInterfaces.ZXIStringProvider;
import ru.caldenor.zxreader.ZXInterfaces.ZXITranslateManager;
import ru.caldenor.zxreader.ZXInterfaces.ZXIView2;
import ru.caldenor.zxreader.ZXLibrary2.ZXLibraryView;
import ru.caldenor.zxreader.ZXLibraryDB.ZXLibraryDB2;
import ru.caldenor.zxreader.ZXNDK;
import ru.caldenor.zxreader.ZXOPDSView.ZXOPDSView;
import ru.caldenor.zxreader.ZXProgressDialog;
import ru.caldenor.zxreader.ZXQueuedImageFileLoader.ZXQueuedImageFileLoader;
import ru.caldenor.zxreader.ZXShare.ZXShare;
import ru.caldenor.zxreader.ZXStringsProvider.ZXStringsProvider;
import ru.caldenor.zxreader.ZXSyncFoldersView.ZXSyncFoldersView;
import ru.caldenor.zxreader.ZXToast;
import ru.caldenor.zxreader.ZXTranslateManager.ZXTranslateManager;
import ru.caldenor.zxreader.ZXUtils;
import ru.caldenor.zxreader.ZXViewUtils;

/**
 * Every member is static, so the class serves as a global holder; nothing in it needs an instance.
 */
public abstract class ZXApp {

    /**
     * Full screen: the view itself is the container, and a reader surface underneath is hidden
     * completely.
     */
    public static final int ShowView2_FullScreen = 1;
    /**
     * Half screen: a touch-swallowing dummy on top and the view below it are added with the same
     * arguments, and half of the reader surface's bottom is hidden.
     */
    public static final int ShowView2_HalfScreen = 2;
    /**
     * By content: the view keeps its own height under the dummy, and the reader surface hides as
     * many bottom pixels as the view's laid-out height.
     */
    public static final int ShowView2_ByContent = 3;
    /**
     * The current Activity. It must be set before Init, because _CreateMainFrameLayout, dialogs,
     * system services and orientation calls all use it. Exit sets it to null.
     */
    public static Activity Context;
    /**
     * Used here only to locate the app's private files folder for the marker file.
     */
    public static Context AppCtx;
    /**
     * Stack of shown screens in the order Show added them; the last element is the top, which gets
     * keys, back presses and menu calls.
     */
    private static ArrayList<ZXViewData> iView2s = new ArrayList<ZXViewData>();
    private static ZXIConfigProvider iConfig;
    private static ZXILibraryDBProvider iLibraryDB;
    protected static ZXIDownloaderDB iDownloaderDB;
    /**
     * Holds -1 until ConfigChanged first sees a decor view with a nonzero size, then holds the
     * portrait or landscape constant.
     */
    private static int iStartupOrient = -1;
    /**
     * The single root container. It outlives an Activity and is re-parented when the Activity
     * changes.
     */
    private static FrameLayout iFrameLayout;
    private static ZXIBookFilesProcessor iBookFilesProcessor;
    private static ZXISystemProvider iSystem;
    private static ZXIStringProvider iStrings;
    private static ZXIImageProvider iImages;
    private static BroadcastReceiver iConnectReceiver;
    private static ZXLibraryView iLibraryView;
    private static ZXIBooksCacheProvider iBooksCacheProvider;
    private static ZXIBookReader iReader;
    private static ZXIBookReaderView iReaderView;
    /**
     * Set from the reader's back-processing listener in _Init.
     */
    private static boolean iReaderCanProcessBack;
    private static ZXINetwork iNetwork;
    private static ZXIDownloader iDownloader;
    private static ZXIInfobar iInfobar;
    private static ZXITranslateManager iTranslate;
    /**
     * Path of the marker file whose content is the new parent folder requested by ConfigRootDir.
     * It is computed once and kept across later Init calls.
     */
    private static String iChangeDataFolderFilename = null;
    /**
     * Code of the last key-down accepted by CanProcessKey; -1 means none. OnStop resets it.
     */
    private static int iPrevKeyDown = -1;
    private static ZXIQueuedImageFileLoader iQueuedImageFileLoader;
    private static ZXIBacklightManager iBacklightManager;
    private static ZXIBookReadingCommandsExecutor iCommandsExecutor;
    private static ZXIBookReaderViewTouchProcessor iBookReaderTouchProcessor;
    private static ZXIBookReaderViewKeyProcessor iBookReaderKeyProcessor;
    private static ZXIShare iShare;
    private static ZXIInterfaceConfigApplier iInterfaceSettingsApplier;

    /**
     * With aAlreadyInited the services already exist, so it only re-attaches the frame and either
     * reapplies the whole config or adds and opens the given file. Otherwise it resolves the data
     * root and reaches _Init directly, through a folder move, or through a folder dialog.
     */
    public static void Init(final String aBookToOpen, boolean aAlreadyInited) {
        // Runs first in both branches because everything shown afterwards, including error dialogs
        // and the folder chooser, goes into this frame.
        _CreateMainFrameLayout();
        if (aAlreadyInited) {
            if (aBookToOpen == null || aBookToOpen.length() == 0)
                ConfigChanged(null);
            else OnFileActivated(aBookToOpen);
        }
        else {
            // For example, a files folder "a/b" yields "a/b/newDataFolder"; the slash check avoids
            // a doubled separator when the path already ends in one.
            if (iChangeDataFolderFilename == null) {
                String v = AppCtx.getFilesDir().getAbsolutePath();
                if (!v.endsWith("/"))
                    v += "/";
                iChangeDataFolderFilename = v + "newDataFolder";
            }
            // An existing provider is reused. The folder-move and failure paths set it to null so
            // that the next Init builds a fresh provider that reads the new root.
            if (iConfig == null)
                iConfig = new ZXConfigProvider2();
            iInterfaceSettingsApplier = new ZXInterfaceConfigApplier();
            iStrings = new ZXStringsProvider();
            final String vRootDir = iConfig.RootDir();
            // An empty or unreachable root sends the user to pick a parent folder; otherwise the
            // marker decides between moving the data and a normal start.
            if (vRootDir.length() == 0 || !ZXFileUtils.IsFolderAccessible(vRootDir)) //config inaccessible
                _InputParentForRootDir(vRootDir, aBookToOpen);
            else {
                String v = null;
                // A read failure, for example when no marker exists, is only logged and leaves v
                // null, which means no move is pending.
                try {
                    v = ZXFileUtils.ReadE(iChangeDataFolderFilename);
                }
                catch (Exception ex) {
                    ZXDebugs.Log("read newDataFolder: " + ex.getMessage());
                }
                // Non-empty marker content is the parent folder to move the data into before the
                // normal start.
                if (v != null && v.length() != 0)
                    _ChangeDataFolder(v, aBookToOpen);
                else _Init(aBookToOpen);
            }
        }
    }

    /**
     * Copies the whole data root into the new root derived from aNewParent inside a cancelable
     * task. On success it points the config at the new parent, rewrites stored paths, saves and
     * deletes the old root. In every case it ends by running Init again with a null config.
     */
    private static void _ChangeDataFolder(final String aNewParent, final String aBookToOpen) {
        // The old root is captured before RootDirParentE changes it, so ChangeAllStringsStartWith
        // can map the old prefix to the new one.
        final String oldRoot = iConfig.RootDir();
        final String newRoot = iConfig.RootParentToRoot(aNewParent);
        ZXCancelableAsyncTask task = new ZXCancelableAsyncTask(Strings().Get(R.string.initialization)) {

            // Set by _NeedStop and read by the copy loop; volatile makes a write from one thread
            // visible to the thread doing the copy.
            private volatile boolean iStopped = false;

            @Override
            protected void _NeedStop() {
                iStopped = true;
            }

            @Override
            protected void _DoInBackgroundE() throws Throwable {
                // Stays true until the config has been switched to the new parent. After that the
                // new root is the live data folder, so a later failure must not delete it.
                boolean delNew = true;
                try {
                    try {
                        // The marker is removed before copying, so a crash or cancel during the
                        // copy does not start the move again on the next launch. A failure to
                        // delete is only logged.
                        ZXFileUtils.DelFileOrDirE(iChangeDataFolderFilename);
                    }
                    catch (Exception ex) {
                        ZXDebugs.Log(ex.toString());
                    }
                    _CopyDirE(iConfig.RootDir(), newRoot);
                    // The flag is read once so that deleting the partial copy and switching the
                    // config can never both happen.
                    boolean stopped = iStopped;
                    // On cancel the partial copy is discarded and the old root stays in use.
                    if (stopped)
                        ZXFileUtils.DelFileOrDirE(newRoot);
                    if (!stopped) {
                        String old = iConfig.RootDir();
                        // From here the order matters: switch the parent, initialise the provider
                        // on the new root, rewrite stored strings that start with the old root,
                        // save, and only then delete the old root, so a failure before the save
                        // still leaves the old data intact.
                        iConfig.RootDirParentE(aNewParent);
                        delNew = false;
                        iConfig.InitE();
                        iConfig.ChangeAllStringsStartWith(oldRoot, newRoot);
                        iConfig.Save();
                        ZXFileUtils.DelFileOrDirE(old);
                    }
                }
                catch (Exception ex) {
                    // Cleanup only happens while the new root is not yet live; its own failure is
                    // ignored, and the original exception is rethrown for _OnPostExecute to
                    // report.
                    if (delNew) try {
                        ZXFileUtils.DelFileOrDirE(newRoot);
                    } catch (Exception e) {}
                    throw ex;
                }
            }

            // Recursive copy. aDest must end with "/" because child names are appended directly:
            // aDest "X/" plus file "a.txt" gives "X/a.txt", and subfolders get their own trailing
            // slash. Setting iStopped ends the loop early and leaves a partial copy.
            private void _CopyDirE(String aSrc, String aDest) throws Exception {
                ZXFileUtils.CreateDirE(aDest);
                File src = new File(aSrc);
                for (File chSrc : src.listFiles()) {
                    if (iStopped)
                        break;
                    if (chSrc.isFile()) {
                        ZXFileUtils.CopyE(chSrc.getAbsolutePath(), aDest + chSrc.getName());
                    }
                    else if (chSrc.isDirectory()) {
                        _CopyDirE(chSrc.getAbsolutePath(), aDest + chSrc.getName() + "/");
                    }
                }
            }

            @Override
            protected void _OnPostExecute(Throwable aTh) {
                // Both outcomes end in this listener. It drops the config and runs a full Init,
                // which reads whichever root the saved config now names.
                DialogInterface.OnDismissListener l = new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        iConfig = null;
                        Init(aBookToOpen, false);
                    }
                };
                if (aTh != null)
                    ZXDialogHelper.Message("Error", ZXUtils.PrepareExceptionForMessage(aTh), l);
                else l.onDismiss(null);
            }
        };
        task.execute();
    }

    /**
     * Requests a data-folder move for the next start. It stops the app state (config and reading
     * position are saved), writes aVal to the marker and restarts, and the move itself runs in
     * Init through _ChangeDataFolder. It returns false only when one of these steps throws, after
     * showing the error.
     */
    public static boolean ConfigRootDir(String aVal) {
        boolean ret;
        try {
            ZXApp.OnStop();
            ZXFileUtils.WriteE(iChangeDataFolderFilename, aVal);
            ret = true;
            System().RestartApp();
        }
        catch (Exception ex) {
            ZXDialogHelper.Message(ex);
            ret = false;
        }
        return ret;
    }

    /**
     * Yes opens a directory chooser at "/" to pick a new parent for the data root; No drops the
     * config and exits.
     */
    private static void _InputParentForRootDir(final String aOldRootDir, final String aBookToOpen) {
        ZXDialogHelper.AskYesNo(Context, "Cant access to " + aOldRootDir + "\r\nChoose another folder for program data?", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ChooseDirectory(false, "/", new ZXIDirectoryChooser.ZXDirectoryChooserListener() {

                    @Override
                    public boolean Choosed(String aDir) {
                        // False is returned only for an inaccessible folder; an accepted folder,
                        // an error or a null choice all return true.
                        boolean ret = true;
                        if (aDir != null)
                        try {
                            if (ZXFileUtils.IsFolderAccessible(aDir)) {
                                // Setting the parent may throw. The catch then drops the config,
                                // shows the error and exits.
                                iConfig.RootDirParentE(aDir);
                                _Init(aBookToOpen);
                            }
                            else ret = false;
                        }
                        catch (Exception ex) {
                            iConfig = null;
                            _ShowErrorAndExitApp(ex);
                        }
                        else {
                            iConfig = null;
                            Exit();
                        }
                        return ret;
                    }
                });
            }
        }, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                iConfig = null;
                Exit();
            }
        });
    }

    /**
     * Writes the throwable to a file in the crash folder named after the current local time. It
     * does nothing when no config exists, and any failure while writing is only printed.
     */
    public static void SaveError(Throwable aTh) {
        try {
            ZXIConfigProvider cfg = iConfig;
            if (cfg != null) {
                Date dt = new java.util.Date();
                // Date.getYear counts from 1900 and getMonth from zero, hence the +1900 and +1.
                // The fields are zero-padded into a year.month.day-hour:minute:second name.
                String today = String.format("%04d.%02d.%02d-%02d:%02d:%02d", dt.getYear() + 1900, dt.getMonth() + 1, dt.getDate(), dt.getHours(), dt.getMinutes(), dt.getSeconds());
                ZXDebugs.ExceptionToFile(cfg.CrashDir() + today + ".txt", aTh);
            }
        }
        catch (Exception ex1) {
            ex1.printStackTrace();
        }
    }

    /**
     * Installs a crash handler, runs the heavy setup in a task's background step, and in its
     * post-execute step wires the config listener, creates the services, shows the reader view and
     * opens a book or the library.
     */
    private static void _Init(final String aBookToOpen) {
        // The previous handler is kept so that crashes still reach it after the receiver is
        // unregistered and the error is saved.
        final Thread.UncaughtExceptionHandler def = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                try {
                    // Unregistering may throw when the receiver was never registered; anything
                    // thrown here is swallowed so the crash still gets logged.
                    Context.unregisterReceiver(iConnectReceiver);
                }
                catch (Throwable ex1) {}
                SaveError(ex);
                def.uncaughtException(thread, ex);
            }
        });
        ZXAsyncTask init = new ZXAsyncTask("Initialization") {

            @Override
            protected void _DoInBackgroundE() throws Throwable {
                // The native part is initialised before the config, and the temp folder is cleared
                // only after the config is initialised, because TempDir comes from it.
                new ZXNDK().Init();
                if (!iConfig.Inited())
                    iConfig.InitE();
                ZXFileUtils.ClearDir(iConfig.TempDir(), true);
                // A library database left from an earlier start is kept rather than reopened.
                if (iLibraryDB == null)
                    iLibraryDB = new ZXLibraryDB2();
                // The mere presence of a file named "lsd_need" in the data root switches on this
                // debug flag.
                if (ZXFileUtils.IsFileExists(iConfig.RootDir() + "lsd_need"))
                    ZXDebugs.WriteLSDAsText = true;
            }

            @Override
            protected void _OnPostExecute(Throwable aTh) {
                // A setup failure shows the error and exits the app once the message is dismissed.
                if (aTh != null)
                    ZXApp._ShowErrorAndExitApp(aTh);
                else {
                    // The listener is attached only after setup succeeds, so later changes reach
                    // ConfigChanged with just the changed keys; the call below applies everything
                    // once.
                    iConfig.Listener(new ZXIConfigProvider.ZXIConfigProviderListener() {

                        @Override
                        public void Changed(ArrayList<Short> aKeys) {
                            ZXApp.ConfigChanged(aKeys);
                        }
                    });
                    ZXApp.ConfigChanged(null);
                    iBacklightManager = new ZXBacklightManager();
                    iBacklightManager.UpdateBrightness();
                    iQueuedImageFileLoader = new ZXQueuedImageFileLoader();

                    iNetwork = new ZXNetwork();
                    ZXApp.iInfobar = new ZXInfobar();
                    ZXApp.iReader = new ZXBookReader();
                    ZXApp.iReaderView = new ZXBookReaderView();
                    ZXApp.iDownloaderDB = new ZXDownloaderDB();
                    ZXApp.iDownloader = new ZXDownloader();
                    // The downloader is initialised with the database created on the line before,
                    // which is why the database must exist first.
                    ZXApp.iDownloader.Init(iDownloaderDB);
                    ZXApp.iTranslate = new ZXTranslateManager();
                    // The reader reports whether it wants to handle Back itself. The flag is
                    // stored, and the reader view's menu shows or hides a Back entry to match.
                    ZXApp.iReader.SetOnChangeKeyBackProcessingListener(new ZXIBookReader.ZXIOnChangeKeyBackProcessingListener() {

                        @Override
                        public void Changed(boolean aNeedProcessing) {
                            iReaderCanProcessBack = aNeedProcessing;
                            iReaderView.ShowBackInMenu(aNeedProcessing);
                        }
                    });
                    // Both OPDS and downloader activations close every screen above the reader and
                    // then open the file, adding it to the library first when it is unknown.
                    ZXApp.iReaderView.Init(new ZXIBookReaderView.ZXIBookReaderViewListener() {

                        @Override
                        public void ShowOPDS() {
                            ZXIOPDSView opdsView = new ZXOPDSView();
                            opdsView.Init(new ZXIOPDSView.ZXIOPDSViewListener() {

                                @Override
                                public void BookActivatedE(String aFilename) throws Exception {
                                    ZXApp._CloseAllAbove(iReaderView);
                                    ZXApp._BookActivatedE(aFilename);
                                }

                                @Override
                                public void ShowDownloader() {
                                    ZXIDownloaderView downloader = new ZXDownloaderView();
                                    downloader.Init(new ZXIDownloaderView.ZXIDownloaderViewListener() {

                                        @Override
                                        public void BookActivatedE(String aFilename) throws Throwable {
                                            ZXApp._CloseAllAbove(iReaderView);
                                            ZXApp._BookActivatedE(aFilename);
                                        }
                                    });
                                    Show(downloader, ZXApp.ShowView2_FullScreen);
                                }
                            });
                            Show(opdsView, ZXApp.ShowView2_FullScreen);
                        }
                    });
                    // The reader view becomes the bottom of the stack. _CloseAllAbove(iReaderView)
                    // relies on it being there.
                    Show(iReaderView, ZXApp.ShowView2_FullScreen);
                    // Called here because OnStart does nothing until the config exists; it
                    // activates the reader and the views and reapplies the config.
                    ZXApp.OnStart();
                    if (aBookToOpen == null || aBookToOpen.length() == 0) {
                        // A stored id of -1 means no book was open last time, so the library is
                        // shown instead.
                        int id = iConfig.LastOpenedBook();
                        if (id != -1)
                            iReader.OpenBook(id, null);
                        else ZXApp.ShowLibrary();
                    }
                    else OnFileActivated(aBookToOpen);
                }
            }
        };
        init.execute();
    }

    /**
     * Any key resets backlight inactivity. The event goes to the top screen unless it carries the
     * canceled flag, and the method returns that screen's answer, or false when nothing is shown
     * or the event was canceled.
     */
    public static boolean OnKeyEvent(KeyEvent event) {
        boolean ret = false;
        ZXIBacklightManager mng = BacklightManager();
        if (mng != null)
            mng.ResetUserInactivity();
        if ((event.getFlags() & KeyEvent.FLAG_CANCELED) != KeyEvent.FLAG_CANCELED //canceled key events are not passed to views
                && iView2s.size() != 0) {
            ZXIView2 v = iView2s.get(iView2s.size() - 1).View;
            ret = v.OnKeyEvent(event);
        }
        return ret;
    }

    /**
     * Closes screens from the top down until aView is reached, leaving aView open. Each Close
     * removes the current last entry, so index i-1 stays valid. If aView is not on the stack,
     * every screen is closed.
     */
    protected static void _CloseAllAbove(ZXIView2 aView) {
        for (int i = iView2s.size() - 1; i >= 0; i--) {
            ZXViewData vv = iView2s.get(i);
            if (vv.View == aView)
                break;
            vv.ViewListener.Close();
        }
    }

    /**
     * Same as _Show with no close callback.
     */
    public static void Show(ZXIView2 aView, int aShowView2Type) {
        _Show(aView, null, aShowView2Type);
    }

    /**
     * Asks the view for its Android view, wraps it in a container according to aShowView2Type,
     * hides part of a reader surface below, adds the container to the frame and pushes the entry.
     * When OnShow returns null, nothing is added or pushed.
     */
    protected static void _Show(final ZXIView2 aView, final ZXOnViewClosedListener aListener, int aShowView2Type) {
        if (iBacklightManager != null)
            iBacklightManager.UpdateBrightness();

        _CreateMainFrameLayout();
        // Close calls the caller's callback first, then the view's OnClose. It hides the keyboard,
        // removes the entry and its container, and then restores the reader if the reader is now
        // on top.
        final ZXIView2.ZXIViewListener2 viewListener = new ZXIView2.ZXIViewListener2() {

            @Override
            public void Close() {
                if (aListener != null)
                    aListener.OnClosed();
                // Breaking straight after remove keeps the for-each from stepping through a list
                // that has just changed. A view no longer on the stack only triggers the callback
                // and the brightness update.
                for (ZXViewData vv : iView2s)
                    if (vv.View == aView) {
                        vv.View.OnClose();
                        InputMethodManager imm = (InputMethodManager) Context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(vv.Container.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        iView2s.remove(vv);
                        iFrameLayout.removeView(vv.Container);
                        break;
                    }
                if (!iView2s.isEmpty()) {
                    ZXViewData vprev = iView2s.get(iView2s.size() - 1);
                    if (vprev.View instanceof ZXBookReaderView) {
                        final View iv = ((ZXBookReaderView) vprev.View).View();
                        iv.setVisibility(View.VISIBLE);
                        if (iv instanceof ZXBookReaderSurfaceView) {
                            // The reset runs 10 ms later. It checks again that a reader view is
                            // still on top, since another screen may have been shown in between,
                            // and only then clears both hidden areas.
                            iv.getHandler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    if (iView2s.size() != 0) {
                                        ZXViewData vprev = iView2s.get(iView2s.size() - 1);
                                        if (vprev.View instanceof ZXBookReaderView) {
                                            ((ZXBookReaderSurfaceView) iv).HideBottomPercent(0);
                                            ((ZXBookReaderSurfaceView) iv).HideBottom(0);
                                        }
                                    }
                                    iBacklightManager.UpdateBrightness();
                                }
                            }, 10);
                        }
                    }
                }
                if (iBacklightManager != null)
                    iBacklightManager.UpdateBrightness();
            }
        };
        View v = aView.OnShow(viewListener);
        if (v != null) {
            // The entry that is on top before this push, or null for the first screen.
            final ZXViewData prevView =
            iView2s.isEmpty()
            ? null
            : iView2s.get(iView2s.size() - 1);
            boolean isPrevBookReader = prevView != null && prevView.View instanceof ZXBookReaderView;
            final View prevBookReader = isPrevBookReader ? ((ZXBookReaderView) prevView.View).View() : null;
            final ZXBookReaderSurfaceView prevBookReaderSurface = (prevBookReader != null && prevBookReader instanceof ZXBookReaderSurfaceView) ? (ZXBookReaderSurfaceView) prevBookReader : null;

            // Only a reader that draws through a surface view gets adjusted. Full screen makes it
            // GONE and hides 100%, half screen hides 50%, and by-content hides the measured height
            // later.
            if (prevBookReaderSurface != null) {
                if (aShowView2Type == ShowView2_FullScreen) {
                    prevBookReader.setVisibility(View.GONE);
                    prevBookReaderSurface.HideBottomPercent(100);
                }
                else if (aShowView2Type == ShowView2_HalfScreen) {
                    prevBookReaderSurface.HideBottomPercent(50);
                }
            }

            final View container;
            if (aShowView2Type == ShowView2_FullScreen)
                container = v;
            else {
                // The dummy fills the area above the panel and consumes touches there, and the
                // wrapping layout consumes its own too, so taps around the panel never reach the
                // screen underneath.
                ZXDummyWithDelimiter vDummy = new ZXDummyWithDelimiter();
                vDummy.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        return true;
                    }
                });
                LinearLayout ll = ZXViewUtils.CreateLinearLayout(Context, false, true);
                ll.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        return true;
                    }
                });

                ZXViewUtils.AddView(ll, vDummy, true, true, 1, Gravity.TOP);

                // The half-screen case adds the view with the same arguments as the dummy. The
                // by-content case adds it with different ones so that it keeps its own height.
                if (aShowView2Type == ShowView2_HalfScreen)
                    ZXViewUtils.AddView(ll, v, true, true, 1, Gravity.TOP);
                else {
                    ZXViewUtils.AddView(ll, v, true, false, -1, Gravity.TOP);
                    if (prevBookReaderSurface != null) {
                        final ZXBookReaderSurfaceView view1 = prevBookReaderSurface;
                        // Each layout pass passes the panel height to the reader surface; for
                        // example, top 900 and bottom 1400 hide 500 pixels of the reader's bottom.
                        v.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                            @Override
                            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                view1.HideBottom(bottom - top);
                            }
                        });
                    }
                }
                container = ll;
            }

            // Later FrameLayout children draw above earlier ones, so the new container covers the
            // previous screens.
            iFrameLayout.addView(container);
            ZXViewData vd = new ZXViewData();
            vd.View = aView;
            vd.Container = container;
            vd.ViewListener = viewListener;
            iView2s.add(vd);
            if (BacklightManager() != null)
                BacklightManager().UpdateBrightness();
        }
    }

    /**
     * Compares references, so it is true only when the exact reader view created in _Init is the
     * top entry.
     */
    public static boolean IsTopWindowReader() {
        boolean ret = false;
        if (iView2s.size() != 0) {
            ZXViewData top = iView2s.get(iView2s.size() - 1);
            ret = top.View == iReaderView;
        }
        return ret;
    }

    /**
     * Creates the frame once. When the Activity has changed since then, its context no longer
     * matches, so the frame is detached from its old parent and set as the content of the current
     * Activity.
     */
    private static void _CreateMainFrameLayout() {
        if (iFrameLayout == null) {
            iFrameLayout = new FrameLayout(Context);
            Context.setContentView(iFrameLayout);
        }
        if (iFrameLayout.getContext() != Context) {
            ((ViewGroup) iFrameLayout.getParent()).removeView(iFrameLayout);
            Context.setContentView(iFrameLayout);
        }
    }

    /**
     * Shows the error message and exits once it is dismissed, whichever way it is closed.
     */
    private static void _ShowErrorAndExitApp(Throwable ex) {
        ZXDialogHelper.Message("ZXReader", ZXUtils.PrepareExceptionForMessage(ex), new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                Exit();
            }
        });
    }

    /**
     * Shows a by-content panel with Exit, To background and Cancel. Its minimum width is 70% of
     * the portrait width; for example, 1080 becomes 756. To background closes the panel and moves
     * the task back, and Cancel only closes the panel.
     */
    public static void AskExit() {
        LinearLayout ll = ZXViewUtils.CreateLinearLayout(Context, false, true);
        Button btnExit = ZXViewUtils.CreateButton(Context, R.string.exit, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Exit();
            }
        });
        Button btnBackground = ZXViewUtils.CreateButton(Context, R.string.to_background, null);
        Button btnCancel = ZXViewUtils.CreateButton(Context, R.string.cancel, null);
        ZXViewUtils.AddView(ll, btnExit, true, false, -1, Gravity.CENTER);
        ZXViewUtils.AddView(ll, btnBackground, true, false, -1, Gravity.CENTER);
        ZXViewUtils.AddView(ll, btnCancel, true, false, -1, Gravity.CENTER);
        ll.setMinimumWidth((int) (ZXApp.System().PortraitScreenSize().Width * 0.7));
        final ZXViewIView vv = new ZXViewIView(ll, null);
        ZXApp.Show(vv, ZXApp.ShowView2_ByContent);
        btnBackground.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                vv.Close();
                Context.moveTaskToBack(true);
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                vv.Close();
            }
        });
    }

    /**
     * OnStop runs first so the config and reading position are saved while the services still
     * exist. Then each service is shut down and its field set to null, the Activity is finished,
     * and the process is killed.
     */
    public static void Exit() {
        OnStop();

        // The downloader is shut down before the database it was initialised with is closed.
        if (iDownloader != null) {
            iDownloader.Shutdown();
            iDownloader = null;
        }
        if (iDownloaderDB != null) {
            iDownloaderDB.Close();
            iDownloaderDB = null;
        }
        if (iQueuedImageFileLoader != null) {
            iQueuedImageFileLoader.Stop();
            iQueuedImageFileLoader = null;
        }
        ZXProgressDialog.Stop(null);
        if (iReader != null) {
            iReader.DeActivate();
            iReader = null;
        }
        if (iLibraryDB != null) {
            iLibraryDB.Close();
            iLibraryDB = null;
        }
        if (iConnectReceiver != null)
            Context.unregisterReceiver(iConnectReceiver);
        if (iNetwork != null) {
            iNetwork.Close();
            iNetwork = null;
        }
        if (iConfig != null) {
            iConfig.Close();
            iConfig = null;
        }
        ZXToast.Destructor();
        System.gc();
        Context.finish();
        Context = null;
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    public static ZXIQueuedImageFileLoader QueuedImageFileLoader() {
        return iQueuedImageFileLoader;
    }

    /**
     * Does nothing before the config exists. Otherwise it starts the backlight, activates the
     * reader, tells every stacked view the app is active, and reapplies the whole config.
     */
    public static void OnStart() {
        if (iConfig != null) {
            if (iBacklightManager != null)
                iBacklightManager.Start();
            if (iReader != null)
                iReader.Activate();
            for (ZXViewData v : iView2s)
                v.View.OnAppActivated();
            ConfigChanged(null);
        }
    }

    public static void OnStop() {
        // Cleared so that a key-up arriving after the app resumes, whose key-down happened
        // earlier, is refused by CanProcessKey.
        iPrevKeyDown = -1;
        if (iConfig != null) {
            // The config is saved before the reader is deactivated and its reading position
            // stored.
            iConfig.Save();
            if (iReader != null)
                iReader.DeActivate();
            if (iReader != null)
                iReader.SaveReadingPos();
            if (iBookReaderKeyProcessor != null)
                iBookReaderKeyProcessor.DeActivate();
            if (iBacklightManager != null)
                iBacklightManager.Stop();
            for (ZXViewData v : iView2s)
                v.View.OnAppDeActivated();
        }
    }

    public static ZXILibraryDBProvider LibraryDB() {
        return iLibraryDB;
    }

    public static ZXIConfigProvider Config() {
        return iConfig;
    }

    public static ZXIBookFilesProcessor BookFilesProcessor() {
        if (iBookFilesProcessor == null) iBookFilesProcessor = _CreateBookFilesProcessor();
        return iBookFilesProcessor;
    }

    public static ZXIBooksCacheProvider BooksCache() {
        if (iBooksCacheProvider == null) iBooksCacheProvider = _CreateBooksCacheProvider();
        return iBooksCacheProvider;
    }

    /**
     * Returns null when the top container is not a menu provider, so the caller can tell "not
     * handled" apart from a true or false answer.
     */
    public static Boolean OnCreateOptionsMenu(Menu menu) {
        Boolean ret = null;
        ZXViewData data = iView2s.size() > 0 ? iView2s.get(iView2s.size() - 1) : null;
        if (data != null && data.Container instanceof ZXIMenuProvider)
            ret = ((ZXIMenuProvider) data.Container).OnCreateOptionsMenu(menu);
        return ret;
    }

    /**
     * Lets the top container prepare the menu but always returns null.
     */
    public static Boolean OnPrepareOptionsMenu(Menu menu) {
        ZXViewData data = iView2s.size() > 0 ? iView2s.get(iView2s.size() - 1) : null;
        if (data != null && data.Container instanceof ZXIMenuProvider)
            ((ZXIMenuProvider) data.Container).OnPrepareOptionsMenu(menu);
        return null;
    }

    /**
     * Gives each id its own folder under the data root: root "R/" and id 42 give "R/Cache/42/".
     * GetE creates the folder if needed, CreateE also empties it, and RemoveE resolves the folder
     * and then deletes it.
     */
    private static ZXIBooksCacheProvider _CreateBooksCacheProvider() {
        return new ZXIBooksCacheProvider() {

            private String iCacheRootDir = "";

            @Override
            public void RemoveE(Object aID) throws Exception {
                String cache = GetE(aID);
                ZXFileUtils.DelFileOrDirE(cache);
            }

            @Override
            public String GetE(Object aID) throws Exception {
                String ret = _CacheRootE();
                ret += aID;
                ret += "/";
                ZXFileUtils.CreateDirE(ret);
                return ret;
            }

            @Override
            public String CreateE(Object aID) throws Exception {
                String ret = GetE(aID);
                ZXFileUtils.ClearDir(ret, true);
                return ret;
            }

            // The cache root is computed and created on the first call and then reused from the
            // field.
            private String _CacheRootE() throws Exception {
                if (iCacheRootDir.length() == 0) {
                    iCacheRootDir = Config().RootDir() + "Cache/";
                    ZXFileUtils.CreateDirE(iCacheRootDir);
                }
                return iCacheRootDir;
            }
        };
    }

    private static ZXIBookFilesProcessor _CreateBookFilesProcessor() {
        return new ZXBookFilesProcessor();
    }

    /**
     * Created on first use, so it is available before Init; ConfigRootDir and AskExit use it.
     */
    public static ZXISystemProvider System() {
        if (iSystem == null) iSystem = new ZXSystem();
        return iSystem;
    }

    public static ZXIStringProvider Strings() {
        return iStrings;
    }

    public static ZXIImageProvider Images() {
        if (iImages == null) iImages = _CreateImages();
        return iImages;
    }

    /**
     * Edits the live config object, not a copy, and saves it when the screen closes. The config's
     * maximized flag picks full or half screen.
     */
    public static void ShowLibrarySettings() {
        final ZXIConfigView configView = new ZXLibrarySettingsView();
        final ZXIConfigProvider cfgForEdit = iConfig;
        configView.Init(cfgForEdit);
        ZXApp._Show(configView, new ZXOnViewClosedListener() {

            @Override
            public void OnClosed() {
                cfgForEdit.Save();
            }
        }, iConfig.LibrarySettingsMaximized() ? ShowView2_FullScreen : ShowView2_HalfScreen);
    }

    /**
     * Saves the reading position first and then shows a new library view. It keeps the view in
     * iLibraryView so config changes and additions reach it. Activating a book closes every screen
     * above the reader and opens it by id.
     */
    public static ZXILibraryView ShowLibrary() {
        iReader.SaveReadingPos();
        iLibraryView = new ZXLibraryView();
        iLibraryView.Init(new ZXILibraryView.ZXILibraryViewListener() {

            @Override
            public void BookActivated(int aID) {
                ZXApp._CloseAllAbove(iReaderView);
                iReader.OpenBook(aID, null);
            }

            @Override
            public void ShowOPDS() {
                ZXIOPDSView opdsView = new ZXOPDSView();
                opdsView.Init(new ZXIOPDSView.ZXIOPDSViewListener() {

                    @Override
                    public void BookActivatedE(String aFilename) throws Exception {
                        ZXApp._CloseAllAbove(iReaderView);
                        ZXApp._BookActivatedE(aFilename);
                    }

                    @Override
                    public void ShowDownloader() {
                        ZXIDownloaderView downloader = new ZXDownloaderView();
                        downloader.Init(new ZXIDownloaderView.ZXIDownloaderViewListener() {

                            @Override
                            public void BookActivatedE(String aFilename) throws Throwable {
                                ZXApp._CloseAllAbove(iReaderView);
                                ZXApp._BookActivatedE(aFilename);
                            }
                        });
                        Show(downloader, ZXApp.ShowView2_FullScreen);
                    }
                });
                Show(opdsView, ZXApp.ShowView2_FullScreen);
            }

            @Override
            public void ShowAddBooks() {
                ZXIAddBookView addBooks = new ZXAddBooksView();
                addBooks.Init(new ZXIAddBookView.ZXIAddBookViewListener() {

                    // Rereads the library only when the add screen reports that books were added.
                    @Override
                    public void Finished(boolean aBooksWasAdded) {
                        if (aBooksWasAdded)
                            iLibraryView.ReRead(-1);
                    }

                    @Override
                    public void BookActivated(ZXIBookFilesProcessor.ZXFullSingleAddResult aActivatedBook) {
                        ZXApp._CloseAllAbove(iReaderView);
                        iReader.OpenBook(aActivatedBook.ID, aActivatedBook.Parser);
                    }
                });
                Show(addBooks, ZXApp.ShowView2_FullScreen);
            }

            @Override
            public void ShowSyncFoldersView() {
                ShowSyncFolders();
            }
        });
        Show(iLibraryView, ZXApp.ShowView2_FullScreen);
        return iLibraryView;
    }

    public static void ShowSyncFolders() {
        Show(new ZXSyncFoldersView(), ZXApp.ShowView2_FullScreen);
    }

    public static void ShowSettings() {
        final ZXIConfigView configView = new ZXAllSettingsView();
        final ZXIConfigProvider cfgForEdit = iConfig;
        configView.Init(cfgForEdit);
        ZXApp._Show(configView, new ZXOnViewClosedListener() {

            @Override
            public void OnClosed() {
                cfgForEdit.Save();
            }
        }, ZXApp.ShowView2_FullScreen);
    }

    private static ZXIImageProvider _CreateImages() {
        return new ZXImageManager();
    }

    public static ZXIBookFileParser CreateBookFileParserE(byte aFormat) throws Exception {
        return ZXBookFileParserBase.CreateE(aFormat);
    }

    /**
     * Closes the reader's book only when it is the one with id aID.
     */
    public static void CloseIfCurrentBook(int aID) {
        if (iReader.IDBook() == aID)
            iReader.CloseBook();
    }

    public static ZXIBookReader Reader() {
        return iReader;
    }

    public static ZXIBookReaderView ReaderView() {
        return iReaderView;
    }

    public static void ShowBookInfo(int aID, ZXIBookInfoView.ZXIBookInfoViewListener aFinishedListener) {
        ZXIBookInfoView v = new ZXBookInfoView();
        v.Init(aID, aFinishedListener);
        ZXApp.Show(v, ZXApp.ShowView2_FullScreen);
    }

    /**
     * A null key list means apply everything; otherwise only the listed keys are applied to the
     * window. Then each existing service and every stacked view receives the same list, and
     * brightness is refreshed last.
     */
    private static void ConfigChanged(ArrayList<Short> aKeys) {
        if (iConfig != null) {
            _CheckCfg();

            if (aKeys == null || aKeys.contains(ZXIConfigProvider.ZXCfgKey.ScreenOrientation)) {
                // Startup orientation is captured the first time the decor view has a size: a 1080
                // by 1920 window counts as portrait. Until then it stays -1, which Android treats
                // as unspecified.
                if (ZXApp.iStartupOrient == -1) {
                    View v = Context.getWindow().getDecorView();
                    if (v.getWidth() != 0 && v.getHeight() != 0)
                        ZXApp.iStartupOrient = v.getHeight() > v.getWidth() ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
                // Setting 0 follows the sensor, 1 forces portrait, 2 forces landscape and 3 keeps
                // the startup orientation; any other value leaves the orientation as it is.
                switch (iConfig.ScreenOrientation()) {
                case 0:
                    Context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    break;
                case 1:
                    Context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case 2:
                    Context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case 3:
                    Context.setRequestedOrientation(iStartupOrient);
                    break;
                }
            }

            // The status bar is shown by clearing the fullscreen window flag and hidden by setting
            // it.
            if (aKeys == null || aKeys.contains(ZXIConfigProvider.ZXCfgKey.ShowAndroidBar)) {
                boolean showAndroBar = iConfig.ShowAndroidBar();
                if (showAndroBar)
                    Context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                else Context.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                                  WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            if (iStrings != null)
                iStrings.ConfigChanged(aKeys);
            if (iBacklightManager != null)
                iBacklightManager.ConfigChanged(aKeys);
            if (iInfobar != null)
                iInfobar.ConfigChanged(aKeys);
            if (iReader != null)
                iReader.ConfigChanged(aKeys);
            if (iBookReaderTouchProcessor != null)
                iBookReaderTouchProcessor.ConfigChanged(aKeys);
            if (iDownloader != null)
                iDownloader.ConfigChanged(aKeys);
            if (iLibraryView != null)
                iLibraryView.ConfigChanged(aKeys);
            for (ZXViewData vd : iView2s)
                vd.View.ConfigChanged(aKeys);
            if (iBacklightManager != null)
                iBacklightManager.UpdateBrightness();
        }
    }

    private static void _CheckCfg() {
    }

    /**
     * Created and initialised on first use. Its downloader screen passes activations straight to
     * _BookActivatedE, and its citations request opens the citations screen.
     */
    public static ZXIBookReadingCommandsExecutor BookReadingCommandsExecutor() {
        if (iCommandsExecutor == null) {
            iCommandsExecutor = new ZXBookReadingCommandsExecutor();
            iCommandsExecutor.Init(new ZXIBookReadingCommandsExecutor.ZXIBookReadingCommandsExecutorListener() {

                @Override
                public void ShowDownloader() {
                    ZXIDownloaderView downloader = new ZXDownloaderView();
                    downloader.Init(new ZXIDownloaderView.ZXIDownloaderViewListener() {

                        @Override
                        public void BookActivatedE(String aFilename) throws Throwable {
                            ZXApp._BookActivatedE(aFilename);
                        }
                    });
                    Show(downloader, ZXApp.ShowView2_FullScreen);
                }

                @Override
                public void ShowCitations() {
                    ZXApp.ShowCitations();
                }
            });
        }
        return iCommandsExecutor;
    }

    public static ZXIInfobar Infobar() {
        return iInfobar;
    }

    /**
     * Created on first use; ConfigChanged reaches it only once it exists.
     */
    public static ZXIBookReaderViewTouchProcessor BookReaderTouchProcessor() {
        if (iBookReaderTouchProcessor == null)
            iBookReaderTouchProcessor = new ZXBookReaderViewTouchProcessor();
        return iBookReaderTouchProcessor;
    }

    public static ZXIBookReaderViewKeyProcessor BookReaderKeyProcessor() {
        if (iBookReaderKeyProcessor == null)
            iBookReaderKeyProcessor = new ZXBookReaderViewKeyProcessor();
        return iBookReaderKeyProcessor;
    }

    /**
     * Adds the file to the library in a task's background step and opens the result afterwards; an
     * error is shown as a message. The whole config is reapplied in both cases.
     */
    public static void OnFileActivated(final String aBookToOpen) {
        ZXAsyncTask task = new ZXAsyncTask(Strings().Get(R.string.processing)) {

            private ZXIBookFilesProcessor.ZXFullSingleAddResult res;

            @Override
            protected void _DoInBackgroundE() throws Throwable {
                res = BookFilesProcessor().FullSingleAddE(aBookToOpen);
            }

            @Override
            protected void _OnPostExecute(Throwable aTh) {
                if (aTh != null)
                    ZXDialogHelper.Message(aTh);
                else iReader.OpenBook(res.ID, res.Parser);
                ZXApp.ConfigChanged(null);
            }
        };
        task.execute();
    }

    public static ZXIBacklightManager BacklightManager() {
        return iBacklightManager;
    }

    public static ZXIInterfaceConfigApplier InterfaceSettingsApplier() {
        return iInterfaceSettingsApplier;
    }

    /**
     * Returns a new drawable on every call.
     */
    public static ZXIBookBackgroundDrawable BookBackgroundDrawable(boolean aSingleton) {
        return new ZXBookBackgroundDrawable();
    }

    public static ZXIBookBackgroundDrawable BookBackgroundDrawable(ZXIConfigProvider aCfg, String aProfile) {
        return new ZXBookBackgroundDrawable(aCfg, aProfile);
    }

    public static ZXIBackgroundDrawable LibraryBackgroundDrawable() {
        return new ZXLibraryBackgroundDrawable();
    }

    public static ZXIBackgroundDrawable LibraryBackgroundDrawable(ZXIConfigProvider aCfg, String aProfile) {
        return new ZXLibraryBackgroundDrawable(aCfg, aProfile);
    }

    public static ZXIBackgroundDrawable LibraryItemBackgroundDrawable() {
        return new ZXLibraryItemBackgroundDrawable();
    }

    public static ZXIBackgroundDrawable LibraryItemBackgroundDrawable(ZXIConfigProvider aCfg, String aProfile) {
        return new ZXLibraryItemBackgroundDrawable(aCfg, aProfile);
    }

    public static void ShowBookContents(ArrayList<ZXIBookFileParser.ZXParserContentsItem> aContents, int aLength, int aCurPos) {
        ZXIBookContentsView v = new ZXBookContentsView();
        v.Init(aContents, aLength, aCurPos);
        Show(v, ZXApp.ShowView2_FullScreen);
    }

    /**
     * Shown only while a book is open, since -1 means no book; it gets the page count and the
     * current percent.
     */
    public static void ShowGoto() {
        if (iReader.IDBook() != -1) {
            ZXIGotoView gotoView = new ZXGotoView();
            gotoView.Init(iReader.PagesCnt(), iReader.CurrentPercent());
            Show(gotoView, ShowView2_ByContent);
        }
    }

    public static void ShowFastSettings() {
        Show(new ZXFastSettingsView(), ShowView2_HalfScreen);
    }

    /**
     * Does nothing when no book is open.
     */
    public static void ShowBookmarks() {
        int idBook = iReader.IDBook();
        if (idBook != -1) {
            ZXIBookmarksView v = new ZXBookmarksView();
            v.Init(idBook);
            Show(v, ShowView2_FullScreen);
        }
    }

    public static ZXINetwork Network() {
        return iNetwork;
    }

    public static ZXIDownloader Downloader() {
        return iDownloader;
    }

    public static void ChooseDirectory(boolean aSupportArchive, String aInitialDir, ZXIDirectoryChooser.ZXDirectoryChooserListener aListener) {
        ZXIDirectoryChooser v = new ZXDirectoryChooser();
        v.Init(aSupportArchive, aInitialDir, aListener);
        Show(v, ZXApp.ShowView2_FullScreen);
    }

    /**
     * A file already in the library, meaning an id other than -1, opens at once. Otherwise it is
     * added in a task's background step and then opened, or the error is shown.
     */
    private static void _BookActivatedE(final String aFilename) throws Exception {
        int id = iLibraryDB.GetIDE(aFilename);
        if (id != -1)
            iReader.OpenBook(id, null);
        else {
            ZXAsyncTask task = new ZXAsyncTask(Strings().Get(R.string.adding)) {

                private ZXIBookFilesProcessor.ZXFullSingleAddResult res;

                @Override
                protected void _DoInBackgroundE() throws Throwable {
                    res = BookFilesProcessor().FullSingleAddE(aFilename);
                }

                @Override
                protected void _OnPostExecute(Throwable aTh) {
                    if (aTh != null)
                        ZXDialogHelper.Message(aTh);
                    else iReader.OpenBook(res.ID, res.Parser);
                }
            };
            task.execute();
        }
    }

    /**
     * Returns a 1-based page number from a character position. With 2000 symbols per page,
     * position 4500 gives 4500/2000+1 = 3 and position 0 gives page 1.
     */
    public static int CalcPages2000(int vPos) {
        int vChars = Config().SymbolsOnPage();
        return vPos / vChars + 1;
    }

    public static void ShowBooksInfo(HashSet<Integer> aIDs, ZXIBooksInfoView.ZXIBooksInfoViewListener aFinishedListener) {
        ZXIBooksInfoView v = new ZXBooksInfoView();
        v.Init(aIDs, aFinishedListener);
        ZXApp.Show(v, ZXApp.ShowView2_FullScreen);
    }

    /**
     * The citations view is created only to store the citation; it is never shown here.
     */
    public static void AddCitation(final ZXILibraryDBProvider.ZXCitationData d) {
        ZXICitationsView v = new ZXCitationsView();
        v.AddCitation(d);
    }

    public static void ShowCitations() {
        ZXICitationsView v = new ZXCitationsView();
        v.Init(new ZXICitationsView.ZXICitationsViewListener() {

            // Choosing a citation moves the reader to it by id.
            @Override
            public void ActivateCitation(final int aID) {
                iReader.ToCitation(aID);
            }
        });
        ZXApp.Show(v, ZXApp.ShowView2_FullScreen);
    }

    public static void ShowAbout() {
        // Shows the about text, then runs the tests tied to that screen.
        ZXDialogHelper.Message(Strings().Get(R.string.about_text), true);
        Tests.DoTestsFromAbout();
    }

    public static ZXITranslateManager TranslateManager() {
        return iTranslate;
    }

    /**
     * Setting 2 returns aReading, setting 1 returns true, and any other value returns false.
     */
    public static boolean HidePaneAfterAction(boolean aReading) {
        byte v = iConfig.HidePaneAfterAction();
        return v == 2 ? aReading : (v == 1);
    }

    /**
     * Any key-down is accepted and remembered. A non-down event is accepted only when its code
     * matches the last accepted down: down then up of the same key gives true, true. An up whose
     * down came before OnStop gives false.
     */
    public static boolean CanProcessKey(KeyEvent event) {
        int code = event.getKeyCode();
        int action = event.getAction();
        boolean ret;
        if (action == KeyEvent.ACTION_DOWN || code == iPrevKeyDown) {
            iPrevKeyDown = code;
            ret = true;
        }
        else ret = false;
        return ret;
    }

    /**
     * Created on first use.
     */
    public static ZXIShare ShareManager() {
        if (iShare == null)
            iShare = new ZXShare();
        return iShare;
    }

    public static void ExportConfig() {
        new ZXConfigImportExport().Export();
    }

    public static void ImportConfig() {
        new ZXConfigImportExport().Import();
    }

    /**
     * Resets backlight inactivity and passes Back to the top screen.
     */
    public static void OnBackPressed() {
        ZXIBacklightManager mng = BacklightManager();
        if (mng != null)
            mng.ResetUserInactivity();
        ZXIView2 v = iView2s.get(iView2s.size() - 1).View;
        v.OnBackPressed();
    }

    /**
     * Called by a screen's Close before the screen's OnClose and before it leaves the stack.
     */
    private interface ZXOnViewClosedListener {

        void OnClosed();
    }
}
