/*
 * A view that reports activated add results and its finish mode through a listener given to Init.
 */
package ru.caldenor.zxreader.ZXInterfaces;

public interface ZXIAddBookView extends ZXIView2
{
	interface ZXIAddBookViewListener
	{
		void BookActivated(ZXIBookFilesProcessor.ZXFullSingleAddResult addResult);
		void Finished(boolean closeMode);
	}
	
	void Init(ZXIAddBookViewListener aListener);
	void Close();
}
