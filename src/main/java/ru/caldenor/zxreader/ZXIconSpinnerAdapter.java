/*
 * Builds spinner rows that pair a bitmap with a text label. The closed spinner and its dropdown
 * share _GetView. As in the font adapter, the parent decides between collapsed and expanded
 * containers, and a recycled view is reused only when its type matches. A new row holds the image
 * at child index 0 and the text at index 1. The reuse branch reads the children back by those
 * indexes, so the two branches must keep the same order.
 */
package ru.caldenor.zxreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ru.caldenor.zxreader.CommonClasses.NoTitleSpinner;
import ru.caldenor.zxreader.CommonClasses.ZXTextViewExt;
import ru.caldenor.zxreader.ZXCommon.ZXSize;
import ru.caldenor.zxreader.ZXInterfaces.ZXIInterfaceConfigApplier;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

class ZXIconSpinnerAdapter extends ArrayAdapter<String>
{
	/**
	 * ArrayAdapter gets aItems, so the count comes from it. aIcons must be at least as long,
	 * because _GetView indexes both arrays by the same position.
	 */
	public ZXIconSpinnerAdapter(Context aCtx, String[] aItems, Bitmap[] aIcons, ZXSize aImgSize)
	{
        super(aCtx, android.R.layout.simple_spinner_item, aItems);
        iTexts = aItems;
        iBmps = aIcons;
        iCtx = aCtx;
        iImgSize = aImgSize;
	}

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
    	View ret = _GetView(position, convertView, parent);
    	return ret;
    }
  
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	return _GetView(position, convertView, parent);
    }
  
    /**
     * Called for both the collapsed and the dropdown view. The parent type tells which container
     * class to reuse or build.
     */
    private View _GetView(int position, View convertView, ViewGroup parent)
    {                                         
        ImageView img = null;
        ZXTextViewExt tv = null;
        LinearLayout ll = null;
        boolean isCollapsed = parent instanceof NoTitleSpinner;
        
        if(convertView != null)
        {
        	// A view of the wrong container type is left alone, ll stays null, and a fresh row is
        	// built below.
        	if(isCollapsed && convertView instanceof ZXIInterfaceConfigApplier.ZXSpinnerCollapsedBase)
        	{
        		ll = (ZXIInterfaceConfigApplier.ZXSpinnerCollapsedBase)convertView;
                img = (ImageView)ll.getChildAt(0);
                tv = (ZXTextViewExt)ll.getChildAt(1);
        	}        
        	if(!isCollapsed && convertView instanceof ZXIInterfaceConfigApplier.ZXSpinnerExpandedBase)
        	{
        		ll = (ZXIInterfaceConfigApplier.ZXSpinnerExpandedBase)convertView;
        		img = (ImageView)ll.getChildAt(0);
                tv = (ZXTextViewExt)ll.getChildAt(1);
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

            img = new ImageView(iCtx);
			// The image view gets the fixed size iImgSize, so bitmaps of other sizes are fitted to
			// it.
			ZXViewUtils.AddView(ll, img, iImgSize.Width, iImgSize.Height, -1, Gravity.CENTER);
            tv = new ZXTextViewExt(iCtx);
            tv.setSingleLine();
            tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
    		ZXViewUtils.AddView(ll, tv, true, false, -1, Gravity.CENTER);
            // Ten pixels of left padding separate the label from the icon.
            tv.setPadding(10, 0, 0, 0);
            
    		// Styling runs once per new row. Reused rows are not styled again.
    		ZXApp.InterfaceSettingsApplier().Apply(ll);
        }
        
        // The bitmap and text are bound on every call, so a reused row always shows its new
        // position's data.
        img.setImageBitmap(iBmps[position]);
        tv.setText(iTexts[position]);
        // The minimum width comes from the portrait screen height and is set on each bind.
        ll.setMinimumWidth(ZXApp.System().PortraitScreenSize().Height);
        
        return ll;
    }

	private Bitmap[] iBmps;
	private String[] iTexts;
    private Context iCtx;
    private ZXSize iImgSize;
}
