/*
 * Result of listing a folder: its entries, a flag for a missing folder, and zip data when present.
 */
package CaldeNor.ZXReader.CommonClasses;

import ru.caldenor.zxreader.ZXCommon.ZXZipData;

import java.util.ArrayList;

public class ZXFolderContent
{
    public ArrayList<ZXFileInfo> Content = new ArrayList<ZXFileInfo>();
    public boolean NotExist;
    public ZXZipData ZipDataIfExist;
}
