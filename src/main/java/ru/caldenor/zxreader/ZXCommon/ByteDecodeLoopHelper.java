package ru.caldenor.zxreader.ZXCommon;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CoderResult;

/**
 * The decode loop of a single-byte charset: one byte gives one char.
 */
abstract class ByteDecodeLoopHelper
{
    protected abstract boolean isMappable(byte b);

    protected abstract char mapToChar(byte b);

    /**
     * On an error the input stays at the bad byte, as CharsetDecoder expects.
     */
    CoderResult decodeLoop(ByteBuffer in, CharBuffer out)
    {
	while (in.hasRemaining())
	{
	    byte b = in.get(in.position());
	    if (!isMappable(b))
		return CoderResult.unmappableForLength(1);
	    if (!out.hasRemaining())
		return CoderResult.OVERFLOW;
	    out.put(mapToChar(b));
	    in.position(in.position() + 1);
	}

	return CoderResult.UNDERFLOW;
    }
}
