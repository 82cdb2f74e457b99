/*
 * A byte array of fixed capacity with a separate count of valid bytes. CreateMax allocates a new
 * array and resets Length to 0.
 */
package ru.caldenor.zxreader.CommonClasses;

public class ZXByteBufferWrapper
{
    public byte[] Buffer;
    public int Length;

    public ZXByteBufferWrapper(){}
    public ZXByteBufferWrapper(int aMaxLength) { CreateMax(aMaxLength); }
    public void CreateMax(int aMaxLength)
    {
        Buffer = new byte[aMaxLength];
        Length = 0;
    }
    public void Destructor()
    {
        Buffer = null;
    }
}
