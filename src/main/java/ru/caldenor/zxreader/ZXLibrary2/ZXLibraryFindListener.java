/*
 * Callback that receives the filled search parameters once a find form is submitted with a
 * non-empty query.
 */
package ru.caldenor.zxreader.ZXLibrary2;

import ru.caldenor.zxreader.ZXReader2.ZXILibraryDBProvider;

interface ZXLibraryFindListener {
	void Finished(ZXILibraryDBProvider.ZXLibraryFindPrms aPrms);
}
