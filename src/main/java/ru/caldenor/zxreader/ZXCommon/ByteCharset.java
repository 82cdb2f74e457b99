/*
 * Defines a single-byte charset driven by a 256-entry style table, where the index is the byte
 * value and the entry is the decoded char. The decoder reads the table directly. The encoder
 * builds a reverse array from char to byte once, when it is constructed. Both hand their buffer
 * loops to helper objects, which call back isMappable and the map method for each unit.
 */
package ru.caldenor.zxreader.ZXCommon;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

abstract class ByteCharset extends Charset
{
    /**
     * Marks table entries that have no character. The decoder reports such bytes as unmappable,
     * and the encoder leaves them out of its reverse array.
     */
    protected static final char NONE = 0xfffd;

    protected final char lookupTable[];

    ByteCharset(String canonicalName, String[] aliases, char[] lookup_table)
    {
	super(canonicalName, aliases);
	lookupTable = lookup_table;
    }

    @Override
    public boolean contains(Charset cs)
    {
	// Claims to contain US_ASCII and any charset of exactly the same concrete subclass. Other
	// ByteCharset subclasses are not counted.
	return (cs instanceof US_ASCII) ||
	       (cs.getClass() == this.getClass());
    }

    char[] getLookupTable()
    {
	return lookupTable;
    }

    @Override
    public CharsetDecoder newDecoder()
    {
	return new Decoder(this);
    }

    @Override
    public CharsetEncoder newEncoder()
    {
	return new Encoder(this);
    }

    private static final class Encoder extends CharsetEncoder
    {
	private final ByteEncodeLoopHelper helper =
		new ByteEncodeLoopHelper()
	{
	    @Override
	    protected boolean isMappable(char c)
	    {
		return Encoder.this.canEncode(c);
	    }

	    @Override
	    protected byte mapToByte(char c)
	    {
		// Indexes the reverse array directly, so c must be below lookup.length, which is what
		// isMappable checks.
		return Encoder.this.lookup[c];
	    }
	};
	private final byte lookup[];

	Encoder(ByteCharset cs)
	{
	    // One byte per char, both on average and at most, because every mapping is one to one.
	    super(cs, 1.0f, 1.0f);

	    // Create the reverse lookup table
	    char lookup_table[] = cs.getLookupTable();
	    // The reverse array is sized by the largest mapped char below NONE. For example, if some
	    // index holds 0x0430, the array is at least 0x431 long.
	    int max = 0, i;

	    for (i = 0; i < lookup_table.length; i++)
	    {
		int c = lookup_table[i];
		if ((c > max) && (c < NONE))
		    max = c;
	    }

	    lookup = new byte[max+1];

	    for (i = 0; i < lookup_table.length; i++)
	    {
		int c = lookup_table[i];
		// Chars of 0 and NONE are skipped, so a 0 left in the array means "not encodable". With
		// the example above, lookup[0x430] becomes the byte of that table index.
		if ((c != 0) && (c < NONE))
		    lookup[c] = (byte)i;
	    }
	}

	@Override
	public boolean canEncode(char c)
	{
	    // Chars past the end of the reverse array are rejected. Char 0 is accepted separately,
	    // because its slot always holds 0.
	    return (((c < lookup.length) ? lookup[c] : 0) != 0) ||
		    (c == 0);
	}

	@Override
	public boolean canEncode(CharSequence cs)
	{
	    for (int i = 0; i < cs.length(); i++)
	    {
		if (!canEncode(cs.charAt(i)))
		    return false;
	    }

	    return true;
	}

	@Override
	protected CoderResult encodeLoop(CharBuffer in,
		                         ByteBuffer out)
	{
	    return helper.encodeLoop(in, out);
	}
    }

    private static final class Decoder extends CharsetDecoder
    {
	private final ByteDecodeLoopHelper helper =
		new ByteDecodeLoopHelper()
	{
	    @Override
	    protected boolean isMappable(byte b)
	    {
		// The mask turns the signed byte into an index from 0 to 255. For example, (byte)0xC1 is
		// -63 and masks to 193.
		return Decoder.this.lookup[b & 0xff] != NONE;
	    }

	    @Override
	    protected char mapToChar(byte b)
	    {
		return Decoder.this.lookup[b & 0xff];
	    }
	};
			
	private final char lookup[];

	Decoder(ByteCharset cs)
	{
	    super(cs, 1.0f, 1.0f);

	    lookup = cs.getLookupTable();
	}

	@Override
	protected CoderResult decodeLoop(ByteBuffer in,
		                         CharBuffer out)
	{
	    return helper.decodeLoop(in, out);
	}
    }
}
