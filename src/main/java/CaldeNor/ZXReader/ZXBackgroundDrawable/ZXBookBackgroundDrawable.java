/*
 * A book page background whose colour and image come from a light profile in config. The profile
 * is either the one passed to the constructor or, if that is missing or empty, the current one.
 * ConfigChanged reloads these settings into the base drawable, and the viewport, page and draw
 * calls pass straight through to it.
 */
package CaldeNor.ZXReader.ZXBackgroundDrawable;

import CaldeNor.ZXReader.ZXCommon.ZXBool;
import CaldeNor.ZXReader.ZXCommon.ZXSize;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXInterfaces.ZXIBookBackgroundDrawable;
import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider;
import CaldeNor.ZXReader.ZXReader2.ZXApp;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;

public class ZXBookBackgroundDrawable extends ZXBackgroundDrawableCommon implements ZXIBookBackgroundDrawable
	{
	
	private String iProfile;
	private ZXIConfigProvider iCfg;

	public ZXBookBackgroundDrawable(ZXIConfigProvider aCfg, String aLightProfileName)
		{
		iCfg = aCfg;
		iProfile = aLightProfileName;
		ConfigChanged(null);
		}

	/**
	 * With no provider or profile stored, every reload uses ZXApp.Config() and the current light
	 * profile.
	 */
	public ZXBookBackgroundDrawable()	// Use current profile
		{
		ConfigChanged(null);
		}
	
	@Override
	public void ConfigChanged(ArrayList<Short> aKeys)
		{
		// Null means reload everything; otherwise a reload happens only when one of these
		// background keys changed.
		if (aKeys == null ||
				aKeys.contains(ZXIConfigProvider.ZXCfgKey.CurrentLightProfileName) || 
				aKeys.contains(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundColor) || 
				aKeys.contains(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundImage) ||
				aKeys.contains(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundImageRotate) ||
				aKeys.contains(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundImageStretch)
				)
			{
			ZXIConfigProvider cfg = iCfg == null ? ZXApp.Config() : iCfg;
			// A missing or empty profile name is read from ZXApp.Config() even when a provider was
			// passed in.
			String profileName = iProfile == null || iProfile.length() == 0 ? ZXApp.Config().CurrentLightProfileName() : iProfile;
			Bitmap bmp = null;
			boolean is9patch = false;
			try
				{
				ZXBool use = new ZXBool(false);
				String filename = cfg.BookBackgroundImage(profileName, use);
				// The provider sets use.Val to say whether an image applies; only then is the file
				// loaded.
				if (use.Val)
					{
					bmp = ZXApp.Images().GetByFilename(filename, null);
					// Nine-patch mode is chosen only by the ".9.png" ending, compared without
					// regard to case.
					is9patch = filename.toLowerCase().endsWith(".9.png");
					}
				}
			catch(Throwable e) 
				{
				// A failure is shown but does not stop the reload; _Init still runs with whatever
				// bitmap was loaded, or none.
				ZXDialogHelper.Message(e);
				}
			// Brightness is always on here, and the stretch setting picks StretchOnInit or Tile;
			// StretchOnDraw is never chosen.
			_Init(true, cfg.BookBackgroundColor(profileName), bmp, cfg.BookBackgroundImageRotate(profileName), is9patch,
					cfg.BookBackgroundImageStretch(profileName) ? ZXBkgDrawType.StretchOnInit : ZXBkgDrawType.Tile);
			}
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

	@Override
	public void Pages(int[] pageWidth)
		{
		_Pages(pageWidth);
		}

	}
