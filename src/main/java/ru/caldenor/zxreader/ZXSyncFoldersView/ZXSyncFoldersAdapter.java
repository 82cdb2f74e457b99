/*
 * Backs the list of folders monitored for books. The folder list lives in the app config: Add and
 * Delete each write a new list to config and then call _Update, which reloads the rows from it and
 * so clears every checkbox. Checkbox state lives only in the row data, and Delete reads it to pick
 * the folders to remove.
 */
package ru.caldenor.zxreader.ZXSyncFoldersView;

import CaldeNor.ZXReader.R;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;

import ru.caldenor.zxreader.CommonClasses.ZXLabel;
import ru.caldenor.zxreader.CommonClasses.ZXListViewExt;
import ru.caldenor.zxreader.ZXDialogsHelper.ZXDialogHelper;
import ru.caldenor.zxreader.ZXInterfaces.ZXIDirectoryChooser;
import ru.caldenor.zxreader.ZXInterfaces.ZXIInterfaceConfigApplier;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXViewUtils;

public class ZXSyncFoldersAdapter extends BaseAdapter
{
	private ArrayList<ZXItemData> iData;
	
	public ZXSyncFoldersAdapter(ZXListViewExt aLV)
	{
		super();
		_Update();
	}

	public int getCount()
	{return iData.size();}

	public Object getItem(int position)
	{return new Integer(position);}

	public long getItemId(int position)
	{return position;}

	/**
	 * A fresh row is built on every call, ignoring convertView; the checkbox listener writes
	 * straight into the row's data, so a rebuilt row shows the same selection.
	 */
	public View getView(int aIndex, View convertView, ViewGroup parent)
	{
		final ZXItemData d = iData.get(aIndex);
		ZXIInterfaceConfigApplier.ZXListItemBase ret = new ZXIInterfaceConfigApplier.ZXListItemBase(false);
		ZXLabel lbl = new ZXLabel(ZXApp.Context);
		ZXViewUtils.AddView(ret, lbl, true, false, 1, Gravity.CENTER_VERTICAL);
		CheckBox cb = new CheckBox(ZXApp.Context);
		ZXViewUtils.AddView(ret, cb, false, false, -1, Gravity.CENTER_VERTICAL);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{d.Checked = isChecked;}
		});
		ZXApp.InterfaceSettingsApplier().Apply(ret);
		lbl.Text(d.Name);
		// The listener is already attached here, so this call fires it and writes back the same
		// value.
		cb.setChecked(d.Checked);
		return ret;
	}
	
	private void _Update()
	{
		ArrayList<String> folders = ZXApp.Config().BooksMonitorFolders();
		iData = new ArrayList<ZXItemData>(folders.size());
		for (String folder : folders)
		{
			ZXItemData d = new ZXItemData();
			d.Name = folder;
			iData.add(d);
		}
		notifyDataSetChanged();
	}
	
	public void Add()
	{	
		// The chooser opens at the first listed folder, or at the root when the list is empty.
		ZXApp.ChooseDirectory(false, iData.size()==0?"/":iData.get(0).Name, new ZXIDirectoryChooser.ZXDirectoryChooserListener()
		{
			public boolean Choosed(String aDir)
			{
				if (aDir != null)
				{
					ArrayList<String> old = ZXApp.Config().BooksMonitorFolders();
					old.add(aDir);
					// Appending before the check lets the new folder replace folders nested in it,
					// or be dropped if a listed folder already covers it.
					old = _CheckFolders(old);
					ZXApp.Config().BooksMonitorFolders(old);
					_Update();
				}
				return true;
			}
		});
	}
	
	// Drops duplicates and folders nested inside other listed folders
	protected ArrayList<String> _CheckFolders(ArrayList<String> aFolders)
	{
		// Example: ["/a/b", "/c", "/a"] keeps "/a/b" and "/c", then "/a" removes "/a/b" and is
		// appended, giving ["/c", "/a"], so order can change.
		ArrayList<String> good = new ArrayList<String>();
		for (String f : aFolders)
		{
			boolean fIgnore = false;
			int cnt = good.size();
			for (int i=0; i<cnt; i++)
			{
				String g = good.get(i);
				// This is a path prefix test. "/books2" does not count as inside "/books".
				// ["/a/b", "/a"] becomes ["/a"].
				if ( g.equals(f) || _IsInside(f, g) )
				{
					fIgnore = true;
					break;
				} 
				else if (_IsInside(g, f))
				{
					// Every listed entry nested inside this folder is removed.
					good.remove(i);
					// Step back so the entry shifted into slot i is still checked, and shrink the
					// bound to match.
					i--;
					cnt--;
				}
			}
			if (!fIgnore)
				good.add(f);
		}
		return good;
	}
	
	private static boolean _IsInside(String aChild, String aParent)
	{
		// A parent ending in '/' matches any child with that prefix, so "/" contains every
		// absolute path; equal strings also count as inside.
		return aChild.startsWith(aParent) && (aParent.endsWith("/")
			|| aChild.length() == aParent.length() || aChild.charAt(aParent.length()) == '/');
	}
	
	public void Delete()
	{
		final ArrayList<String> toDel = new ArrayList<String>();
		for (ZXItemData d : iData)
			if (d.Checked)
				toDel.add(d.Name);
		if (toDel.size()!=0)
			ZXDialogHelper.AskYesNo(ZXApp.Context, ZXApp.Strings().Get(R.string.ask_delete), new View.OnClickListener()
			{
				public void onClick(View v)
				{
					ArrayList<String> old = ZXApp.Config().BooksMonitorFolders();
					// Walks backwards so removing an entry doesn't shift the entries still to
					// visit.
					for (int i=old.size()-1; i>=0; i--)
						if (toDel.contains(old.get(i)))
							old.remove(i);
					ZXApp.Config().BooksMonitorFolders(old);
					_Update();
				}
			}, null);
	}
	
	private class ZXItemData
	{
		public boolean Checked;
		public String Name;
	}
	
}
