package ru.caldenor.zxreader.ZXCommon;

/**
 * 7-bit ASCII. Every single-byte charset of this package contains it.
 */
class US_ASCII extends ByteCharset
{
    private static final char[] lookup = new char[256];

    static
    {
	for (int i = 0; i < 256; i++)
	    lookup[i] = i < 0x80 ? (char)i : NONE;
    }

    US_ASCII()
    {
	super("US-ASCII", new String[] { "ASCII", "ISO646-US" }, lookup);
    }
}
