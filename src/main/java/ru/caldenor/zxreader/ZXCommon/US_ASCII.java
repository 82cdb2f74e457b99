package ru.caldenor.zxreader.ZXCommon;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

/**
 * 7-bit ASCII. Every single-byte charset of this package contains it.
 */
class US_ASCII extends Charset
{
    US_ASCII()
    {
	super("US-ASCII", new String[] { "ASCII", "ISO646-US" });
    }

    @Override
    public boolean contains(Charset cs)
    {
	return cs instanceof US_ASCII;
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
	private final ByteEncodeLoopHelper helper = new ByteEncodeLoopHelper()
	{
	    @Override
	    protected boolean isMappable(char c)
	    {
		return c < 0x80;
	    }

	    @Override
	    protected byte mapToByte(char c)
	    {
		return (byte)c;
	    }
	};

	Encoder(Charset cs)
	{
	    super(cs, 1.0f, 1.0f);
	}

	@Override
	public boolean canEncode(char c)
	{
	    return c < 0x80;
	}

	@Override
	protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out)
	{
	    return helper.encodeLoop(in, out);
	}
    }

    private static final class Decoder extends CharsetDecoder
    {
	private final ByteDecodeLoopHelper helper = new ByteDecodeLoopHelper()
	{
	    @Override
	    protected boolean isMappable(byte b)
	    {
		return b >= 0;
	    }

	    @Override
	    protected char mapToChar(byte b)
	    {
		return (char)b;
	    }
	};

	Decoder(Charset cs)
	{
	    super(cs, 1.0f, 1.0f);
	}

	@Override
	protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out)
	{
	    return helper.decodeLoop(in, out);
	}
    }
}
