/*
 * Mutable boolean box, so a method can pass a boolean back through an argument.
 */
package ru.caldenor.zxreader.ZXCommon;

@SuppressWarnings("checkstyle:VisibilityModifier")
public class ZXBool
{
	public boolean Val;
	
	public ZXBool(boolean aVal)
	{
		Val = aVal;
	}
}
