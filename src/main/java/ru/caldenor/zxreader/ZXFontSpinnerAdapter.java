/*
 * Builds spinner rows that show each font name drawn in that font. getView picks the row container
 * from the parent: a NoTitleSpinner parent gets a collapsed container, any other parent gets an
 * expanded one. A recycled view is reused only if its container type matches, otherwise a new row
 * with a marquee single-line text view is built and styled. The label always shows the list entry.
 * The typeface for item 0 may come from a different font name given at construction.
 */
package ru.caldenor.zxreader;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import ru.caldenor.zxreader.CommonClasses.NoTitleSpinner;
import ru.caldenor.zxreader.CommonClasses.ZXTextViewExt;
import ru.caldenor.zxreader.ZXInterfaces.ZXIInterfaceConfigApplier;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

public class ZXFontSpinnerAdapter extends BaseAdapter 
{
	/**
	 * aFontNames sets both the row count and the labels. aForDrawZeroItem, if not null, replaces
	 * only the font looked up for item 0.
	 */
	public ZXFontSpinnerAdapter(Context aCtx, String[] aFontNames, String aForDrawZeroItem)
	{
		super();
		
		iFontNames = aFontNames;
		iCtx = aCtx;
		iForDrawZeroItem = aForDrawZeroItem;
	}

	@Override
	public int getCount() 
	{
		return iFontNames.length;
	}

	@Override
	public Object getItem(int position) 
	{
		// Returns the boxed position, not the font name. Callers map it back through their own
		// font array.
		return position;
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
        String fontName = iFontNames[position];
        String fontNameForDraw = fontName;
        // Only the lookup name changes. The text set below is still iFontNames[0].
        if(position == 0 && iForDrawZeroItem != null)
        	fontNameForDraw = iForDrawZeroItem;
               
        ZXTextViewExt tv = null;
        LinearLayout ll = null;
        // BaseAdapter's getDropDownView falls back to getView, so this one method serves both the
        // closed spinner and its dropdown. The parent type is the only way it tells the two apart.
        boolean isCollapsed = parent instanceof NoTitleSpinner;
        
        if(convertView != null)
        {
        	// A recycled view of the other container type is skipped and ll stays null, so
        	// collapsed and expanded styling never mix in one row.
        	if(isCollapsed && convertView instanceof ZXIInterfaceConfigApplier.ZXSpinnerCollapsedBase)
        	{
        		ll = (ZXIInterfaceConfigApplier.ZXSpinnerCollapsedBase)convertView;
        		tv = (ZXTextViewExt)ll.getChildAt(0);        		
        	}        
        	if(!isCollapsed && convertView instanceof ZXIInterfaceConfigApplier.ZXSpinnerExpandedBase)
        	{
        		ll = (ZXIInterfaceConfigApplier.ZXSpinnerExpandedBase)convertView;
                tv = (ZXTextViewExt)ll.getChildAt(0);        		
        	}
        }
        
        if(ll == null)
        {
            if(isCollapsed)
            {
                ll = new ZXIInterfaceConfigApplier.ZXSpinnerCollapsedBase(false);
            }
            else
            {
                ll = new ZXIInterfaceConfigApplier.ZXSpinnerExpandedBase(false);
            }

            tv = new ZXTextViewExt(iCtx);
            tv.setSingleLine();
            tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
    		ZXViewUtils.AddView(ll, tv, true, false, -1, Gravity.CENTER);
    		// Interface settings are applied only when a row is created. Reused rows keep what
    		// they already got.
    		ZXApp.InterfaceSettingsApplier().Apply(ll);
        }
        
        tv.setText(fontName);
        // The font is resolved again on every bind, using the text view's current size in pixels
        // truncated to int.
        ZXFont f = ZXFontManager.Font(fontNameForDraw,
                (int)tv.getTextSize(),
                false, false, false, 
                false, false, false, false,
                100, 0);
        tv.Typeface(f.Typeface, f.Style_2);
        // The minimum width is reset on every bind from the portrait screen height.
        ll.setMinimumWidth(ZXApp.System().PortraitScreenSize().Height);
        
        return ll;
	}

    private String[] iFontNames;  
    private Context iCtx;
    private String iForDrawZeroItem;
} //class
