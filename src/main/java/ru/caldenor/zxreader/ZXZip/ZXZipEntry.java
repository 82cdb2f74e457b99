package ru.caldenor.zxreader.ZXZip;

import java.util.zip.ZipEntry;

/**
 * An entry of a ZXZipFile, or a new entry for ZXZipOutputStream. A name ending in "/" is a
 * directory.
 */
public class ZXZipEntry {
    final ZipEntry iEntry;

    public ZXZipEntry(String aName) {
        iEntry = new ZipEntry(aName);
    }

    ZXZipEntry(ZipEntry aEntry) {
        iEntry = aEntry;
    }

    public String getName() {
        return iEntry.getName();
    }

    /**
     * Uncompressed size, -1 if unknown.
     */
    public long getSize() {
        return iEntry.getSize();
    }

    /**
     * Modification time in ms, -1 if unknown.
     */
    public long getTime() {
        return iEntry.getTime();
    }

    public boolean isDirectory() {
        return iEntry.isDirectory();
    }
}
