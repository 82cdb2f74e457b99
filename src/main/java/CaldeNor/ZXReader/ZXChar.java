/*
 * Holds one char in a public mutable field, so every holder of the instance sees changes.
 */
package CaldeNor.ZXReader;

class ZXChar
{
	public char Val;
	public ZXChar(char aVal)
	{
		Val = aVal;
	}
}
