/*
 * Looks up interface strings by resource ID through a Resources object rebuilt for the interface
 * language chosen in the config. The constructor builds it at once, and ConfigChanged rebuilds it
 * when it gets no key list or a list holding the language key.
 */
package CaldeNor.ZXReader.ZXStringsProvider;

import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider;
import CaldeNor.ZXReader.ZXInterfaces.ZXIStringProvider;
import CaldeNor.ZXReader.ZXReader2.ZXApp;

import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Locale;

public class ZXStringsProvider implements ZXIStringProvider
{
  private Resources iRes;
  
  public ZXStringsProvider()
  {
    ConfigChanged(null);
  }   
  public String Get(int aID)
  { 
    // An ID of -1 means no string and gives an empty result without touching resources.
    if (aID == -1)
      return "";
    return iRes != null ? iRes.getString(aID) : ZXApp.Context.getString(aID);
  }

  public void ConfigChanged(ArrayList<Short> aKeys)
  {
    if (aKeys == null || aKeys.contains(ZXIConfigProvider.ZXCfgKey.InterfaceLanguage))
    { 
      byte val = ZXApp.Config().InterfaceLanguage();
      Resources baseResources = ZXApp.Context.getResources();
      Configuration config = new Configuration(baseResources.getConfiguration());
      // Values 2, 3 and 1 force Russian, Ukrainian and English; any other value keeps the device
      // locale copied from the base configuration.
      if (val == 2)
        config.locale = new Locale("ru"); 
      if (val == 3)
        config.locale = new Locale("uk"); 
      if (val == 1)
        config.locale = new Locale("en");       
      iRes = new Resources(baseResources.getAssets(), baseResources.getDisplayMetrics(), config);       
    }    
  }
}
