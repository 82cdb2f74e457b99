/*
 * Maps file extensions to a format code and an icon id through a static table indexed by code.
 * Codes 0 to 4 are book formats, FOLDER and ZIP are containers, and Dummy means the extension is
 * unknown. The static initializer fills the table before any lookup runs.
 */
package CaldeNor.ZXReader.ZXCommon;

import CaldeNor.ZXReader.ZXInterfaces.ZXIBookFileParser;

public abstract class ZXFileFormat extends ZXIBookFileParser.ZXBookFormat {
	public static final byte
			FOLDER = 5,
			ZIP = 6,
			Dummy = 7
	;
	
	/**
	 * Sized Dummy, so Dummy is one past the last valid index and can serve as the not-found
	 * result.
	 */
	private static ZXBookFormatsManagerData iData[] = new ZXBookFormatsManagerData[Dummy];
	
	public static boolean IsExtSupported(String aExt) {
		return GetType(aExt) != Dummy;
	}
	/**
	 * Matching is case-insensitive: "HTM" is lowercased and found at code 4. FOLDER has no
	 * extensions, so it never matches.
	 */
	public static byte GetType(String aExt) {
		aExt = aExt.toLowerCase();
		for (byte i = 0; i < iData.length; i++) {
			ZXBookFormatsManagerData d = iData[i];
			for (String ext : d.Exts)
				if (ext.equals(aExt))
					return i;
		}
		return Dummy;
	}
	public static String GetStrType(byte aType) {
		if (aType >= 0 && aType < FOLDER)
			return iData[aType].Exts[0];
		return "???";
	}
	
	/**
	 * Joins the extension lists of codes 0 to 4 in code order, giving eight entries.
	 */
	public static String[] BookExts() {
		int cnt = 0;
		for (int i = 0; i < FOLDER; i++) cnt += iData[i].Exts.length;
		String[] ret = new String[cnt];
		for (int i = 0, p = 0; i < FOLDER; i++) {
			System.arraycopy(iData[i].Exts, 0, ret, p, iData[i].Exts.length);
			p += iData[i].Exts.length;
		}
		return ret;
	}
	
	public static short IconID(byte aFormat) {
		// Codes at or past Dummy get the fallback icon 101.
		return aFormat < Dummy ? iData[aFormat].ImageID : 101;
	}
	
	static {
		iData[FOLDER] = new ZXBookFormatsManagerData();
		iData[FOLDER].ImageID = 13;
		iData[FOLDER].Exts = new String[]{};
		
		iData[ZIP] = new ZXBookFormatsManagerData();
		iData[ZIP].ImageID = 23;
		iData[ZIP].Exts = new String[]{"zip"};
		
		iData[0] = new ZXBookFormatsManagerData();
		iData[0].ImageID = 24;
		iData[0].Exts = new String[]{"txt"};
		
		iData[1] = new ZXBookFormatsManagerData();
		iData[1].ImageID = 25;
		iData[1].Exts = new String[]{"fb2"};
		
		iData[2] = new ZXBookFormatsManagerData();
		iData[2].ImageID = 26;
		iData[2].Exts = new String[]{"docx"};
		
		iData[3] = new ZXBookFormatsManagerData();
		iData[3].ImageID = 27;
		iData[3].Exts = new String[]{"epub"};
		
		iData[4] = new ZXBookFormatsManagerData();
		iData[4].ImageID = 28;
		iData[4].Exts = new String[]{"html", "htm", "shtml", "xhtml"};
	}
}
