/*
 * View over a set of book IDs whose listener learns on finish whether anything was added.
 */
package ru.caldenor.zxreader.ZXInterfaces;

import java.util.HashSet;

public interface ZXIBooksInfoView extends ZXIView2
{
	interface ZXIBooksInfoViewListener
	{
		void Finished(boolean added);
	}
	
	void Init(HashSet<Integer> bookIds, ZXIBooksInfoViewListener listener);
}
