/*
 * View whose listener receives the filename of a book to activate and may throw; Close ends the
 * view.
 */
package ru.caldenor.zxreader.ZXInterfaces;

public interface ZXIDownloaderView extends ZXIView2
{
	interface ZXIDownloaderViewListener
	{
		void BookActivatedE(String bookFilename) throws Throwable;
	}
	
	void Init(ZXIDownloaderViewListener listener);
	void Close();
}
