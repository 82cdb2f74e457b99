/*
 * Builds a vertical dialog body: a title bar when a non-empty title is given, then a list that
 * fills the remaining height. Item taps are forwarded to a DialogInterface.OnClickListener
 * together with the tapped position. Long taps go to an optional second listener. Interface
 * settings are applied to the whole layout before the requested item is scrolled into view.
 */
package ru.caldenor.zxreader.ZXDialogsHelper;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import ru.caldenor.zxreader.ZXListViewExt;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXViewUtils;
import ru.caldenor.zxreader.ZXWindowTitleBar;

/**
 * Представление списка, рассчитанное на отображение его в диалоге.
 */

public class ZXListViewForDialog extends LinearLayout {
    protected Context iContext;

    private ListView iLV;



    public ZXListViewForDialog(Context aContext, String aTitle, ListAdapter aAdapter, int aCurrentItem, final DialogInterface.OnClickListener aListener,
                               AdapterView.OnItemLongClickListener aLongListener) {
        super(aContext);

        iContext = aContext;

        setOrientation(LinearLayout.VERTICAL);

        LinearLayout llMain = ZXViewUtils.CreateLinearLayout(aContext, false, true);
        ZXViewUtils.AddView(this, llMain, true, true, -1, Gravity.LEFT);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // A null or empty title skips the title bar, so the list starts at the top of the layout.
        if(aTitle != null && aTitle.length() != 0) {
            ZXWindowTitleBar tb = new ZXWindowTitleBar(aContext, aTitle, true, null, null, null, null, null);
            llMain.addView(tb, params);
        }

        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        iLV = new ZXListViewExt(aContext);
        // Weight 1 lets the list take whatever height the title bar leaves, instead of a fixed
        // share.
        listParams.weight = 1;
        iLV.setLayoutParams(listParams);

        iLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(aListener != null) {
                    // The dialog argument is always null here, so a listener must rely only on the
                    // position.
                    aListener.onClick(null, position);
                }
            }
        });

        if(aLongListener != null)
            iLV.setOnItemLongClickListener(aLongListener);

        iLV.setAdapter(aAdapter);
        llMain.addView(iLV, listParams);

        ZXApp.InterfaceSettingsApplier().Apply(llMain);
        
        // -1 means no current item; any other value is scrolled to, e.g. 5 brings the sixth row
        // into view.
        if(aCurrentItem != -1)
            iLV.setSelection(aCurrentItem);
    }


    /**
     * Exposes the list so callers can change its adapter or listeners after construction.
     */
    public ListView GetListView() {
        return iLV;
    }
}
