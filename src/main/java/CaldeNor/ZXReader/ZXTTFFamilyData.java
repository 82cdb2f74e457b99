/*
 * Holds a font family's file names for four styles. Each getter falls back to the other styles in
 * its own order when its file is unset, so it returns null only if all four are null.
 */
package CaldeNor.ZXReader;

public class ZXTTFFamilyData
{
  private String iRegularFilename = null;
  private String iBoldFilename;
  private String iItalicFilename;
  private String iBoldItalicFilename;
  
  public String RegularFilename() 
  {
    String ret = iRegularFilename;
    // Regular falls back to bold, then italic, then bold-italic.
    if(ret==null){if((ret=iBoldFilename)==null){if((ret=iItalicFilename)==null){ret = iBoldItalicFilename;}}}
    return ret;
  }
  public void RegularFilename(String aVal) {iRegularFilename = aVal;}
  
  public String BoldFilename() 
  {
    String ret = iBoldFilename;
    // Bold falls back to regular, then bold-italic, then italic.
    if(ret==null){if((ret=iRegularFilename)==null){if((ret=iBoldItalicFilename)==null){ret = iItalicFilename;}}}
    return ret;
  }
  public void BoldFilename(String aVal) {iBoldFilename = aVal;}

  public String ItalicFilename() 
  {
    String ret = iItalicFilename;
    // Italic falls back to regular, then bold-italic, then bold.
    if(ret==null){if((ret=iRegularFilename)==null){if((ret=iBoldItalicFilename)==null){ret = iBoldFilename;}}}
    return ret;
  }
  public void ItalicFilename(String aVal) {iItalicFilename = aVal;}
  
  public String BoldItalicFilename() 
  {
    String ret = iBoldItalicFilename;
    // Bold-italic falls back to italic, then bold, then regular.
    if(ret==null){if((ret=iItalicFilename)==null){if((ret=iBoldFilename)==null){ret = iRegularFilename;}}}
    return ret;
     }
  public void BoldItalicFilename(String aVal) {iBoldItalicFilename = aVal;}
  
}
