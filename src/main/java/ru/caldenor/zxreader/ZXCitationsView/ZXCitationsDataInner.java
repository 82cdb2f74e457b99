/*
 * Adds per-folder icon numbers to the database's citation folder data.
 */
package ru.caldenor.zxreader.ZXCitationsView;

import ru.caldenor.zxreader.ZXReader2.ZXILibraryDBProvider;

class ZXCitationsDataInner extends ZXILibraryDBProvider.ZXCitationsData{
	public short[] FolderIconIDs;
}
