/*
 * Supplies localized interface strings through a Resources object built for the configured
 * language; the constructor builds it and ConfigChanged rebuilds it when the language key changes.
 */
package ru.caldenor.zxreader.ZXStringsProvider;

import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Locale;

import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXInterfaces.ZXIStringProvider;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

public class ZXStringsProvider implements ZXIStringProvider
{
	private Resources iRes;
	
	public ZXStringsProvider()
	{
		ConfigChanged(null);
	}
	
	public String Get(int aID)
	{
		// An ID of -1 yields an empty string without any lookup.
		return aID==-1?"":iRes!=null?iRes.getString(aID):ZXApp.Context.getString(aID);
	}
	
	public void ConfigChanged(ArrayList<Short> aKeys)
	{
		if (aKeys==null||aKeys.contains(ZXIConfigProvider.ZXCfgKey.InterfaceLanguage))
		{
			byte val = ZXApp.Config().InterfaceLanguage();
			Resources baseResources = ZXApp.Context.getResources();
			Configuration config = new Configuration(baseResources.getConfiguration());
		    // Values 1, 2 and 3 select English, Russian and Ukrainian; any other value keeps the
		    // device locale copied above.
		    if (val == 2)
		    	config.locale = new Locale("ru");
			if (val == 3)
				config.locale = new Locale("uk");
			if (val == 1)
				config.locale = new Locale("en");
		    iRes = new Resources(baseResources.getAssets(),baseResources.getDisplayMetrics(),config);
		}
	}
}
