/*
 * Builds the library settings panel and shows it as a bottom dialog from the constructor: a header
 * with maximize/minimize and close buttons sits above a list of eleven rows, each binding one
 * control to a setting of aConfig. Rows are built on demand in the adapter's getView, and every
 * control writes its change straight back to aConfig. Margin and background rows are keyed by the
 * light profile name read when the row is built. The maximize button flips the stored flag, closes
 * this dialog and opens a fresh panel via ZXApp.ShowLibrarySettings; the dialog's dismiss listener
 * calls aListener.OnClosed.
 */
package CaldeNor.ZXReader.ZXConfigView;

import CaldeNor.ZXReader.CommonClasses.ZXFileInfo;
import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXCommon.ZXBool;
import CaldeNor.ZXReader.ZXCommon.ZXFlagsListButton;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgPrms;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgRet;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXViewForDialog;
import CaldeNor.ZXReader.ZXFileUtils;
import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider;
import CaldeNor.ZXReader.ZXInterfaces.ZXIInterfaceConfigApplier;
import CaldeNor.ZXReader.ZXInterfaces.ZXIView;
import CaldeNor.ZXReader.ZXListOrScrollView.ZXListOrScrollView;
import CaldeNor.ZXReader.ZXListOrScrollView.ZXListOrScrollViewAdapterBase;
import CaldeNor.ZXReader.ZXNumberComboBox;
import CaldeNor.ZXReader.ZXOpenSaveFileDlg;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXViewUtils;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class ZXLibrarySettingsView extends ZXViewForDialog{
	private LinearLayout iLLMain;
	/**
	 * Creating the object is enough to show it: the constructor ends by passing itself to
	 * ZXDialogHelper.ShowDialog.
	 */
	public ZXLibrarySettingsView(final ZXIConfigProvider aConfig,ZXIView.ZXIViewListener aListener){
		super(ZXApp.Context);
		// The stored flag decides both the panel's size here and whether the dialog is full screen
		// below.
		boolean maximized=aConfig.LibrarySettingsMaximized();
		iLLMain=ZXViewUtils.CreateLinearLayout(ZXApp.Context,false,true);
		if (maximized)
			ZXViewUtils.AddView(this,iLLMain,LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT,-1,Gravity.BOTTOM);
		else
			ZXViewUtils.AddView(this,iLLMain,(int)(ZXApp.System().PortraitScreenSize().Width*0.85)
					,(int)(ZXApp.System().PortraitScreenSize().Width*0.7),-1,Gravity.BOTTOM);
		LinearLayout ll=ZXViewUtils.CreateLinearLayout(ZXApp.Context,false,false);
		ZXViewUtils.AddView(iLLMain,ll,true,false,-1,Gravity.TOP);
		Button btn=new Button(ZXApp.Context);
		btn.setText(ZXApp.Strings().Get(maximized?R.string.minimize:R.string.maximize));
		ZXViewUtils.AddView(ll,btn,true,false,1,Gravity.CENTER);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The size is fixed when the panel is built, so toggling stores the flag and
				// rebuilds: the current dialog is closed and a new panel is shown.
				aConfig.LibrarySettingsMaximized(!aConfig.LibrarySettingsMaximized());
				Close();
				ZXApp.ShowLibrarySettings();
			}
		});
		btn=new Button(ZXApp.Context);
		btn.setText(ZXApp.Strings().Get(R.string.close));
		ZXViewUtils.AddView(ll,btn,true,false,1,Gravity.CENTER);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Close();
			}
		});
		ZXListOrScrollView aView=new ZXListOrScrollView(false);
		aView.SetAdapter(new ZXListOrScrollViewAdapterBase(){
			@Override
			public long getItemId(int position) {
				return position;
			}
			@Override
			public Object getItem(int position) {
				return position;
			}
			@Override
			public int getCount() {
				// Must equal the number of position branches in getView; for any position without
				// a branch ret stays null and is still passed to Apply.
				return 11;
			}
			@Override
			public View getView(int position, View convertView,ViewGroup parent) {
				LinearLayout ret=null;
				// Upper bound of the margin values offered by _CreateMarginComboBox.
				final short maxLibItemMargin=80;
				// Read on every getView call, so margin and background rows use the profile that
				// is current when that row is built.
				final String curProfile=aConfig.CurrentLightProfileName();
				// Each else-if compares with p and then increments it, so the branches match
				// positions 0, 1, 2 and on in source order; inserting a branch shifts every later
				// position.
				int p=0;
				if (position==p++){//0
					ret=(ZXIInterfaceConfigApplier.ZXListItemBase)ZXViewUtils.CreateCaptionCheckBox(getContext(),
							true,R.string.show_finished,1,"",new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton buttonView,
										boolean isChecked) {
									aConfig.ShowFinished(isChecked);
								}
					},true);
					// Relies on the check box being the child at index 1 of the row built by
					// CreateCaptionCheckBox.
					CheckBox cb=(CheckBox) ret.getChildAt(1);
					cb.setChecked(aConfig.ShowFinished());
				}else if (position==p++){//1
					ret=(ZXIInterfaceConfigApplier.ZXListItemBase)ZXViewUtils.CreateCaptionCheckBox(getContext(),
							true,R.string.scrollable_items,1,"",new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							aConfig.ScrollableLibraryItems(isChecked);
						}
					},true);
					CheckBox cb=(CheckBox) ret.getChildAt(1);
					cb.setChecked(aConfig.ScrollableLibraryItems());
				}else if (position==p++){//2
					// The selected index is what gets stored, so list is 0 and grid is 1, and this
					// order must stay in step with stored values.
					String[] items=new String[]{
							ZXApp.Strings().Get(R.string.list)
							,ZXApp.Strings().Get(R.string.grid)
					};
					ret=(ZXIInterfaceConfigApplier.ZXListItemBase)ZXViewUtils.CreateCaptionSpinner(getContext(),
							true,R.string.change_items_mode, items, aConfig.LibraryListViewType(),new ZXViewUtils.ZXSpinnerChangedListener() {
								@Override
								public void SelectionChanged(boolean aOwnVal, int aSelected,
										String aStrSelected) {
									aConfig.LibraryListViewType((byte)aSelected);
								}
							});
				}else if (position==p++){//3
					ret=(ZXIInterfaceConfigApplier.ZXListItemBase)ZXViewUtils.CreateCaption(getContext(),
									true,R.string.folders, 1);
					Button btn=new Button(ZXApp.Context);
					btn.setText(">>>");
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ZXApp.ShowSyncFolders();
						}
					});
					ZXViewUtils.AddView(ret,btn,true,false,Gravity.CENTER_HORIZONTAL,Gravity.CENTER);
				}else if (position==p++){//4
					ret=(ZXIInterfaceConfigApplier.ZXListItemBase)ZXViewUtils.CreateCaption(getContext(),
							true,R.string.library_item_content, 2);
					// DisplayName maps nine distinct powers of two, 1 through 256, to labels and
					// returns null for anything else; as separate bits, cover and title together
					// make 1|8 = 9. Changed writes the mask back and Content loads the stored one.
					ZXFlagsListButton btn=new ZXFlagsListButton(false,new ZXFlagsListButton.ZXIFlagsListButtonListener() {
						@Override
						public String DisplayName(short aVal) {
							int rid=0;
							if (aVal==1) rid=R.string.cover;
							if (aVal==128) rid=R.string.status;
							if (aVal==8) rid=R.string.title;
							if (aVal==16) rid=R.string.author;
							if (aVal==32) rid=R.string.genre;
							if (aVal==64) rid=R.string.sequence;
							if (aVal==256) rid=R.string.comment;
							if (aVal==2) rid=R.string.src;
							if (aVal==4) rid=R.string.src_info;
							return rid==0?null:ZXApp.Strings().Get(rid);
						}
						@Override
						public void Changed(short aContent) {
							aConfig.LibraryItemContent(aContent);
						}
					});
					btn.Content(aConfig.LibraryItemContent());
					ZXViewUtils.AddView(ret,btn,true,false,Gravity.CENTER_HORIZONTAL,Gravity.CENTER_VERTICAL);
				}
				else if (position==p++){//5
					// Rows 5 to 8 each edit one side's margin for curProfile; the chosen value is
					// narrowed to byte, which holds every offered value up to 80.
					ret=_CreateMarginComboBox(R.string.left,aConfig.LibraryItemLeftMarginDPI(curProfile)
							,maxLibItemMargin,new ZXNumberComboBox.ZXNumberComboBoxListener() {
								@Override
								public void NumberChanged(int aVal) {
									aConfig.LibraryItemLeftMarginDPI(curProfile,(byte)aVal);
								}
							});
				}
				else if (position==p++){//6
					ret=_CreateMarginComboBox(R.string.right,aConfig.LibraryItemRightMarginDPI(curProfile)
							,maxLibItemMargin,new ZXNumberComboBox.ZXNumberComboBoxListener() {
						@Override
						public void NumberChanged(int aVal) {
							aConfig.LibraryItemRightMarginDPI(curProfile,(byte)aVal);
						}
					});
					}
				else if (position==p++){//7
					ret=_CreateMarginComboBox(R.string.top,aConfig.LibraryItemTopMarginDPI(curProfile)
							,maxLibItemMargin,new ZXNumberComboBox.ZXNumberComboBoxListener() {
						@Override
						public void NumberChanged(int aVal) {
							aConfig.LibraryItemTopMarginDPI(curProfile,(byte)aVal);
						}
					});
					}
				else if (position==p++){//8
					ret=_CreateMarginComboBox(R.string.bottom,aConfig.LibraryItemBottomMarginDPI(curProfile)
							,maxLibItemMargin,new ZXNumberComboBox.ZXNumberComboBoxListener() {
						@Override
						public void NumberChanged(int aVal) {
							aConfig.LibraryItemBottomMarginDPI(curProfile,(byte)aVal);
						}
					});
					}
				else if (position==p++){//9
					// Only the use flag written into the ZXBool is read here, to set the initial
					// check state; the returned filename is ignored.
					ZXBool use=new ZXBool(false);
					aConfig.LibraryBackgroundImage(curProfile,use);
					ret=_CreateBackgroundImage(ZXApp.Context,R.string.library_background_image_short
						,use.Val
						,new ZXConfigCreateBackgroundImageListener() {
						@Override
						public void UseChanged(boolean aUse) {
							// The setter takes filename and flag together, so the current filename
							// is read back and stored again with the new flag.
							ZXBool aOutUse=new ZXBool(false);
							String filename=aConfig.LibraryBackgroundImage(curProfile, aOutUse);
							aConfig.LibraryBackgroundImage(curProfile,filename, aUse);
						}
						@Override
						public void ShowPreview() {
							// Shows the background full screen as a plain view's drawable; tapping
							// it dismisses the dialog through the captured result.
							Drawable bkg = (Drawable)ZXApp.LibraryBackgroundDrawable(aConfig,curProfile);
							View iv = new View(ZXApp.Context);
							iv.setBackgroundDrawable(bkg);
							ZXShowDlgPrms prms=new ZXShowDlgPrms();
							prms.IsFullScreen=true;
							prms.Cancelable=true;
							prms.View=iv;
							final ZXShowDlgRet r=ZXDialogHelper.ShowDialog(prms);
							iv.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									r.Dlg.dismiss();
								}
							});
						}
						@Override
						public void ImgChoosed(String aFilename,ImageView btnPreview) {
							try{
								// Keeps the current use flag and replaces only the filename; if
								// that throws, the error is shown and an empty filename is stored
								// with the flag set to true.
								ZXBool aOutUse=new ZXBool(false);
								aConfig.LibraryBackgroundImage(curProfile,aOutUse);
								aConfig.LibraryBackgroundImage(curProfile,aFilename,aOutUse.Val);
							}catch(Exception ex){
								ZXDialogHelper.Message(ex);
								aConfig.LibraryBackgroundImage(curProfile,"",true);
							}
						}
						@Override
						public Bitmap GetImage() {
							return ZXApp.Images().GetByFilename(GetImageFilename(),null);
						}
						@Override
						public String GetImageFilename() {
							// The ZXBool passed here only receives the flag, which this method
							// discards.
							ZXBool t=new ZXBool(true);
							return aConfig.LibraryBackgroundImage(curProfile,t);
						}
					});
				}
				else if (position==p++){//10
					ZXBool use=new ZXBool(false);
					aConfig.LibraryShelfBackgroundImage(curProfile,use);
					ret=_CreateBackgroundImage(ZXApp.Context
							,R.string.library_item_background_image_short,use.Val
							,new ZXConfigCreateBackgroundImageListener() {
						@Override
						public void UseChanged(boolean aUse) {
							ZXBool aOutUse=new ZXBool(false);
							String filename=aConfig.LibraryShelfBackgroundImage(curProfile, aOutUse);
							aConfig.LibraryShelfBackgroundImage(curProfile,filename, aUse);
						}
						// No preview for the shelf image, so tapping its preview does nothing.
						@Override
						public void ShowPreview() {
						}
						@Override
						public void ImgChoosed(String aFilename,ImageView btnPreview) {
							try{
								ZXBool aOutUse=new ZXBool(false);
								aConfig.LibraryShelfBackgroundImage(curProfile,aOutUse);
								aConfig.LibraryShelfBackgroundImage(curProfile,aFilename,aOutUse.Val);
							}catch(Exception ex){
								ZXDialogHelper.Message(ex);
								aConfig.LibraryShelfBackgroundImage(curProfile,"",true);
							}
						}
						@Override
						public Bitmap GetImage() {
							return ZXApp.Images().GetByFilename(GetImageFilename(),null);
						}
						@Override
						public String GetImageFilename() {
							ZXBool t=new ZXBool(true);
							return aConfig.LibraryShelfBackgroundImage(curProfile,t);
						}
					});
				}
				// convertView is never reused: every call builds a new row and styles it with the
				// interface settings before returning it.
				ZXApp.InterfaceSettingsApplier().Apply(ret);
				return ret;
			}
		});
		ZXViewUtils.AddView(iLLMain,aView,false,false,-1,Gravity.CENTER);
		// Styles the header and list container; ConfigChanged repeats this when settings change.
		ZXApp.InterfaceSettingsApplier().Apply(iLLMain);
		ZXShowDlgPrms prms=new ZXShowDlgPrms();
		prms.IsFullScreen=maximized;
		prms.View=this;
		// Shown at the bottom without dimming the activity behind, and can be cancelled.
		prms.Bottom=true;
		prms.DontDimActivity=true;
		prms.Cancelable=true;
		prms.DismissListener=new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				aListener.OnClosed();
			}
		};
		ZXDialogHelper.ShowDialog(prms);
	}
	private ZXIInterfaceConfigApplier.ZXListItemBase _CreateMarginComboBox(int aLabelId,short aCurVal
		,short aMaxVal,ZXNumberComboBox.ZXNumberComboBoxListener aListener){
		// Length aMaxVal/2+3 covers four single steps plus the even values from 4 up: for aMaxVal
		// 80 that is 43 entries, and index 42 holds 4+2*38 = 80.
		int[] vals=new int[aMaxVal/2+3];
		// 0..3 in steps of 1, then steps of 2
		for (int i=0,j=0,val=0;i<4;++i,++val,++j)
			vals[j]=val;
		for (int j=4,val=4;j<vals.length;val+=2,++j)
			vals[j]=val;
		ZXIInterfaceConfigApplier.ZXListItemBase ret=
				(ZXIInterfaceConfigApplier.ZXListItemBase)ZXViewUtils.CreateCaptionNumberComboBox(getContext(),
					true,aLabelId,vals,aCurVal,aListener);
		return ret;
	}
	public void Close() {
		ParentDialog().dismiss();
	}

	/**
	 * Re-styles the whole panel; the list of changed keys is not consulted.
	 */
	public void ConfigChanged(ArrayList<Short> aKeys) {
		ZXApp.InterfaceSettingsApplier().Apply(iLLMain);
	}
	/**
	 * Builds a background image row: a caption check box holding the use flag, a "..." button at
	 * the right that opens a png/jpg/bmp picker starting at the current file's folder and name,
	 * and a preview image placed to its left. Picking a file calls ImgChoosed then UpdatePreview;
	 * toggling the check box calls UseChanged then UpdatePreview; tapping the preview calls
	 * ShowPreview.
	 */
	private ZXIInterfaceConfigApplier.ZXListItemBase _CreateBackgroundImage(Context aCtx,int aCaptionID,boolean aUse,ZXConfigCreateBackgroundImageListener aListener) {
		RelativeLayout ll=new RelativeLayout(aCtx);
		final ImageView btnPreview=new ImageView(aCtx);
		Button btnSet=new Button(aCtx);
		btnSet.setText("...");
		// A set id is needed so the preview's LEFT_OF rule can refer to this button.
		btnSet.setId(1);
		btnSet.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View aV){
				ZXOpenSaveFileDlg.Open(aCtx,new String[]{"png","jpg","bmp"},false
						,ZXFileUtils.FilePath(aListener.GetImageFilename())
						, ZXFileUtils.FileNameExt(aListener.GetImageFilename())
						, new ZXOpenSaveFileDlg.ZXOpenSaveFileListener() {
					@Override
					public void Do(ZXFileInfo aFI) {
						aListener.ImgChoosed(aFI.AbsolutePath(),btnPreview);
						aListener.UpdatePreview(btnPreview);
					}
				});
			}
		});
		RelativeLayout.LayoutParams rparams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		// -1 is RelativeLayout.TRUE, the value used for a rule that takes no anchor view.
		rparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,-1);
		rparams.leftMargin=3;
		ll.addView(btnSet,rparams);
		// Fills the preview once at creation; later updates happen only after a file pick or a
		// check change.
		aListener.UpdatePreview(btnPreview);
		btnPreview.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View aV){
				aListener.ShowPreview();
			}
		});
		rparams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		rparams.addRule(RelativeLayout.LEFT_OF,btnSet.getId());
		rparams.addRule(RelativeLayout.CENTER_IN_PARENT,-1);
		rparams.leftMargin=3;
		ll.addView(btnPreview,rparams);
		return (ZXIInterfaceConfigApplier.ZXListItemBase)ZXViewUtils.CreateCaptionCheckBoxView(getContext(), true, aCaptionID, true, aUse, ll,
			new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					aListener.UseChanged(isChecked);
					aListener.UpdatePreview(btnPreview);
				}
			});
	}
}
