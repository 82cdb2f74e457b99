/*
 * Builds a dialog view that lets the user pick a download folder from a remembered list and a
 * sub-folder mode, then hands both to a listener. Show wraps the view in a cancelable dialog. The
 * constructor lays out a scrolling column holding a folder spinner with a browse button, a
 * sub-folder spinner, and Apply and Cancel buttons. The folder list iFolders is loaded from config
 * and is used by both the browse callback and the Apply handler, which keep it most-recent-first;
 * Apply writes it back capped at ten entries. The sub-folder choice is saved to config as soon as
 * it is selected, so Cancel does not undo it.
 */
package CaldeNor.ZXReader.ZXOPDSView;

import CaldeNor.ZXReader.CommonClasses.ZXSpinnerStringAdapter;
import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXCommon.ZXSize;
import CaldeNor.ZXReader.ZXCommon.ZXWrapper;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgPrms;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXViewForDialog;
import CaldeNor.ZXReader.ZXInterfaces.ZXIDirectoryChooser;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXViewUtils;

import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

//------------------------------------------------------------------------------------------------
public class ZXOpdsChooseFolderForDownloading extends ZXViewForDialog
{
	//--------------------------------------------------------------------------------------------
	// Constructs and shows a dialog
	public static void Show(ZXOpdsDirectoryChooserListener aListener)
	{
		ZXOpdsChooseFolderForDownloading dlg = new ZXOpdsChooseFolderForDownloading(aListener);
        
		ZXShowDlgPrms prms = new ZXShowDlgPrms();
		prms.Cancelable = true;
		prms.View = dlg;
		ZXDialogHelper.ShowDialog(prms);
	}
	//--------------------------------------------------------------------------------------------
	private ArrayList<String> iFolders;

	//--------------------------------------------------------------------------------------------
	private ZXOpdsChooseFolderForDownloading(final ZXOpdsDirectoryChooserListener aListener)
	{
		super(ZXApp.Context);
		setOrientation(LinearLayout.VERTICAL);

	    ScrollView sv = new ScrollView(ZXApp.Context);
	    ZXViewUtils.AddView(this, sv, true, true, -1, Gravity.CENTER);
	    
	    LinearLayout llMain = ZXViewUtils.CreateLinearLayout(ZXApp.Context, false, true);
	    sv.addView(llMain);
	    
	    
	    ZXSize sz = ZXApp.System().PortraitScreenSize();
	    // The dialog is at least 70% of the portrait screen width, e.g. 504 px on a 720 px wide
	    // screen.
	    this.setMinimumWidth((int)(sz.Width * 0.7));
	    
	    // A holder is needed because the browse button's listener is created before the spinner
	    // exists, and an anonymous class can only reach a final local.
	    final ZXWrapper<Spinner> spFolders = new ZXWrapper<Spinner>(null);
	    // Spinner with directories
	    {
		    LinearLayout llHor = ZXViewUtils.CreateLinearLayout(ZXApp.Context, false, false);
		    ZXViewUtils.AddView(llMain, llHor, true, false, -1, Gravity.LEFT);
		    TextView tv = ZXViewUtils.CreateTextView(this.getContext(), R.string.choose_directory_for_download);
		    ZXViewUtils.AddView(llHor, tv, true, false, 1, Gravity.LEFT);
		    
			Button btn = new Button(ZXApp.Context);
			btn.setText(" ... ");
			btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					// Browsing starts at the SD card when nothing is selected (position -1),
					// otherwise at the selected folder.
					ZXApp.ChooseDirectory(
						false,
						spFolders.Val.getSelectedItemPosition() == -1 ?
							ZXApp.Config().SDCard() :
							iFolders.get(spFolders.Val.getSelectedItemPosition()),
						new ZXIDirectoryChooser.ZXDirectoryChooserListener()
						{
							@Override
							public boolean Choosed(String aDir)
							{
								// A chosen folder already in the list is moved rather than
								// duplicated: choosing the entry at index 3 removes it there and
								// inserts it at 0, then the adapter is refreshed and the new first
								// entry selected. A null or empty result leaves the list
								// unchanged.
								if (aDir != null && aDir.length() != 0)
								{
									int pos = iFolders.indexOf(aDir);
									if (pos != -1)
										iFolders.remove(pos);
									iFolders.add(0, aDir);
									((ZXSpinnerStringAdapter)spFolders.Val.getAdapter()).Data(iFolders);
									spFolders.Val.setSelection(0);
								}
								return true;
							}
						}
					);
				}
			});
		    ZXViewUtils.AddView(llHor, btn, false, false, -1, Gravity.LEFT);
		    
			// The list loaded here is the same one that Apply later reorders and saves back.
			iFolders = ZXApp.Config().OPDSDownloadingFolders();
	    	spFolders.Val = ZXViewUtils.CreateSpinner(
	    			ZXApp.Context,
	    			"",
	    			new ZXSpinnerStringAdapter(ZXApp.Context, iFolders, 10), 
	    			null
	    	);
	    	
	    	Spinner sp = spFolders.Val;
	    	sp.setSelection(0);
	    	ZXViewUtils.AddView(llMain, sp, true, false, -1, Gravity.LEFT);
	    }
	    
	    // Sub folder combo
	    {
	    	
	    	{
		    	// The config value maps directly to a spinner index: 1 selects by author, 2 by
		    	// genre, and any other value falls back to 0, none.
		    	byte subFolderCfg = ZXApp.Config().OPDSDownloadSubFolder();
		    	int idx = 0;
		    	int current = 0;
		    	String[] vals = new String[3];
		    	vals[idx++] = ZXApp.Strings().Get(R.string.none);
		    	if (subFolderCfg == 1)
		    		current = idx;
		    	vals[idx++] = ZXApp.Strings().Get(R.string.by_author);
		    	if (subFolderCfg == 2)
		    		current = idx;
		    	vals[idx++] = ZXApp.Strings().Get(R.string.by_genre);
		    	
		    	// Text view
			    TextView tv = ZXViewUtils.CreateTextView(this.getContext(), R.string.opds_subfolder);
			    ZXViewUtils.AddView(llMain, tv, true, false, -1, Gravity.LEFT);

			    // Spinner
	    		Spinner sp = ZXViewUtils.CreateSpinner(
		    			ZXApp.Context, 
		    			"", 
		    			new ZXSpinnerStringAdapter(ZXApp.Context, vals, 1),
		    			new AdapterView.OnItemSelectedListener()
		    			{
							@Override
							public void onItemSelected(AdapterView<?> parent, View view, int aSelected, long id)
							{
								// Each selection is written to config immediately, so it persists
								// even if the dialog is cancelled.
								if (aSelected == 0)
									ZXApp.Config().OPDSDownloadSubFolder((byte)0);
								if (aSelected == 1)
									ZXApp.Config().OPDSDownloadSubFolder((byte)1);
								if (aSelected == 2)
									ZXApp.Config().OPDSDownloadSubFolder((byte)2);
							}
							
							@Override
							public void onNothingSelected(AdapterView<?> parent)
							{
							}
		    			}
	    		);
		    	sp.setSelection(current);
		    	ZXViewUtils.AddView(llMain, sp, true, false, -1, Gravity.LEFT);
	    	}
	    }
	    
	    // Buttons
	    {
		    LinearLayout llHor = ZXViewUtils.CreateLinearLayout(ZXApp.Context, false, false);
			Button btn = new Button(ZXApp.Context);
			btn.setText(R.string.apply);
			btn.setSingleLine();
			btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					// With no selection Apply does nothing and the dialog stays open.
					int index = spFolders.Val.getSelectedItemPosition();
					if (index == -1)
						return;

					// Moves the chosen folder to the front and trims the list to ten entries. With
					// 11 folders and index 5 chosen, that folder becomes entry 0 and the old last
					// entry is dropped.
					String dir = iFolders.get(index);
					iFolders.remove(index);
					iFolders.add(0, dir);
					while (iFolders.size() > 10)
						iFolders.remove(10);

					// The dialog is dismissed before the list is saved. The listener then gets the
					// folder plus the sub-folder mode currently in config.
					ParentDialog().dismiss();
					
					ZXApp.Config().OPDSDownloadingFolders(iFolders);
					aListener.Choosed(dir, ZXApp.Config().OPDSDownloadSubFolder());
				}
			});
		    ZXViewUtils.AddView(llHor, btn, true, false, 1, Gravity.LEFT);
			
			btn = new Button(ZXApp.Context);
			btn.setText(R.string.cancel);
			btn.setSingleLine();
			btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					ParentDialog().dismiss();
				}
			});
		    ZXViewUtils.AddView(llHor, btn, true, false, 1, Gravity.LEFT);
		    ZXViewUtils.AddView(llMain, llHor, true, false, -1, Gravity.LEFT);
	    }
	    
	    // Called once all children have been added under sv.
	    ZXApp.InterfaceSettingsApplier().Apply(sv);
	}

}
//------------------------------------------------------------------------------------------------
