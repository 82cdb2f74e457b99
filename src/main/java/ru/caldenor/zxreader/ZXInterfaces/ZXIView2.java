/*
 * Declares a screen contract: OnShow takes a ZXIViewListener2 and returns a View. The other
 * methods receive close, back-press, key, app activation and config-change events, and OnKeyEvent
 * returns a boolean.
 */
package ru.caldenor.zxreader.ZXInterfaces;

import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;

public interface ZXIView2
{
	public interface ZXIViewListener2
	{
		public void Close();
	}
	public View OnShow(ZXIViewListener2 aListener);
	public void OnClose();
	public void OnBackPressed();
	public boolean OnKeyEvent(KeyEvent aKeyEvent);
	public View ContainerView();
	public void OnAppDeActivated();
	public void OnAppActivated();
	public void ConfigChanged(ArrayList<Short> aIDs);
}
