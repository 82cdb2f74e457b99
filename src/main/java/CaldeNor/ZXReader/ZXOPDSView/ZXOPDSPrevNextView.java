/*
 * A list row holding "<<" and ">>" buttons, shaped to be reused as an adapter's recycled view.
 * CreateOrUse builds new buttons only when the given view is not already of this type. On every
 * call it reapplies the enabled state and the listeners, so a reused row never keeps the previous
 * settings.
 */
package CaldeNor.ZXReader.ZXOPDSView;

import CaldeNor.ZXReader.ZXInterfaces.ZXIInterfaceConfigApplier;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXViewUtils;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;

class ZXOPDSPrevNextView extends ZXIInterfaceConfigApplier.ZXListItemBase{
	
	private Button iBtnPrev,iBtnNext;
	
	public static ZXOPDSPrevNextView CreateOrUse(View aView, boolean aPrev, boolean aNext, OnClickListener aPrevListener, OnClickListener aNextListener)
	{
		ZXOPDSPrevNextView ret;
		if(aView==null || !(aView instanceof ZXOPDSPrevNextView))
		{
			ret = new ZXOPDSPrevNextView();
			ret.iBtnPrev = ZXViewUtils.CreateButton(ZXApp.Context, "<<", null);
			ZXViewUtils.AddView(ret, ret.iBtnPrev, true, false, 1, Gravity.CENTER_VERTICAL);
			
			ret.iBtnNext = ZXViewUtils.CreateButton(ZXApp.Context, ">>", null);
			ZXViewUtils.AddView(ret, ret.iBtnNext, true, false, 1, Gravity.CENTER_VERTICAL);			
		}
		else
		{
			ret = (ZXOPDSPrevNextView)aView;
		}
		
		ret.iBtnPrev.setEnabled(aPrev);
		ret.iBtnPrev.setOnClickListener(aPrevListener);
		ret.iBtnNext.setEnabled(aNext);
		ret.iBtnNext.setOnClickListener(aNextListener);
		
		return ret;
		
	}
	
	private ZXOPDSPrevNextView()
	{
		super(false);
	}

}
