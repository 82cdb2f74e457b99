/*
 * Callback carrying a checkbox state paired with an integer value.
 */
package ru.caldenor.zxreader.ZXConfigView;

interface ZXCheckBoxSeekBarListener
{
	void ValChanged( boolean aIsChecked, int aValue );
}
