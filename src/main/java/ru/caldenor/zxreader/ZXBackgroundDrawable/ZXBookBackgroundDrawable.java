/*
 * Supplies the book page background: it reads the color, image, rotation and stretch settings of a
 * light profile from the configuration, hands them to the common drawable, and forwards viewport
 * size, page widths and drawing to it. ConfigChanged runs once from each constructor and again
 * whenever relevant keys change.
 */
package ru.caldenor.zxreader.ZXBackgroundDrawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;

import ru.caldenor.zxreader.ZXCommon.ZXBool;
import ru.caldenor.zxreader.ZXCommon.ZXSize;
import ru.caldenor.zxreader.ZXDialogsHelper.ZXDialogHelper;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookBackgroundDrawable;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

public class ZXBookBackgroundDrawable extends ZXBackgroundDrawableCommon implements ZXIBookBackgroundDrawable  
{

	/**
	 * When null, the application config from ZXApp.Config is used; a null or empty profile means
	 * the current light profile of the application config.
	 */
	private ZXIConfigProvider iCfg;
	private String iProfile;
	
	public ZXBookBackgroundDrawable(ZXIConfigProvider aCfg, String aLightProfileName)
	{
		iCfg = aCfg;
		iProfile = aLightProfileName;

		ConfigChanged(null);
	}
	
	public ZXBookBackgroundDrawable()
	{
		ConfigChanged(null);
	}
	
	@Override
	public void ConfigChanged(ArrayList<Short> aKeys)
	{
		// A null key list forces a reload; otherwise the background is reloaded only if one of the
		// listed profile or background keys changed.
		if (aKeys != null
				&& !aKeys.contains(ZXIConfigProvider.ZXCfgKey.CurrentLightProfileName)
				&& !aKeys.contains(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundColor)
				&& !aKeys.contains(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundImage)
				&& !aKeys.contains(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundImageRotate)
				&& !aKeys.contains(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundImageStretch)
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
			// The call sets use.Val; only when it is true is the image loaded, and a name ending
			// in .9.png, in any letter case, marks a nine-patch.
			filename = cfg.BookBackgroundImage(profileName, use); 
			if (use.Val)
			{
				bmp = ZXApp.Images().GetByFilename(filename, null);
				is9patch = filename.toLowerCase().endsWith(".9.png");
			}
		} 
		catch (Throwable e)	{ZXDialogHelper.Message(e);	}
		
		// A failed load is reported and leaves bmp null, so the color and other settings are still
		// applied. The stretch setting picks StretchOnInit, otherwise Tile; true selects the paint
		// from ZXViewUtils.CreatePaint.
		_Init(true, cfg.BookBackgroundColor(profileName), bmp, cfg.BookBackgroundImageRotate(profileName), is9patch, cfg.BookBackgroundImageStretch(profileName)? ZXBkgDrawType.StretchOnInit: ZXBkgDrawType.Tile);
		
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

	/**
	 * Page widths from the book layout; the base class keeps this array and lays the pages out
	 * left to right.
	 */
	@Override
	public void Pages(int[] pageWidths)
	{
		_Pages(pageWidths);
	}

}
