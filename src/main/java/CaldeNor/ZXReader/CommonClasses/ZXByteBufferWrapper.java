package CaldeNor.ZXReader.CommonClasses;

/**
 * Byte array plus a count of valid bytes. Length is 0 after CreateMax, and the caller sets it once
 * the array is filled.
 */
public class ZXByteBufferWrapper
{
	public ZXByteBufferWrapper() { }

	public ZXByteBufferWrapper(int aMaxLength) { CreateMax(aMaxLength); }
	public void CreateMax(int aMaxLength) { Buffer = new byte[aMaxLength]; Length = 0; }
	public void Destructor() { Buffer = null; }
	
	public byte[] Buffer;	// буфер будет отдаваться в NDK - поэтому производим byte[] сразу
	public int Length;
}
