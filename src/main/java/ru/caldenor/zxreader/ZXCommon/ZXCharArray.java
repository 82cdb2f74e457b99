/*
 * Fixed-capacity char buffer. Val is the storage and Length counts the chars in use from index 0.
 * Reads and the string helpers only look at the first Length chars.
 */
package ru.caldenor.zxreader.ZXCommon;

@SuppressWarnings("checkstyle:VisibilityModifier")
public class ZXCharArray
{
    public char Val[];
    public int  Length;

    public ZXCharArray()
    {
	Val = null;
	Length = 0;
    }

    /**
     * The capacity is fixed here, and Add never grows the array.
     */
    public ZXCharArray(int aMaxLength)
    {
	Val = new char[aMaxLength];
	Length = 0;
    }

    public ZXCharArray(char aArray[], int aLength)
    {
	Val = aArray;
	Length = aLength;
    }

    /**
     * Takes over the whole array, so every slot counts as used.
     */
    public void Val(char aArray[])
    {
	Val = aArray;
	Length = aArray.length;
    }

    public char At(int aIndex)
    throws ArrayIndexOutOfBoundsException
    {
	    // Bounds are checked against Length, not capacity, so slots that are allocated but unused
	    // are rejected.
	    if ((aIndex < 0) || (aIndex >= Length))
		    throw new ArrayIndexOutOfBoundsException();
	    else
		    return Val[aIndex];
    }

    public void At(int aIndex, char aCh)
    throws ArrayIndexOutOfBoundsException
    {
	    if ((aIndex < 0) || (aIndex >= Length))
		    throw new ArrayIndexOutOfBoundsException();
	    else
		    Val[aIndex] = aCh;
    }

    /**
     * Copies from aFirst up to Length. For example, with Length 5 and aFirst 2 it returns 3 chars.
     */
    public char[] SubArray(int aFirst)
    {
	char ret[] = new char[Length - aFirst];
	System.arraycopy(Val, aFirst, ret, 0, ret.length);
	return ret;
    }

    public String ToString()
    {
	return new String(Val, 0, Length);
    }

    public String Mid(int aStart, int aLength)
    {
	    return new String(Val, aStart, aLength);
    }

    public String Mid(int aStart)
    {
	    return new String(Val, aStart, Length - aStart);
    }
    
    public void Add(char ch)
    {
	    // A full buffer drops ch silently; no error is raised.
	    if (Val.length != Length)
	    {
		    Val[Length] = ch;
		    ++Length;
	    }
    }
    
    public void Destructor()
    {
	    // Releases the array but leaves Length unchanged.
	    Val = null;
    }
}
