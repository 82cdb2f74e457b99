/*
 * Builds a selection from a Begin range and an optional End. Selection() returns null when both
 * are unset, Begin's range when only Begin is set, and otherwise the span from the smaller First
 * to the larger Last. End without Begin throws.
 */
package ru.caldenor.zxreader.ZXBookReader;

import ru.caldenor.zxreader.ZXCommon.ZXRange;

class ZXSelectData {
  public ZXRange Begin;
  public ZXRange End;

  public ZXSelectData() {}

  public ZXRange Selection() {
    ZXRange ret;
    if (Begin == null && End == null) {
      ret = null;
    } else {
      ret = new ZXRange();
      if (End == null) {
        ret.First = Begin.First;
        ret.Last = Begin.Last;
      } else {
        ret.First = Math.min(Begin.First, End.First);
        ret.Last = Math.max(Begin.Last, End.Last);
      }
    }
    return ret;
  }

  public ZXSelectData Clone() {
    ZXSelectData ret = new ZXSelectData();
    ret.Begin = Begin != null ? Begin.Clone() : null;
    ret.End = End != null ? End.Clone() : null;
    return ret;
  }
}
