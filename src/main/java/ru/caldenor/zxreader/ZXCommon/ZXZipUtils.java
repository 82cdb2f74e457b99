/*
 * Resolves paths of the form "archive//entry": the text before the first "//" names the ZIP file
 * and the text after it names an entry. DataE opens an archive with cp866 entry names and lists
 * its entries, and the other methods build on that format. Every entry lookup goes through
 * _IsNamesEqual. GetMaxFileE, IsEntryExistE and EntrySizeE close what they open, while DataE and
 * OpenE can leave the file open for the caller.
 */
package ru.caldenor.zxreader.ZXCommon;

import CaldeNor.ZXReader.R;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Enumeration;

import ru.caldenor.zxreader.ZXFileUtils;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXZip.ZXZipEntry;
import ru.caldenor.zxreader.ZXZip.ZXZipFile;

public abstract class ZXZipUtils {
    /**
     * Возвращает самый большой файл в ZIP-архиве
     *
     * @param aFilename путь к файлу
     * @return путь к самому большому файлу
     */
    public static String GetMaxFileE(String aFilename) throws Exception {
        // Only paths whose extension is zip are expanded; any other path is returned unchanged.
        if (ZXFileUtils.FileExt(aFilename).equalsIgnoreCase("zip")) {
            ZXZipEntry zeMax = null;
            ZXZipData data = DataE(aFilename);
            ZXZipEntry[] entries = data.Entries;
            data.File.close();
            for (ZXZipEntry ze : entries) {
                if (!ze.isDirectory()) {
                    // Directories are skipped, and the strict comparison keeps the first of
                    // equally large files. Example: a.txt of 10 bytes and b.txt of 50 in books.zip
                    // give "books.zip//b.txt"; with no files the path stays as it was.
                    if (zeMax == null || zeMax.getSize() < ze.getSize()) {
                        zeMax = ze;
                    }
                }
            }
            if (zeMax != null) {
                aFilename += "//" + zeMax.getName();
            }
        }
        return aFilename;
    }

    public static ZXZipData DataE(String aFilename) throws Exception {
        int p = aFilename.indexOf("//");
        // Everything after "//" is dropped here, so a full entry path opens its containing
        // archive.
        String s = p != -1 ? aFilename.substring(0, p) : aFilename;
        ZXZipData ret = new ZXZipData();
        ret.File = new ZXZipFile(s, "cp866");
        // The array is sized from the entry count and filled in enumeration order; the caller must
        // close ret.File.
        ret.Entries = new ZXZipEntry[ret.File.getEntriesCount()];
        int i = 0;
        for (Enumeration<ZXZipEntry> e = ret.File.getEntries(); e.hasMoreElements(); ) {
            ZXZipEntry ze = e.nextElement();
            ret.Entries[i++] = ze;
        }
        return ret;
    }

    public static Boolean IsEntryExistE(String aFilename) throws Exception {
        int p;
        // A path without "//" names no entry, so the method returns null rather than true or
        // false.
        if ((p = aFilename.indexOf("//")) != -1) {
            String fileName = p == -1 ? aFilename : aFilename.substring(0, p);
            String inZip = p == -1 ? "" : aFilename.substring(p + 2);
            ZXZipFile zf = new ZXZipFile(fileName, "cp866");
            try {
                for (Enumeration<ZXZipEntry> e = zf.getEntries(); e.hasMoreElements(); ) {
                    ZXZipEntry ze = e.nextElement();
                    if (_IsNamesEqual(inZip, ze.getName())) {
                        return true;
                    }
                }
                return false;
            } finally {
                zf.close();
            }
        }
        return null;
    }

    public static Integer EntrySizeE(String aFilename) throws Exception {
        int p;
        if ((p = aFilename.indexOf("//")) != -1) {
            String fileName = p == -1 ? aFilename : aFilename.substring(0, p);
            String inZip = p == -1 ? "" : aFilename.substring(p + 2);
            ZXZipFile zf;
            try {
                // If opening with the cp866 name encoding throws, the archive is reopened with the
                // ZXZipFile single-argument constructor.
                zf = new ZXZipFile(fileName, "cp866");
            } catch (Throwable e) {
                zf = new ZXZipFile(fileName);
            }
            try {
                for (Enumeration<ZXZipEntry> e = zf.getEntries(); e.hasMoreElements(); ) {
                    ZXZipEntry ze = e.nextElement();
                    if (_IsNamesEqual(inZip, ze.getName())) {
                        return (int) ze.getSize();
                    }
                }
                // -1 means the archive opened but no entry matched; the null below means the path
                // has no "//".
                return -1;
            } finally {
                zf.close();
            }
        }
        return null;
    }

    public static InputStream OpenE(ZXZipData aPrepared, String aFilename) throws Exception {
        return OpenE(aPrepared, aFilename, null, null, null);
    }

    public static InputStream OpenE(ZXZipData aPrepared, String aFilename, ZXInt aOutLength) throws Exception {
        return OpenE(aPrepared, aFilename, aOutLength, null, null);
    }

    public static InputStream OpenE(ZXZipData aPrepared, String aFilename, ZXInt aOutLength, ZXWrapper<ZXZipFile> aOutZF, ZXWrapper<ZXZipEntry> aOutZE) throws Exception {
        int p = aFilename.indexOf("//");
        // Without "//" the whole string is taken as the entry name, while DataE opens that same
        // string as the archive.
        String inZip = (p == -1 ? aFilename : aFilename.substring(p + 2));
        // The archive is closed below only when this call opened it; a caller-supplied ZXZipData
        // stays the caller's to close.
        boolean ownsFile = aPrepared == null;
        if (aPrepared == null) {
            aPrepared = ZXZipUtils.DataE(aFilename);
        }
        for (ZXZipEntry ze : aPrepared.Entries) {
            if (_IsNamesEqual(inZip, ze.getName())) {
                if (aOutLength != null) {
                    aOutLength.Val = (int) ze.getSize();
                }
                if (aOutZF != null) {
                    aOutZF.Val = aPrepared.File;
                }
                if (aOutZE != null) {
                    aOutZE.Val = ze;
                }
                // On a match the file stays open because the returned stream reads from it; aOutZF
                // lets the caller reach that file to close it.
                return aPrepared.File.getInputStream(ze);
            }
        }
        if (ownsFile) {
            aPrepared.File.close();
        }
        throw new FileNotFoundException(aFilename + " " + ZXApp.Strings().Get(R.string.not_exist));
    }

    private static ZXCP866 iCp866;

    private static boolean _IsNamesEqual(String aFilename, String aFromZipName) {
        if(iCp866 == null) {
            iCp866 = new ZXCP866();
        }
        // Each char is cut to its low byte and those bytes are decoded through ZXCP866, so a name
        // holding raw single-byte values can still match an entry name decoded as cp866.
        byte[] buf = new byte[aFilename.length()];
        for (int i = 0; i < buf.length; i++) {
            buf[i] = (byte) aFilename.charAt(i);
        }
        String aFilename866 = iCp866.decode(ByteBuffer.wrap(buf)).toString();
        return aFilename.equals(aFromZipName) || aFilename866.equals(aFromZipName);
    }
}
