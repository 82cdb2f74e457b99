/*
 * Callbacks for path changes, long-tap checks, leaving the top level, and opening a book.
 */
package CaldeNor.ZXReader.ZXLibrary2;

interface ZXIAdapterListener {
	void PathChanged(String aPath);
	boolean CanLongTap();
	void UpOnTopLevel();

	void OpenBook(int aIndex);
}
