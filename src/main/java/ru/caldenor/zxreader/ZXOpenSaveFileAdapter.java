/*
 * Drives the file list inside the open/save dialog. Init stores the views, creates a
 * ZXFoldersTree, wires clicks, attaches itself as the adapter and loads the first folder. It must
 * run before any other call. Rows map to tree content, with an extra "up" row at position 0 when
 * the tree is not at its top. Clicking a folder descends into it and clicking "up" ascends.
 * Clicking a file either closes the dialog and hands the item to the listener (open mode) or
 * copies its name into the filename box (save mode). Each successful path change calls
 * notifyDataSetChanged and then the dialog's OnPathChanged, so the list and the title follow the
 * tree.
 */
package ru.caldenor.zxreader;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;

import ru.caldenor.zxreader.ZXReader2.ZXApp;

class ZXOpenSaveFileAdapter extends BaseAdapter
{	
	public void Init(Context aContext, boolean aIsOpen, String[] aExts, boolean aSupportArchive, 
			String aInitPath, String aInitFilename,
			ListView aListView, EditText aETFilename, final ZXOpenSaveFileDlg aDlg,
			final ZXOpenSaveFileDlg.ZXOpenSaveFileListener aListener)
	{
		iContext = aContext;
		iIsOpen = aIsOpen;
		
		iListView = aListView;
		iETFilename = aETFilename;
		iDlg = aDlg;
		
		iListView.setClickable(true);
		iTree = new ZXFoldersTree(aExts, false, aSupportArchive, true);
		
		iListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> arg0, View aView, int aIndex, long aID)
			{
				ZXOpenSaveFileItemView view = (ZXOpenSaveFileItemView)aView;
				//no file means the "up" item
				if(view.File == null)
				{
					Up();
				}
				else
				{
					if(view.File.IsDir)
					{
						try
						{
							// If entering the folder throws, the stack trace is printed and no
							// refresh or title update happens.
							iTree.ToSubE(view.File.Name);
							notifyDataSetChanged();
							iDlg.OnPathChanged();
						}
						catch(Throwable e)
						{
                            e.printStackTrace();
						}
					}
					else
					{
						if(iIsOpen)
						{
							// Item loading is stopped and the dialog closed before the listener
							// runs, so the listener works with the dialog already gone.
							ZXOpenSaveFileItemView.StopLoading();
							aDlg.Close();
							aListener.Do(view.File);
						}
						else
						{
							// In save mode, clicking a file only fills the name box. Saving waits
							// for the dialog's Ok button.
							iETFilename.setText(view.File.Name);
						}
					}
				}
			}
		});
		iListView.setAdapter(this);
		// A null or empty initial path falls back to the SD card path from the config.
		_Fill((aInitPath == null || aInitPath.length() == 0 ? ZXApp.Config().SDCard() : aInitPath));
		// Selection runs after the fill, so the index matches the new folder's content.
		_SelectItem(aInitFilename);
	}
	
	public String Path()
	{
		return iTree.Path();
	}
	
	public int getCount()
	{
		int ret = 0;
		
		ZXFoldersTreeItem[] content = iTree.Content();
		
		// Null content yields an empty list with no "up" row either.
		if(content == null)
			ret = 0;
		else
		{
			ret = content.length;
			if(!iTree.IsTop())
				ret++;
		}
		return ret;
	}

	public Object getItem(int position)
	{
		return new Integer(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int aPosition, View convertView, ViewGroup parent)
	{
		View ret = convertView;
		int position = aPosition;
		
		ZXFoldersTreeItem file = null;
		if(!iTree.IsTop())
			position--;
        if(position >= 0)
		    file = iTree.Content()[position];
		// Reused views are rebound with Data, including null for the up row.
		if(ret == null)
		{
			ret = new ZXOpenSaveFileItemView(iContext, file);
		}
		else
		{
			((ZXOpenSaveFileItemView)ret).Data(file);
		}
		// Styling runs on every call, for new and reused rows alike.
		ZXApp.InterfaceSettingsApplier().Apply(ret);
		
		return ret;
	}
	
	private void _Fill(String aPath)
	{
		try
		{
			// A failing path change is ignored, with no refresh and no title update.
			iTree.PathE(aPath);
			notifyDataSetChanged();
			iDlg.OnPathChanged();
		}
		catch(Throwable e)
		{
			//do nothing
		}
	}
	
	public boolean Up()
	{
		boolean ret = false;
		if(!iTree.IsTop() && iTree.Path() != null)
		{
            // The tail of the current path is kept so that, after ascending, the list scrolls to
            // the folder just left.
            String folderScrollTo = ZXFileUtils.PathTail(iTree.Path());
			try
			{
				iTree.UpE();
				notifyDataSetChanged();
				iDlg.OnPathChanged();
                _SelectItem(folderScrollTo);
				ret = true;
			}
			catch(Throwable e)
			{
				//do nothing
			}
		}
		// Returns true only when the tree actually moved up. The dialog closes itself on false.
		return ret;
	}

    private void _SelectItem(String aName)
    {
        ZXFoldersTreeItem[] content = iTree.Content();
        for(int i = 0, l = (content == null ? 0 : content.length); i < l; i++)
        {
            // The match ignores case. A null name matches nothing, so the selection is left as it
            // was.
            if(content[i].Name.equalsIgnoreCase(aName))
            {
                // Adds 1 below the top to skip the "up" row.
                iListView.setSelection((iTree.IsTop() ? 0 : 1) + i);
                break;
            }
        }            
    }

	private Context iContext;
	private boolean iIsOpen;
	
	private ListView iListView;
	private EditText iETFilename;
	private ZXOpenSaveFileDlg iDlg;
	
	private ZXFoldersTree iTree;
} //class
