/*
 * Feeds a ListView with the entries of the folder being browsed, each shown as a
 * ZXOpenSaveFileItemView, and handles navigation. Tapping a folder enters it. An extra first row,
 * present away from the root, goes up. Tapping a file either hands it to the listener (open mode)
 * or copies its name into the filename field (save mode). Each _Fill sets the path, tells the
 * dialog through OnPathChanged, and falls back to Up() when listing fails. The path is a static
 * field and so is shared by every instance. Folder paths end in '/', and an archive entered as a
 * folder ends in '//'.
 */
package CaldeNor.ZXReader;

import CaldeNor.ZXReader.CommonClasses.ZXFileInfo;
import CaldeNor.ZXReader.CommonClasses.ZXFolderContent;
import CaldeNor.ZXReader.ZXReader2.ZXApp;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;

class ZXOpenSaveFileAdapter extends BaseAdapter
{
    private ZXFolderContent iContent;
    private static String iPath = "";
    private ListView iListView;
    private Context iContext;
    private boolean iIsOpen;
    private String[] iExts;
    private EditText iETFilename;
    private ZXOpenSaveFileDlg iDlg;
    private boolean iSupportArchive;
    
    public void Init(Context aContext, boolean aIsOpen, String[] aExts, boolean aSupportArchive, String aInitPath, String aInitFilename, ListView aListView, EditText aETFilename, ZXOpenSaveFileDlg aDlg, final ZXOpenSaveFileDlg.ZXOpenSaveFileListener aListener)
    {
        iContext = aContext;
        iIsOpen = aIsOpen;
        iExts = aExts;
        iSupportArchive = aSupportArchive;
        iListView = aListView;
        iETFilename = aETFilename;
        iDlg = aDlg;

        iListView.setClickable(true);
        iListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View aView, int aIndex, long aID)
            {
                ZXOpenSaveFileItemView view = (ZXOpenSaveFileItemView)aView;
                // A row with no file is the parent-folder row created in getView.
                if(view.File == null )
                {
                    Up();
                }
                else
                {
                    String path = iPath;
                    if( view.File.IsDir )
                    {
                        path += view.File.Name + "/";
                        // An archive gets a second slash: /sd/ plus a.zip becomes /sd/a.zip//,
                        // which Up() detects so it can strip both slashes.
                        if( view.File.Name.toLowerCase().endsWith("zip") )
                            path += '/';
                        _Fill(path);
                    }
                    else
                    {
                        if( iIsOpen )
                        {
                            ZXOpenSaveFileItemView.StopLoading();
                            aDlg.ParentDialog().dismiss();
                            aListener.Do(view.File);
                        }
                        else
                        {
                            iETFilename.setText(view.File.Name);
                        }
                    }
                }
            }
        });
        iListView.setAdapter(this);
        // A null or empty initial path falls back to the SD card path from the config.
        _Fill(aInitPath == null || aInitPath.length() == 0 ? ZXApp.Config().SDCard() : aInitPath);
        _SelectItem(aInitFilename);
    }
    public String Path()
    {
        return iPath;
    }
    
    @Override
    public int getCount()
    {
        int cnt;
        if( iContent == null )
        {
            cnt = 0;
        }
        else
        {
            cnt = iContent.Content.size();
            // Any path longer than one character, so any path other than "/", gets an extra first
            // row for going up.
            if(iPath.length() > 1)
                cnt ++;
        }
        return cnt;
    }

    @Override
    public Object getItem(int position)
    {
        return new Integer(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int aPosition, View convertView, ViewGroup parent)
    {
        View ret = convertView;
        int position = aPosition;
        ZXFileInfo file = null;
        String path = iPath;
        // Shifts positions past the up row. Position -1 leaves file null, which marks that row.
        if(path.length() > 1)
            position --;
        if(position >= 0)
            file = iContent.Content.get(position);
            
        // A recycled view is re-bound with Data() instead of being rebuilt.
        if(ret == null)
            ret = new ZXOpenSaveFileItemView(iContext, file);
        else
            ((ZXOpenSaveFileItemView)ret).Data(file);
        ZXApp.InterfaceSettingsApplier().Apply(ret);
        return ret;
    }

    private void _Fill(String aPath)
    {
        try
        {
            // The path and title change before loading. If loading fails, Up() starts from this
            // new path and so returns to its parent.
            iPath = aPath;
            iDlg.OnPathChanged();

            try
            {
	            // The previous listing's ZipDataIfExist is passed on, or null on the first fill.
	            iContent = ZXFileUtils.GetFolderContentE(aPath, iExts, false, iSupportArchive, iContent == null ? null : iContent.ZipDataIfExist);
	            // A folder that does not exist is handled like a failure: move to the parent
	            // instead.
	            if(iContent.NotExist )
	            {
	            	Up(); 
	            	return;
	            }
            }
            catch( Throwable aThr )
            {
            	Up();
            	return;
            }
            
            notifyDataSetChanged();
        }
        catch (Exception e)
        {
            Up();
        }
    }

    public boolean Up()
    {
        boolean ret = true;
        String path = iPath;
        if( ! path.equals("/") )
        {
            int skipSlashes = 1;
            // Example: for /sd/a.zip// skipSlashes is 2, the text before the slashes is /sd/a.zip,
            // and p is 3. So folderScrollTo is a.zip and the new path is /sd/, where the archive
            // row is then selected.
            if( path.endsWith("//") )
                skipSlashes ++;
            int p = path.substring(0, path.length()-skipSlashes).lastIndexOf('/');
            String folderScrollTo = path.substring(p+1 , path.length()-(skipSlashes));
            path = path.substring(0 , p + 1);
            _Fill(path);
            _SelectItem(folderScrollTo);
        }
        else
        {
            // At the root there is nowhere to go. The dialog uses false to close on Back.
            ret = false;
        }
        return ret;
    }
    private void _SelectItem(String aName)
    {
        // Names match case-insensitively, and a null name matches nothing.
        int l = iContent.Content.size();
        for(int i = 0; i<l; i++)
        {
            if(iContent.Content.get(i).Name.equalsIgnoreCase(aName))
            {
                // The list position is shifted by one for the up row everywhere except at "/".
                iListView.setSelection(i + (iPath.equals("/") ? 0 : 1));
                break;
            }
        }
    }
}
