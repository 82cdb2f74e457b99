/*
 * Adds per-folder icon IDs to the citations data; only the adapter's root level fills them.
 */
package CaldeNor.ZXReader.ZXCitationsView;

import CaldeNor.ZXReader.ZXReader2.ZXILibraryDBProvider;

class ZXCitationsDataInner extends ZXILibraryDBProvider.ZXCitationsData {
	public short[] FolderIconIDs;
}
