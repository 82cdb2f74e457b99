/*
 * Shows the library settings panel: a header with a minimize/maximize toggle and a close button,
 * above a list of eleven rows that each edit one library option. Init must supply the config
 * provider before OnShow, because the header and every row read and write it directly. OnShow also
 * stores the listener that Close and OnBackPressed use. Rows are built on demand by the adapter;
 * each reads its current value from the config and writes changes straight back, with margins and
 * background images stored under the current light profile name.
 */
package ru.caldenor.zxreader.ZXConfigView;

import CaldeNor.ZXReader.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import ru.caldenor.zxreader.CommonClasses.ZXViewIView;
import ru.caldenor.zxreader.ZXCommon.ZXBool;
import ru.caldenor.zxreader.ZXCommon.ZXFlagsListButton;
import ru.caldenor.zxreader.ZXDialogsHelper.ZXDialogHelper;
import ru.caldenor.zxreader.ZXFileUtils;
import ru.caldenor.zxreader.ZXFoldersTreeItem;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigView;
import ru.caldenor.zxreader.ZXInterfaces.ZXIInterfaceConfigApplier;
import ru.caldenor.zxreader.ZXInterfaces.ZXIView2;
import ru.caldenor.zxreader.ZXListOrScrollView.ZXListOrScrollView;
import ru.caldenor.zxreader.ZXListOrScrollView.ZXListOrScrollViewAdapterBase;
import ru.caldenor.zxreader.ZXNumberComboBox;
import ru.caldenor.zxreader.ZXOpenSaveFileDlg;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXViewUtils;

public class ZXLibrarySettingsView extends LinearLayout implements ZXIConfigView 
{
	/**
	 * Set in OnShow; Close and OnBackPressed dereference it, so they assume OnShow has already
	 * run.
	 */
	private ZXIView2.ZXIViewListener2 iViewListener;
	private LinearLayout iLLMain;
	//-----------------------------------------
	public ZXLibrarySettingsView() 
	{
		super(ZXApp.Context);
	}
	//-----------------------------------------
	private ZXIInterfaceConfigApplier.ZXListItemBase _CreateMarginComboBox(int aLabelId, short aCurVal, short aMaxVal, ZXNumberComboBox.ZXNumberComboBoxListener aListener)
	{
		// first values step by 1, the rest by 2
		int count = 4;
		int[] vals = new int[aMaxVal/2+count-1];
		int val = 0;
		int idx = 0;
		for (int k = 0; k < count; k++)
		{
			vals[idx++] = val++;
		}
		for (; idx < vals.length; idx++)
		{
			vals[idx] = val;
			val += 2;
		}
		ZXIInterfaceConfigApplier.ZXListItemBase ret = (ZXIInterfaceConfigApplier.ZXListItemBase)ZXViewUtils.CreateCaptionNumberComboBox(this.getContext(), true, aLabelId, vals, aCurVal, aListener);
		return ret;
	}
	//-----------------------------------------
	public void Close()
	{
		iViewListener.Close();
	}
	//-----------------------------------------
	@Override
	public View OnShow(ZXIView2.ZXIViewListener2 aListener) 
	{
		iViewListener = aListener;
		boolean maximized = iConfig.LibrarySettingsMaximized();
		iLLMain = ZXViewUtils.CreateLinearLayout(ZXApp.Context, false, true);		
		ZXViewUtils.AddView(this, iLLMain, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, -1, Gravity.BOTTOM);				
		
		LinearLayout ll = ZXViewUtils.CreateLinearLayout(ZXApp.Context, false, false);
		ZXViewUtils.AddView(iLLMain, ll, true, false, -1, Gravity.TOP);
		Button btnMinMax = new Button(ZXApp.Context);
		btnMinMax.setText(ZXApp.Strings().Get(maximized ? R.string.minimize : R.string.maximize));
		ZXViewUtils.AddView(ll, btnMinMax, true, false, 1, Gravity.CENTER);
		btnMinMax.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Flips the stored flag, closes this panel and asks the app to show library
				// settings again, so a fresh panel is built with the caption for the new state.
				iConfig.LibrarySettingsMaximized(!iConfig.LibrarySettingsMaximized());
				Close();
				ZXApp.ShowLibrarySettings();
			}	
		});
		Button btnClose = new Button(ZXApp.Context);
		btnClose.setText(ZXApp.Strings().Get(R.string.close));
		ZXViewUtils.AddView(ll, btnClose, true, false, 1, Gravity.CENTER);
		btnClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				Close();
			}
		});
				
		ZXListOrScrollView aView = new ZXListOrScrollView(false);
		aView.SetAdapter(new ZXListOrScrollViewAdapterBase()
		{

			@Override
			public long getItemId(int position) {return position;}

			@Override
			public Object getItem(int position) {return position;}

			// Must equal the number of row branches in getView; a position with no matching branch
			// leaves ret null.
			@Override
			public int getCount() {return 11;}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) 
			{
				LinearLayout ret = null;
				// Margin choices run up to this value. The margin listeners cast through byte, so
				// the value must stay at or below 127 for choices to be stored unchanged.
				short maxLibItemMargin = 80;
				String curProfile = iConfig.CurrentLightProfileName();
				
				// The row++ in each test numbers the branches 0,1,2,... in order, so each position
				// matches at most one branch, and rows are reordered just by moving branches.
				int row = 0;
				if (position == row++)
				{
					ret = (ZXIInterfaceConfigApplier.ZXListItemBase)ZXViewUtils.CreateCaptionCheckBox(ZXLibrarySettingsView.this.getContext(), true, R.string.show_finished, 1, "", new CompoundButton.OnCheckedChangeListener()
					{
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
						{
							iConfig.ShowFinished(isChecked);
						}
					}, true);
					// Child index 1 is taken as the checkbox. Setting it after the listener is
					// attached may fire the listener, which then writes the stored value back as
					// it was.
					CheckBox cb = (CheckBox)ret.getChildAt(1);
					cb.setChecked(iConfig.ShowFinished());
				}					
				else if (position == row++)
				{
					ret = (ZXIInterfaceConfigApplier.ZXListItemBase)ZXViewUtils.CreateCaptionCheckBox(ZXLibrarySettingsView.this.getContext(), true, R.string.scrollable_items, 1, "", new CompoundButton.OnCheckedChangeListener()
					{
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
						{
							iConfig.ScrollableLibraryItems(isChecked);
						}
					}, true);
					CheckBox cb = (CheckBox)ret.getChildAt(1);
					cb.setChecked(iConfig.ScrollableLibraryItems());
				}
				else if (position == row++)
				{
					// The array order defines the stored view type: the selected index is saved,
					// so 0 means list and 1 means grid.
					String[] items = new String[]{ZXApp.Strings().Get(R.string.list), ZXApp.Strings().Get(R.string.grid)};
					ret = (ZXIInterfaceConfigApplier.ZXListItemBase)ZXViewUtils.CreateCaptionSpinner(ZXLibrarySettingsView.this.getContext(), true, R.string.change_items_mode, items, iConfig.LibraryListViewType(), new ZXViewUtils.ZXSpinnerChangedListener()
					{
						@Override
						public void SelectionChanged(boolean aOwnVal,int aSelected, String aStrSelected) 
						{
							iConfig.LibraryListViewType((byte)aSelected);
						}
					});
				}
				else if (position == row++)
				{
					ret = (ZXIInterfaceConfigApplier.ZXListItemBase)ZXViewUtils.CreateCaption(ZXLibrarySettingsView.this.getContext(), true, R.string.folders, 1);
					Button btn = new Button(ZXApp.Context);
					btn.setText(">>>");
					btn.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{
							ZXApp.ShowSyncFolders();
						}		
			        });
					ZXViewUtils.AddView(ret, btn, true, false, 1, Gravity.CENTER);				  
				}
				else if (position == row++)
				{
					ret = (ZXIInterfaceConfigApplier.ZXListItemBase)ZXViewUtils.CreateCaption(ZXLibrarySettingsView.this.getContext(), true, R.string.library_item_content, 2);
					// DisplayName labels single flag bits from 1 to 256 and returns null for any
					// other value; Changed receives the combined flags and stores them as one
					// value.
					ZXFlagsListButton btn = new ZXFlagsListButton(false, new ZXFlagsListButton.ZXIFlagsListButtonListener()
					{
						@Override
						public String DisplayName(short aVal) 
						{
							// library item content flags
							int resId = 0;
							if (aVal == 1)
								resId = R.string.cover;
							if (aVal == 128)
								resId = R.string.status;
							if (aVal == 8)
								resId = R.string.title;
							if (aVal == 16)
								resId = R.string.author;
							if (aVal == 32)
								resId = R.string.genre;
							if (aVal == 64)
								resId = R.string.sequence;
							if (aVal == 256)
								resId = R.string.comment;
							if (aVal == 2)
								resId = R.string.src;
							if (aVal == 4)
								resId = R.string.src_info;
							return (resId == 0 ? null : ZXApp.Strings().Get(resId));
						}
	
						@Override
						public void Changed(short aContent) 
						{
							iConfig.LibraryItemContent(aContent);
						}				
					});
					// Loads the stored flag set into the button after its listener is in place.
					btn.Content(iConfig.LibraryItemContent());
					ZXViewUtils.AddView(ret, btn, true, false, 1, Gravity.CENTER_VERTICAL);
				}			
				else if (position == row++)
				{
					ret = _CreateMarginComboBox(R.string.left, iConfig.LibraryItemLeftMarginDPI(curProfile), maxLibItemMargin, new ZXNumberComboBox.ZXNumberComboBoxListener()
					{
						@Override
						public void NumberChanged(int aVal) 
						{
							iConfig.LibraryItemLeftMarginDPI(curProfile, (short)(byte)aVal);
						}						
					});
				}
				else if (position == row++)
				{
					ret = _CreateMarginComboBox(R.string.right, iConfig.LibraryItemRightMarginDPI(curProfile), maxLibItemMargin, new ZXNumberComboBox.ZXNumberComboBoxListener()
					{
						@Override
						public void NumberChanged(int aVal) 
						{
							iConfig.LibraryItemRightMarginDPI(curProfile, (short)(byte)aVal);
						}					
					});
				}
				else if (position == row++)
				{
					ret = _CreateMarginComboBox(R.string.top, iConfig.LibraryItemTopMarginDPI(curProfile), maxLibItemMargin, new ZXNumberComboBox.ZXNumberComboBoxListener()
					{
						@Override
						public void NumberChanged(int aVal) 
						{
							iConfig.LibraryItemTopMarginDPI(curProfile, (short)(byte)aVal);
						}						
					});
				}
				else if (position == row++)
				{
					ret = _CreateMarginComboBox(R.string.bottom, iConfig.LibraryItemBottomMarginDPI(curProfile), maxLibItemMargin, new ZXNumberComboBox.ZXNumberComboBoxListener()
					{
						@Override
						public void NumberChanged(int aVal) 
						{
							iConfig.LibraryItemBottomMarginDPI(curProfile, (short)(byte)aVal);
						}						
					});
				}
				else if (position == row++)
				{
					// The getter fills the use flag through the ZXBool out parameter and also
					// returns the filename; only the flag is needed here, for the checkbox's
					// initial state.
					ZXBool use = new ZXBool(false);
					iConfig.LibraryBackgroundImage(curProfile, use);
					ret = _CreateBackgroundImage(ZXApp.Context, R.string.library_background_image_short, use.Val, new ZXConfigCreateBackgroundImageListener()
					{
						@Override
						public void UseChanged(boolean aUse) 
						{
							// Re-reads the stored filename and writes it back with the new use
							// flag, so toggling never changes the chosen image.
							ZXBool aOutUse = new ZXBool(false);String filename = iConfig.LibraryBackgroundImage(curProfile, aOutUse);
							iConfig.LibraryBackgroundImage(curProfile, filename, aUse);
						}

						@Override
						public void ShowPreview() 
						{
							// Shows the background drawable in a plain full-screen view; tapping
							// that view closes it through the captured wrapper.
							Drawable bkg = (Drawable)ZXApp.LibraryBackgroundDrawable(iConfig, curProfile);
							View iv = new View(ZXApp.Context);
							iv.setBackgroundDrawable(bkg);
							final ZXViewIView vv = new ZXViewIView(iv, null);
							ZXApp.Show(vv, ZXApp.ShowView2_FullScreen);
							iv.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v) 
								{
									vv.Close();
								}		
				            });
						}

						@Override
						public void ImgChoosed(String aFilename, ImageView btnPreview) 
						{
							try
							{
								// Keeps the current use flag while storing the new filename. If
								// storing throws, the error is shown and an empty filename is
								// stored with use switched on.
								ZXBool aOutUse = new ZXBool(false);iConfig.LibraryBackgroundImage(curProfile, aOutUse);
								iConfig.LibraryBackgroundImage(curProfile, aFilename, aOutUse.Val);
							}
							catch (Exception ex)
							{
								ZXDialogHelper.Message(ex);
								iConfig.LibraryBackgroundImage(curProfile, "", true);
							}
						}

						@Override
						public Bitmap GetImage() {return ZXApp.Images().GetByFilename(GetImageFilename(), null);}

						@Override
						public String GetImageFilename() 
						{
							// The ZXBool passed here receives the use flag, which is ignored; only
							// the returned filename matters.
							ZXBool t =  new ZXBool(true);
							return iConfig.LibraryBackgroundImage(curProfile, t);							
						}
						
					});
				}
				else if (position == row++)
				{
					ZXBool use = new ZXBool(false);
					iConfig.LibraryShelfBackgroundImage(curProfile, use);
					ret = _CreateBackgroundImage(ZXApp.Context, R.string.library_item_background_image_short, use.Val, new ZXConfigCreateBackgroundImageListener()
					{
						@Override
						public void UseChanged(boolean aUse) 
						{
							ZXBool aOutUse = new ZXBool(false);String filename = iConfig.LibraryShelfBackgroundImage(curProfile, aOutUse);
							iConfig.LibraryShelfBackgroundImage(curProfile, filename, aUse);
						}

						// Shelf images have no full-screen view, so tapping their thumbnail does
						// nothing.
						@Override
						public void ShowPreview() { }

						@Override
						public void ImgChoosed(String aFilename, ImageView btnPreview) 
						{
							try
							{
								ZXBool aOutUse = new ZXBool(false);iConfig.LibraryShelfBackgroundImage(curProfile, aOutUse);
								iConfig.LibraryShelfBackgroundImage(curProfile, aFilename, aOutUse.Val);
							}
							catch (Exception ex)
							{
								ZXDialogHelper.Message(ex);
								iConfig.LibraryShelfBackgroundImage(curProfile, "", true);
							}
						}

						@Override
						public Bitmap GetImage() {return ZXApp.Images().GetByFilename(GetImageFilename(), null);}

						@Override
						public String GetImageFilename() 
						{
							ZXBool t =  new ZXBool(true);
							return iConfig.LibraryShelfBackgroundImage(curProfile, t);							
						}
						
					});
				}

                // Every row, whatever its kind, gets the interface settings applied before it is
                // handed to the list.
                ZXApp.InterfaceSettingsApplier().Apply(ret);
				return ret;
			}					
		});
		ZXViewUtils.AddView(iLLMain, aView, false, false, -1, Gravity.CENTER);		
		// Applied to the whole panel once the list is added; ConfigChanged repeats this when
		// settings change.
		ZXApp.InterfaceSettingsApplier().Apply(iLLMain);
		return ContainerView();
	}
	//-----------------------------------------
	@Override
	public View ContainerView() 
	{
		return this;
	}
	//-----------------------------------------
	@Override
	public void Init(ZXIConfigProvider aConfig) 
	{
		iConfig = aConfig;
	}
	//-----------------------------------------
	private ZXIConfigProvider iConfig;
	//-----------------------------------------
	@Override
	public void OnClose() 
	{

	}
	//-----------------------------------------
	@Override
	public boolean OnKeyEvent(KeyEvent aEvent) 
	{
		return false;
	}
	//-----------------------------------------
	@Override
	public void OnBackPressed() 
	{
		iViewListener.Close();
	}
	//-----------------------------------------
	@Override
	public void ConfigChanged( ArrayList<Short> aKeys) 
	{
		// Reapplies interface settings to the panel already on screen without rebuilding its rows;
		// the changed keys are not inspected.
		ZXApp.InterfaceSettingsApplier().Apply(iLLMain);
	}
	//-----------------------------------------
	final private ZXIInterfaceConfigApplier.ZXListItemBase _CreateBackgroundImage(final Context aCtx, int aCaptionID, boolean aUse, final ZXConfigCreateBackgroundImageListener aListener)
	{
		RelativeLayout ll = new RelativeLayout(aCtx);		
		final ImageView btnPreview = new ImageView(aCtx);
		// The id lets the preview be placed LEFT_OF this button below; it only has to be distinct
		// among the children of this RelativeLayout.
		Button btnSet = new Button(aCtx);btnSet.setText("...");btnSet.setId(1);
		btnSet.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// The picker is limited to png, jpg and bmp files and opens at the folder and file
				// name of the image currently stored.
				ZXOpenSaveFileDlg.Open(aCtx, new String[]{"png", "jpg", "bmp"}, false, ZXFileUtils.FilePath(aListener.GetImageFilename()), ZXFileUtils.FileNameExt(aListener.GetImageFilename()), new ZXOpenSaveFileDlg.ZXOpenSaveFileListener()
				{
					@Override
					public void Do(ZXFoldersTreeItem aFI) 
					{
						// The chosen path is stored before the thumbnail is refreshed.
						aListener.ImgChoosed(aFI.AbsolutePath(), btnPreview);
						aListener.UpdatePreview(btnPreview);
					}
				});
	       }
        });        
        RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // -1 is RelativeLayout.TRUE, which pins the button to the right edge.
        rparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        rparams.leftMargin = 3;
        ll.addView(btnSet, rparams);
        
		// The first thumbnail reflects whatever image is stored when the row is built.
		aListener.UpdatePreview(btnPreview);
		btnPreview.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				aListener.ShowPreview();
			}
        });        
        rparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rparams.addRule(RelativeLayout.LEFT_OF, btnSet.getId());
        // Keeps the preview to the left of the button and centred in the row.
        rparams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        rparams.leftMargin = 3;
        ll.addView(btnPreview, rparams);
											
		return (ZXIInterfaceConfigApplier.ZXListItemBase)ZXViewUtils.CreateCaptionCheckBoxView(getContext(), true, aCaptionID, true, aUse, ll, new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				// The new use flag is stored before the thumbnail is refreshed.
				aListener.UseChanged(isChecked);
				aListener.UpdatePreview(btnPreview);
			}
		});		
	}
	//-----------------------------------------
	@Override
	public void OnAppActivated() 
	{
		
	}
	@Override
	public void OnAppDeActivated() 
	{
		
	}
}
