/*
 * Provides the row view for the folder list: an icon, a name label that takes the spare width, and
 * a choose button. The two static factories reuse a recycled view when it is of this type and
 * otherwise create a new one. They then set either the ".." row, which has its choose button
 * hidden, or a named entry whose choose button reports through the given listener.
 */
package CaldeNor.ZXReader.ZXDirectoryChooser;

import CaldeNor.ZXReader.CommonClasses.ZXLabel;
import CaldeNor.ZXReader.ZXFileUtils;
import CaldeNor.ZXReader.ZXInterfaces.ZXIInterfaceConfigApplier;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXViewUtils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

public class ZXDirectoryChooserItemView extends ZXIInterfaceConfigApplier.ZXListItemBase
{

private ImageView iIcon;
private ZXLabel iText;
private ImageView iBtnChoose;


public static ZXDirectoryChooserItemView CreateOrUseUp(Context aCtx, View aView)
//------------------------------------------------------------------------
{
	ZXDirectoryChooserItemView ret;
	
	if(aView != null && aView instanceof ZXDirectoryChooserItemView)
		ret = (ZXDirectoryChooserItemView)aView;
	else
		ret = new ZXDirectoryChooserItemView(aCtx);
		
	ret.iText.Text("..");
	try {
	    // Any failure loading the icon is printed and the row keeps its previous image.
	    ret.iIcon.setImageBitmap(ZXApp.Images().Get((short) 13, (byte) 1));
	}
	catch(Throwable ex) {
		ex.printStackTrace();
	}
	// INVISIBLE, unlike GONE, keeps the button's space, so the label width matches that of the
	// other rows.
	ret.iBtnChoose.setVisibility(View.INVISIBLE);
	
	return ret;
}


public static ZXDirectoryChooserItemView CreateOrUse(Context aCtx, View aView, String aText, 
		final View.OnClickListener aChooseListener)
//-----------------------------------------------------------------------------------------------------------
{
	ZXDirectoryChooserItemView ret;
	
	if(aView != null && aView instanceof ZXDirectoryChooserItemView)
		ret = (ZXDirectoryChooserItemView)aView;
	else
		ret = new ZXDirectoryChooserItemView(aCtx);
		
	ret.iText.Text(aText);
	
    short img;
    // Names with a "zip" extension, in any case, get image 23; all others get image 13.
    if(ZXFileUtils.FileExt(aText).equalsIgnoreCase("zip")) 
    	img = 23;
    else
    	img = 13;

	try {
	    ret.iIcon.setImageBitmap(ZXApp.Images().Get(img, (byte) 1));
	}
	catch(Throwable ex) {
		ex.printStackTrace();
	}
	
	// This must be reset to visible, because a recycled view may have been a ".." row.
	ret.iBtnChoose.setVisibility(View.VISIBLE);
	
	final ZXDirectoryChooserItemView retF = ret;
	
	// The click listener is replaced on every reuse, so a recycled row never reports the entry it
	// showed before.
	ret.iBtnChoose.setOnClickListener(new View.OnClickListener()
	{
		public void onClick(View v) {
			// The listener receives the whole row view, not the button.
			aChooseListener.onClick(retF);
		}
	});
	
    return ret;
}



private ZXDirectoryChooserItemView(Context aCtx)
//-------------------------------------------------
{
	super(false);
	
	//Icon
	iIcon = new ImageView(aCtx);
	iIcon.setAdjustViewBounds(true);
	try {
	    iIcon.setImageBitmap(ZXApp.Images().Get((short) 13, (byte) 1));
	}
	catch(Throwable ex) {
		ex.printStackTrace();
	}
	ZXViewUtils.AddView(this, iIcon, false, false, -1, Gravity.CENTER);

	//Text
	iText = new ZXLabel(aCtx, false);
	// A weight of 1 lets the label fill the width between the icon and the button.
	ZXViewUtils.AddView(this, iText, true, false, 1, Gravity.CENTER);
	
		
	//Choose button
	iBtnChoose = new ImageView(aCtx);
	iBtnChoose.setImageBitmap(ZXApp.Images().Get((short) 37, (byte) 0));
	// Not focusable, so the list row itself can still take item clicks and long clicks.
	iBtnChoose.setFocusable(false);
	
	
	ZXViewUtils.AddView(this, iBtnChoose, false, false, -1, Gravity.CENTER_VERTICAL);
}


}
