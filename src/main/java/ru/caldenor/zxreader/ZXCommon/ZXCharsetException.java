/*
 * Checked exception for charset errors. Its message is given directly or looked up from a string
 * resource ID.
 */
package ru.caldenor.zxreader.ZXCommon;

import ru.caldenor.zxreader.ZXReader2.ZXApp;

public class ZXCharsetException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ZXCharsetException(String aMsg)
	{
		super(aMsg);
	}

	public ZXCharsetException(int aMsg)
	{
		// Resolves the string resource ID through the app's string table.
		this(ZXApp.Strings().Get(aMsg));
	}
}
