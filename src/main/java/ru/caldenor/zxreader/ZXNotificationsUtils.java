package ru.caldenor.zxreader;

import java.util.Hashtable;

/**
 * Holds only a private static method, so nothing outside this class can call it.
 */
public abstract class ZXNotificationsUtils
{
	private static void Create(String aMsg, Hashtable<String, String> aData)
	{
	}
}
