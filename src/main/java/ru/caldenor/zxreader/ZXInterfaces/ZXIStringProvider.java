/*
 * Returns text for an integer ID and is told which config IDs changed.
 */
package ru.caldenor.zxreader.ZXInterfaces;

import java.util.ArrayList;

public interface ZXIStringProvider
{
	public String Get(int aID);
	public void ConfigChanged(ArrayList<Short> aIDs);
}
