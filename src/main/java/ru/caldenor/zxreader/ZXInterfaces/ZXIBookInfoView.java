/*
 * View initialised for one book ID whose listener is asked to show that book by author, genre,
 * sequence or folder, and told when it finishes.
 */
package ru.caldenor.zxreader.ZXInterfaces;

public interface ZXIBookInfoView extends ZXIView2
{
	interface ZXIBookInfoViewListener
	{
		void ShowBookInAuthor(int bookId, String name);
		void ShowBookInGenre(int bookId, String name);
		void ShowBookInSequence(int bookId, String name);
		void ShowBookInFolder(int bookId);
		void Finished(boolean bookReaderActivated);
	}
	
	void Init(int bookId, ZXIBookInfoViewListener listener);
}
