/*
 * Font file entry; Equals matches family and style, ignoring Filename.
 */
package CaldeNor.ZXReader;

class ZXTTFData 
{ 
  public String Filename;
  public String Family;
  public byte Style = 0;
  
  public boolean Equals(ZXTTFData d)
  {
    return d.Family.equals(Family) && d.Style == Style;
  }
 
}
