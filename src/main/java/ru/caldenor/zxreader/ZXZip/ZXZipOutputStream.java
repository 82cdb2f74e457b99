package ru.caldenor.zxreader.ZXZip;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a zip archive to a file; the bytes written go to the current entry, deflated. Entry names
 * are stored as UTF-8 with the UTF-8 flag set, so ZXZipFile reads them back whatever encoding
 * it is opened with.
 */
public class ZXZipOutputStream extends OutputStream {
    private final ZipOutputStream iZip;

    public ZXZipOutputStream(File aFile) throws IOException {
        iZip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(aFile), 65536));
    }

    /**
     * Closes the open entry first. Only the name of aEntry is used; the time is now.
     */
    public void putNextEntry(ZXZipEntry aEntry) throws IOException {
        iZip.putNextEntry(new ZipEntry(aEntry.getName()));
    }

    /**
     * Does nothing when no entry is open.
     */
    public void closeEntry() throws IOException {
        iZip.closeEntry();
    }

    @Override
    public void write(int aByte) throws IOException {
        iZip.write(aByte);
    }

    @Override
    public void write(byte[] aBuf, int aOff, int aLen) throws IOException {
        iZip.write(aBuf, aOff, aLen);
    }

    @Override
    public void flush() throws IOException {
        iZip.flush();
    }

    /**
     * Closes the open entry, writes the directory and closes the file. A second call does nothing.
     */
    @Override
    public void close() throws IOException {
        iZip.close();
    }
}
