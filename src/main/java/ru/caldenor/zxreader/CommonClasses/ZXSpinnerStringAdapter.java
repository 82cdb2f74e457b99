/*
 * Adapter that shows strings in a spinner, each as a centred ZXLabel inside a layout applier base.
 * The strings come from the array when it is non-null and from the list otherwise; Data switches
 * the source to a new list. getView builds the collapsed layout when the parent is a
 * NoTitleSpinner and the expanded layout otherwise.
 */
package ru.caldenor.zxreader.CommonClasses;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;

import ru.caldenor.zxreader.ZXInterfaces.ZXIInterfaceConfigApplier;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXViewUtils;

public class ZXSpinnerStringAdapter extends BaseAdapter {
    private String[] iVals;
    private Context iCtx;
    private ArrayList<String> iVals1;
	private int iMaxLinesInItem;

    public ZXSpinnerStringAdapter(Context aCtx, String[] items,int aMaxLinesInItem) {
        iVals = items;
        iCtx=aCtx;
		iMaxLinesInItem=aMaxLinesInItem;
    }

    public ZXSpinnerStringAdapter(Context aCtx, ArrayList<String> items,int aMaxLinesInItem) {
        iVals1 = items;
        iCtx=aCtx;
		iMaxLinesInItem=aMaxLinesInItem;
    }

    public int getCount() {
        // The array takes priority; when it is null the list must be non-null.
        return iVals==null?iVals1.size():iVals.length;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ZXLabel tv=null;  
		LinearLayout ll=null;
		
		boolean isCollapsed = (parent instanceof NoTitleSpinner) ? true : false;
		
        if (convertView!=null) {
			// A recycled view of the other kind is ignored, so a new layout is built for it.
			if (isCollapsed && convertView instanceof ZXIInterfaceConfigApplier.ZXSpinnerCollapsedBase) {
				ll=(ZXIInterfaceConfigApplier.ZXSpinnerCollapsedBase)convertView;
				tv=(ZXLabel)ll.getChildAt(0);				
			}	
			
			if (!isCollapsed && convertView instanceof ZXIInterfaceConfigApplier.ZXSpinnerExpandedBase) {
				ll=(ZXIInterfaceConfigApplier.ZXSpinnerExpandedBase)convertView;
				tv=(ZXLabel)ll.getChildAt(0);				
			}
		}               
        
		if (ll==null) {			
			if (isCollapsed) {
				ll=new ZXIInterfaceConfigApplier.ZXSpinnerCollapsedBase(false);
			}
			else {
				ll=new ZXIInterfaceConfigApplier.ZXSpinnerExpandedBase(false);
			}

			tv=new ZXLabel(iCtx); 
			tv.MaxLines(iMaxLinesInItem);

			ZXViewUtils.AddView(ll, tv, true, false, -1, Gravity.CENTER);			
			
			// Interface settings are applied only when a layout is first built, not on reuse.
			ZXApp.InterfaceSettingsApplier().Apply(ll);
        }
        int cnt=this.getCount();
        // Positions outside the data show empty text instead of failing.
        if (position>=0 && position<cnt) {
        	tv.Text(iVals==null?iVals1.get(position):iVals[position]);        	
        }
        else {
        	tv.Text("");
        }
		// The minimum width is the Height of the portrait screen size.
		ll.setMinimumWidth(ZXApp.System().PortraitScreenSize().Height);
		
        return ll;
    }	
    
    public void Data(ArrayList<String> aData) {
    	iVals1=aData;
    	// Clearing the array makes getCount and getView read from the new list.
    	iVals=null;
    	notifyDataSetChanged();
    }
}
