/*
 * Defines a node of the config tree, named by a string resource id or a literal, with links to its
 * children and parent. Subclasses supply the leaf rows that ZXConfigAdapter lists.
 */
package ru.caldenor.zxreader.ZXConfigView;

import android.view.View;

import ru.caldenor.zxreader.ZXReader2.ZXApp;

abstract class ZXConfigLevel {
  public int NameID;
  public String NameStr;
  public boolean LeafAtBottom;
  public int Description;
  public ZXConfigLevel[] Children;
  public ZXConfigLevel Parent;
  
  public ZXConfigLevel() {
    // -1 marks "no resource id", which makes GetName and the adapter fall back to NameStr.
    NameID = -1;
    NameStr = null;
    Description = -1;
  }
  
  abstract public int LeafCount();
  abstract public View GetLeafView(int aIndex);
  
  public String GetName() {
    return NameID != -1 ? ZXApp.Strings().Get(NameID) : NameStr;
  }
}
