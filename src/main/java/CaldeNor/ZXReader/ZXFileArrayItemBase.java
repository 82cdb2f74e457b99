package CaldeNor.ZXReader;

/*
 * Abstract file array item, serialized
 * with SizeOf, ToByteArray and FromByteArray methods
 */
abstract class ZXFileArrayItemBase {
	
	
	public abstract int SizeOf();
	
	public abstract void ToByteArray(byte[] aBuf, int avOffset);
	
	public abstract void FromByteArray(byte[] aBuf, int avOffset);
	
	/**
	 * Factory counterpart of FromByteArray that returns a new item built from the bytes at
	 * avOffset.
	 */
	public abstract ZXFileArrayItemBase Create(byte[] aBuf, int avOffset);
	
}
