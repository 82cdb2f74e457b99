/*
 * Contract that processes MotionEvents, takes config lists, and is told when a side menu slides or
 * closes.
 */
package ru.caldenor.zxreader.ZXInterfaces;

import android.view.MotionEvent;

import java.util.ArrayList;

public interface ZXIBookReaderViewTouchProcessor
{
	void ConfigChanged(ArrayList<Short> aConfig);
	boolean Process(MotionEvent aEvent);
	void SideMenuClosed();
	void SideMenuSliding();
}
