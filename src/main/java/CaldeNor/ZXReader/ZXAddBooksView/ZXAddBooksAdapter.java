/*
 * Browses device folders and the inside of zip archives as a list or a tile grid, so the user can
 * open one book or add checked files and folders in bulk. The current location is the iPath list
 * of folder records; Path() renders it as a string in which a zip archive name is followed by a
 * double slash. _ReadData rebuilds iLevelContent either from the directory on disk or from the
 * cached entries of the zip record that _RootZipData finds in iPath, and the item-view overrides
 * read that list by position. AddChecked expands the checked items into file paths, confirms in a
 * dialog, and hands the paths to the book files processor on a background task, optionally saving
 * chosen folders as monitor folders first. Results go back through the listener.
 */
package CaldeNor.ZXReader.ZXAddBooksView;

import CaldeNor.ZXReader.CommonClasses.IZXTextViewCommon;
import CaldeNor.ZXReader.CommonClasses.ZXLabel;
import CaldeNor.ZXReader.CommonClasses.ZXListOrTilesAdapter;
import CaldeNor.ZXReader.CommonClasses.ZXListViewExt;
import CaldeNor.ZXReader.CommonClasses.ZXTextViewExt;
import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXCommon.ZXAsyncTask.ZXAsyncTask;
import CaldeNor.ZXReader.ZXCommon.ZXAsyncTask.ZXCancelableAsyncTask;
import CaldeNor.ZXReader.ZXCommon.ZXBool;
import CaldeNor.ZXReader.ZXCommon.ZXFileFormat;
import CaldeNor.ZXReader.ZXCommon.ZXWrapper;
import CaldeNor.ZXReader.ZXCommon.ZXZipUtils;
import CaldeNor.ZXReader.ZXConsts;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgPrms;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgRet;
import CaldeNor.ZXReader.ZXFileUtils;
import CaldeNor.ZXReader.ZXInterfaces.ZXIBookFilesProcessor;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXUtils;
import CaldeNor.ZXReader.ZXViewUtils;
import CaldeNor.ZXReader.ZXZip.ZXZipEntry;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ZXAddBooksAdapter extends ZXListOrTilesAdapter {
    /**
     * Callbacks this adapter fires. UpOnTopLevel fires when Up is requested with an empty path.
     * Path fires after each successful read, with the new location string. BooksAdded fires only
     * when a bulk add added at least one book. ActivateBook fires with the single-add result after
     * a file is tapped.
     */
    public interface ZXAddBooksAdapterListener {
        public void UpOnTopLevel();
        public void Path(String aPath);
        public void BooksAdded();
        public void ActivateBook(ZXIBookFilesProcessor.ZXFullSingleAddResult aResult);
    }
    //
    private class ZXItemView extends LinearLayout {
        /**
         * One row or tile, built from an icon, a name label and a small parameters line that only
         * files show. Recycled instances are refilled through Data(ZXItemDataBase), whatever kind
         * of item they held before.
         */
        private ImageView iIcon;
        private ZXLabel iName;
        private IZXTextViewCommon iParams;
        //
        public ZXItemView(Context context, boolean aTile) {
            super(context);
            // tile: vertical item with a centered icon row; list: horizontal item with a text column
            LinearLayout llHor = this;
            LinearLayout llVert;
            // In tile mode the item itself is the vertical column, and a nested horizontal row
            // holds only the icon, centered above the texts.
            if (aTile) {
                llHor = new LinearLayout(context);
                LinearLayout.LayoutParams prms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                prms.gravity = Gravity.CENTER;
                this.addView(llHor, prms);
                llVert = this;
            } else {
                llVert = new LinearLayout(ZXApp.Context);
            }
            llVert.setOrientation(LinearLayout.VERTICAL);
            llHor.setOrientation(LinearLayout.HORIZONTAL);
            //
            iIcon = new ImageView(ZXApp.Context);
            {
                // The icon box is 1.5 times the configured icon size in each dimension, truncated
                // to int.
                LinearLayout.LayoutParams prms = new LinearLayout.LayoutParams((int)(ZXConsts.IconSize.Width*1.5), (int)(ZXConsts.IconSize.Height*1.5));
                prms.gravity = Gravity.CENTER;
                llHor.addView(iIcon, prms);
                iIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            {
                // In list mode the text column is added after the icon, so it sits to the icon's
                // right; weight 1 lets it take the remaining row width.
                if (!aTile) {
                    LinearLayout.LayoutParams prms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    prms.weight = 1;
                    prms.gravity = Gravity.CENTER_VERTICAL;
                    llHor.addView(llVert, prms);
                }
            }
            //
            iName = new ZXLabel(context);
            {
                LinearLayout.LayoutParams prms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                if (aTile) {
                    prms.gravity = Gravity.CENTER_HORIZONTAL;
                    iName.Padding(5, 0, 5, 0);
                    iName.Gravity(Gravity.CENTER_HORIZONTAL);
                }
                llVert.addView(iName, prms);
            }
            iParams = new ZXTextViewExt(context);
            {
                LinearLayout.LayoutParams prms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                if (aTile) {
                    iParams.Padding(5, 0, 5, 0);
                }
                llVert.addView((View)iParams, prms);
            }
            // The parameters line gets a fixed font size of 70 percent.
            iParams.FixFontSizePercent((byte)70);
        }
        //
        private ZXItemDataBase iData;
        //
        public ZXItemDataBase Data() { return iData; }
        /**
         * The instanceof order matters: ZXRootZipFolderData is a subclass of ZXFolderData, so it
         * must be tested first. ZXUpFolderData falls into the plain folder branch and gets the
         * folder icon. Anything else is cast to ZXFileData. Every branch sets the parameters
         * visibility because views are recycled and may still hold another item's state. For
         * example, a 1024-byte file shows "1024 / " followed by its date as formatted by
         * ZXUtils.DateToString.
         */
        public void Data(ZXItemDataBase aData) {
            iData = aData;
            Bitmap bmp;
            if (aData instanceof ZXRootZipFolderData) {
                int iconID = 23;
                bmp = ZXApp.Images().Get((short)iconID, (byte)1);
                ((View)iParams).setVisibility(View.GONE);
            } else if (aData instanceof ZXFolderData) {
                ((View)iParams).setVisibility(View.GONE);
                int iconID = 13;
                bmp = ZXApp.Images().Get((short)iconID, (byte)1);
            } else {
                ZXFileData fd = (ZXFileData)aData;
                int iconID = ZXFileFormat.IconID(fd.Type);
                bmp = ZXApp.Images().Get((short)iconID, (byte)1);
                ((View)iParams).setVisibility(View.VISIBLE);
                iParams.Text(String.format("%d / %s", fd.Size, ZXUtils.DateToString(fd.Date)));
            }
            iIcon.setImageBitmap(bmp);
            iName.Text(aData.Name);
        }
    }
    //
    private class ZXItemDataBase {
        /**
         * Shown as the label and appended to Path() to build full paths, so it holds only the
         * entry's own name and never a slash.
         */
        public String Name;
    }
    private class ZXFolderData extends ZXItemDataBase {
    }
    private class ZXRootZipFolderData extends ZXFolderData {
        /**
         * Filled by _RootZipData the first time this record is found in iPath, then reused while
         * the same record instance stays in the path.
         */
        public ZXZipEntry[] Entries;
    }
    private class ZXUpFolderData extends ZXFolderData {
        public ZXUpFolderData() {
            // The ".." item is display-only: clicking it calls Up, so it is never appended to
            // iPath.
            Name = "..";
        }
    }
    //
    private class ZXFileData extends ZXItemDataBase {
        /**
         * Type comes from ZXFileFormat.GetType. Size is cast from a long to int. Date is in
         * milliseconds, from File.lastModified or from the zip entry time.
         */
        public byte Type;
        public int Size;
        public long Date;
    }
    //
    //
    private ZXAddBooksAdapterListener iAdapterListener;
    //
    public ZXAddBooksAdapter(ZXListViewExt aLV, ZXAddBooksAdapterListener aAdapterListener) {
        // ToggleCheckable turns on checkboxes. The configured adding folder then becomes the start
        // location; a null or empty setting leaves iPath empty, so "/" is listed.
        super(aLV, true);
        iAdapterListener = aAdapterListener;
        //
        ToggleCheckable();
        //
        _ReadData(null, false, ZXApp.Config().BooksAddingFolder());
    }
    //
    @Override
    protected void _ItemClicked(View aView) {
        // The ".." item goes Up. Any other folder, including a zip record, is appended to the path
        // and read. A file is added on a background task using Path() plus its name, which inside
        // an archive looks like "/sdcard/b.zip//fb2/a.fb2". A failure is shown as a message
        // dialog; on success the listener activates the book.
        ZXItemView itemView = (ZXItemView)aView;
        final ZXItemDataBase d = itemView.Data();
        if (d instanceof ZXUpFolderData) {
            Up();
        } else if (d instanceof ZXFolderData) {
            _ReadData((ZXFolderData)d, false, null);
        } else {
            ZXAsyncTask task = new ZXAsyncTask(ZXApp.Strings().Get(R.string.adding)) {
                private ZXIBookFilesProcessor.ZXFullSingleAddResult res;
                @Override
                protected void _DoInBackgroundE() throws Throwable {
                    res = ZXApp.BookFilesProcessor().FullSingleAddE(Path() + d.Name);
                }
                
                @Override
                protected void _OnPostExecute(Throwable aTh) {
                    if (aTh != null) {
                        ZXDialogHelper.Message(aTh);
                    } else {
                        iAdapterListener.ActivateBook(res);
                    }
                }
            };
            task.execute();
        }
    }
    //
    @Override
    protected boolean _CanLongTap() {
        // Long taps are disabled, which is why _ItemLongClicked is empty.
        return false;
    }
    @Override
    protected void _ItemLongClicked(View aView) {
    }
    //
    private ArrayList<ZXFolderData> iPath = new ArrayList<ZXFolderData>(); 
    //
    public String Path() {
        // Builds the location from the root. For example, the records sdcard, b.zip (zip) and fb2
        // give "/sdcard/b.zip//fb2/", and an empty path gives "/".
        String ret = "/";
        for (ZXFolderData p: iPath) {
            ret = _AddFolder(ret, p);
        }
        return ret;
    }
    //
    private String _AddFolder(String aBefore, ZXFolderData aFolder) {
        // For example, "/sdcard/" plus the zip record "b.zip" gives "/sdcard/b.zip//".
        String ret = aBefore + aFolder.Name + "/";
        // a zip archive is marked by a double slash after its name
        if (aFolder instanceof ZXRootZipFolderData) {
            ret += "/";
        }
        return ret;
    }
    //
    private ArrayList<ZXFolderData> _SlicePath(String path) {
        // The inverse of Path(). The string is split at each slash, and the empty parts produced
        // by a leading slash or a double slash are skipped. A part followed immediately by a
        // second slash becomes a zip record. Text after the last slash is dropped, because indexOf
        // then returns -1. For example, "/sdcard/b.zip//fb2/" yields sdcard, b.zip (zip) and fb2,
        // while "/sdcard/books" yields only sdcard.
        ArrayList<ZXFolderData> ret = new ArrayList<ZXFolderData>();
        int p = 0, e;
        int L = path.length();
        while (true) {
            if (p >= L) { break; }
            e = path.indexOf("/", p);
            if (e == -1) { break; }
            String part = path.substring(p, e);
            p = e + 1;
            if (part.length() == 0) { continue; }
            ZXFolderData fd;
            // The p != L test keeps charAt from reading past the end when the slash was the last
            // character.
            if ((p != L) && (path.charAt(p) == '/')) {
                fd = new ZXRootZipFolderData();
            } else {
                fd = new ZXFolderData();
            }
            fd.Name = part;
            ret.add(fd);
        }
        
        return ret;
    }
    //
    private ArrayList<ZXItemDataBase> iLevelContent = new ArrayList<ZXItemDataBase>();
    //
    private void _ReadData(ZXFolderData aAddToPath, boolean aUp, String aGotoPath) {
        // Three moves can combine. aGotoPath replaces the whole path, aAddToPath appends one
        // level, and aUp drops the last level and remembers its name so the list scrolls back to
        // it. Any exception prints its trace and calls Up, which runs this method again, so
        // repeated failures keep climbing until the path is empty and UpOnTopLevel fires.
        try {
            String scrollTo = null;
            if ((aGotoPath != null) && (aGotoPath.length() != 0)) {
                iPath = _SlicePath(aGotoPath);
            }
            if (aAddToPath != null) {
                iPath.add(aAddToPath);
            }
            if (aUp) {
                // At the top level nothing is reread; the listener decides what leaving means.
                if (iPath.size() == 0) {
                    iAdapterListener.UpOnTopLevel();
                    return;
                } 
                ZXFolderData parent = iPath.get(iPath.size() - 1);
                scrollTo = parent.Name;
                iPath.remove(parent);
            }
            String path = Path();
            //
            ZXWrapper<ZXRootZipFolderData> zip = new ZXWrapper<ZXAddBooksAdapter.ZXRootZipFolderData>(null);
            ZXWrapper<String> filenameRootZip = new ZXWrapper<String>("");
            // Sets zip to the first zip record in the path, with its entries loaded, and sets
            // filenameRootZip to that archive's file path. A null zip means the current level is
            // listed from disk.
            _RootZipData(zip, filenameRootZip);
            if (zip.Val == null) {
                zip = null;
            }
            boolean isRoot;
            if (iPath.size() == 0) {
                isRoot = true;
            } else {
                isRoot = false;
            }
            iLevelContent.clear();
            iLevelContent.ensureCapacity(isRoot ? 0 : 1);
            // Every level below the root starts with a ".." entry, which the sort below orders by
            // name like any other folder.
            if (!isRoot) {
                ZXUpFolderData up = new ZXUpFolderData();
                iLevelContent.add(up);
            }
            //
            if (zip == null) {
                File dir = new File(path);
                // A directory that has vanished is left by going Up, which lists its parent
                // instead.
                if (!dir.exists()) {
                    Up();
                    return;
                }
                File[] content = dir.listFiles();
                // If listFiles returns null, the length access throws, and the catch below moves
                // Up.
                iLevelContent.ensureCapacity(iLevelContent.size() + content.length);
                for (File f : content) {
                    if (f.isDirectory()) {
                        ZXFolderData fd = new ZXFolderData();
                        fd.Name = f.getName();
                        iLevelContent.add(fd);
                    } else {
                        String ext = ZXFileUtils.FileExt(f.getName());
                        byte type = ZXFileFormat.GetType(ext);
                        // type 7 is skipped, type 6 (zip) is browsed as a folder
                        if (type == 7) {
                            continue;
                        }
                        if (type == 6) {
                            ZXRootZipFolderData fd = new ZXRootZipFolderData();
                            fd.Name = f.getName();
                            iLevelContent.add(fd);
                        } else {
                            ZXFileData fd = new ZXFileData();
                            fd.Name = f.getName();
                            fd.Type = type;
                            fd.Size = (int)f.length();
                            fd.Date = f.lastModified();
                            iLevelContent.add(fd);
                        }
                    }
                }
            } else {
                // inZip is the part of the path after the archive name and its double slash. For
                // example, "/sdcard/b.zip//fb2/" with the 13-character archive path gives
                // substring(15) = "fb2/"; at the archive root it is "".
                String inZip = path.substring(filenameRootZip.Val.length() + 2);
                int pathLength = inZip.length();
                for (ZXZipEntry ze: zip.Val.Entries) {
                    String name = ze.getName();
                    // Stripping the slash from directory names keeps the current folder's own
                    // entry ("fb2/" becoming "fb2") from matching the prefix "fb2/".
                    if (ze.isDirectory() && name.endsWith("/")) {
                        name = name.substring(0, name.length() - 1);
                    }
                    // Zip entry names hold full paths, so a case-sensitive prefix match selects
                    // everything at or below the current folder.
                    if (name.startsWith(inZip)) {
                        // type 5 marks a directory entry
                        byte type = 5;
                        if (!ze.isDirectory()) {
                            type = ZXFileFormat.GetType(ZXFileUtils.FileExt(name));
                            if ((type == 7) || (type == 6)) {
                                continue;
                            }
                        }
                        String tail = name.substring(pathLength);
                        int p = tail.indexOf("/");
                        // With no further slash in the tail, the entry is a direct child file.
                        // Directory entries and deeper files become a folder named by the tail's
                        // first segment; for example, "fb2/sub/a.txt" under "fb2/" gives folder
                        // "sub".
                        if ((p == -1) && (type != 5)) {
                            ZXFileData fd = new ZXFileData();
                            fd.Name = tail;
                            fd.Type = type;
                            fd.Size = (int)ze.getSize();
                            fd.Date = ze.getTime();
                            iLevelContent.add(fd);
                        } else {
                            if (p != -1) {
                                tail = tail.substring(0, p);
                            }
                            // Several entries can imply the same folder. The check compares names
                            // case-insensitively against every item already listed, files and ".."
                            // included, so each name appears only once.
                            boolean exist = false;
                            for (ZXItemDataBase base: iLevelContent) {
                                if (base.Name.equalsIgnoreCase(tail)) {
                                    exist = true;
                                    break;
                                }
                            }
                            if (!exist) {
                                ZXFolderData fd = new ZXFolderData();
                                fd.Name = tail;
                                iLevelContent.add(fd);
                            }
                        }
                    }
                }
            }
            // Folders, which include zip records and "..", come before files; within each group,
            // names are compared ignoring case.
            Collections.sort(iLevelContent, new Comparator<ZXItemDataBase>() {
                @Override
                public int compare(ZXItemDataBase aFile1, ZXItemDataBase aFile2) {
                    boolean isDir1 = aFile1 instanceof ZXFolderData;
                    boolean isDir2 = aFile2 instanceof ZXFolderData;
                    return isDir1 == isDir2 ? aFile1.Name.compareToIgnoreCase(aFile2.Name) : (isDir1 && !isDir2 ? -1 : 1);
                }
            });
            // The listener receives the new path before the views refresh, and the stored
            // check-all state is reapplied to the newly listed items.
            iAdapterListener.Path(path);
            notifyDataSetChanged(true);
            CheckAll(iCheckedAll);
            {
                // After moving Up, the folder just left is selected; otherwise the first item is.
                int itemToSel = 0;
                if (scrollTo != null) {
                    for (int i = 0; i < iLevelContent.size(); i++) {
                        if (iLevelContent.get(i).Name.equalsIgnoreCase(scrollTo)) {
                            itemToSel = i;
                            break;
                        }
                    }
                }
                _ScrollTo(itemToSel);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Up();
            return;
        }
    }
    
    /**
     * Rebuilds the path one record at a time and stops at the first zip record. Trailing slashes
     * are trimmed to get the archive file, e.g. "/sdcard/b.zip//" becomes "/sdcard/b.zip". Entries
     * are read through ZXZipUtils.DataE only when the record has none yet, and read errors
     * propagate to the caller. With no zip in the path, aOutRootZip stays null.
     */
    private void _RootZipData(ZXWrapper<ZXRootZipFolderData> aOutRootZip, ZXWrapper<String> aOutFileName) throws Exception {
        aOutRootZip.Val = null;
        aOutFileName.Val = "/";
        for (ZXFolderData p: iPath) {
            aOutFileName.Val = _AddFolder(aOutFileName.Val, p);
            if (p instanceof ZXRootZipFolderData) {
                aOutRootZip.Val = (ZXRootZipFolderData)p;
                while (aOutFileName.Val.endsWith("/")) {
                    aOutFileName.Val = aOutFileName.Val.substring(0, aOutFileName.Val.length() - 1);
                }
                if (aOutRootZip.Val.Entries == null) {
                    aOutRootZip.Val.Entries = ZXZipUtils.DataE(aOutFileName.Val).Entries;
                }
                return;
            }
        }
    }
    //
    public void Up() {
        // Goes through _ReadData, so leaving the top level reaches the listener's UpOnTopLevel.
        _ReadData(null, true, null);
    }
    //
    public void ConfigChanged() {
        // Redraws the current level without rereading it, then reapplies the check-all state.
        notifyDataSetChanged(true);
        CheckAll(iCheckedAll);
    }
    //
    private boolean iCheckedAll;
    @Override
    public void CheckAll(boolean aIsChecked) {
        iCheckedAll = aIsChecked;
        super.CheckAll(aIsChecked);
    }
    //
    public void AddChecked() {
        // Each checked item becomes file paths. A file adds its full path. Inside an archive, a
        // folder adds every file entry under its prefix. A zip file on disk is opened and all of
        // its entries are taken. A plain folder is walked recursively and is also recorded as a
        // sync candidate. If nothing is collected, the method returns without a dialog.
        String path = Path();
        final ArrayList<String> files = new ArrayList<String>(); 
        //
        ZXWrapper<ZXRootZipFolderData> zip = new ZXWrapper<ZXAddBooksAdapter.ZXRootZipFolderData>(null);
        ZXWrapper<String> zipFilename = new ZXWrapper<String>("");
        try {
            _RootZipData(zip, zipFilename);
        } catch (Exception e) {
            ZXDialogHelper.Message(e);
            return;
        }
        String inZip;
        if (zip.Val == null) {
            inZip = "";
        } else {
            inZip = path.substring(zipFilename.Val.length() + 2);
        }
        final ArrayList<String> addFolders = new ArrayList<String>();
        for (int p: CheckedIndexes()) {
            ZXItemDataBase d = iLevelContent.get(p);
            if (d instanceof ZXFileData) {
                files.add(path + d.Name);
            } else if (zip.Val != null) {
                // For example, archive "/sdcard/b.zip", inZip "fb2/" and folder "sub" give the
                // prefix "fb2/sub/" and paths such as "/sdcard/b.zip//fb2/sub/a.fb2".
                ArrayList<String> toAdd = _DeepZipFolderContent(zipFilename.Val + "//", inZip + d.Name + "/", zip.Val.Entries); 
                if (toAdd != null) {
                    files.addAll(toAdd);
                }
            } else if (d instanceof ZXRootZipFolderData) {
                try {
                    ArrayList<String> toAdd = _DeepZipContent(path + d.Name); 
                    if (toAdd != null) {
                        files.addAll(toAdd);
                    }
                } catch (Exception e) {
                    ZXDialogHelper.Message(e);
                    return;
                }
            } else {
                final String folder = path + d.Name + "/";
                addFolders.add(folder);
                ArrayList<String> toAdd = _DeepFolderContent(folder); 
                if (toAdd != null) {
                    files.addAll(toAdd);
                }
            }
        }

        if (files.size() == 0) {
            return;
        }
        {
            // The confirmation dialog is built by hand: a count message, a Yes and No row, and the
            // sync checkboxes when plain folders were checked.
            final ScrollView sv = new ScrollView(ZXApp.Context);
            final LinearLayout llMain = ZXViewUtils.CreateLinearLayout(ZXApp.Context,false, true);
            sv.addView(llMain);
            int dpi = ZXApp.System().DPI();
            {
                IZXTextViewCommon tv = new ZXTextViewExt(ZXApp.Context);
                tv.Text(String.format(ZXApp.Strings().Get(R.string.add_books), files.size()));
                ((View)tv).setPadding(dpi / 10, dpi / 8, dpi / 10, dpi / 8);
                ZXViewUtils.AddView(llMain, (View)tv, false, false, LinearLayout.LayoutParams.FILL_PARENT, Gravity.LEFT);
            }
            {
                final LinearLayout llHor = ZXViewUtils.CreateLinearLayout(ZXApp.Context,false, false);
                ZXViewUtils.AddView(llMain, llHor, true, false, LinearLayout.LayoutParams.FILL_PARENT, Gravity.LEFT);
                final ArrayList<String> folderForAddToSync = new ArrayList<String>();
                // Filled only by ShowDialog at the end of this block; the button handlers read it
                // when clicked, after the dialog exists.
                final ZXWrapper<ZXShowDlgRet> dlg = new ZXWrapper<ZXShowDlgRet>(null);
                final ZXBool addToSync = new ZXBool(false);
                {
                    Button btnYes = new Button(ZXApp.Context);
                    btnYes.setText(ZXApp.Strings().Get(R.string.yes));
                    btnYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Yes closes the dialog, saves the sync folders when the master
                            // checkbox is on, and then starts the bulk add.
                            dlg.Val.Dlg.dismiss();
                            if (addToSync.Val) {
                                _AddToMonitorFolders(folderForAddToSync);
                            }
                            _AddFiles(files);
                        }
                    });
                    ZXViewUtils.AddView(llHor, btnYes, true, false, 1, Gravity.CENTER);
                }
                {
                    Button btnNo = new Button(ZXApp.Context);
                    btnNo.setText(ZXApp.Strings().Get(R.string.no));
                    btnNo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dlg.Val.Dlg.dismiss();
                        }
                    });
                    ZXViewUtils.AddView(llHor, btnNo, true, false, 1, Gravity.CENTER);
                }
                // The master checkbox starts unchecked, so nothing is saved unless the user ticks
                // it; it does not change the per-folder boxes.
                if (addFolders.size() != 0) {
                    CheckBox chk = ZXViewUtils.CreateCheckBox(ZXApp.Context, R.string.add_folders_to_sync, null);
                    ZXViewUtils.AddView(llMain, chk, true, false, LinearLayout.LayoutParams.FILL_PARENT, Gravity.LEFT);
                    chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            addToSync.Val = isChecked;
                        }
                    });
                    {
                        LinearLayout.LayoutParams prms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        prms.leftMargin = dpi / 7;
                        for (String f: addFolders) {
                            // The label is FileNameExt of the folder path with its trailing slash
                            // removed.
                            String lastpart = ZXFileUtils.FileNameExt(f.substring(0, f.length() - 1));
                            chk = ZXViewUtils.CreateCheckBox(ZXApp.Context, lastpart, null);
                            llMain.addView(chk, prms);
                            final String ff = f;
                            chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if (isChecked) {
                                        folderForAddToSync.add(ff);
                                    } else {
                                        folderForAddToSync.remove(ff);
                                    }
                                }}
                            );
                            // Checked after its listener is attached, so every candidate folder
                            // starts in folderForAddToSync and unticking removes it.
                            chk.setChecked(true);
                        }
                    }
                }
            }
            // Interface settings are applied to the whole content before the dialog is shown.
            ZXApp.InterfaceSettingsApplier().Apply(llMain);
            ZXShowDlgPrms prms = new ZXShowDlgPrms();
            prms.View = sv;
            prms.Cancelable = true;
            dlg.Val = ZXDialogHelper.ShowDialog(prms);
        }
    } 
    protected void _AddToMonitorFolders(ArrayList<String> aFolderForAdd) {
        // Merges the chosen folders into the configured monitor folders and saves the result,
        // comparing paths as case-insensitive string prefixes. First, chosen folders that start
        // with an existing monitor folder are dropped. Second, monitor folders that start with a
        // remaining chosen folder are dropped. For example, monitors ["/sdcard/books/"] and chosen
        // ["/sdcard/books/sf/", "/sdcard/new/"] end as ["/sdcard/books/", "/sdcard/new/"]. Both
        // loops run backwards so removals don't skip items, and the passed list is changed in
        // place.
        ArrayList<String> monitorFolders = ZXApp.Config().BooksMonitorFolders();
        //skip added folders already covered by monitor folders
        for (String mf: monitorFolders) {
            String mfLow = mf.toLowerCase();
            for (int i = aFolderForAdd.size() - 1; i >= 0; i--) {
                String af = aFolderForAdd.get(i).toLowerCase();
                if (af.startsWith(mfLow)) {
                    aFolderForAdd.remove(i);
                }
            }
        }
        //remove monitor folders that are in added folders 
        for (String af: aFolderForAdd) {
            String afLow = af.toLowerCase();
            for (int i = monitorFolders.size() - 1; i >= 0; i--) {
                String mf = monitorFolders.get(i).toLowerCase();
                if (mf.startsWith(afLow)) {
                    monitorFolders.remove(i);
                }
            }
        }
        monitorFolders.addAll(aFolderForAdd);
        ZXApp.Config().BooksMonitorFolders(monitorFolders);
    }
    //
    private void _AddFiles(final ArrayList<String> files) {
        // Runs MultiAddE on a background task, passing the task itself; _NeedStop does nothing
        // here.
        ZXCancelableAsyncTask task = new ZXCancelableAsyncTask(ZXApp.Strings().Get(R.string.adding)) {
            private ZXIBookFilesProcessor.ZXMultiAddResult res;
            //
            @Override
            protected void _DoInBackgroundE() throws Throwable {
                res = ZXApp.BookFilesProcessor().MultiAddE(files, this);
            }
            
            @Override
            protected void _NeedStop() {
            }
            
            @Override
            protected void _OnPostExecute(Throwable aTh) {
                // BooksAdded fires only when at least one book was added. The "exists" and
                // "errors" lines appear only for nonzero counts, and the error line also names the
                // file that lists the books not added. Any exception text is appended. With no
                // result and no exception, an empty message is shown.
                if ((res != null) && (res.Added != 0)) {
                    iAdapterListener.BooksAdded();
                }
                String msg = "";
                if (res != null) {
                    msg += ZXApp.Strings().Get(R.string.added) + ": " + res.Added;
                }
                if ((res != null) && (res.NotAddedByExisting != 0)) {
                    msg += "\r\n" + ZXApp.Strings().Get(R.string.exists) + ": " + res.NotAddedByExisting; 
                }
                if ((res != null) && (res.NotAddedByError != 0)) {
                    msg += "\r\n" + ZXApp.Strings().Get(R.string.errors) + ": " + res.NotAddedByError;
                    msg += "\r\n" + ZXApp.Strings().Get(R.string.not_added_info) + "\r\n" + res.ErrorListFilename;
                }
                if (aTh != null) {
                    msg += "\r\n" + ZXUtils.PrepareExceptionForMessage(aTh);
                }
                ZXDialogHelper.Message(msg);
            }
        };
        task.execute();
    }
    //
    private ArrayList<String> _DeepZipContent(String zipFilename) throws Exception {
        // Always reads the archive afresh rather than using a cached record, and uses an empty
        // prefix, so every file entry qualifies.
        ZXZipEntry[] entries = ZXZipUtils.DataE(zipFilename).Entries;
        ArrayList<String> toAdd = _DeepZipFolderContent(zipFilename + "//", "", entries); 
        return toAdd;
    }
    /**
     * A flat scan is enough because entry names carry full paths, so the prefix match covers every
     * depth. Directory entries are skipped, and each result is the archive path, a double slash
     * and the entry name. The returned list is never null.
     */
    private ArrayList<String> _DeepZipFolderContent(String path, String inZip, ZXZipEntry[] entries) {
        ArrayList<String> ret = new ArrayList<String>();
        for (ZXZipEntry ze: entries) {
            if (ze.isDirectory()) {
                continue;
            }
            String name = ze.getName();
            if (!name.startsWith(inZip)) {
                continue;
            }
            byte type = ZXFileFormat.GetType(ZXFileUtils.FileExt(name));
            if (type == 7) {
                continue;
            }
            // nested zip archives are not added
            if (type == 6) {
                continue;
            }
            ret.add(path + name);
        }
        return ret;
    }
    /**
     * Walks the folder recursively. Zip files found on disk are expanded through _DeepZipContent;
     * an archive that fails to read is logged and skipped. Any other failure makes this call
     * return null, which callers treat as nothing to add, so a failing subfolder loses only its
     * own files.
     */
    private ArrayList<String> _DeepFolderContent(String path) {
        ArrayList<String> ret;
        try {
            File dir = new File(path);
            if (!dir.exists()) {
                return null;
            }
            File[] content = dir.listFiles();
            if (content == null) {
                return null;
            }
            ret = new ArrayList<String>();
            ret.ensureCapacity(content.length/3);
            for (File f : content) {
                if (f.isDirectory()) {
                    ArrayList<String> toAdd = _DeepFolderContent(path + f.getName() + "/"); 
                    if (toAdd != null) {
                        ret.addAll(toAdd);
                    }
                } else {
                    String ext = ZXFileUtils.FileExt(f.getName());
                    byte type = ZXFileFormat.GetType(ext);
                    if (type == 7) {
                        continue;
                    }
                    if (type == 6) {
                        try {
                            ArrayList<String> toAdd = _DeepZipContent(path + f.getName()); 
                            if (toAdd != null) {
                                ret.addAll(toAdd);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        ret.add(path + f.getName());
                    }
                }
            }
        } catch (Throwable aTh) {
            ret = null;
        }
        return ret; 
    }
    @Override
    protected int _GetCount() {
        return iLevelContent.size();
    }
    @Override
    protected boolean _IsCheckable(int aPosition) {
        // The ".." item is reported as not checkable.
        return !(iLevelContent.get(aPosition) instanceof ZXUpFolderData);
    }
    @Override
    protected View _FullItemView(int position, View view) {
        ZXItemView ret;
        if ((view != null) && (view instanceof ZXItemView)) {
            ret = (ZXItemView)view; 
        } else {
            ret = new ZXItemView(ZXApp.Context , false);
        }
        ret.Data(iLevelContent.get(position));
        return ret;
    }
    @Override
    protected View _TileItemView(int position, View view, int lastPosInRow) {
        ZXItemView ret;
        if ((view != null) && (view instanceof ZXItemView)) {
            ret = (ZXItemView)view; 
        } else {
            ret = new ZXItemView(ZXApp.Context, true);
        }
        ret.Data(iLevelContent.get(position));
        return ret;
    }
    //
    @Override
    protected int _RightMargin() { return ZXConsts.InterfaceMargins; }
    @Override
    protected int _BottomMargin() { return ZXConsts.InterfaceMargins; }
    @Override
    protected int _LeftMargin() { return ZXConsts.InterfaceMargins; }
    @Override
    protected int _TopMargin() { return ZXConsts.InterfaceMargins; }
    @Override
    protected boolean _UseHorisontalScroll() { return false; }
    @Override
    protected int _MinTileWidth() { return (iLV.getWidth() > iLV.getHeight()) ? (int)(iLV.getWidth() / 4.2) : (int)(iLV.getWidth() / 2.1); }
    @Override
    protected byte _ViewType() {
        // The list or tile choice comes from the app config, so ConfigChanged is the path that
        // redraws after it changes.
        return ZXApp.Config().BooksAddingListViewType();
    }
}
