/*
 * Describes one page: its visible zone, its paragraphs and its section (-1 when unset). Clone
 * copies the paragraph list but shares the paragraphs. IsEqu compares only the first visible line
 * (by identity), its vertical offset and the last visible line.
 */
package ru.caldenor.zxreader.ZXBookReader;

import java.util.ArrayList;

class ZXPage {
  public ZXVisibleZone VisibleZone = new ZXVisibleZone();
  public ArrayList<ZXParagraph> Paragraphs = new ArrayList<ZXParagraph>();
  public int Section = -1;

  public void Clear() {
    Paragraphs.clear();
    VisibleZone.Clear();
    Section = -1;
  }

  public ZXPage Clone() {
    ZXPage ret = new ZXPage();
    ret.VisibleZone = VisibleZone.Clone();
    ret.Paragraphs = new ArrayList<ZXParagraph>(Paragraphs);
    ret.Section = Section;
    return ret;
  }

  public boolean IsEqu(ZXPage aPage) {
    return VisibleZone.FirstVisible.Line == aPage.VisibleZone.FirstVisible.Line &&
        VisibleZone.FirstVisible.VertOffset == aPage.VisibleZone.FirstVisible.VertOffset &&
        VisibleZone.LastVisibleLine == aPage.VisibleZone.LastVisibleLine;
  }
}
