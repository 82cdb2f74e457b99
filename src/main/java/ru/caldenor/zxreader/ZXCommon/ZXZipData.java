/*
 * An opened ZXZipFile together with its entries, as filled by DataE.
 */
package ru.caldenor.zxreader.ZXCommon;

import ru.caldenor.zxreader.ZXZip.ZXZipEntry;
import ru.caldenor.zxreader.ZXZip.ZXZipFile;

public class ZXZipData {
    public ZXZipFile File;
    public ZXZipEntry[] Entries;
}
