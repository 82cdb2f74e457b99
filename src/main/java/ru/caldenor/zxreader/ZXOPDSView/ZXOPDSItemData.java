/*
 * Stores one catalogue entry as a hashtable keyed by the small Byte constants below, and a key is
 * present only when the feed supplied that field. GetSafe returns "" instead of null for absent
 * fields, which callers rely on for length checks and appending.
 */
package ru.caldenor.zxreader.ZXOPDSView;

import java.util.Hashtable;

class ZXOPDSItemData
    extends Hashtable<Byte, String> {
  private static final long serialVersionUID = 1L;

  public static final Byte Title = (byte) 0;
  public static final Byte Description = (byte) 1;
  // subfolder
  public static final Byte URL_Sublevel = (byte) 2;
  public static final Byte URL_TXT = (byte) 3;
  public static final Byte URL_DOCX = (byte) 4;
  public static final Byte URL_EPUB = (byte) 5;
  public static final Byte URL_FB2 = (byte) 6;
  public static final Byte URL_Cover = (byte) 7;
  public static final Byte Author = (byte) 8;
  public static final Byte Genre = (byte) 9;
  public static final Byte URL_Sublevel_Title = (byte) 10;
  public static final Byte URL_HTML = (byte) 11;
  public static final Byte URL_UNSUPPORTED = (byte) 12;

  /**
   * Lets _Add and the item views treat a missing field as empty text.
   */
  public String GetSafe(Byte aKey) {
    String ret = this.get(aKey);
    if (ret == null) {
      ret = "";
    }
    return ret;
  }
}
