/*
 * Receives the filled search parameters once the find dialog accepts non-empty input.
 */
package CaldeNor.ZXReader.ZXLibrary2;

import CaldeNor.ZXReader.ZXReader2.ZXILibraryDBProvider;

interface ZXLibraryFindListener {
	void Finished(ZXILibraryDBProvider.ZXLibraryFindPrms aPrms);
}
