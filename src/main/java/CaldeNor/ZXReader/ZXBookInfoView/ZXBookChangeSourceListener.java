/*
 * Receives the path the source-change dialog held when it was dismissed.
 */
package CaldeNor.ZXReader.ZXBookInfoView;

interface ZXBookChangeSourceListener {
	void Finished(String aSrc);
}
