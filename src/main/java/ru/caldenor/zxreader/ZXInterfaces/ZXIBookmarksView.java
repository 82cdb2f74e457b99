/*
 * View initialised with a single book's integer ID.
 */
package ru.caldenor.zxreader.ZXInterfaces;

public interface ZXIBookmarksView extends ZXIView2
{
	void Init(int bookId);
}
