/*
 * Builds a list row with a "<<" and a ">>" button for paging. CreateOrUse reuses the passed view
 * when it already is one of these rows and otherwise builds a new one. On both paths it then
 * resets each button's enabled state and click listener, so a reused row never keeps the state of
 * its last use.
 */
package ru.caldenor.zxreader.ZXOPDSView;

import android.view.View;
import android.widget.Button;

import ru.caldenor.zxreader.ZXInterfaces.ZXIInterfaceConfigApplier;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXViewUtils;

class ZXOPDSPrevNextView extends ZXIInterfaceConfigApplier.ZXListItemBase
{
	public static ZXOPDSPrevNextView CreateOrUse(View aView, boolean aPrev, boolean aNext, OnClickListener aPrevListener, OnClickListener aNextListener)
	{
		ZXOPDSPrevNextView ret;
		// The instanceof test also fails on null, so the extra null check changes nothing.
		if(aView != null && aView instanceof ZXOPDSPrevNextView)
		{
			ret = (ZXOPDSPrevNextView)aView;
		}
		else
		{
			ret = new ZXOPDSPrevNextView();
			ret.iBtnPrev = ZXViewUtils.CreateButton(ZXApp.Context, "<<", null);
			ZXViewUtils.AddView(ret, ret.iBtnPrev, true, false, 1, 16);
			
			ret.iBtnNext = ZXViewUtils.CreateButton(ZXApp.Context, ">>", null);
			ZXViewUtils.AddView(ret, ret.iBtnNext, true, false, 1, 16);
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
	
	private Button iBtnNext; 
	private Button iBtnPrev;
	 
}
