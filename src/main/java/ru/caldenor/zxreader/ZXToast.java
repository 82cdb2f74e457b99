/*
 * Shows short or long messages through one shared Toast. The first call creates it with that
 * context and duration; later calls only replace the text and show it again, so the first duration
 * stays in effect. The int overloads look up the text through ZXApp.Strings. Destructor drops the
 * Toast so the next call creates a new one.
 */
package ru.caldenor.zxreader;

import android.content.Context;
import android.widget.Toast;

import ru.caldenor.zxreader.ZXReader2.ZXApp;

public abstract class ZXToast
{
	private static Toast iToast;
	
	public static void MessageLong(Context aContext, int aMsg)
	{
		_Message(aContext, ZXApp.Strings().Get(aMsg), Toast.LENGTH_LONG);
	}
	public static void MessageLong(Context aContext, String aMsg)
	{
		_Message(aContext, aMsg, Toast.LENGTH_LONG);
	}
	public static void Message(Context aContext, String aMsg)
	{
		_Message(aContext, aMsg, Toast.LENGTH_SHORT);
	}
	public static void Message(Context aContext, int aMsg)
	{
		_Message(aContext, ZXApp.Strings().Get(aMsg), Toast.LENGTH_SHORT);
	}
	
	private static void _Message(Context aContext, String aMsg, int aLength)
	{
		if (iToast == null)
			iToast = Toast.makeText(aContext, aMsg, aLength);
		else
			iToast.setText(aMsg);
		iToast.show();
		
	}
	public static void Destructor()
	{
		iToast = null;
	}
}
