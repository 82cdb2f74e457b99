/*
 * One name record: offset, length, platform, encoding and text, starting at -1 and empty.
 */
package CaldeNor.ZXReader;

class ZXTTFNameData
{
  public int Offset = -1;
  public int Length = -1;
  public short Platform = -1;
  public short Encoding = -1;
  public String Val = "";
}
