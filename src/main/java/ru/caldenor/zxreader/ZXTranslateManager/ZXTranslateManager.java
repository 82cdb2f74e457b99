/*
 * Sends a word to the dictionary or translator app chosen in config by building an Intent and
 * starting it. Translate picks the handler by comparing the configured name with the names
 * AllTranslators returns. Each handler builds its Intent through _GetDictionaryIntent, adds
 * app-specific extras, and reports a missing app or other failure in a message dialog. Dictan is
 * the only one started for a result, which comes back through CheckAndProcessActivityResult.
 */
package ru.caldenor.zxreader.ZXTranslateManager;

import CaldeNor.ZXReader.R;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import ru.caldenor.zxreader.ZXDialogsHelper.ZXDialogHelper;
import ru.caldenor.zxreader.ZXInterfaces.ZXITranslateManager;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

public class ZXTranslateManager implements ZXITranslateManager
{
	private static final int DictanCode = 111;
	private static final String ColorDict3 = "ColorDict3/GoldenDict";
	private static final String Fora = "Fora Dictionary";
	private static final String Google = "GoogleTranslate";
	private static final String Dictan = "Dictan";

	public void Translate(String aText)
	{
		String dict = ZXApp.Config().Dictionary();
		// Any name that matches none of the others, including an empty or unknown one, falls back
		// to ColorDict3.
		if (dict.equals(Fora))
			_ForaDictionary(aText);
		else if (dict.equals(Dictan))
			_Dictan(aText);
		else if (dict.equals(Google))
			_GoogleTranslate(aText);
		else
			_ColorDict3(aText);
	}
	
	public String[] AllTranslators()
	{
		return new String[]{ColorDict3, Fora, Dictan, Google};
	}
	
	public void CheckAndProcessActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Only the request code used by _Dictan is handled; other results are ignored here.
		if (requestCode==DictanCode) 
			_DictanResult(resultCode, intent);
	}
	
	private void _ColorDict3(String aSearch)
	{
		Intent intent = _GetDictionaryIntent("colordict.intent.action.SEARCH", "EXTRA_QUERY", null, null, "%s", aSearch);
		try {
			// Fullscreen is requested exactly when the Android bar is set to hidden.
			intent.putExtra("EXTRA_FULLSCREEN", !ZXApp.Config().ShowAndroidBar());
			ZXApp.Context.startActivity(intent);
		} catch (ActivityNotFoundException e)
		{ ZXDialogHelper.Message("ColorDict 3 "+ZXApp.Strings().Get(R.string.not_installed));	} 
		catch (Exception ex)
		{ ZXDialogHelper.Message(ex);	}
	}
	
	private void _ForaDictionary(String aSearch)
	{
		Intent intent = _GetDictionaryIntent("android.intent.action.SEARCH", "query", "com.ngc.fora", ".ForaDictionary", "%s", aSearch);
		try {
			ZXApp.Context.startActivity(intent);
		} catch (ActivityNotFoundException e)
		{ ZXDialogHelper.Message(Fora+" "+ZXApp.Strings().Get(R.string.not_installed));	}
		catch (Exception ex)
		{ ZXDialogHelper.Message(ex);	}
	}
	
	private void _GoogleTranslate(String aPattern)
	{
		Intent intent = _GetDictionaryIntent("android.intent.action.SEND", "android.intent.extra.TEXT", "com.google.android.apps.translate", "com.google.android.apps.translate.TranslateActivity", "%s", aPattern);
		try {
			intent.putExtra("key_language_from", "en");
			intent.putExtra("key_suggest_translation", "");
			intent.putExtra("key_from_floating_window", false);
			ZXApp.Context.startActivity(intent);
		} catch (ActivityNotFoundException e)
		{ ZXDialogHelper.Message("Google Translate "+ZXApp.Strings().Get(R.string.not_installed));	}
		catch (Exception ex)
		{ ZXDialogHelper.Message(ex);	}
	}
	
	@SuppressWarnings("deprecation")
	private void _Dictan(String aPattern)
	{
		try {
			Intent intent = _GetDictionaryIntent("android.intent.action.VIEW", "article.word", null, null, "%s", aPattern);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.addCategory("info.softex.dictan.EXTERNAL_DISPATCHER");
			// Started for a result with request code 111, so the outcome returns through
			// CheckAndProcessActivityResult.
			ZXApp.Context.startActivityForResult(intent, DictanCode);
		} catch (ActivityNotFoundException e)
		{ ZXDialogHelper.Message(Dictan+" "+ZXApp.Strings().Get(R.string.not_installed));	}
		catch (Exception ex)
		{ ZXDialogHelper.Message(ex);	}
	}
	
	private void _DictanResult(int resultCode, Intent intent)
	{
		switch (resultCode)
		{
			// 0 is Android's RESULT_CANCELED; the returned extras carry the word and an error
			// text, and without an intent a generic message is shown instead.
			case 0:
				String errMessage = "Unknown Error.";
				if (intent!=null)
					errMessage = intent.getStringExtra("article.word")+"\r\n"+intent.getStringExtra("error.message");
				ZXDialogHelper.Message(Dictan, errMessage);
				break;
			// -1 is RESULT_OK, so success needs no message.
			case -1:
				break;
			default:
				ZXDialogHelper.Message(Dictan, "Unknown Result Code: "+resultCode);
		}
	}
	
	private Intent _GetDictionaryIntent(String aIntentAction, String aIntentKey, String aPackageName, String aClassName, String aSearchPattern, String aTextToSearch)
	{
		Intent intent = new Intent(aIntentAction);
		if (aPackageName!=null)
		{
			// A class name starting with a dot is relative: "com.ngc.fora" plus ".ForaDictionary"
			// gives "com.ngc.fora.ForaDictionary".
			if (aClassName != null && aClassName.startsWith("."))
				aClassName = aPackageName + aClassName;
			intent.setComponent(new ComponentName(aPackageName, aClassName));
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		

		// Every caller passes "%s", so s equals the search text; a null key would put the text in
		// as URI data instead, but no caller here passes one.
		String s = aSearchPattern.replace("%s", aTextToSearch);
		if (aIntentKey!=null)
			intent.putExtra(aIntentKey, s);
		else
			intent.setData(Uri.parse(s));
		return intent;
	}
	
}
