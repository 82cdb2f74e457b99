/*
 * Full-screen view for picking a file to open or naming a file to save. Open and Save both go
 * through the private constructor and show the result via ZXApp.Show. The constructor builds a
 * title bar and a list and, in save mode only, a filename box with an Ok button. It then hands the
 * list and box to ZXOpenSaveFileAdapter, which fills the list and updates the title through
 * OnPathChanged. The host must call OnShow before any close path: the title-bar button, Ok, Back
 * and Close all use the listener stored there. Back climbs folders and closes the dialog at the
 * top. OnClose stops ZXOpenSaveFileItemView loading.
 */
package ru.caldenor.zxreader;

import CaldeNor.ZXReader.R;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import ru.caldenor.zxreader.ZXInterfaces.ZXIView2;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

public class ZXOpenSaveFileDlg extends LinearLayout implements ZXIView2
{
	public static void Open(Context aContext, final String[] aExts, boolean aSupportArchive,
            String aInitPath, String aInitFilename, final ZXOpenSaveFileListener aListener)
	{
		ZXOpenSaveFileDlg dlg = new ZXOpenSaveFileDlg(aContext, true, aExts, aSupportArchive, aInitPath, aInitFilename, aListener);
		ZXApp.Show(dlg, ZXApp.ShowView2_FullScreen);
	}
	
	public static void Save(Context aContext, final String[] aExts, String aInitPath, 
			String aInitFilename, final ZXOpenSaveFileListener aListener)
	{
		// Save mode always passes false for archive support.
		ZXOpenSaveFileDlg dlg = new ZXOpenSaveFileDlg(aContext, false, aExts, false, aInitPath, aInitFilename, aListener);
		ZXApp.Show(dlg, ZXApp.ShowView2_FullScreen);	
	}
	
	private ZXOpenSaveFileDlg(Context aContext, boolean aIsOpen, String[] aExts, boolean aSupportArchive, final String aInitPath, 
			final String aInitFilename, final ZXOpenSaveFileListener aListener)
	{
		super(aContext);
		
		setOrientation(LinearLayout.VERTICAL);
		
		// The title bar's close handler reads iViewListener at click time, so it depends on OnShow
		// having run.
		iWindowTitle = new ZXWindowTitleBar(aContext, "",
				true, 
				new OnClickListener()
				{
					public void onClick(View v)
					{
						iViewListener.Close();
					}
				}, 
				null, null, null, null);
		ZXViewUtils.AddView(this, iWindowTitle, true, false, -1, Gravity.CENTER);
		
		ListView lv = new ZXListViewExt(aContext);
		// The list gets weight 1, so it fills the space between the title and the bottom row.
		ZXViewUtils.AddView(this, lv, true, true, 1, Gravity.CENTER);
		//filename input is shown only for saving
        EditText et = null;
		// In open mode et stays null. The adapter writes to the box only when not in open mode.
		if(!aIsOpen)
		{
			LinearLayout llHor = new LinearLayout(aContext);
			llHor.setOrientation(LinearLayout.HORIZONTAL);
			et = ZXViewUtils.CreateTextEdit(aContext, aInitFilename, null, 150, false);
			ZXViewUtils.AddView(llHor, et, true, false, 1, Gravity.CENTER);
            final EditText etF = et;
			Button btn = ZXViewUtils.CreateButton(aContext, "Ok", new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The name is trimmed. An empty name is ignored and the dialog stays open.
					String filename = etF.getText().toString().trim();
					if(filename.length() == 0)
						return;					
					ZXFoldersTreeItem fi = new ZXFoldersTreeItem(iAdapter.Path(), filename, 
							false, false, 0, 0);
					// The listener gets an item built from the current folder and the typed name,
					// before the dialog closes.
					aListener.Do(fi);
					iViewListener.Close();
				}
			});
			ZXViewUtils.AddView(llHor, btn, false, false, -1, Gravity.CENTER);
			ZXViewUtils.AddView(this, llHor, true, false, -1, Gravity.CENTER);
		}
		// iAdapter is assigned before Init because Init's first fill calls back OnPathChanged,
		// which reads iAdapter.Path().
		iAdapter = new ZXOpenSaveFileAdapter();
		iAdapter.Init(aContext, aIsOpen, aExts, aSupportArchive, 
				aInitPath, aInitFilename, lv, et, this, aListener);
		ZXApp.InterfaceSettingsApplier().Apply(this);
	}
	
	public void OnPathChanged()
	{
		// The title is the localized "select file" text followed by ": " and the current path.
		iWindowTitle.Title(ZXApp.Strings().Get(R.string.select_file) + ": " + iAdapter.Path());
	}
	
	////////////////////////
    ////////////////////////
    //ZXIView2
    ////////////////////////
    ////////////////////////
	
	public View OnShow(ZXIViewListener2 aListener)
	{
		iViewListener = aListener;
		return ContainerView();
	}
	
	public View ContainerView()
	{
		return this;
	}

	public void ConfigChanged(ArrayList<Short> aKeys)
	{
	}

	public void OnClose()
	{
		// Stops item loading whenever the dialog closes, whatever path led to the close.
		ZXOpenSaveFileItemView.StopLoading();
	}

	public void OnAppActivated()
	{
	}

	public void OnAppDeActivated()
	{
	}
	
	public boolean OnKeyEvent(KeyEvent aKeyEvent)
	{
		// Returns false to leave every key event unhandled.
		return false;
	}
	
	public void OnBackPressed()
	{
		// Back moves up one folder when possible. At the top, or if the move fails, it closes the
		// dialog.
		if(!iAdapter.Up())
			iViewListener.Close();
	}
	
	////////////////////////
    ////////////////////////
    //END: ZXIView2
    ////////////////////////
    ////////////////////////
	
	public void Close()
	{
		iViewListener.Close();
	}

	public interface ZXOpenSaveFileListener
	{
		void Do(ZXFoldersTreeItem aFI);
	}
	
    private ZXIViewListener2 iViewListener;
	private ZXWindowTitleBar iWindowTitle;
	private ZXOpenSaveFileAdapter iAdapter;
}
