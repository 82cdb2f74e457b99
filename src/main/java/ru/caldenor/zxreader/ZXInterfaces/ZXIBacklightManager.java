/*
 * Contract for a backlight controller driven by config lists, inactivity resets, brightness
 * updates and a Start/Stop lifecycle.
 */
package ru.caldenor.zxreader.ZXInterfaces;

import java.util.ArrayList;

public interface ZXIBacklightManager
{
	void PermanentBacklight(boolean isBacklightPermanent);
	void UpdateBrightness();
	void ResetUserInactivity();
	void ConfigChanged(ArrayList<Short> aConfig);
	void Start();
	void Stop();
}
