/*
 * Supplies the background of a library item from a light profile's shelf image, reloading when the
 * profile or that image setting changes, and forwards viewport size and drawing to the common
 * drawable.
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

public class ZXLibraryItemBackgroundDrawable extends ZXBackgroundDrawableCommon implements ZXIBackgroundDrawable  
{

	/**
	 * When null, the application config is used; a null or empty profile means the current light
	 * profile.
	 */
	private ZXIConfigProvider iCfg;
	private String iProfile;
	
	public ZXLibraryItemBackgroundDrawable(ZXIConfigProvider aCfg, String aLightProfileName)
	{
		iCfg = aCfg;
		iProfile = aLightProfileName;
	
		ConfigChanged(null);
	}
	
	public ZXLibraryItemBackgroundDrawable()
	{
		ConfigChanged(null);
	}
	
	@Override
	public void ConfigChanged(ArrayList<Short> aKeys)
	{
		// Reloads for a null key list, or when the profile or the item image key is among the
		// changed keys.
		if (aKeys != null
				&& !aKeys.contains(ZXIConfigProvider.ZXCfgKey.CurrentLightProfileName)
				&& !aKeys.contains(ZXIConfigProvider.ZXCfgKey.LightProfileLibraryItemBackgroundImage)
		) return;

		ZXIConfigProvider cfg; 
		if (iCfg == null) cfg = ZXApp.Config(); else cfg = iCfg;
		
		String profileName;
		if (iProfile == null || iProfile.length() == 0) profileName = ZXApp.Config().CurrentLightProfileName(); else profileName = iProfile;
		
		Bitmap bmp = null;
		boolean is9patch = false;
		try 
		{
			String filename;
			ZXBool use = new ZXBool(false);
			// use.Val decides whether the image is loaded; a .9.png name, in any letter case,
			// selects nine-patch drawing.
			filename = cfg.LibraryShelfBackgroundImage(profileName, use);
			if (use.Val)
			{
				bmp = ZXApp.Images().GetByFilename(filename, null);
				is9patch = filename.toLowerCase().endsWith(".9.png");
			}
			
			
		} 
		catch (Throwable e) {ZXDialogHelper.Message(e);}
		// Color 0 means no fill, so only the image is painted; StretchOnDraw leaves a
		// non-nine-patch bitmap unscaled in _SetRect and lets each draw scale it to the page
		// rectangle. With no image, or a failed load, nothing is drawn.
		_Init(false, 0, bmp, false, is9patch, ZXBkgDrawType.StretchOnDraw);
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
