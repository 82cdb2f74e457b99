/*
 * Builds full-screen dialogs that import and export the app configuration. Each list starts with a
 * file row, and import adds a mode spinner; then come the checkable config items from
 * ZXApp.Config(). Checkboxes and child choosers write straight into the item objects, so the array
 * from GetCan carries the user's choices. Apply hands that array to a ZXAsyncTask that runs Import
 * or Export in the background and reports errors; after a successful import the app restarts.
 * Import or Export must run first, because they set iDlg, which the close and finish callbacks
 * use.
 */
package CaldeNor.ZXReader.ZXConfigImportExport;

import CaldeNor.ZXReader.CommonClasses.IZXTextViewCommon;
import CaldeNor.ZXReader.CommonClasses.ZXFileInfo;
import CaldeNor.ZXReader.CommonClasses.ZXTextViewExt;
import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXCommon.ZXAsyncTask.ZXAsyncTask;
import CaldeNor.ZXReader.ZXCommon.ZXIDsListButton;
import CaldeNor.ZXReader.ZXCommon.ZXIDsListButton.Data;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgPrms;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgRet;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXViewForDialog;
import CaldeNor.ZXReader.ZXFileUtils;
import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider.ZXCfgExportImportItemData;
import CaldeNor.ZXReader.ZXOpenSaveFileDlg;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXViewUtils;
import CaldeNor.ZXReader.ZXWindowTitleBar;

import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;

public class ZXConfigImportExport extends ZXViewForDialog {
	/**
	 * Handle of the dialog shown by the last Import or Export call; the title bar button and
	 * successful tasks dismiss it through iDlg.Dlg.
	 */
	private ZXShowDlgRet iDlg;
	/**
	 * Created by Import; its item array stays null until a file has been picked.
	 */
	private ZXConfigImportAdapter iImportAdapter;
	/**
	 * Created by Export, which loads its items at construction.
	 */
	private ZXConfigExportAdapter iExportAdapter;

	public ZXConfigImportExport() {
		super(ZXApp.Context);
	}
	
	
	public void Import() {
		// Clears views left by an earlier Import or Export call, so one instance can show either
		// dialog.
		removeAllViews();
		LinearLayout llMain = new LinearLayout(getContext());
		llMain.setOrientation(LinearLayout.VERTICAL);
		ZXViewUtils.AddView(this, llMain, true, true, -1, Gravity.CENTER);
		
		ZXWindowTitleBar tb = new ZXWindowTitleBar(
				getContext(), 
				ZXApp.Strings().Get(R.string.import_), 
				false, 
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						iDlg.Dlg.dismiss();
					}
				}, 
				null, null, null, null);
		ZXViewUtils.AddView(llMain, tb, true, false, -1, Gravity.LEFT);
		
		ListView lv = new ListView(getContext());
		ZXViewUtils.AddView(llMain, lv, true, true, 1, Gravity.LEFT);
		iImportAdapter = new ZXConfigImportAdapter();
		lv.setAdapter(iImportAdapter);
		
		Button btnApply = new Button(getContext());
		btnApply.setText(ZXApp.Strings().Get(R.string.apply));
		ZXViewUtils.AddView(llMain, btnApply, true, false, -1, Gravity.LEFT);
		btnApply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing until a file has been picked and CanImport returned items. The file
				// name is read back from config, where the picker stored it.
				if (iImportAdapter.GetCan() != null)
					_DoImport(
							ZXApp.Config().FileNameImportCfg(),
							iImportAdapter.GetCan(),
							iImportAdapter.GetMode());
			}
		});
		
		ZXApp.InterfaceSettingsApplier().Apply(llMain);
		ZXShowDlgPrms prms = new ZXShowDlgPrms();
		prms.IsFullScreen = true;
		prms.View = this;
		// The returned handle is kept for the callbacks that close this dialog.
		iDlg = ZXDialogHelper.ShowDialog(prms);
	}
	
	public void Export() {
		removeAllViews();
		LinearLayout llMain = new LinearLayout(getContext());
		llMain.setOrientation(LinearLayout.VERTICAL);
		ZXViewUtils.AddView(this, llMain, true, true, -1, Gravity.CENTER);
		
		ZXWindowTitleBar tb = new ZXWindowTitleBar(
				getContext(), 
				ZXApp.Strings().Get(R.string.export), 
				false, 
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						iDlg.Dlg.dismiss();
					}
				}, 
				null, null, null, null);
		ZXViewUtils.AddView(llMain, tb, true, false, -1, Gravity.LEFT);
		
		ListView lv = new ListView(getContext());
		ZXViewUtils.AddView(llMain, lv, true, true, 1, Gravity.LEFT);
		iExportAdapter = new ZXConfigExportAdapter();
		lv.setAdapter(iExportAdapter);
		
		Button btnApply = new Button(getContext());
		btnApply.setText(ZXApp.Strings().Get(R.string.apply));
		ZXViewUtils.AddView(llMain, btnApply, true, false, -1, Gravity.LEFT);
		btnApply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No file choice is needed first, because _FileNameExportCfg falls back to a
				// default path.
				_DoExport(
						_FileNameExportCfg(),
						iExportAdapter.GetCan());
			}
		});
		
		ZXApp.InterfaceSettingsApplier().Apply(llMain);
		ZXShowDlgPrms prms = new ZXShowDlgPrms();
		prms.IsFullScreen = true;
		prms.View = this;
		iDlg = ZXDialogHelper.ShowDialog(prms);
	}
	
	/**
	 * Returns the stored export path, or cfg.zxrcfg under SDCard() when the stored path is empty.
	 * The name is appended directly, with no separator added.
	 */
	private String _FileNameExportCfg() {
		String ret = ZXApp.Config().FileNameExportCfg();
		if (ret.length() == 0) {
			ret = ZXApp.Config().SDCard() + "cfg.zxrcfg";
		}
		return ret;
	}
	
	/**
	 * Shared row logic: iCan holds the config items, and only items with Show set get rows.
	 * Subclasses put their header rows first and shift the position before calling _getCanView.
	 */
	abstract class ZXConfigImportExportBaseAdapter extends BaseAdapter {
		protected ZXCfgExportImportItemData[] iCan;
		public ZXCfgExportImportItemData[] GetCan() {
			return iCan;
		}
		
		/**
		 * Counts the items with Show set; for example, flags true, false, true give 2. iCan must
		 * be non-null here.
		 */
		protected int _ShownCnt() {
			int ret = 0;
			for (ZXCfgExportImportItemData d : iCan) {
				if (d.Show) ++ret;					
			}
			return ret;
		}
		
		// position counts only the items marked as shown
		protected View _getCanView(int position) {
			View ret;
			
			// position is decremented only on shown items. With flags true, false, true and
			// position 1, the first item brings it to 0, the hidden one is skipped, and the third
			// item is picked.
			ZXCfgExportImportItemData d = null;
			for(ZXCfgExportImportItemData d_ : iCan) {
				if (d_.Show) {
					if (position == 0) {
						d = d_;
						break;
					}
					--position;
				}
			}
			
			// A final copy, so the listeners below can write the user's choices back into this
			// item.
			final ZXCfgExportImportItemData dF = d;
			LinearLayout item = ZXViewUtils.CreateLinearLayout(getContext(), true, true);
			
			LinearLayout llHor = ZXViewUtils.CreateLinearLayout(getContext(), false, false);
			ZXViewUtils.AddView(item, llHor, true, false, -1, Gravity.CENTER_VERTICAL);
			
			IZXTextViewCommon tvName = new ZXTextViewExt(getContext());
			String name = d.GetName();
			tvName.Text(name);
			ZXViewUtils.AddView(llHor, (View)tvName, true, false, 1, Gravity.CENTER_VERTICAL);
			// An item with children gets the all caption beside its checkbox and a second row
			// holding a chooser for the children.
			if (d.Children != null && d.Children.length != 0) {
				IZXTextViewCommon tvAll = new ZXTextViewExt(getContext());
				tvAll.Text(ZXApp.Strings().Get(R.string.all));
				ZXViewUtils.AddView(llHor, (View)tvAll, false, false, -1, Gravity.CENTER_VERTICAL);
			}
			CheckBox cb = new CheckBox(getContext());
			ZXViewUtils.AddView(llHor, cb, false, false, -1, Gravity.CENTER_VERTICAL);
			// The listener is attached before setChecked, so the initial setChecked may call it,
			// but that only writes d.On back to itself.
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					dF.On = isChecked;
				}
			});
			cb.setChecked(d.On);
			
			if (d.Children != null && d.Children.length != 0) {
				llHor = ZXViewUtils.CreateLinearLayout(getContext(), false, false);
				ZXViewUtils.AddView(item, llHor, true, false, -1, Gravity.LEFT);
				IZXTextViewCommon tvChoose = new ZXTextViewExt(getContext());
				tvChoose.Text(ZXApp.Strings().Get(R.string.choose));
				ZXViewUtils.AddView(llHor, (View)tvChoose, false, false, -1, Gravity.CENTER_VERTICAL);
				// The chooser reports the whole list on each change. Entries map to Children by
				// index, so datas must keep the order of Children.
				ZXIDsListButton btn = new ZXIDsListButton(new ZXIDsListButton.ZXIIDsListButtonListener() {			
					@Override
					public void Changed(Data[] aContent) {
						for(int i = 0; i < aContent.length; ++i) {
							dF.Children[i].On = aContent[i].On;
						}
					}
				});
				Data[] datas = new Data[d.Children.length];
				for (int i = 0; i < datas.length; ++i) {
					ZXCfgExportImportItemData src = d.Children[i];
					Data data = btn.new Data();
					data.ID = src.ID;
					// Uses the child's own name, or the string resource NameID when Name is null
					// or empty.
					data.Name = (src.Name == null || src.Name.length() == 0) ? ZXApp.Strings().Get(src.NameID) : src.Name;
					data.On = src.On;
					datas[i] = data;
				}
				btn.Content(datas);
				ZXViewUtils.AddView(llHor, btn, true, false, -1, Gravity.CENTER_VERTICAL);
			}			
			
			ret = item;
			return ret;
		}
	}
	
	class ZXConfigImportAdapter extends ZXConfigImportExportBaseAdapter {
		/**
		 * Label shown until a file is picked; after that it holds the picked path.
		 */
		private String iLastFilename = "Choose file";
		/**
		 * Index into the spinner's three options, which is passed as the mode to Config().Import;
		 * the default 2 selects the third option, rename_existings.
		 */
		private byte iMode = 2;
		public byte GetMode() {
			return iMode;
		}
		ZXConfigImportAdapter() {
			super();
		}
		
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		// file row and mode row come before the items
		@Override
		public int getCount() {
			// Before a file is chosen iCan is null, so only the two header rows appear.
			return (iCan == null ? 0 : _ShownCnt()) + 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View ret;
			// p is shifted past each header row in turn. Position 0 is the file row and 1 the mode
			// spinner; position 4 reaches _getCanView as 2, the third shown item.
			int p = position;
			if (p == 0) {
				LinearLayout llHor = ZXViewUtils.CreateLinearLayout(getContext(), true, false);
				LinearLayout llVert = ZXViewUtils.CreateLinearLayout(getContext(), false, true);
				ZXViewUtils.AddView(llHor, llVert, true, false, 1, Gravity.LEFT);
				
				IZXTextViewCommon tv = new ZXTextViewExt(getContext());
				tv.Text(ZXApp.Strings().Get(R.string.file));
				ZXViewUtils.AddView(llVert, (View)tv, true, false, -1, Gravity.LEFT);

				final IZXTextViewCommon tvFilename = new ZXTextViewExt(getContext());
				tvFilename.Text(iLastFilename);
				ZXViewUtils.AddView(llVert, (View)tvFilename, true, false, -1, Gravity.CENTER_VERTICAL);
				
				Button btn = new Button(getContext());
				btn.setText("...");
				ZXViewUtils.AddView(llHor, btn, false, false, -1, Gravity.BOTTOM);
				
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ZXOpenSaveFileDlg.ZXOpenSaveFileListener l = new ZXOpenSaveFileDlg.ZXOpenSaveFileListener() {
							@Override
							public void Do(ZXFileInfo aFI) {
								// Reads what the file offers first, and only then stores the path
								// in config and the label, so Apply imports from the same file. If
								// reading throws, the message is shown and the previous items,
								// path and label stay.
								try {
									String name = aFI.AbsolutePath();
									
									iCan = ZXApp.Config().CanImport(name);
									ZXApp.Config().FileNameImportCfg(name);
									iLastFilename = name;
								} catch (Throwable th) {
									ZXDialogHelper.Message(th);
								}
								// Rebuilds the list so the new items and file name appear; getView
								// creates every row anew and does not reuse convertView.
								notifyDataSetChanged();
							}
						};
						// Starts the picker at the folder and name of the last import file,
						// filtered to zxrcfg.
						ZXOpenSaveFileDlg.Open(
								getContext(), 
								new String[] {"zxrcfg"}, 
								false, 
								ZXFileUtils.FilePath(ZXApp.Config().FileNameImportCfg()), 
								ZXFileUtils.FileNameExt(ZXApp.Config().FileNameImportCfg()),
								l);
					}
				});
				
				ret = llHor;
			} else {
				--p;
				if (p == 0) {
					String[] items = new String[]{ZXApp.Strings().Get(R.string.remove_current), ZXApp.Strings().Get(R.string.override_existing), ZXApp.Strings().Get(R.string.rename_existings)};
					ZXViewUtils.ZXSpinnerChangedListener l = new ZXViewUtils.ZXSpinnerChangedListener() {
						@Override
						public void SelectionChanged(boolean aOwnVal, int aSelected, String aStrSelected) {
							// The selected index is kept as the mode handed to the import task.
							iMode = (byte)aSelected;						
						}
					};
					// Passing iMode restores the earlier choice when the row is rebuilt, for
					// example after notifyDataSetChanged.
					ret = ZXViewUtils.CreateCaptionSpinner(getContext(), true, R.string.mode, items, iMode, l);
				} else {
					--p;
					ret = _getCanView(p);
				}
			}
			
			// Settings are applied to every row, since rows are built fresh on each call.
			ZXApp.InterfaceSettingsApplier().Apply(ret);
			return ret;
		}
	}
	
	class ZXConfigExportAdapter extends ZXConfigImportExportBaseAdapter {
		public ZXConfigExportAdapter() {
			// Items are loaded once, when Export creates this adapter.
			iCan = ZXApp.Config().CanExport();
		}
		
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public int getCount() {
			// One file row comes before the shown items.
			return _ShownCnt() + 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View ret;
			// Position 0 is the file row; any other position n maps to shown item n-1.
			int p = 0;
			if (position == p) {
				LinearLayout llHor = ZXViewUtils.CreateLinearLayout(getContext(), true, false);
				LinearLayout llVert = ZXViewUtils.CreateLinearLayout(getContext(), false, true);
				ZXViewUtils.AddView(llHor, llVert, true, false, 1, Gravity.LEFT);
				
				IZXTextViewCommon tv = new ZXTextViewExt(getContext());
				tv.Text(ZXApp.Strings().Get(R.string.file));
				ZXViewUtils.AddView(llVert, (View)tv, true, false, -1, Gravity.LEFT);

				final IZXTextViewCommon tvFilename = new ZXTextViewExt(getContext());
				tvFilename.Text(_FileNameExportCfg());
				ZXViewUtils.AddView(llVert, (View)tvFilename, true, false, -1, Gravity.CENTER_VERTICAL);
				
				Button btn = new Button(getContext());
				btn.setText("...");
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ZXOpenSaveFileDlg.ZXOpenSaveFileListener l = new ZXOpenSaveFileDlg.ZXOpenSaveFileListener() {
							@Override
							public void Do(ZXFileInfo aFI) {
								String name = aFI.AbsolutePath();
								// Adds the extension when it is missing, checked
								// case-insensitively: backup becomes backup.zxrcfg, while
								// BACKUP.ZXRCFG is left as it is.
								if (!name.toLowerCase().endsWith(".zxrcfg")) {
									name += ".zxrcfg";
								}
								// Stored in config so _FileNameExportCfg, and with it Apply, uses
								// the new name. The label is updated directly instead of
								// refreshing the list.
								ZXApp.Config().FileNameExportCfg(name);
								tvFilename.Text(name);
							}
						};
						ZXOpenSaveFileDlg.Save(
								getContext(), 
								new String[] {"zxrcfg"}, 
								ZXFileUtils.FilePath(_FileNameExportCfg()),
								ZXFileUtils.FileNameExt(_FileNameExportCfg()),
								l);
					}
				});
				ZXViewUtils.AddView(llHor, btn, false, false, -1, Gravity.BOTTOM);
				
				ret = llHor;
			} else {
				ret = _getCanView(position - 1);
			}
			
			ZXApp.InterfaceSettingsApplier().Apply(ret);
			return ret;
		}
	}
	
	
	/**
	 * Adds one block per item directly to aParent, with the same name, checkbox and child chooser
	 * as _getCanView. It covers every item in can, whatever its Show flag.
	 */
	private void _FillCan(ZXCfgExportImportItemData[] can, LinearLayout aParent) {
		for (ZXCfgExportImportItemData d : can) {
			final ZXCfgExportImportItemData dF = d;
			LinearLayout itemParent = ZXViewUtils.CreateLinearLayout(getContext(), true, true);
			ZXViewUtils.AddView(aParent, itemParent, true, false, -1, Gravity.LEFT);
			
			LinearLayout item = ZXViewUtils.CreateLinearLayout(getContext(), true, true);
			ZXViewUtils.AddView(itemParent, item, true, false, -1, Gravity.LEFT);
			
			// The outer layout's background, showing through 2-pixel top and bottom padding, draws
			// a line in the text color above and below each item.
			itemParent.setBackgroundColor(ZXApp.Config().InterfaceTextColor());
			itemParent.setPadding(0, 2, 0, 2);
			ZXApp.InterfaceSettingsApplier().Apply(item);
			
			LinearLayout llHor = ZXViewUtils.CreateLinearLayout(getContext(), false, false);
			ZXViewUtils.AddView(item, llHor, true, false, -1, Gravity.LEFT);
			
			IZXTextViewCommon tvName = new ZXTextViewExt(getContext());
			String name = d.GetName();
			tvName.Text(name);
			ZXViewUtils.AddView(llHor, (View)tvName, true, false, 1, Gravity.CENTER_VERTICAL);
			if (d.Children != null && d.Children.length != 0) {
				IZXTextViewCommon tvAll = new ZXTextViewExt(getContext());
				tvAll.Text(ZXApp.Strings().Get(R.string.all));
				ZXViewUtils.AddView(llHor, (View)tvAll, false, false, -1, Gravity.CENTER_VERTICAL);
			}
			CheckBox cb = new CheckBox(getContext());
			ZXViewUtils.AddView(llHor, cb, false, false, -1, Gravity.CENTER_VERTICAL);
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					dF.On = isChecked;
				}
			});
			cb.setChecked(d.On);
			
			if (d.Children != null && d.Children.length != 0) {
				llHor = ZXViewUtils.CreateLinearLayout(getContext(), false, false);
				ZXViewUtils.AddView(item, llHor, true, false, -1, Gravity.LEFT);
				IZXTextViewCommon tvChoose = new ZXTextViewExt(getContext());
				tvChoose.Text(ZXApp.Strings().Get(R.string.choose));
				ZXViewUtils.AddView(llHor, (View)tvChoose, false, false, -1, Gravity.CENTER_VERTICAL);
				ZXIDsListButton btn = new ZXIDsListButton(new ZXIDsListButton.ZXIIDsListButtonListener() {			
					@Override
					public void Changed(Data[] aContent) {
						for(int i = 0; i < aContent.length; ++i) {
							dF.Children[i].On = aContent[i].On;
						}
					}
				});
				Data[] datas = new Data[d.Children.length];
				for (int i = 0; i < datas.length; ++i) {
					ZXCfgExportImportItemData src = d.Children[i];
					Data data = btn.new Data();
					data.ID = src.ID;
					data.Name = (src.Name == null || src.Name.length() == 0) ? ZXApp.Strings().Get(src.NameID) : src.Name;
					data.On = src.On;
					datas[i] = data;
				}
				btn.Content(datas);
				ZXViewUtils.AddView(llHor, btn, true, false, -1, Gravity.CENTER_VERTICAL);
			}
		}
	}
	

	
	/**
	 * Runs the export off the UI thread under a progress dialog. The dialog closes only on
	 * success, so after an error the user stays in it to try again.
	 */
	private void _DoExport(final String aFilename, final ZXCfgExportImportItemData[] aCanExport) {
		ZXAsyncTask task = new ZXAsyncTask(ZXApp.Strings().Get(R.string.export)) {
			@Override
			protected void _DoInBackgroundE() throws Throwable {
				ZXApp.Config().Export(aFilename, aCanExport);
			}
			@Override
			protected void _OnPostExecute(Throwable aTh) {
				if (aTh != null) {
					ZXDialogHelper.Message(aTh);
				} else {
					ZXDialogHelper.Message("Ok");
					iDlg.Dlg.dismiss(); 
				}
			}
		};
		task.execute();
	}
	
	/**
	 * On success the app restarts once the confirmation message is dismissed; the import dialog is
	 * dismissed after RestartApp returns.
	 */
	protected void _DoImport(final String aFilename, final ZXCfgExportImportItemData[] aImport, final byte aMode) {
		ZXAsyncTask task = new ZXAsyncTask(ZXApp.Strings().Get(R.string.import_)) {
			@Override
			protected void _DoInBackgroundE() throws Throwable {
				ZXApp.Config().Import(aFilename, aImport, aMode);
			}
			@Override
			protected void _OnPostExecute(Throwable aTh) {
				if (aTh != null) {
					ZXDialogHelper.Message(aTh);
				} else {
					ZXDialogHelper.Message(ZXApp.Strings().Get(R.string.import_), "Ok", new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							ZXApp.System().RestartApp();
							iDlg.Dlg.dismiss(); 
						}
					});
				}
			}
		};
		task.execute();
	}
	
	
}
