package ru.caldenor.zxreader.ZXCommon;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CoderResult;

/**
 * The encode loop of a single-byte charset: one char gives one byte.
 */
abstract class ByteEncodeLoopHelper
{
    protected abstract boolean isMappable(char c);

    protected abstract byte mapToByte(char c);

    /**
     * On an error the input stays at the bad char, as CharsetEncoder expects.
     */
    CoderResult encodeLoop(CharBuffer in, ByteBuffer out)
    {
	while (in.hasRemaining())
	{
	    char c = in.get(in.position());
	    if (!isMappable(c))
		return unmappable(c, in);
	    if (!out.hasRemaining())
		return CoderResult.OVERFLOW;
	    out.put(mapToByte(c));
	    in.position(in.position() + 1);
	}

	return CoderResult.UNDERFLOW;
    }

    private static CoderResult unmappable(char c, CharBuffer in)
    {
	if (Character.isHighSurrogate(c))
	{
	    // The pair may continue in the next chunk of input.
	    if (in.remaining() < 2)
		return CoderResult.UNDERFLOW;
	    if (Character.isLowSurrogate(in.get(in.position() + 1)))
		return CoderResult.unmappableForLength(2);
	    return CoderResult.malformedForLength(1);
	}
	if (Character.isLowSurrogate(c))
	    return CoderResult.malformedForLength(1);
	return CoderResult.unmappableForLength(1);
    }
}
