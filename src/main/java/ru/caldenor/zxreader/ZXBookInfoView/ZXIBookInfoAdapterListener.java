/*
 * Callbacks a book info adapter uses to report a change and to request opening the book's folder,
 * author, genre or sequence listing.
 */
package ru.caldenor.zxreader.ZXBookInfoView;

interface ZXIBookInfoAdapterListener
{
	void Changed();
	void ShowBookInFolder(int	aFileID);
	void ShowBookInAuthor(int	aAuthorID, String aCaption);
	void ShowBookInGenre(int	aGenreID, String aCaption);
	void ShowBookInSequence(int	aSequenceID, String aCaption);
}
