package ru.caldenor.zxreader.ZXZip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import ru.caldenor.zxreader.ZXCommon.ZXCP866;

/**
 * A zip archive opened for reading. Entry names without the UTF-8 flag are decoded with the
 * given encoding; flagged names are always read as UTF-8.
 */
public class ZXZipFile {
    /**
     * The path as given to the constructor.
     */
    public final String Filename;
    private final ZipFile iFile;

    /**
     * Names are read as UTF-8. An archive whose names are not valid UTF-8 is read as cp866.
     */
    public ZXZipFile(String aFilename) throws IOException {
        Filename = aFilename;
        ZipFile zf;
        try {
            zf = _OpenUTF8(aFilename);
        } catch (ZipException e) {
            // Either the names are not UTF-8 or the file is no zip.
            try {
                zf = new ZipFile(new File(aFilename), new ZXCP866());
            } catch (Throwable e2) {
                throw e;
            }
        }
        iFile = zf;
    }

    public ZXZipFile(String aFilename, String aEncoding) throws IOException {
        Filename = aFilename;
        iFile = new ZipFile(new File(aFilename), _Charset(aEncoding));
    }

    private static Charset _Charset(String aEncoding) {
        if (aEncoding.equalsIgnoreCase("cp866") || aEncoding.equalsIgnoreCase("ibm866") || aEncoding.equals("866")) {
            return new ZXCP866();
        }
        return Charset.forName(aEncoding);
    }

    private static ZipFile _OpenUTF8(String aFilename) throws IOException {
        ZipFile ret = new ZipFile(new File(aFilename));
        try {
            // Some platforms decode the names only while enumerating.
            for (Enumeration<? extends ZipEntry> e = ret.entries(); e.hasMoreElements(); ) {
                e.nextElement();
            }
        } catch (IllegalArgumentException e) {
            ret.close();
            throw new ZipException(aFilename + ": " + e.getMessage());
        }
        return ret;
    }

    public Enumeration<ZXZipEntry> getEntries() {
        final Enumeration<? extends ZipEntry> e = iFile.entries();
        return new Enumeration<ZXZipEntry>() {
            @Override
            public boolean hasMoreElements() {
                return e.hasMoreElements();
            }

            @Override
            public ZXZipEntry nextElement() {
                return new ZXZipEntry(e.nextElement());
            }
        };
    }

    public int getEntriesCount() {
        return iFile.size();
    }

    /**
     * Releases the underlying archive file. The object may not be used afterwards.
     */
    public void close() throws IOException {
        iFile.close();
    }

    public InputStream getInputStream(ZXZipEntry aEntry) throws IOException {
        InputStream ret = iFile.getInputStream(aEntry.iEntry);
        if (ret == null) {
            throw new ZipException(Filename + ": no entry " + aEntry.getName());
        }
        return ret;
    }
}
