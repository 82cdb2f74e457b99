/*
 * A full-screen file picker for opening or saving. It has a title bar that shows the current path
 * and has a close button, a list filled by ZXOpenSaveFileAdapter, and, in save mode, a filename
 * field with an Ok button. Open and Save build this view and show it through ZXDialogHelper; the
 * open dialog is not cancelable and the save one is. The adapter calls OnPathChanged on every
 * folder switch. Back climbs one folder, and at the root it closes the dialog. Every dismissal
 * stops item loading.
 */
package CaldeNor.ZXReader;

import CaldeNor.ZXReader.CommonClasses.ZXFileInfo;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgPrms;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXViewForDialog;
import CaldeNor.ZXReader.ZXReader2.ZXApp;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

public class ZXOpenSaveFileDlg extends ZXViewForDialog
{
    public interface ZXOpenSaveFileListener
    {
        void Do(ZXFileInfo aFileInfo);
    }

    private ZXOpenSaveFileAdapter iAdapter;
    private ZXWindowTitleBar iWindowTitle;
    
    public static void Open(Context aContext, String[] aExts, boolean aSupportArchive, String aInitPath, String aInitFilename, ZXOpenSaveFileListener aListener)
    {
        ZXOpenSaveFileDlg dlg = new ZXOpenSaveFileDlg(aContext, true, aExts, aSupportArchive, aInitPath, aInitFilename, aListener);
        ZXShowDlgPrms prms = new ZXShowDlgPrms();
        prms.IsFullScreen = true;
        // Not cancelable, unlike Save, so the view's own handlers close it by calling dismiss.
        prms.Cancelable = false;
        prms.View = dlg;
        prms.DismissListener = new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // Runs on every dismissal, whether from a chosen file, the close button or Back at
                // the root.
                ZXOpenSaveFileItemView.StopLoading();
            }
        };
        ZXDialogHelper.ShowDialog(prms);
    }

    public static void Save(Context aContext, String[] aExts, String aInitPath, String aInitFilename, ZXOpenSaveFileListener aListener)
    {
        // Saving never browses into archives, so archive support is fixed to false.
        ZXOpenSaveFileDlg dlg = new ZXOpenSaveFileDlg(aContext, false, aExts, false, aInitPath, aInitFilename, aListener);
        ZXShowDlgPrms prms = new ZXShowDlgPrms();
        prms.IsFullScreen = true;
        prms.Cancelable = true;
        prms.View = dlg;
        prms.DismissListener = new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                ZXOpenSaveFileItemView.StopLoading();
            }
        };
        ZXDialogHelper.ShowDialog(prms);
    }

    private ZXOpenSaveFileDlg(Context aContext, boolean aIsOpen, String[] aExts, boolean aSupportArchive, String aInitPath, String aInitFilename, final ZXOpenSaveFileListener aListener)
    {
        super(aContext);
        this.setOrientation(LinearLayout.VERTICAL);
        
        // Starts with an empty title. The adapter's first _Fill sets it through OnPathChanged.
        iWindowTitle = new ZXWindowTitleBar(aContext, "", true, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ParentDialog().dismiss();
            }
        }, null, null, null, null);
        ZXViewUtils.AddView(this, iWindowTitle, true, false, LinearLayout.LayoutParams.FILL_PARENT, Gravity.CENTER);
        
        ListView lv = new ZXListViewExt(aContext);
        ZXViewUtils.AddView(this, lv, true, true, 1, Gravity.CENTER);

        // Stays null in open mode, where the adapter never writes the filename field.
        EditText et = null;
        if(! aIsOpen)
        {
            LinearLayout llHor = new LinearLayout(aContext);
            llHor.setOrientation(LinearLayout.HORIZONTAL);
            
            et = ZXViewUtils.CreateTextEdit(aContext, aInitFilename, null, 150, false);
            ZXViewUtils.AddView(llHor, et, true, false, 1, Gravity.CENTER);
            
            final EditText etF = et;
            Button btn = ZXViewUtils.CreateButton(aContext, "Ok", new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The name is trimmed. An empty or whitespace-only name does nothing and
                    // leaves the dialog open.
                    String filename = etF.getText().toString().trim();
                    if(filename.length() != 0)
                    {
                        ZXFileInfo fi = new ZXFileInfo();
                        // The file is described only by the adapter's current folder and the typed
                        // name; no check is made that it exists.
                        fi.Path = iAdapter.Path();
                        fi.Name = filename;
                        // The listener runs before dismiss here, whereas open mode dismisses
                        // first.
                        aListener.Do(fi);
                        ParentDialog().dismiss();
                    }
                }
            });
            ZXViewUtils.AddView(llHor, btn, false, false, LinearLayout.LayoutParams.FILL_PARENT, Gravity.CENTER);
    
            ZXViewUtils.AddView(this, llHor, true, false, LinearLayout.LayoutParams.FILL_PARENT, Gravity.CENTER);
        }
        
        // The adapter is assigned before Init because Init's first _Fill calls back OnPathChanged,
        // which reads both iAdapter.Path() and iWindowTitle.
        iAdapter = new ZXOpenSaveFileAdapter();
        iAdapter.Init(aContext, aIsOpen, aExts, aSupportArchive, aInitPath, aInitFilename, lv, et, this, aListener);
        ZXApp.InterfaceSettingsApplier().Apply(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean ret;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            // Up() returns false only at "/", where Back closes the dialog. Elsewhere Back climbs
            // one folder. In both cases the key is consumed.
            if(! iAdapter.Up())
                ParentDialog().dismiss();
            ret = true;
        }
        else
        {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
    public void OnPathChanged()
    {
        // The title is the localized select-file label followed by the current path.
        iWindowTitle.Title(ZXApp.Strings().Get(R.string.select_file)+": "+iAdapter.Path());
    }
}
