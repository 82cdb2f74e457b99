/*
 * Resolves paths of the form "archive.zip//entry" to archive entries: it checks whether an entry
 * exists, reads its size, picks the largest entry, or opens a stream on it. Each call splits the
 * path at the first "//" and opens the archive with cp866 names. Entry names match either as given
 * or after re-decoding through ZXCP866. A null result means the path contained no "//".
 */
package CaldeNor.ZXReader.ZXCommon;

import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXFileUtils;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXZip.ZXZipEntry;
import CaldeNor.ZXReader.ZXZip.ZXZipFile;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Enumeration;

public abstract class ZXZipUtils {
	private static ZXCP866 iCp866;

	/**
	 * For a .zip path, appends "//" and the name of the largest non-directory entry. For example,
	 * entries a.txt (100 bytes) and b.fb2 (500 bytes) give "book.zip//b.fb2". Other paths, and
	 * archives that hold only directories, come back unchanged. The archive is closed before the
	 * loop, which only reads the sizes and names already collected.
	 */
	public static String GetMaxFileE(String aFilename) throws Exception {
		if (ZXFileUtils.FileExt(aFilename).equalsIgnoreCase("zip")) {
			ZXZipEntry zeMax = null;
			ZXZipData data = DataE(aFilename);
			ZXZipEntry[] entries = data.Entries;
			data.File.close();
			for (ZXZipEntry ze : entries) {
				if (!ze.isDirectory() && (zeMax == null || zeMax.getSize() < ze.getSize()))
					zeMax = ze;
			}
			if (zeMax != null)
				aFilename = aFilename + "//" + zeMax.getName();
		}
		return aFilename;
	}

	/**
	 * Opens the part before the first "//" and copies each entry into an array sized by the entry
	 * count; the returned File stays open.
	 */
	public static ZXZipData DataE(String aFilename) throws Exception {
		int p = aFilename.indexOf("//");
		String s = p != -1
				? aFilename.substring(0, p)
				: aFilename;

		ZXZipData ret = new ZXZipData();
		ret.File = new ZXZipFile(s, "cp866");
		ret.Entries = new ZXZipEntry[ret.File.getEntriesCount()];
		{
			int i = 0;
			for (Enumeration<ZXZipEntry> e = ret.File.getEntries(); e.hasMoreElements();) {
				ZXZipEntry ze = e.nextElement();
				ret.Entries[i++] = ze;
			}
		}
		return ret;
	}

	public static Boolean IsEntryExistE(String aFilename) throws Exception {
		int p = aFilename.indexOf("//");
		if (p != -1) {
			String fileName = p == -1
					? aFilename
					: aFilename.substring(0, p);

			String inZip = p == -1
					? ""
					: aFilename.substring(p + 2);

			ZXZipFile zf = new ZXZipFile(fileName, "cp866");
			try {
				for (Enumeration<ZXZipEntry> e = zf.getEntries(); e.hasMoreElements();) {
					ZXZipEntry ze = e.nextElement();
					if (_IsNamesEqual(inZip, ze.getName()))
						return true;
				}
			} finally {
				zf.close();
			}

			return false;
		}

		return null;
	}

	public static Integer EntrySizeE(String aFilename) throws Exception {
		int p = aFilename.indexOf("//");
		if (p != -1) {
			String fileName = p == -1
					? aFilename
					: aFilename.substring(0, p);

			String inZip = p == -1
					? ""
					: aFilename.substring(p + 2);

			ZXZipFile zf = null;
			try {
				zf = new ZXZipFile(fileName, "cp866");
			} catch (Throwable dummy) {
				// If opening with cp866 names throws, falls back to opening the archive without a
				// name encoding.
				zf = new ZXZipFile(fileName);
			}
			try {
				for (Enumeration<ZXZipEntry> e = zf.getEntries(); e.hasMoreElements();) {
					ZXZipEntry ze = e.nextElement();
					if (_IsNamesEqual(inZip, ze.getName()))
						return (int) ze.getSize();
				}
			} finally {
				zf.close();
			}

			// -1 means no entry in the archive matched; the null below means the path had no "//".
			return -1;
		}

		return null;
	}

	public static InputStream OpenE(ZXZipData aPrepared, String aFilename) throws Exception {
		return OpenE(aPrepared, aFilename, null, null, null);
	}

	public static InputStream OpenE(ZXZipData aPrepared, String aFilename, ZXInt aOutLength) throws Exception {
		return OpenE(aPrepared, aFilename, aOutLength, null, null);
	}

	public static InputStream OpenE(ZXZipData aPrepared, String aFilename, ZXInt aOutLength,
			ZXWrapper<ZXZipFile> aOutZF, ZXWrapper<ZXZipEntry> aOutZE) throws Exception {
		int p = aFilename.indexOf("//");
		// Without "//", the whole path is used as the entry name.
		String inZip = p == -1
				? aFilename
				: aFilename.substring(p + 2);

		// Opens the archive only when no prepared data is passed, and closes it itself only when
		// no entry matches. On success, the stream reads from the still-open File, which aOutZF
		// hands back to the caller so it can close it.
		boolean opened = aPrepared == null;
		if (opened)
			aPrepared = DataE(aFilename);
		for (ZXZipEntry ze : aPrepared.Entries) {
			if (_IsNamesEqual(inZip, ze.getName())) {
				if (aOutLength != null)
					aOutLength.Val = (int) ze.getSize();
				if (aOutZF != null)
					aOutZF.Val = aPrepared.File;
				if (aOutZE != null)
					aOutZE.Val = ze;

				return aPrepared.File.getInputStream(ze);
			}
		}

		if (opened)
			aPrepared.File.close();
		throw new FileNotFoundException(
				aFilename + " " + ZXApp.Strings().Get(R.string.not_exist));
	}

	private static boolean _IsNamesEqual(String aFilename, String aFromZipName) {
		if (iCp866 == null)
			iCp866 = new ZXCP866();
		// Cuts each char to its low byte and decodes the bytes through ZXCP866, so a name can
		// match either as given or after that re-decoding.
		byte[] buf = new byte[aFilename.length()];
		for (int i = 0; i < buf.length; i++) {
			buf[i] = (byte) aFilename.charAt(i);
		}
		String aFilename866 = iCp866.decode(ByteBuffer.wrap(buf)).toString();

		return aFilename.equals(aFromZipName) ||
				aFilename866.equals(aFromZipName);
	}
}
