/*
 * Background drawable variant that additionally accepts an int array of pages.
 */
package ru.caldenor.zxreader.ZXInterfaces;

public interface ZXIBookBackgroundDrawable extends ZXIBackgroundDrawable
{
	void Pages(int[] aPages);
}
