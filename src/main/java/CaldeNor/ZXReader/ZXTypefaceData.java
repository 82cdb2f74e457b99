/*
 * Pairs a Typeface with family, style and a LastAccess stamp starting at 0.
 */
package CaldeNor.ZXReader;

import android.graphics.Typeface;

class ZXTypefaceData
{
  public long LastAccess = 0;
  public int Style;
  public String Family;

  public Typeface Typeface;
 
}
