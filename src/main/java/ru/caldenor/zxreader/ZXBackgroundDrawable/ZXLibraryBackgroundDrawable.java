/*
 * Supplies the library screen background from a light profile's interface color and library image,
 * reloading when the profile or either of those settings changes, and forwards viewport size and
 * drawing to the common drawable.
 */
package ru.caldenor.zxreader.ZXBackgroundDrawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;

import ru.caldenor.zxreader.ZXCommon.ZXBool;
import ru.caldenor.zxreader.ZXCommon.ZXSize;
import ru.caldenor.zxreader.ZXDialogsHelper.ZXDialogHelper;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBackgroundDrawable;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

public class ZXLibraryBackgroundDrawable extends ZXBackgroundDrawableCommon implements ZXIBackgroundDrawable  
{

	/**
	 * When null, the application config is used; a null or empty profile means the current light
	 * profile.
	 */
	private ZXIConfigProvider iCfg;
	private String iProfile;
	
	public ZXLibraryBackgroundDrawable(ZXIConfigProvider aCfg, String aLightProfileName)
	{
		iCfg = aCfg;
		iProfile = aLightProfileName;
	
		ConfigChanged(null);
	}
	
	public ZXLibraryBackgroundDrawable()
	{
		ConfigChanged(null);
	}
	
	@Override
	public void ConfigChanged(ArrayList<Short> aKeys)
	{
		// Reloads for a null key list, or when the profile, interface color or library image key
		// is among the changed keys.
		if (aKeys != null
				&& !aKeys.contains(ZXIConfigProvider.ZXCfgKey.CurrentLightProfileName)
				&& !aKeys.contains(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceBackgroundColor)
				&& !aKeys.contains(ZXIConfigProvider.ZXCfgKey.LightProfileLibraryBackgroundImage)
		) return;

		ZXIConfigProvider cfg; 
		if (iCfg == null) cfg = ZXApp.Config(); else cfg = iCfg;
		
		String profileName;
		if (iProfile == null || iProfile.length() == 0) profileName = ZXApp.Config().CurrentLightProfileName(); else profileName = iProfile;
		
		Bitmap bmp = null;
		boolean is9patch = false;
		try 
		{
			ZXBool use = new ZXBool(false);
			// use.Val decides whether the image is loaded; a .9.png name, in any letter case,
			// selects nine-patch drawing.
			String filename = cfg.LibraryBackgroundImage(profileName, use);
			if (use.Val)
			{
				bmp = ZXApp.Images().GetByFilename(filename, null);
				is9patch = filename.toLowerCase().endsWith(".9.png");
			}
		} catch (Throwable e) {ZXDialogHelper.Message(e);}
		
		// Plain Paint, no rotation, and a non-nine-patch image is scaled once per viewport size; a
		// failed load leaves only the color fill.
		_Init(false, cfg.InterfaceBackgroundColor(profileName), bmp, false, is9patch, ZXBkgDrawType.StretchOnInit);
	}

	@Override
	public void ViewportSize(ZXSize aSz) 
	{
		_ViewportSize(aSz);
	}
	
	@Override
	public void Draw(Canvas aCanvas)
	{
		draw(aCanvas);
	}

}
