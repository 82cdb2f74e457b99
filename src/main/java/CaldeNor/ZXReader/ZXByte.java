/*
 * Holds one byte in a public mutable field, so every holder of the instance sees changes.
 */
package CaldeNor.ZXReader;

class ZXByte
{
	public byte Val;
	public ZXByte(byte aVal)
	{
		Val = aVal;
	}
}
