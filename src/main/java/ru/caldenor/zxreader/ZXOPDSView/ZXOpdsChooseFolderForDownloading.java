/*
 * Lets the user pick a download folder and a subfolder mode for OPDS downloads. The folder spinner
 * lists recent folders from config, newest first. The "..." button opens a directory chooser, and
 * its choice moves to the top. The mode spinner writes its choice to config as soon as it is
 * selected. Apply moves the chosen folder to the front, trims the list to 10, closes, saves the
 * list and passes the folder and mode to the listener. The handlers share iFolders and
 * iViewListener, and the latter is set only in OnShow.
 */
package ru.caldenor.zxreader.ZXOPDSView;

import CaldeNor.ZXReader.R;

import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import ru.caldenor.zxreader.CommonClasses.ZXSpinnerStringAdapter;
import ru.caldenor.zxreader.ZXCommon.ZXSize;
import ru.caldenor.zxreader.ZXCommon.ZXWrapper;
import ru.caldenor.zxreader.ZXInterfaces.ZXIDirectoryChooser;
import ru.caldenor.zxreader.ZXInterfaces.ZXIView2;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXViewUtils;

public class ZXOpdsChooseFolderForDownloading extends LinearLayout implements ZXIView2 
{ 
	public static void Show(ZXOpdsDirectoryChooserListener aListener)
	{
		ZXApp.Show(new ZXOpdsChooseFolderForDownloading(aListener), ZXApp.ShowView2_ByContent);
	}
	  
	private ZXOpdsChooseFolderForDownloading(ZXOpdsDirectoryChooserListener aListener)
	{
		super(ZXApp.Context);
		
		setOrientation(LinearLayout.VERTICAL);
		ScrollView sv = new ScrollView(ZXApp.Context);
		ZXViewUtils.AddView(this, sv, true, true, -1, 17);
		
		LinearLayout llMain = ZXViewUtils.CreateLinearLayout(ZXApp.Context, false, true);
		sv.addView(llMain);
		
		ZXSize sz = ZXApp.System().PortraitScreenSize();
		// The minimum width is 70% of the portrait screen width; a width of 1080 gives 756.
		setMinimumWidth((int)(sz.Width * 0.7));
		
		
		// A wrapper lets the button's listener refer to a spinner created later; Val is filled
		// before any click can happen.
		final ZXWrapper<Spinner> spFolders = new ZXWrapper<Spinner>(null);
		LinearLayout llHor = ZXViewUtils.CreateLinearLayout(ZXApp.Context, false, false);
		ZXViewUtils.AddView(llMain, llHor, true, false, -1, 3);
		TextView tv = ZXViewUtils.CreateTextView(getContext(), R.string.choose_directory_for_download);
		ZXViewUtils.AddView(llHor, tv, true, false, 1, 3);
		 
		
		final Button btn = new Button(ZXApp.Context);
		btn.setText(" ... ");
		btn.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// With nothing selected (position -1) the chooser starts at the SD card path from
				// config; otherwise it starts at the selected folder.
				ZXApp.ChooseDirectory(false, spFolders.Val.getSelectedItemPosition() == -1 ? ZXApp.Config().SDCard() : iFolders.get(spFolders.Val.getSelectedItemPosition()), new ZXIDirectoryChooser.ZXDirectoryChooserListener()
				{
					
					@Override
					public boolean Choosed(String aDir)
					{
						if(aDir != null && aDir.length() != 0)
						{
							// The chosen folder moves to the front without duplicates: from [A, B,
							// C], choosing C gives [C, A, B], and choosing a new D gives [D, A, B,
							// C].
							int pos = iFolders.indexOf(aDir);
							if(pos != -1)
								iFolders.remove(pos);
							iFolders.add(0, aDir);
							((ZXSpinnerStringAdapter)spFolders.Val.getAdapter()).Data(iFolders);
							spFolders.Val.setSelection(0);
						}
						// Returns true even for a null or empty choice, which leaves the list
						// unchanged.
						return true;
					}
				});				
			}
		});
		
		ZXViewUtils.AddView(llHor, btn, false, false, -1, 3);
		
		iFolders = ZXApp.Config().OPDSDownloadingFolders();
		spFolders.Val = ZXViewUtils.CreateSpinner(ZXApp.Context, "", new ZXSpinnerStringAdapter(ZXApp.Context, iFolders, 10), null);
		
		spFolders.Val.setSelection(0);
		ZXViewUtils.AddView(llMain, spFolders.Val, true, false, -1, 3);
		
		byte subFolderCfg = ZXApp.Config().OPDSDownloadSubFolder();
		final int [] ival = new int[1];
		String [] vals = new String[]
		{
				ZXApp.Strings().Get(R.string.none),				
				ZXApp.Strings().Get(R.string.by_author),
				ZXApp.Strings().Get(R.string.by_genre)
		};
		
		// Maps the stored mode to a spinner position; any value other than 1 or 2 shows position
		// 0, "none".
		if(subFolderCfg == 1)
			ival[0] = 1;
		else if(subFolderCfg == 2)
			ival[0] = 2;
		else
			ival[0] = 0;
		
		tv = ZXViewUtils.CreateTextView(getContext(), R.string.opds_subfolder);
		ZXViewUtils.AddView(llMain, tv, true, false, -1, 3);
		
		Spinner sp = ZXViewUtils.CreateSpinner(ZXApp.Context, "", new ZXSpinnerStringAdapter(ZXApp.Context, vals, 1), new AdapterView.OnItemSelectedListener()
		{
			
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				
			}
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int aSelected, long id)
			{
				// Each selection is written to config at once, so Cancel does not undo a changed
				// mode.
				if(aSelected  == 0)
					ZXApp.Config().OPDSDownloadSubFolder( (byte)0);
				if(aSelected  == 1)
					ZXApp.Config().OPDSDownloadSubFolder((byte)1);
				if(aSelected  == 2)
					ZXApp.Config().OPDSDownloadSubFolder((byte)2);
			}
		});
		
		sp.setSelection(ival[0]);
		
		ZXViewUtils.AddView(llMain, sp, true, false, -1, 3);
		
		llHor = ZXViewUtils.CreateLinearLayout(ZXApp.Context, false, false);
		
		Button btn1 = new Button(ZXApp.Context);
		btn1.setText(R.string.apply);
		btn1.setSingleLine();
		btn1.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				int index = spFolders.Val.getSelectedItemPosition();	
				// Position -1, when there is no folder to select, makes Apply do nothing and keeps
				// the dialog open.
				if(index != -1)
				{
					String dir = iFolders.get(index);
					iFolders.remove(index);
					iFolders.add(0, dir);
					// Keeps at most 10 folders: with 11 entries, the one at index 10, the oldest,
					// is dropped.
					while(iFolders.size() > 10)
						iFolders.remove(10);
					
					// The dialog closes first, then the reordered list is saved, then the listener
					// gets the folder and the stored mode.
					iViewListener.Close();
					ZXApp.Config().OPDSDownloadingFolders(iFolders);
					aListener.Choosed(dir, ZXApp.Config().OPDSDownloadSubFolder());
				}
			}
		});
		ZXViewUtils.AddView(llHor, btn1, true, false, 1, 3);
		
		Button btn2 = new Button(ZXApp.Context);
		btn2.setText(R.string.cancel);
		btn2.setSingleLine();
		btn2.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				iViewListener.Close();
			}
		});
		ZXViewUtils.AddView(llHor, btn2, true, false, 1, 3);
		ZXViewUtils.AddView(llMain, llHor, true, false, -1, 3);
		
		// The settings are applied to the scroll view holding the content.
		ZXApp.InterfaceSettingsApplier().Apply(sv);
	}

	@Override
	public View OnShow(ZXIViewListener2 aListener)
	{
		iViewListener = aListener;
		return ContainerView();
	}

	@Override
	public void OnClose()
	{
	}

	@Override
	public View ContainerView()
	{
		return this;
	}


	@Override
	public void OnAppActivated()
	{
	}


	@Override
	public void OnAppDeActivated()
	{
	}

	@Override
	public void OnBackPressed()
	{
		iViewListener.Close();		
	}

	@Override
	public boolean OnKeyEvent(KeyEvent ev)
	{
		return false;
	}

	@Override
	public void ConfigChanged(ArrayList<Short> aKeys)
	{
		
	}
	
    /**
     * The recent-folder list from config; the handlers reorder it in place, and Apply writes it
     * back.
     */
    private ArrayList<String> iFolders;
    private ZXIViewListener2 iViewListener;

 

}
