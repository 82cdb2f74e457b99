/*
 * Lets the color picker read its starting color and report a picked one.
 */
package ru.caldenor.zxreader;

interface ZXColorPickerListener
	{
	public void ColorChanged(int aColor);
	public int InitialColor();
	}
