/*
 * Builds full-screen screens for exporting the application's settings to a file and importing them
 * back. Import() and Export() each clear this layout and wrap it in a ZXViewIView. Each then
 * stacks a title bar, a ListView backed by one of two adapters and an Apply button, and shows the
 * result full screen. Both adapters share a base class that renders one row per item whose Show
 * flag is set. Each row's checkbox and child selection button write straight into the item data
 * array, so the array that Apply passes on already carries the user's choices. Apply runs the
 * export or import through ZXApp.Config() on a ZXAsyncTask, and a successful import ends with a
 * call to restart the app.
 */
package ru.caldenor.zxreader.ZXConfigImportExport;

import CaldeNor.ZXReader.R;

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

import ru.caldenor.zxreader.CommonClasses.IZXTextViewCommon;
import ru.caldenor.zxreader.CommonClasses.ZXTextViewExt;
import ru.caldenor.zxreader.CommonClasses.ZXViewIView;
import ru.caldenor.zxreader.ZXCommon.ZXAsyncTask.ZXAsyncTask;
import ru.caldenor.zxreader.ZXCommon.ZXIDsListButton;
import ru.caldenor.zxreader.ZXDialogsHelper.ZXDialogHelper;
import ru.caldenor.zxreader.ZXFileUtils;
import ru.caldenor.zxreader.ZXFoldersTreeItem;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXOpenSaveFileDlg;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXViewUtils;
import ru.caldenor.zxreader.ZXWindowTitleBar;

// import/export application configs
public class ZXConfigImportExport extends LinearLayout
{
	/**
	 * Wrapper that is shown and later closed; it is replaced on every Import or Export call, and
	 * the close handlers and task callbacks read whichever wrapper is current at the time they
	 * run.
	 */
	private ZXViewIView iVV;
	/**
	 * Created anew by each Export call, so the export choices start from the values CanExport
	 * returns on every visit.
	 */
	private ZXConfigExportAdapter iExportAdapter;
	/**
	 * Created anew by each Import call, so a previously loaded file and the chosen mode are not
	 * kept between visits.
	 */
	private ZXConfigImportAdapter iImportAdapter;
	public ZXConfigImportExport() 
	{
		// Uses the application-wide context, so this view can be built without an activity
		// reference.
		super(ZXApp.Context);
	}

	public void Import()
	{
		// Clears children left by an earlier Import or Export call on the same instance, so the
		// layouts do not stack up.
		removeAllViews();
		
		iVV = new ZXViewIView(this, null);

		//main linear layout
		LinearLayout llMain = new LinearLayout(getContext());
		llMain.setOrientation(VERTICAL);
		ZXViewUtils.AddView(this, llMain, true, true, -1, Gravity.CENTER);
		
		//title bar
		ZXWindowTitleBar	tb = new ZXWindowTitleBar(getContext(), ZXApp.Strings().Get(R.string.import_), false
				,new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						iVV.Close();
					}
				}
				,null
				,null
				,null
				,null);
		ZXViewUtils.AddView(llMain, tb, true, false, -1, Gravity.LEFT);
		
		ListView	lv = new ListView(getContext());
		ZXViewUtils.AddView(llMain, lv, true, true, 1, Gravity.LEFT);
		iImportAdapter = new ZXConfigImportAdapter();
		lv.setAdapter(iImportAdapter);

		//apply
		Button btnApply = new Button(getContext());
		btnApply.setText(ZXApp.Strings().Get(R.string.apply));
		ZXViewUtils.AddView(llMain, btnApply, true, false, -1, Gravity.LEFT);
		btnApply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//do import
				if (iImportAdapter.GetCan() != null)
				{
					_DoImport(ZXApp.Config().FileNameImportCfg(), iImportAdapter.GetCan(), iImportAdapter.GetMode());
				}
			}
		});

		// Applies the interface settings to the whole tree once, after every child has been added.
		ZXApp.InterfaceSettingsApplier().Apply(llMain);

		//show
		ZXApp.Show(iVV, ZXApp.ShowView2_FullScreen);
	}
	
	public void Export()
	{
		removeAllViews();

		iVV = new ZXViewIView(this, null);

		//main linear layout
		LinearLayout llMain = new LinearLayout(getContext());
		llMain.setOrientation(VERTICAL);
		ZXViewUtils.AddView(this, llMain, true, true, -1, Gravity.CENTER);

		//title bar
		ZXWindowTitleBar	tb = new ZXWindowTitleBar(getContext(), ZXApp.Strings().Get(R.string.export), false
				,new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						iVV.Close();
					}
				}
				,null
				,null
				,null
				,null);
		ZXViewUtils.AddView(llMain, tb, true, false, -1, Gravity.LEFT);

		
		ListView	lv = new ListView(getContext());
		ZXViewUtils.AddView(llMain, lv, true, true, 1, Gravity.LEFT);
		
		iExportAdapter = new ZXConfigExportAdapter();
		lv.setAdapter(iExportAdapter);

		//apply
		Button btnApply = new Button(getContext());
		btnApply.setText(ZXApp.Strings().Get(R.string.apply));
		ZXViewUtils.AddView(llMain, btnApply, true, false, -1, Gravity.LEFT);
		btnApply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//do export
				_DoExport(_FileNameExportCfg(), iExportAdapter.GetCan());
			}
		});

		ZXApp.InterfaceSettingsApplier().Apply(llMain);
		
		//show
		ZXApp.Show(iVV, ZXApp.ShowView2_FullScreen);
	}

	/**
	 * Shared row building for both adapters; subclasses fill iCan and reserve their own leading
	 * fixed rows.
	 */
	abstract class ZXConfigImportExportBaseAdapter extends BaseAdapter
	{
		/**
		 * Item array whose Show flag decides whether a row appears and whose On flags, including
		 * those of Children, hold the user's selection.
		 */
		protected ZXIConfigProvider.ZXCfgExportImportItemData[] iCan;
		
		public ZXIConfigProvider.ZXCfgExportImportItemData[] GetCan()
		{
			return iCan;
		}

		/**
		 * Counts the items that have a row; iCan must not be null here, because the enhanced for
		 * loop would throw on a null array.
		 */
		protected int _ShownCnt()
		{
			int	ret = 0;
			for (ZXIConfigProvider.ZXCfgExportImportItemData	d : iCan)
			{
				if (d.Show) ret ++;
			}
			return ret;
		}
		
		/**
		 * Maps a visible row index to an array element by skipping hidden items: with Show =
		 * [true, false, true] and aIndex 1, the first item decrements aIndex to 0, the hidden one
		 * is skipped, and the third is returned. A fresh view is built on every call and
		 * convertView is ignored, so each rebuild reads its state from the data.
		 */
		protected View _getCanView(int aIndex)
		{
			View	ret;
			ZXIConfigProvider.ZXCfgExportImportItemData	d = null;
			for (ZXIConfigProvider.ZXCfgExportImportItemData	d_ : iCan)
			{
				if (d_.Show)
				{
					if (aIndex == 0)
					{
						d = d_;
						break;
					}
					aIndex --;
				}
			}
			
			// Final copy so that the listeners below can write selections back into this item.
			final ZXIConfigProvider.ZXCfgExportImportItemData itemData = d;
			LinearLayout	item = ZXViewUtils.CreateLinearLayout(getContext(), true, true);
			LinearLayout llHor = ZXViewUtils.CreateLinearLayout(getContext(), false, false);
			ZXViewUtils.AddView(item, llHor, true, false, -1, 16);
			IZXTextViewCommon	tvName = new ZXTextViewExt(getContext());
			String	name = d.GetName();
			tvName.Text(name);
			ZXViewUtils.AddView(llHor, (View) tvName, true, false, 1, 16);
			
			if (d.Children != null && d.Children.length != 0)
			{
				IZXTextViewCommon	tvAll = new ZXTextViewExt(getContext());
				tvAll.Text(ZXApp.Strings().Get(R.string.all));
				ZXViewUtils.AddView(llHor, (View) tvAll, false, false, -1, 16);
			}
			
			CheckBox	cb = new CheckBox(getContext());
			ZXViewUtils.AddView(llHor, cb, false, false, -1, 16);
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					itemData.On = isChecked;
				}
			});
			// The listener is attached first, so this call also passes through it and writes the
			// same value back to On.
			cb.setChecked(d.On);

			if (d.Children != null && d.Children.length != 0)
			{
				llHor = ZXViewUtils.CreateLinearLayout(getContext(), false, false);
				ZXViewUtils.AddView(item, llHor, true, false, -1, 3);
				IZXTextViewCommon	tvChoose = new ZXTextViewExt(getContext());
				tvChoose.Text(ZXApp.Strings().Get(R.string.choose));
				ZXViewUtils.AddView(llHor, (View) tvChoose, false, false, -1, 16);
				
				// Copies the flags back by position; this relies on aContent having the same order
				// and length as Children, which the loop below guarantees.
				ZXIDsListButton	btn = new ZXIDsListButton(new ZXIDsListButton.ZXIIDsListButtonListener() {
					@Override
					public void Changed(ZXIDsListButton.Data[] aContent) {
						for (int i = 0; i < aContent.length; i++)
						{
							itemData.Children[i].On = aContent[i].On;
						}
					}
				});
				ZXIDsListButton.Data[]	datas = new ZXIDsListButton.Data[d.Children.length];
				for (int i = 0; i < datas.length; i++)
				{
					ZXIConfigProvider.ZXCfgExportImportItemData	src = d.Children[i];
					ZXIDsListButton.Data	data = btn.new Data();
					data.ID = src.ID;
					// Falls back to the string resource NameID when Name is null or empty.
					data.Name = src.Name != null && src.Name.length() != 0 ? src.Name : ZXApp.Strings().Get(src.NameID);
					data.On = src.On;
					datas[i] = data;
				}
				btn.Content(datas);
				ZXViewUtils.AddView(llHor, btn, true, false, -1, 16);
			}
			

			ret = item;
			
			return ret;
		}
	}
	
	class ZXConfigExportAdapter extends ZXConfigImportExportBaseAdapter
	{
		public ZXConfigExportAdapter()
		{
			// The export list is known up front, so iCan is filled here and is never null for this
			// adapter.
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
			// The extra row is the file chooser at position 0.
			return _ShownCnt() + 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View	ret;
			
			int index = 0;
			// The comparison uses 0 and then moves index to 1; the import adapter repeats the
			// pattern to test two fixed rows in turn.
			if (position == index++)
			{
				LinearLayout llHor = ZXViewUtils.CreateLinearLayout(getContext(), true, false);
				LinearLayout llVert = ZXViewUtils.CreateLinearLayout(getContext(), false, true);
				ZXViewUtils.AddView(llHor, llVert, true, false, 1, 3);
				IZXTextViewCommon tv = new ZXTextViewExt(getContext());
				tv.Text(ZXApp.Strings().Get(R.string.file));
				ZXViewUtils.AddView(llVert, (View) tv, true, false, -1, 3);
				final IZXTextViewCommon tvFilename = new ZXTextViewExt(getContext());
				tvFilename.Text(_FileNameExportCfg());
				ZXViewUtils.AddView(llVert, (View) tvFilename, true, false, -1, 16);
				
				Button	btn = new Button(getContext());
				btn.setText("...");
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//choose to save
						ZXOpenSaveFileDlg.Save(getContext()
								,new String[]{"zxrcfg"}
								,ZXFileUtils.FilePath(_FileNameExportCfg())
								,ZXFileUtils.FileNameExt(_FileNameExportCfg())
								,new ZXOpenSaveFileDlg.ZXOpenSaveFileListener() {
									@Override
									public void Do(ZXFoldersTreeItem aFI) {
										String	name = aFI.AbsolutePath();
										// Adds the extension unless it is already there in any
										// letter case: "/sdcard/my" becomes "/sdcard/my.zxrcfg",
										// while "A.ZXRCFG" is left as it is. The name is saved in
										// the config so that _FileNameExportCfg returns it, and
										// the label is updated directly because this row is not
										// rebuilt.
										if (!name.toLowerCase().endsWith(".zxrcfg"))
										{
											name += ".zxrcfg";
										}
										ZXApp.Config().FileNameExportCfg(name);
										tvFilename.Text(name);
									}
								});
					}
				});
				ZXViewUtils.AddView(llHor, btn, false, false, -1, Gravity.BOTTOM);
				ret = llHor;
			}
			else
			{
				// Shifts past the file row, so list position 1 is visible item 0.
				ret = _getCanView(position - 1);
			}

			ZXApp.InterfaceSettingsApplier().Apply(ret);

			return ret;
		}
		
	}

	class ZXConfigImportAdapter extends ZXConfigImportExportBaseAdapter
	{
		/**
		 * Label shown in the file row until a file has been loaded successfully.
		 */
		private String iLastFilename = "Choose file";
		/**
		 * Index of the initial spinner selection; 2 selects the third entry built below, the
		 * rename_existings string.
		 */
		private byte	iMode = 2;
		
		ZXConfigImportAdapter()
		{
			//empty
		}
		
		public byte GetMode()
		{
			return iMode;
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
			// Before a file is loaded, iCan is null and only the file row and the mode row are
			// shown.
			return (iCan == null ? 0 : _ShownCnt()) + 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View	ret;
			
			int index = 0;
			if (position == index++)
			{
				LinearLayout llHor = ZXViewUtils.CreateLinearLayout(getContext(), true, false);
				LinearLayout llVert = ZXViewUtils.CreateLinearLayout(getContext(), false, true);
				ZXViewUtils.AddView(llHor, llVert, true, false, 1, 3);
				IZXTextViewCommon tv = new ZXTextViewExt(getContext());
				tv.Text(ZXApp.Strings().Get(R.string.file));
				ZXViewUtils.AddView(llVert, (View) tv, true, false, -1, 3);
				final IZXTextViewCommon tvFilename = new ZXTextViewExt(getContext());
				tvFilename.Text(iLastFilename);
				ZXViewUtils.AddView(llVert, (View) tvFilename, true, false, -1, 16);
				
				Button	btn = new Button(getContext());
				btn.setText("...");
				ZXViewUtils.AddView(llHor, btn, false, false, -1, Gravity.BOTTOM);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//choose to load
						ZXOpenSaveFileDlg.Open(getContext()
								,new String[]{"zxrcfg"}
								,false
								,ZXFileUtils.FilePath(ZXApp.Config().FileNameImportCfg())
								,ZXFileUtils.FileNameExt(ZXApp.Config().FileNameImportCfg())
								,new ZXOpenSaveFileDlg.ZXOpenSaveFileListener() {
									@Override
									public void Do(ZXFoldersTreeItem aFI) {
										try
										{
											String	name = aFI.AbsolutePath();
											// CanImport runs first, so when it throws, the stored
											// file name, the label and iCan all keep their
											// previous values. notifyDataSetChanged below runs in
											// both cases and rebuilds every row from the current
											// data.
											iCan = ZXApp.Config().CanImport(name);
											ZXApp.Config().FileNameImportCfg(name);
											iLastFilename = name;
										}
										catch (Throwable e)
										{
											ZXDialogHelper.Message(e);
										}
										notifyDataSetChanged();
									}
								});
					}
				});
				ret = llHor;
			}
			else if (position == index++)
			{
				String[] items = new String[]{
						 ZXApp.Strings().Get(R.string.remove_current)
						,ZXApp.Strings().Get(R.string.override_existing)
						,ZXApp.Strings().Get(R.string.rename_existings)
				};
				// The selected position is kept as a byte and handed to Import through GetMode
				// when Apply is pressed.
				ret = ZXViewUtils.CreateCaptionSpinner(getContext(), true, R.string.mode, items, iMode, new ZXViewUtils.ZXSpinnerChangedListener() {
					@Override
					public void SelectionChanged(boolean aOwnVal, int aSelected,
							String aStrSelected) {
						iMode = (byte) aSelected;
					}
				});
			}
			else
			{
				// Shifts past the two fixed rows, so list position 2 is visible item 0.
				ret = _getCanView(position - 2);
				
			}

			ZXApp.InterfaceSettingsApplier().Apply(ret);

			return ret;
		}
	}
	
	
	/**
	 * Returns the stored export path or, when that path is empty, "cfg.zxrcfg" appended to the
	 * SDCard() path.
	 */
	private String _FileNameExportCfg()
	{
		String ret = ZXApp.Config().FileNameExportCfg();
		if (ret.length() == 0)
		{
			ret = ZXApp.Config().SDCard() + "cfg.zxrcfg";
		}
		return ret;
	}
	
	/**
	 * Builds the same item row as _getCanView directly into aParent, one row for every element of
	 * can whether or not its Show flag is set.
	 */
	private void _FillCan(ZXIConfigProvider.ZXCfgExportImportItemData[] can, LinearLayout aParent)
	{
		for (final ZXIConfigProvider.ZXCfgExportImportItemData	itemData : can)
		{
			LinearLayout itemParent = ZXViewUtils.CreateLinearLayout(getContext(), true, true);
			ZXViewUtils.AddView(aParent, itemParent, true, false, -1, Gravity.LEFT);

			LinearLayout	item = ZXViewUtils.CreateLinearLayout(getContext(), true, true);
			ZXViewUtils.AddView(itemParent, item, true, false, -1, Gravity.LEFT);
			// The parent is given the interface text color and 2 pixels of top and bottom padding
			// around the item.
			itemParent.setBackgroundColor(ZXApp.Config().InterfaceTextColor());
			itemParent.setPadding(0, 2, 0, 2);
			
			ZXApp.InterfaceSettingsApplier().Apply(item);
			
			LinearLayout llHor = ZXViewUtils.CreateLinearLayout(getContext(), false, false);
			ZXViewUtils.AddView(item, llHor, true, false, -1, Gravity.LEFT);
			IZXTextViewCommon	tvName = new ZXTextViewExt(getContext());
			String	name = itemData.GetName();
			tvName.Text(name);
			ZXViewUtils.AddView(llHor, (View) tvName, true, false, 1, Gravity.CENTER_VERTICAL);
			
			if (itemData.Children != null && itemData.Children.length != 0)
			{
				IZXTextViewCommon	tvAll = new ZXTextViewExt(getContext());
				tvAll.Text(ZXApp.Strings().Get(R.string.all));
				ZXViewUtils.AddView(llHor, (View) tvAll, false, false, -1, Gravity.CENTER_VERTICAL);
			}
			
			CheckBox	cb = new CheckBox(getContext());
			ZXViewUtils.AddView(llHor, cb, false, false, -1, Gravity.CENTER_VERTICAL);
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					itemData.On = isChecked;
				}
			});
			cb.setChecked(itemData.On);

			if (itemData.Children != null && itemData.Children.length != 0)
			{
				llHor = ZXViewUtils.CreateLinearLayout(getContext(), false, false);
				ZXViewUtils.AddView(item, llHor, true, false, -1, Gravity.LEFT);
				IZXTextViewCommon	tvChoose = new ZXTextViewExt(getContext());
				tvChoose.Text(ZXApp.Strings().Get(R.string.choose));
				ZXViewUtils.AddView(llHor, (View) tvChoose, false, false, -1, Gravity.CENTER_VERTICAL);
				
				ZXIDsListButton	btn = new ZXIDsListButton(new ZXIDsListButton.ZXIIDsListButtonListener() {
					@Override
					public void Changed(ZXIDsListButton.Data[] aContent) {
						for (int i = 0; i < aContent.length; i++)
						{
							itemData.Children[i].On = aContent[i].On;
						}
					}
				});
				ZXIDsListButton.Data[]	datas = new ZXIDsListButton.Data[itemData.Children.length];
				for (int i = 0; i < datas.length; i++)
				{
					ZXIConfigProvider.ZXCfgExportImportItemData	src = itemData.Children[i];
					ZXIDsListButton.Data	data = btn.new Data();
					data.ID = src.ID;
					data.Name = src.Name != null && src.Name.length() != 0 ? src.Name : ZXApp.Strings().Get(src.NameID);
					data.On = src.On;
					datas[i] = data;
				}
				btn.Content(datas);
				ZXViewUtils.AddView(llHor, btn, true, false, -1, Gravity.CENTER_VERTICAL);
			}
		}
	}
	
	/**
	 * Runs the export off the UI thread. On success it shows "Ok" and closes the screen; on
	 * failure it shows the throwable and leaves the screen open, so the user can change the
	 * choices and try again.
	 */
	private void _DoExport(final String aFilename, final ZXIConfigProvider.ZXCfgExportImportItemData[] aCanExport)
	{
		ZXAsyncTask task = new ZXAsyncTask(ZXApp.Strings().Get(R.string.export)) {
			@Override
			protected void _DoInBackgroundE() throws Throwable {
				ZXApp.Config().Export(aFilename, aCanExport);
			}
			
			@Override
			protected void _OnPostExecute(Throwable aTh) {
				if (aTh != null)
				{
					ZXDialogHelper.Message(aTh);
				}
				else
				{
					ZXDialogHelper.Message("Ok");
					iVV.Close();
				}
			};
		};
		
		task.execute();
	}
	

	/**
	 * Runs the import off the UI thread with the chosen mode. The success message's dismiss
	 * handler requests an app restart and then closes this screen, while a failure only shows the
	 * throwable.
	 */
	protected void _DoImport(
			final String aFilename
			,final ZXIConfigProvider.ZXCfgExportImportItemData[] aImport
			,final byte aMode)
	{
		ZXAsyncTask task = new ZXAsyncTask(ZXApp.Strings().Get(R.string.import_)) {
			@Override
			protected void _DoInBackgroundE() throws Throwable {
				ZXApp.Config().Import(aFilename, aImport, aMode);
			}
			
			@Override
			protected void _OnPostExecute(Throwable aTh) {
				if (aTh != null)
				{
					ZXDialogHelper.Message(aTh);
				}
				else
				{
					ZXDialogHelper.Message(ZXApp.Strings().Get(R.string.import_), "Ok",new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							ZXApp.System().RestartApp();
							iVV.Close();
						}
					});
				}
			};
		};
		
		task.execute();
	}
	
}
