/*
 * Lets the user browse folders and zip archives one level at a time, showing only subfolders, zip
 * files and files whose extension ZXFileFormat recognises, and either open one book at once or
 * queue checked items for adding. A ZXFoldersTree holds the current position. _ReadData moves that
 * position by jumping, descending or going up, then rebuilds iLevelContent from the tree's
 * content, sorts it and redraws the list or tile views built by ZXItemView. Paths inside an
 * archive are the archive filename, then "//", then the inner path. AddChecked expands checked
 * folders and archives recursively into a flat file list and passes it to ZXAddBooksConfirm, and
 * results reach the owning screen through ZXAddBooksAdapterListener.
 */
package ru.caldenor.zxreader.ZXAddBooksView;

import CaldeNor.ZXReader.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ru.caldenor.zxreader.CommonClasses.IZXTextViewCommon;
import ru.caldenor.zxreader.CommonClasses.ZXLabel;
import ru.caldenor.zxreader.CommonClasses.ZXListOrTilesAdapter;
import ru.caldenor.zxreader.CommonClasses.ZXListViewExt;
import ru.caldenor.zxreader.CommonClasses.ZXTextViewExt;
import ru.caldenor.zxreader.ZXCommon.ZXAsyncTask.ZXAsyncTask;
import ru.caldenor.zxreader.ZXCommon.ZXFileFormat;
import ru.caldenor.zxreader.ZXCommon.ZXZipData;
import ru.caldenor.zxreader.ZXCommon.ZXZipUtils;
import ru.caldenor.zxreader.ZXConsts;
import ru.caldenor.zxreader.ZXDialogsHelper.ZXDialogHelper;
import ru.caldenor.zxreader.ZXFileUtils;
import ru.caldenor.zxreader.ZXFoldersTree;
import ru.caldenor.zxreader.ZXFoldersTreeItem;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookFilesProcessor;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXUtils;
import ru.caldenor.zxreader.ZXZip.ZXZipEntry;

public class ZXAddBooksAdapter extends ZXListOrTilesAdapter{
	/**
	 * Callbacks to the owning screen. Path receives the tree path after every rebuild,
	 * UpOnTopLevel fires when Up is asked at the top, and ActivateBook receives the result of a
	 * single-file add. The listener is also passed on to ZXAddBooksConfirm.
	 */
	public static interface ZXAddBooksAdapterListener{
		void Path(String aPath);
		void UpOnTopLevel();
		void BooksAdded();
		void ActivateBook(final ZXIBookFilesProcessor.ZXFullSingleAddResult aResult);
	}

	private ZXAddBooksAdapterListener iAdapterListener;
	/**
	 * Items of the level on screen, indexed by adapter position. _ReadData rebuilds it, with the
	 * ".." entry first whenever the tree is not at its top.
	 */
	private ArrayList<ZXItemDataBase> iLevelContent = new ArrayList<ZXItemDataBase>();
	private ZXFoldersTree iFolderTree;
	/**
	 * Last value given to CheckAll. It is reapplied after each rebuild and configuration change,
	 * so a select-all survives navigation.
	 */
	private boolean iCheckedAll;

	public ZXAddBooksAdapter(final ZXListViewExt aLV, final ZXAddBooksAdapterListener aAdapterListener) {
		super(aLV, true);

		iFolderTree = new ZXFoldersTree(ZXFileFormat.BookExts(), false, true, false);
		iAdapterListener = aAdapterListener;
		ToggleCheckable();
		// iAdapterListener must already be set here, because _ReadData reports the new path to it.
		_ReadData(null, false, ZXApp.Config().BooksAddingFolder());
	}

	@Override protected View _TileItemView(int position, final View itemView, int lastPosInRow) {
		ZXItemView ret;

		// A recycled ZXItemView is rebound rather than rebuilt, and Data resets its icon, texts
		// and detail visibility each time.
		if(itemView != null && itemView instanceof ZXItemView){
			ret = (ZXItemView)itemView;
		}
		else{
			ret = new ZXItemView(ZXApp.Context, true);
		}

		ret.Data(iLevelContent.get(position));

		return ret;
	}

	@Override protected View _FullItemView(int position, final View itemView) {
		ZXItemView ret;

		if(itemView != null && itemView instanceof ZXItemView){
			ret = (ZXItemView)itemView;
		}
		else{
			ret = new ZXItemView(ZXApp.Context, false);
		}

		ret.Data(iLevelContent.get(position));

		return ret;
	}

	@Override protected boolean _UseHorisontalScroll(){
		return false;
	}

	@Override protected int _LeftMargin() {
		return ZXConsts.InterfaceMargins;
	}

	@Override protected int _BottomMargin() {
		return ZXConsts.InterfaceMargins;
	}

	@Override protected int _TopMargin() {
		return ZXConsts.InterfaceMargins;
	}

	@Override protected int _RightMargin() {
		return ZXConsts.InterfaceMargins;
	}

	@Override protected int _MinTileWidth() {
		// In landscape the minimum tile width is width/4.2, otherwise width/2.1. For example, a
		// 1000x600 view gives 238 pixels and a 600x1000 view gives 285.
		return iLV.getWidth() > iLV.getHeight() ? (int)(iLV.getWidth()/4.2) : (int)(iLV.getWidth()/2.1);
	}

	@Override protected byte _ViewType() {
		return ZXApp.Config().BooksAddingListViewType();
	}

	@Override protected int _GetCount() {
		return iLevelContent.size();
	}

	@Override protected void _ItemLongClicked(final View v) {
	}

	@Override protected boolean _CanLongTap() {
		return false;
	}

	/**
	 * The ".." row goes up and folder rows descend into the tree; zip archives count as folder
	 * rows because they are ZXRootZipFolderData. Any other row is a book file that is added on its
	 * own.
	 */
	@Override protected void _ItemClicked(final View v) {
		final ZXItemView itemView = (ZXItemView)v;
		final ZXItemDataBase d = itemView.Data();

		if(d instanceof ZXUpFolderData){
			Up();
		}
		else if(d instanceof ZXFolderData){
			_ReadData((ZXFolderData)d, false, null);
		}
		else{
			// The add runs as a background task, and _OnPostExecute either shows the error or
			// hands the result to the listener so the book can be opened.
			final ZXAsyncTask task = new ZXAsyncTask(ZXApp.Strings().Get(R.string.adding)){
				private ZXIBookFilesProcessor.ZXFullSingleAddResult res;

				@Override protected void _DoInBackgroundE() throws Throwable {
					res = ZXApp.BookFilesProcessor().FullSingleAddE(ZXAddBooksAdapter.this.Path() + d.Name);
				}
				@Override protected void _OnPostExecute(Throwable aTh) {
					if(aTh != null){
						ZXDialogHelper.Message(aTh);
					}
					else{
						iAdapterListener.ActivateBook(res);
					}
				}
			};
			task.execute();
		}
	}

	/**
	 * One row or tile. In tile mode the view itself stacks vertically, with a centred horizontal
	 * row for the icon above the name and details. In list mode the view is horizontal, with the
	 * icon left of a weighted vertical column that takes the remaining width.
	 */
	private class ZXItemView extends LinearLayout{
		private ImageView iIcon;
		private ZXLabel iName;
		private IZXTextViewCommon iParams;
		private ZXItemDataBase iData;

		public ZXItemView(final Context context, final boolean aTile) {
			super(context);

			LinearLayout llHor, llVert;

			llHor = this;

			if(aTile){
				llHor = new LinearLayout(context);
				LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER;
				addView(llHor, params);
				llVert = this;
			}
			else{
				llVert = new LinearLayout(ZXApp.Context);
			}

			llVert.setOrientation(VERTICAL);
			llHor.setOrientation(HORIZONTAL);

			iIcon = new ImageView(ZXApp.Context);

			// The icon box is 1.5 times ZXConsts.IconSize in each direction, and the bitmap is
			// fit-centred inside it.
			LayoutParams params = new LayoutParams((int)(ZXConsts.IconSize.Width * 1.5), (int)(ZXConsts.IconSize.Height * 1.5));
			params.gravity = Gravity.CENTER;
			llHor.addView(iIcon, params);
			iIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);

			if(!aTile){
				params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				params.weight = 1.0f;
				params.gravity = Gravity.CENTER_VERTICAL;
				llHor.addView(llVert, params);
			}

			iName = new ZXLabel(context);
			params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			if(aTile){
				params.gravity = Gravity.CENTER_HORIZONTAL;
				iName.Padding(5, 0, 5, 0);
				iName.Gravity(Gravity.CENTER_HORIZONTAL);
			}

			llVert.addView(iName, params);

			iParams = new ZXTextViewExt(context);
			params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			if(aTile){
				iParams.Padding(5, 0, 5, 0);
			}

			llVert.addView((View)iParams, params);

			iParams.FixFontSizePercent((byte)70);
		}

		public ZXItemDataBase Data(){
			return iData;
		}

		/**
		 * Views are recycled, so every branch sets the detail line's visibility. Folder-like items
		 * (archives, folders and "..") hide it, and files show "size / date", e.g. "48213 / "
		 * followed by the formatted date.
		 */
		public void Data(final ZXItemDataBase aData){
			iData = aData;
			final Bitmap bmp;

			// This test must come before the ZXFolderData test, since an archive is also a
			// ZXFolderData and would otherwise get the folder icon.
			if(aData instanceof ZXRootZipFolderData){
				bmp = ZXApp.Images().Get((short)23, (byte)1);
				((View)iParams).setVisibility(View.GONE);
			}
			else if(aData instanceof ZXFolderData){
				((View)iParams).setVisibility(View.GONE);
				bmp = ZXApp.Images().Get((short)13, (byte)1);
			}
			else{
				// Anything that is not a folder is taken as a ZXFileData; _ReadData creates no
				// other kind of item.
				ZXFileData fd = (ZXFileData)aData;

				bmp = ZXApp.Images().Get(ZXFileFormat.IconID(fd.Type), (byte)1);
				((View)iParams).setVisibility(View.VISIBLE);
				iParams.Text(String.format("%d / %s", fd.Size, ZXUtils.DateToString(fd.Date)));
			}

			iIcon.setImageBitmap(bmp);
			iName.Text(aData.Name);
		}
	}

	/**
	 * The item kinds form a small hierarchy: ZXFileData for book files, ZXFolderData for
	 * directories, ZXUpFolderData for "..", and ZXRootZipFolderData for zip archives shown as
	 * browsable folders.
	 */
	private class ZXItemDataBase{
		public String Name;
	}
	private class ZXFileData extends ZXItemDataBase{
		public byte Type;
		public int Size;
		public long Date;
	}

	private class ZXFolderData extends ZXItemDataBase{
	}

	private class ZXUpFolderData extends ZXFolderData{
		public ZXUpFolderData() {
			Name = "..";
		}
	}

	private class ZXRootZipFolderData extends ZXFolderData{
		public ZXZipEntry[] Entries;
	}

	private String _AddFolder(final String aBefore, final ZXFolderData aFolder){
		String s = aBefore + aFolder.Name + "/";

		if(aFolder instanceof ZXRootZipFolderData){
			s += "/";
		}

		return s;
	}

	private ArrayList<ZXFolderData> _SlicePath(final String path){
		ArrayList<ZXFolderData> ret = new ArrayList<ZXFolderData>();
		int p = 0, p1;
		String part;
		ZXFolderData folder;

		final int L = path.length();
		while(p < L){
			p1 = path.indexOf("/", p);
			if(p1 == -1){
				break;
			}

			part = path.substring(p, p1);
			p = p1 + 1;

			if(part.length() != 0){
				if(p != L && path.charAt(p) == '/'){
					folder = new ZXRootZipFolderData();
				}
				else{
					folder = new ZXFolderData();
				}

				folder.Name = part;
				ret.add(folder);
			}
		}

		return ret;
	}

	/**
	 * Steps run in a fixed order: jump to aGotoPath if given, then descend into aAddToPath, then
	 * go up if asked. The name UpE returns is kept as newPath and later matched against item names
	 * to choose the row to scroll to.
	 */
	private void _ReadData(final ZXFolderData aAddToPath, final boolean aUp, final String aGotoPath){
		try{
			String newPath = null;

			if(aGotoPath != null && aGotoPath.length() != 0){
				iFolderTree.PathE(aGotoPath);
			}

			if(aAddToPath != null){
				iFolderTree.ToSubE(aAddToPath.Name);
			}

			if(aUp){
				newPath = iFolderTree.UpE();
				// A null from UpE means there was no level above. The screen is told, and the
				// current list is left unchanged.
				if(newPath == null){
					iAdapterListener.UpOnTopLevel();
					return;
				}
			}

			iLevelContent.clear();

			final ZXFoldersTreeItem[] content = iFolderTree.Content();
			// The ".." entry exists only below the top level.
			final ZXUpFolderData up = iFolderTree.IsTop() ? null : new ZXUpFolderData();
			final int count = content.length;

			iLevelContent.ensureCapacity((up == null ? 0 : 1) + count);

			if(up != null){
				iLevelContent.add(up);
			}

			byte type;
			for(final ZXFoldersTreeItem item : content){
				if(item.IsDir){
					final ZXFolderData fd = new ZXFolderData();
					fd.Name = item.Name;

					iLevelContent.add(fd);
				}
				else{
					// Files with an unrecognised extension (Dummy) are dropped, and zip files
					// become browsable archive entries instead of book files.
					type = ZXFileFormat.GetType(ZXFileUtils.FileExt(item.Name));
					if(type != ZXFileFormat.Dummy){
						if(type == ZXFileFormat.ZIP){
							final ZXRootZipFolderData fd = new ZXRootZipFolderData();
							fd.Name = item.Name;

							iLevelContent.add(fd);
						}
						else{
							final ZXFileData fd = new ZXFileData();

							fd.Name = item.Name;
							fd.Type = type;
							fd.Size = (int)item.Size;
							fd.Date = item.Date;

							iLevelContent.add(fd);
						}
					}
				}
			}

			// Sort order is the ".." entry first, then folders and archives (both ZXFolderData) by
			// case-insensitive name, then files by case-insensitive name. When a folder meets a
			// file, the else-if yields 1 only if the first item is the file, so the folder always
			// sorts first.
			Collections.sort(iLevelContent, new Comparator<ZXItemDataBase>() {
				@Override public int compare(final ZXItemDataBase aFile1, final ZXItemDataBase aFile2) {
					int ret = -1;

					if(aFile1 instanceof ZXUpFolderData){
						return ret;
					}
					if(aFile2 instanceof ZXUpFolderData){
						return 1;
					}

					boolean isDir1 = aFile1 instanceof ZXFolderData;
					boolean isDir2 = aFile2 instanceof ZXFolderData;

					if(isDir1 == isDir2){
						ret = aFile1.Name.compareToIgnoreCase(aFile2.Name);
					}
					else if(!isDir1 || isDir2){
						ret = 1;
					}

					return ret;
				}});

			iAdapterListener.Path(Path());
			notifyDataSetChanged(true);

			// Reapplies the remembered select-all state to the freshly built items.
			CheckAll(iCheckedAll);

			// Scrolls to the row whose name matches the name returned by UpE, ignoring case, and
			// otherwise to the first row.
			int itemToSel = 0;
			if(newPath != null){
				for(int i = 0; i < iLevelContent.size(); i++){
					if(iLevelContent.get(i).Name.equalsIgnoreCase(newPath)){
						itemToSel = i;
						break;
					}
				}
			}

			_ScrollTo(itemToSel);
		}
		catch(final Throwable ex){
			ex.printStackTrace();
			Up();
		}
	}

	public String Path(){
		return iFolderTree.Path();
	}

	public void Up(){
		_ReadData(null, true, null);
	}

	public void ConfigChanged(){
		notifyDataSetChanged(true);
		CheckAll(iCheckedAll);
	}

	/**
	 * The state is stored before delegating so that later rebuilds can reapply it.
	 */
	@Override public void CheckAll(boolean aIsChecked) {
		iCheckedAll = aIsChecked;
		super.CheckAll(aIsChecked);
	}

	/**
	 * Collects file paths from the checked rows, expanding folders and archives recursively. The
	 * checked plain folders are gathered separately and passed to the confirmation with the files.
	 */
	public void AddChecked(){
		final String path = Path();
		final ArrayList<String> files = new ArrayList<String>();

		ZXZipData zip = iFolderTree.ParentZip();
		String inZip;

		if(zip == null){
			inZip = "";
		}
		else{
			// Inside an archive the path is the archive filename, then "//", then the inner path,
			// so skipping the filename plus two characters leaves the inner prefix. For example,
			// path "/sd/b.zip//c/" with archive "/sd/b.zip" gives "c/".
			inZip = path.substring(zip.File.Filename.length()+2);
		}

		final ArrayList<String> addFolders = new ArrayList<String>();
		final int[] checked = CheckedIndexes();

		for(final int index : checked){
			final ZXItemDataBase d = iLevelContent.get(index);
			if(d instanceof ZXFileData){
				files.add(path + d.Name);
			}
			else{
				// Inside an archive, a checked folder row is expanded by matching entry names
				// against its inner prefix, using the entries the tree already loaded.
				if(zip != null){
					ArrayList<String> toAdd = _DeepZipFolderContent(zip.File.Filename + "//", inZip + d.Name + "/", zip.Entries);
					if(toAdd != null){
						files.addAll(toAdd);
					}
				}
				else if(d instanceof ZXRootZipFolderData){
					try {
						ArrayList<String> toAdd = _DeepZipContent(path + d.Name);
						if(toAdd != null){
							files.addAll(toAdd);
						}
					} catch (Exception e) {
						ZXDialogHelper.Message(e);
					}
				}
				else{
					final String folder = path + d.Name + "/";
					// Only plain folders checked at this level go into addFolders; their
					// subfolders contribute files only.
					addFolders.add(folder);

					ArrayList<String> toAdd = _DeepFolderContent(folder);
					if(toAdd != null){
						files.addAll(toAdd);
					}
				}
			}
		}

		// The confirmation opens only if at least one book file was found. Zip read errors above
		// are shown in a message.
		if(files.size() != 0){
			ZXApp.Show(new ZXAddBooksConfirm(files, addFolders, iAdapterListener), ZXApp.ShowView2_ByContent);
		}
	}

	/**
	 * Loads the archive's entries and closes the file, then keeps every entry because the empty
	 * prefix matches all names. Paths come back as the archive filename + "//" + the entry name.
	 */
	private ArrayList<String> _DeepZipContent(final String zipFilename) throws Exception{
		final ZXZipData zip = ZXZipUtils.DataE(zipFilename);
		final ZXZipEntry[] entries = zip.Entries;
		zip.File.close();
		ArrayList<String> toAdd = _DeepZipFolderContent(zipFilename + "//", "", entries);

		return toAdd;
	}

	/**
	 * Keeps non-directory entries whose name starts with inZip and whose extension is a known book
	 * type other than zip, so archives nested inside an archive are skipped.
	 */
	private ArrayList<String> _DeepZipFolderContent(final String path, final String inZip, final ZXZipEntry[] entries){
		byte type;
		ArrayList<String> ret = new ArrayList<String>();

		for(final ZXZipEntry ze : entries){
			if(!ze.isDirectory()){
				final String name = ze.getName();

				if(name.startsWith(inZip)){
					type = ZXFileFormat.GetType(ZXFileUtils.FileExt(name));
					if(type != ZXFileFormat.Dummy && type != ZXFileFormat.ZIP){
						ret.add(path + name);
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Walks the folder depth-first, descending into subfolders and expanding zip files through
	 * _DeepZipContent. An archive that fails to read is skipped after its stack trace is printed.
	 * Returns null when the folder is missing, cannot be listed, or anything throws, and callers
	 * then add nothing from it.
	 */
	private ArrayList<String> _DeepFolderContent(final String path){
		try{
			ArrayList<String> ret = null;
			final File dir = new File(path);

			if(dir.exists()){
				final File[] content = dir.listFiles();

				if(content != null){
					ret = new ArrayList<String>();
					ret.ensureCapacity(content.length / 3);

					byte type;
					for(final File f : content){
						if(f.isDirectory()){
							ArrayList<String> toAdd = _DeepFolderContent(path + f.getName() + "/");
							if(toAdd != null){
								ret.addAll(toAdd);
							}
						}
						else{
							type = ZXFileFormat.GetType(ZXFileUtils.FileExt(f.getName()));
							if(type != ZXFileFormat.Dummy){
								if(type == ZXFileFormat.ZIP){
									try {
										ArrayList<String> toAdd = _DeepZipContent(path + f.getName());
										if(toAdd != null){
											ret.addAll(toAdd);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								else{
									ret.add(path + f.getName());
								}
							}
						}
					}
				}
			}

			return ret;
		}
		catch(Throwable th){
			return null;
		}
	}

	/**
	 * Every row except ".." can be checked.
	 */
	@Override protected boolean _IsCheckable(int position) {
		return (iLevelContent.get(position) instanceof ZXUpFolderData) == false;
	}
}
