/*
 * Holds an opened archive and its entry list, as filled by DataE; the holder must close File.
 */
package CaldeNor.ZXReader.ZXCommon;

import CaldeNor.ZXReader.ZXZip.ZXZipEntry;
import CaldeNor.ZXReader.ZXZip.ZXZipFile;

public class ZXZipData {
	public ZXZipFile File;
	public ZXZipEntry[] Entries;
}
