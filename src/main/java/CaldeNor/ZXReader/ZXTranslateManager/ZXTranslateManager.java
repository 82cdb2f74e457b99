/*
 * Sends a word to an external dictionary or translator app chosen by name in the config, and falls
 * back to ColorDict when the name matches none of the others. Each target builds an Intent through
 * _GetDictionaryIntent, adds its own extras, and starts it, reporting a missing app or any other
 * failure in a message. Only Dictan is started for a result, which comes back through
 * CheckAndProcessActivityResult.
 */
package CaldeNor.ZXReader.ZXTranslateManager;

import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXInterfaces.ZXITranslateManager;
import CaldeNor.ZXReader.ZXReader2.ZXApp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

public class ZXTranslateManager implements ZXITranslateManager
{ 
  /**
   * These names are compared with the configured dictionary value and listed by AllTranslators.
   */
  private static final String ColorDict3 = "ColorDict3/GoldenDict";
  private static final String Fora = "Fora Dictionary";
  private static final String Dictan = "Dictan";
  private static final String Google = "GoogleTranslate";
  /**
   * Request code used to pick Dictan results out of all activity results.
   */
  private static final int DictanCode = 111;
   
  
  public void Translate(String aText)
  {    
    // Any value other than the Fora, Dictan or Google names, including the ColorDict name, goes to
    // ColorDict.
    String dict = ZXApp.Config().Dictionary();
    if (dict.equals(Fora))
      _ForaDictionary(aText);
    else
    if (dict.equals(Dictan))
      _Dictan(aText);
    else
    if (dict.equals(Google))
      _GoogleTranslate(aText);
    else
      _ColorDict3(aText);
  }

 
  public String[] AllTranslators()
  {    
    return new String[] { ColorDict3, Fora, Dictan, Google };
  }

  /**
   * Results with any other request code are ignored.
   */
  public void CheckAndProcessActivityResult(int requestCode, int resultCode, Intent intent)
  {
    if (requestCode == DictanCode)
      _DictanResult(resultCode, intent);    
  }
  
  private void _ColorDict3(String aSearch)
  {           
    // No component is set, so any app that handles this action can answer; the word goes in the
    // EXTRA_QUERY extra.
    Intent intent = _GetDictionaryIntent("colordict.intent.action.SEARCH", "EXTRA_QUERY", null, null, "%s", aSearch);
    try 
    {
      // Fullscreen is requested when the Android bar is configured as hidden.
      intent.putExtra("EXTRA_FULLSCREEN", !ZXApp.Config().ShowAndroidBar());
      ZXApp.Context.startActivity(intent);
    } 
    catch (ActivityNotFoundException e) 
    {
      ZXDialogHelper.Message("ColorDict 3 " + ZXApp.Strings().Get(R.string.not_installed));
    }
    catch (Exception ex)
    {
      ZXDialogHelper.Message(ex);
    }
  }
 
  private void _ForaDictionary(String aSearch)
  {     
    // The leading dot makes the helper expand the class name to "com.ngc.fora.ForaDictionary".
    Intent intent = _GetDictionaryIntent("android.intent.action.SEARCH", "query", "com.ngc.fora", ".ForaDictionary", "%s", aSearch);
    try 
    {
      ZXApp.Context.startActivity(intent);
    } 
    catch (ActivityNotFoundException e) 
    {
      ZXDialogHelper.Message("Fora Dictionary " + ZXApp.Strings().Get(R.string.not_installed));
    }
    catch (Exception ex)
    {
      ZXDialogHelper.Message(ex);
    }
  }
 
  private void _GoogleTranslate(String aPattern)
  {  
    Intent intent = _GetDictionaryIntent("android.intent.action.SEND", "android.intent.extra.TEXT",  "com.google.android.apps.translate", "com.google.android.apps.translate.TranslateActivity", "%s", aPattern);
    
    try
    {
      intent.putExtra("key_language_from", "en");
      intent.putExtra("key_suggest_translation", "");      
      intent.putExtra("key_from_floating_window", false);
      ZXApp.Context.startActivity(intent); 
    } 
    catch(ActivityNotFoundException e) 
    {
      ZXDialogHelper.Message("Google Translate " + ZXApp.Strings().Get(R.string.not_installed));
    } 
    catch (Exception ex)
    {
      ZXDialogHelper.Message(ex);
    } 
  }
  
  private void _Dictan(String aPattern)
  {  
    try
    {      
      Intent intent = _GetDictionaryIntent("android.intent.action.VIEW", "article.word", null, null, "%s", aPattern);
      // setFlags replaces the flags, so the new-task flag added by the helper is not kept here and
      // only no-history remains.
      intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
      intent.addCategory( "info.softex.dictan.EXTERNAL_DISPATCHER" );
      ZXApp.Context.startActivityForResult(intent, DictanCode);
    } 
    catch(ActivityNotFoundException e) 
    {
      ZXDialogHelper.Message("Dictan " + ZXApp.Strings().Get(R.string.not_installed));
    }
    catch (Exception ex)
    {
      ZXDialogHelper.Message(ex);
    }
  }
  
  
  
  private void _DictanResult(int resultCode, Intent intent)
  {
    switch( resultCode ) 
    { 
      // A successful lookup shows nothing; a cancel shows the word and the error text from the
      // extras, or "Unknown Error." when no Intent came back.
      case Activity.RESULT_OK: 
        break;
      case Activity.RESULT_CANCELED:
        String errMessage = "Unknown Error.";
        if(intent!=null) 
        {
          errMessage = intent.getStringExtra("article.word") + "\r\n";
          errMessage += intent.getStringExtra("error.message");
        }
        ZXDialogHelper.Message("Dictan", errMessage);
        break;
      default:
        ZXDialogHelper.Message("Dictan", "Unknown Result Code: " + resultCode);
        break;
    } 
  }
  
  
  /**
   * Builds the launch Intent, sets an explicit component when a package is given, and puts the
   * filled-in pattern in the named extra or in the data URI.
   */
  private Intent _GetDictionaryIntent(String aIntentAction, String aIntentKey, String aPackageName, String aClassName, String aSearchPattern, String aTextToSearch)
  {
    Intent intent = new Intent(aIntentAction);
    if (aPackageName != null)
    {
      String s = aClassName; 
      // Example: package "p" with class ".C" gives "p.C"; a full class name is used as is.
      if (aClassName != null && aClassName.startsWith("."))
        s = aPackageName + aClassName;
      intent.setComponent(new ComponentName(aPackageName, s));
    }
    // The new-task flag is always added, since activities are started from ZXApp.Context.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    
    // Example: pattern "%s" with "cat" gives "cat".
    String s = aSearchPattern.replace("%s", aTextToSearch);
    if (aIntentKey != null)
      intent.putExtra(aIntentKey, s);
    else
      intent.setData(Uri.parse(s));    
    return intent;
  }
}
