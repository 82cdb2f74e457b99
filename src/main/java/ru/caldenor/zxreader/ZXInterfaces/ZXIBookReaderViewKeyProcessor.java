/*
 * Contract that consumes Android KeyEvents, returning whether each was handled, and can be
 * deactivated.
 */
package ru.caldenor.zxreader.ZXInterfaces;

import android.view.KeyEvent;

public interface ZXIBookReaderViewKeyProcessor
{
	void DeActivate();
	boolean Process(KeyEvent aEvent);
}
