/*
 * Lists the folders of a `ZXFoldersTree`. Whenever the tree is not at its top, a ".." row comes
 * first, so position 0 means "up" and every other position is shifted down by one. A tap opens the
 * tapped entry through `_Fill`. A long press or the row's choose button reports the entry through
 * the chooser's `Choose`. `Up` moves to the parent folder and selects the folder just left. After
 * each move the list is refreshed and the chooser's title is updated through `PathChanged`.
 */
package ru.caldenor.zxreader.ZXDirectoryChooser;

import CaldeNor.ZXReader.R;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import ru.caldenor.zxreader.ZXDialogsHelper.ZXDialogHelper;
import ru.caldenor.zxreader.ZXDialogsHelper.ZXInputStringListener;
import ru.caldenor.zxreader.ZXFileUtils;
import ru.caldenor.zxreader.ZXFoldersTree;
import ru.caldenor.zxreader.ZXFoldersTreeItem;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

public class ZXDirectoryChooserAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	public Object getItem(int position) { return position; }
	public long getItemId(int position) { return position; }
	public int getCount()
	{
		// A null content array gives 0 rows; otherwise 3 subfolders below the top give 3+1=4 rows.
		return iTree.Content()==null?0:iTree.Content().length+(iTree.IsTop()?0:1);
	}
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Below the top, position 2 maps to `Content()[1]`, because row 0 is "..".
		int ftii=position;
		View r=null;
		if (!iTree.IsTop())
		{
			if (position==0)
			{
				r=ZXDirectoryChooserItemView.CreateOrUseUp(ZXApp.Context, convertView);
			}
			else
				ftii--;
		}
		if (r==null)
		{
			final ZXFoldersTreeItem[] ftia=iTree.Content();
			final int finalFtii=ftii;
			// The listener keeps this array and index, so the button chooses the entry that was
			// bound here.
			r=ZXDirectoryChooserItemView.CreateOrUse(ZXApp.Context, convertView, ftia[ftii].Name, new View.OnClickListener()
			{
				public void onClick(View view)
				{
					iDirectoryChooser.Choose(ftia[finalFtii].AbsolutePath());
				}
			});
		}
		ZXApp.InterfaceSettingsApplier().Apply(r);
		return r;
	}
	
	public ZXDirectoryChooserAdapter(ZXDirectoryChooser aDirectoryChooser, ListView aLV, boolean aSupportArchive, String aInitialDir)
	{
		// Normalises the start folder; for example "sdcard" becomes "/sdcard/". `aInitialDir` must
		// not be null.
		if (!aInitialDir.startsWith("/"))
			aInitialDir="/"+aInitialDir;
		if (!aInitialDir.endsWith("/"))
			aInitialDir+="/";
		iLV=aLV;
		iDirectoryChooser=aDirectoryChooser;
		iTree=new ZXFoldersTree(null, true, aSupportArchive, true);
		iLV.setClickable(true);
		iLV.setOnItemClickListener(this);
		iLV.setOnItemLongClickListener(this);
		_Fill(aInitialDir);
	}
	private void _Fill(String aPath)
	{
		try
		{
			// If the path cannot be opened, the catch falls back to `Up`, which swallows any error
			// of its own.
			iTree.PathE(aPath);
			notifyDataSetChanged();
			iDirectoryChooser.PathChanged(iTree.Path());
			// Each newly opened folder starts scrolled to its first row.
			iLV.setSelection(0);
		}
		catch (Throwable t)
		{
			Up();
		}
	}
	public boolean Up()
	{
		boolean r=false;
		// Returns true only when `UpE` succeeds; at the top or with no path, nothing changes.
		if (!iTree.IsTop() && iTree.Path()!=null)
		{
			// The tail is taken before moving, because the path changes after `UpE`; `_ScrollTo`
			// then finds the folder just left in the parent listing.
			String toSelect=ZXFileUtils.PathTail(iTree.Path());
			try
			{
				iTree.UpE();
				notifyDataSetChanged();
				iDirectoryChooser.PathChanged(iTree.Path());
				_ScrollTo(toSelect);
				r=true;
			}
			catch (Throwable t)
			{
			}
		}
		return r;
	}
	public void onItemClick(AdapterView<?> aParent, View aView, int aPos, long aId)
	{
		boolean tree_top=iTree.IsTop();
		// A tap navigates into the entry rather than choosing it; choosing is done by a long press
		// or the row button.
		if (!tree_top)
		{
			if (aPos==0)
			{
				Up();
				return;
			}
			aPos--;
		}
		ZXFoldersTreeItem fti=iTree.Content()[aPos];
		String f=fti.AbsolutePath();
		_Fill(f);
	}
	/**
	 * A long press chooses the folder directly; the ".." row is ignored. The return value is
	 * true only when a folder was chosen.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id)
	{
		boolean tree_top=iTree.IsTop();
		if (!tree_top)
		{
			if (pos==0)
				return false;
			pos--;
		}
		ZXFoldersTreeItem fti=iTree.Content()[pos];
		String f=fti.AbsolutePath();
		iDirectoryChooser.Choose(f);
		return true;
	}
	private void _ScrollTo(String aDir)
	{
		final ZXFoldersTreeItem[] ftia=iTree.Content();
		int cnt=ftia.length;
		int i=0;
		// Names are compared without regard to case, and the first match wins; with no match, the
		// selection stays where it was.
		for (; i<cnt; i++)
			if (ftia[i].Name.equalsIgnoreCase(aDir))
			{
				// Adds 1 for the ".." row when it is shown.
				iLV.setSelection(i+(iTree.IsTop()?0:1));
				break;
			}
	}
	public void CreateDir()
	{
		ZXDialogHelper.InputString(ZXApp.Context, ZXApp.Strings().Get(R.string.input_name), "", 150, true, new ZXInputStringListener()
		{
			public void InputStringEntered(String aVal)
			{
				String n;
				try
				{
					// The trimmed name is appended to the current path; the folder is then
					// reloaded and scrolled to the new entry, and any error is shown as a message.
					n=aVal.trim();
					ZXFileUtils.CreateDirE(iTree.Path()+n);
					_Fill(iTree.Path());
					_ScrollTo(n);
				}
				catch (Exception e)
				{
					ZXDialogHelper.Message(e);
				}
			}
		});
	}
	public void ApplyCurrent()
	{
		iDirectoryChooser.Choose(iTree.Path());
	}
	private ListView iLV;
	private ZXFoldersTree iTree;
	private ZXDirectoryChooser iDirectoryChooser;
}
