/*
 * Holds one loaded catalogue page: its name and URL, the entries split into folders and books, and
 * the search and next-page URLs found by ZXOPDSHandler, plus a stack of earlier page URLs.
 */
package ru.caldenor.zxreader.ZXOPDSView;

import java.util.ArrayList;

class ZXOPDSLevel {
  public String Name;
  public String URL;
  public ArrayList<ZXOPDSItemData> Folders = new ArrayList<ZXOPDSItemData>(7);
  public ArrayList<ZXOPDSItemData> Books = new ArrayList<ZXOPDSItemData>(7);
  public String URLSearch = null;
  public String URLSearchDescription = null;
  public String NextURL = null;
  public ArrayList<String> PrevUrls = new ArrayList<String>();

  /**
   * Returns the top of the previous-page stack, or null when it is empty.
   */
  public String PrevURL() {
    int cnt = PrevUrls.size();
    return (cnt == 0) ? null : PrevUrls.get(cnt - 1);
  }

}
