/*
 * A named value holding either a string or an int; IsString says which field the constructor
 * filled.
 */
package CaldeNor.ZXReader.CommonClasses;

public class ZXHandlerPair
{
    public ZXHandlerPair(String aName, String aData) { Name=aName; Str=aData; IsString=true; }
    public ZXHandlerPair(String aName, int aData) { Name=aName; Num=aData; IsString=false; }

    public String Name;
    public int Num;
    public boolean IsString;
    public String Str;
}
