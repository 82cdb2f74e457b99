/*
 * Translate takes text, AllTranslators returns a string array, and Android activity results with
 * their codes and Intent go to CheckAndProcessActivityResult.
 */
package ru.caldenor.zxreader.ZXInterfaces;

import android.content.Intent;

public interface ZXITranslateManager
{
	public void Translate(String aText);
	public String[] AllTranslators();
	public void CheckAndProcessActivityResult(int aRequestCode, int aResultCode, Intent aData);
}
