/*
 * Static registry of file formats. It maps extensions to a format byte, format bytes to icons and
 * names, and lists the book extensions. Indices 0 to 4 are book formats, FOLDER and ZIP follow,
 * and Dummy means "unknown".
 */
package ru.caldenor.zxreader.ZXCommon;

import ru.caldenor.zxreader.ZXInterfaces.ZXIBookFileParser;

public abstract class ZXFileFormat extends ZXIBookFileParser.ZXBookFormat
{
    public static final byte FOLDER = 5;
    public static final byte ZIP = 6;
    public static final byte Dummy = 7;

    /**
     * Seven slots cover indices 0 to 6. Dummy (7) is past the end and is never stored.
     */
    private static ZXBookFormatsManagerData iData[] = new ZXBookFormatsManagerData[7];
    
    static
    {
	iData[FOLDER] = new ZXBookFormatsManagerData();
	iData[FOLDER].ImageID = 13;
	iData[FOLDER].Exts = new String[0];
	iData[ZIP] = new ZXBookFormatsManagerData();
	iData[ZIP].ImageID = 23;
	iData[ZIP].Exts = new String[] {"zip"};
	iData[0] = new ZXBookFormatsManagerData();
	iData[0].ImageID = 24;
	iData[0].Exts = new String[] {"txt"};
	iData[1] = new ZXBookFormatsManagerData();
	iData[1].ImageID = 25;
	iData[1].Exts = new String[] {"fb2"};
	iData[2] = new ZXBookFormatsManagerData();
	iData[2].ImageID = 26;
	iData[2].Exts = new String[] {"docx"};
	iData[3] = new ZXBookFormatsManagerData();
	iData[3].ImageID = 27;
	iData[3].Exts = new String[] {"epub"};
	iData[4] = new ZXBookFormatsManagerData();
	iData[4].ImageID = 28;
	iData[4].Exts = new String[] {"html", "htm", "shtml", "xhtml"};
    }

    public static boolean IsExtSupported(String aExt)
    {
	return GetType(aExt) != Dummy;
    }

    public static byte GetType(String aExt)
    {
	// Matching ignores case, because the stored extensions are lowercase.
	String s = aExt.toLowerCase();

	// Searches every slot, including ZIP, so "zip" returns ZIP. FOLDER has no extensions and never
	// matches.
	for (byte i=0; i<iData.length; ++i)
	{
	    ZXBookFormatsManagerData d = iData[i];
	    for (String ext : d.Exts)
	    {
		if (ext.equals(s))
		    return i;
	    }
	}
	return Dummy;
    }

    public static String GetStrType(byte aType)
    {
        // Only the book formats 0 to 4 have a name. Any other value gives "???".
        return ((aType >= 0) && (aType < FOLDER)) ? iData[aType].Exts[0] : "???";
    }

    /**
     * Joins the extensions of the book formats only. Currently that is 1+1+1+1+4 = 8 strings.
     */
    public static String[] BookExts()
    {
	int cnt = 0;
	int i;
	for (i=0; i<FOLDER; ++i)
	    cnt += iData[i].Exts.length;
	String ret[] = new String[cnt];
	int p = 0;
	for (i=0; i<FOLDER; ++i)
	{
	    System.arraycopy(iData[i].Exts, 0, ret, p, iData[i].Exts.length);
	    p += iData[i].Exts.length;
	}
	return ret;
    }

    public static short IconID(byte aFormat)
    {
	// Every value below Dummy has a table entry. Dummy and above get icon 101.
	return aFormat < Dummy ? iData[aFormat].ImageID : (short)101;
    }
}
