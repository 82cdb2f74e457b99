/*
 * Wraps a list adapter as a closable view for the app's view host. Nothing is built until OnShow,
 * which creates a ZXListViewForDialog over the adapter and keeps the host's listener. Picking an
 * item reports its index to the choice listener and then closes; Back closes and then notifies the
 * cancel listener. The other lifecycle hooks do nothing, and key events are not consumed.
 */
package ru.caldenor.zxreader.CommonClasses;

import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;

import ru.caldenor.zxreader.ZXDialogsHelper.ZXListViewForDialog;
import ru.caldenor.zxreader.ZXInterfaces.ZXIView2;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXViewUtils;

public class ZXListIView extends LinearLayout implements ZXIView2
{
    private final ListAdapter iAdapter;
    private final DialogInterface.OnClickListener iChoiceListener;
    private final AdapterView.OnItemLongClickListener iLongClickListener;
    /**
     * The index passed as the list's current item; null becomes -1.
     */
    private final Integer iCurrentItem;
    private final DialogInterface.OnCancelListener iOnCancel;

    private ZXIView2.ZXIViewListener2 iViewListener;
    public ZXListIView(ListAdapter aAdapter, DialogInterface.OnClickListener aChoiceListener, AdapterView.OnItemLongClickListener aLongClickListener, DialogInterface.OnCancelListener aOnCancel, Integer aCurrentItem)
    {
        super(ZXApp.Context);

        iAdapter = aAdapter;
        iChoiceListener = aChoiceListener;
        iLongClickListener = aLongClickListener;
        iCurrentItem = aCurrentItem;
        iOnCancel = aOnCancel;
    }

    @Override
    public void ConfigChanged(ArrayList<Short> aKeys)
    {

    }

    @Override
    public void OnClose()
    {

    }

    @Override
    public View OnShow(final ZXIView2.ZXIViewListener2 aListener)
    {
        iViewListener = aListener;

        ZXListViewForDialog lv = new ZXListViewForDialog(ZXApp.Context, null, iAdapter, iCurrentItem == null ? -1 : iCurrentItem, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // No dialog exists, so null is passed as the dialog. The choice listener must not
                // be null, and it runs before Close.
                iChoiceListener.onClick(null, i);
                aListener.Close();
            }
        }, iLongClickListener);
        ZXViewUtils.AddView(this, lv, true, true, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        return ContainerView();
    }

    @Override
    public void OnAppActivated()
    {

    }

    @Override
    public void OnAppDeActivated()
    {

    }

    @Override
    public boolean OnKeyEvent(KeyEvent ev)
    {
        return false;
    }

    @Override
    public void OnBackPressed()
    {
        // Depends on OnShow having stored the listener. Closing comes before the cancel callback,
        // which also gets a null dialog.
        iViewListener.Close();
        if (iOnCancel != null)
            iOnCancel.onCancel(null);
    }

    @Override
    public View ContainerView()
    {
        return this;
    }
}
