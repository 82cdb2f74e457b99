/*
 * A named value that holds either a string or an int. IsString says which of Str and Num holds the
 * value.
 */
package ru.caldenor.zxreader.CommonClasses;

public class ZXHandlerPair
{
    public int Num;
    public String Str;
    public String Name;
    public boolean IsString;
    public ZXHandlerPair(String aName, String aData)
    {
        Name = aName;
        Str = aData;
        IsString = true;
    }
    public ZXHandlerPair(String aName, int aData)
    {
        Name = aName;
        Num = aData;
        IsString = false;
    }
}
