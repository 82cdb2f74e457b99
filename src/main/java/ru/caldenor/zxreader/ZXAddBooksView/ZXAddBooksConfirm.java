/*
 * Shows a scrollable prompt asking whether to add the given book files, with Yes and No buttons.
 * When folders were passed in, it also shows a master "add to sync" checkbox plus one indented,
 * pre-ticked checkbox per folder. The checkbox listeners fill a shared list and flag that the Yes
 * handler reads. On Yes the panel closes, the ticked folders are merged into the configured
 * monitor folders if the master box is ticked, and the files are added in a cancelable background
 * task. That task reports counts in a message dialog and calls BooksAdded on the adapter listener
 * when at least one book was added.
 */
package ru.caldenor.zxreader.ZXAddBooksView;

import CaldeNor.ZXReader.R;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

import ru.caldenor.zxreader.CommonClasses.IZXTextViewCommon;
import ru.caldenor.zxreader.CommonClasses.ZXTextViewExt;
import ru.caldenor.zxreader.ZXCommon.ZXAsyncTask.ZXCancelableAsyncTask;
import ru.caldenor.zxreader.ZXCommon.ZXBool;
import ru.caldenor.zxreader.ZXDialogsHelper.ZXDialogHelper;
import ru.caldenor.zxreader.ZXFileUtils;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookFilesProcessor;
import ru.caldenor.zxreader.ZXInterfaces.ZXIView2;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXUtils;
import ru.caldenor.zxreader.ZXViewUtils;

public class ZXAddBooksConfirm extends LinearLayout implements ZXIView2{

	/**
	 * Its size fills the prompt text, and the whole list is handed to MultiAddE.
	 */
	private final ArrayList<String> iFiles;
	/**
	 * Each path is expected to end with a separator, because the last character is cut off to
	 * build its label; an empty list shows no sync checkboxes.
	 */
	private final ArrayList<String> iAddFolders;
	private final ZXAddBooksAdapter.ZXAddBooksAdapterListener iAddBookListener;
	/**
	 * Assigned in OnShow; Yes, No and back all call Close on it, so OnShow must run before any of
	 * them.
	 */
	private ZXIView2.ZXIViewListener2 iViewListener;
	
	public ZXAddBooksConfirm(	ArrayList<String> aFiles, 
								ArrayList<String> aAddFolders, 
								ZXAddBooksAdapter.ZXAddBooksAdapterListener aAddBookListener)
	{
		super(ZXApp.Context);
		iFiles = aFiles;
		iAddFolders = aAddFolders;
		iAddBookListener = aAddBookListener;
	}

	
	
	
	@Override
	public void ConfigChanged(	ArrayList<Short> aKeys) {
		
	}
	
	@Override
	public View OnShow(	ZXIView2.ZXIViewListener2 aListener)
	{
		iViewListener = aListener;
		
		ScrollView sv = new ScrollView(ZXApp.Context);
		sv.setFillViewport(true);

		LinearLayout llMain = ZXViewUtils.CreateLinearLayout(ZXApp.Context, false, true);
		
		sv.addView(llMain, -1, -1);
		
		// Padding and indent scale with screen DPI; at 320 dpi that is 32 px horizontal and 40 px
		// vertical padding and a 45 px folder indent.
		int dpi = ZXApp.System().DPI();
		IZXTextViewCommon tv = new ZXTextViewExt(ZXApp.Context);
		tv.Text(String.format(ZXApp.Strings().Get(R.string.add_books), iFiles.size()));
		((View) tv).setPadding(dpi / 10, dpi / 8, dpi / 10, dpi / 8);
		ZXViewUtils.AddView(llMain, (View) tv, false, false, -1, Gravity.LEFT);

		LinearLayout llHor = ZXViewUtils.CreateLinearLayout(ZXApp.Context, false, false); 
		ZXViewUtils.AddView(llMain, llHor, true, false, -1, Gravity.LEFT);

		// State captured by the listeners below: the folders currently ticked, and the master sync
		// flag, which starts false so folders are only saved if the user ticks it.
		final ArrayList<String> folderForAddToSync = new ArrayList<String>();
		final ZXBool addToSync = new ZXBool(false);
		
		Button btnYes = new Button(ZXApp.Context);
		btnYes.setText(ZXApp.Strings().Get(R.string.yes));
		btnYes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(	View v) {
				// The folder merge runs synchronously here, before the background add task is
				// started.
				iViewListener.Close();
				if(addToSync.Val)
					_AddToMonitorFolders(folderForAddToSync);
				_AddFiles(iFiles);
			}
		});
		ZXViewUtils.AddView(llHor, btnYes, true, false, 1, Gravity.CENTER);

		Button btnNo = new Button(ZXApp.Context);
		btnNo.setText(ZXApp.Strings().Get(R.string.no));
		btnNo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(	View v) {
				iViewListener.Close();
			}
		});
		ZXViewUtils.AddView(llHor, btnNo, true, false, 1, Gravity.CENTER);
		
		if(iAddFolders.size() != 0)
		{
			CheckBox chk = ZXViewUtils.CreateCheckBox(ZXApp.Context, R.string.add_folders_to_sync, null);
			ZXViewUtils.AddView(llMain, chk, true, false, -1, Gravity.LEFT);
			chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(	CompoundButton buttonView, boolean isChecked) {
					addToSync.Val = isChecked;
				}
			});
			
			LayoutParams params = new LayoutParams(-2, -2);
			params.leftMargin = dpi / 7;
			// All folder checkboxes share one LayoutParams with the indent as left margin.
			for(final String f : iAddFolders)
			{
				// folder paths end with a separator; drop it to get the last part's name
				String lastpart = ZXFileUtils.FileNameExt(f.substring(0, f.length() - 1));
				chk = ZXViewUtils.CreateCheckBox(ZXApp.Context, lastpart, null);
				llMain.addView(chk, params);
				final String ff = f;
				chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(	CompoundButton buttonView, boolean isChecked) {
						if(isChecked)
							folderForAddToSync.add(ff);
						else
							folderForAddToSync.remove(ff);
					}
				});
				// Ticked only after the listener is attached, so the state change runs the
				// listener and puts the folder into folderForAddToSync.
				chk.setChecked(true);
			}
		}
		
		ZXApp.InterfaceSettingsApplier().Apply(llMain);
		
		ZXViewUtils.AddView(this, sv, true, true, -1, Gravity.CENTER);
		return ContainerView();
	}

	@Override
	public View ContainerView() {
		return this;
	}

	@Override
	public void OnClose() {
		
	}
	
	@Override
	public void OnAppActivated() {
		
	}
	
	@Override
	public void OnAppDeActivated() {
		
	}
	
	@Override
	public boolean OnKeyEvent(	KeyEvent aEvent) {
		return false;
	}
	
	@Override
	public void OnBackPressed() {
		iViewListener.Close();
	}
	
	/**
	 * Merges case-insensitively by path prefix, and modifies both the argument and the list read
	 * from config. For example, with monitored "/sd/Books/" and chosen "/sd/Books/SF/" and "/sd/",
	 * "SF" is dropped as already covered, "/sd/Books/" is removed as covered by "/sd/", and the
	 * saved list is ["/sd/"].
	 */
	protected void _AddToMonitorFolders(	ArrayList<String> aFolderForAdd) {
		
		ArrayList<String> monitorFolders = ZXApp.Config().BooksMonitorFolders();
		for(String mf : monitorFolders)
		{
			final String mfLow = mf.toLowerCase();
			// Walks backwards so that removing by index doesn't skip the element that shifts into
			// the freed slot.
			for(int i = aFolderForAdd.size() - 1; i >= 0 ; i--)
			{
				if(aFolderForAdd.get(i).toLowerCase().startsWith(mfLow))
					aFolderForAdd.remove(i);
			}
		}
		
		for(String af : aFolderForAdd)
		{
			final String afLow = af.toLowerCase();
			for(int i = monitorFolders.size() - 1; i >= 0 ; i--)
			{
				if(monitorFolders.get(i).toLowerCase().startsWith(afLow))
					monitorFolders.remove(i);
			}
		}
		monitorFolders.addAll(aFolderForAdd);
		
		ZXApp.Config().BooksMonitorFolders(monitorFolders);
	}
	
	private void _AddFiles(	final ArrayList<String> aFiles)
	{
		// MultiAddE runs off the UI thread and receives the task itself; the result is kept in res
		// for _OnPostExecute.
		ZXCancelableAsyncTask task = new ZXCancelableAsyncTask(ZXApp.Strings().Get(R.string.adding))
		{
			private ZXIBookFilesProcessor.ZXMultiAddResult res;
			
			@Override
			protected void _OnPostExecute(	Throwable aTh) {
				// res stays null if MultiAddE threw, so then only the exception text is shown.
				// Zero "exists" or "errors" counts are left out; for example, 3 added and 1
				// existing gives two lines.
				if(res != null && res.Added != 0)
					iAddBookListener.BooksAdded();
				String msg = "";
				if(res != null) 
					msg += ZXApp.Strings().Get(R.string.added) + ": " + res.Added;
				if(res != null && res.NotAddedByExisting != 0)
					msg += "\r\n" + ZXApp.Strings().Get(R.string.exists) + ": " + res.NotAddedByExisting;
				if(res != null && res.NotAddedByError != 0)
				{
					msg += "\r\n" + ZXApp.Strings().Get(R.string.errors) + ": " + res.NotAddedByError;
					// With errors, the dialog also names the file listing the books that failed.
					msg += "\r\n" + ZXApp.Strings().Get(R.string.not_added_info) + "\r\n" + res.ErrorListFilename;
				}
				
				if(aTh != null)
					msg += "\r\n" + ZXUtils.PrepareExceptionForMessage(aTh);
				ZXDialogHelper.Message(msg);
			}
			
			@Override
			protected void _NeedStop() {
				
			}
			
			@Override
			protected void _DoInBackgroundE() throws Throwable {
				res = ZXApp.BookFilesProcessor().MultiAddE(aFiles, this);
			}
		};
		task.execute();
	}
}
