/*
 * One listed entry of a folder; AbsolutePath builds the full path, ending directories with a
 * slash, or with two for zip archives.
 */
package CaldeNor.ZXReader.CommonClasses;

public class ZXFileInfo
{
    public String Path;
    public String Name;
    public boolean IsDir;
    public int Size;

    public String AbsolutePath()
    {
        // акккуратно - вытаскиваем содержимое zip, если путь вида /absoluteDevicePath.zip
        String ret = Path + Name;
        if (IsDir)
        {
            // The check ignores case: Books.ZIP as a directory ends in Books.ZIP//.
            if (Name.toLowerCase().endsWith(".zip"))
                ret += "//";
            else
                ret += "/";
        }

        return ret;
    }
}
