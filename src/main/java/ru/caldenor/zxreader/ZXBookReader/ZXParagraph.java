/*
 * Holds one paragraph's text, its offset range and the lines laid out from it, with lookups that
 * walk Lines in order. BetweenLinesInterval is a shared per-style table that ConfigChanged fills
 * and ZXLine.Finish reads.
 */
package ru.caldenor.zxreader.ZXBookReader;

import java.util.ArrayList;

import ru.caldenor.zxreader.ZXCommon.ZXCharArray;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookFileParser;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

class ZXParagraph {
  public ArrayList<ZXLine> Lines = new ArrayList<ZXLine>();
  public ZXCharArray Text = new ZXCharArray();
  public int FirstOffset;
  public int LastOffset;
  public byte[] SymbolTypes;
  public byte Type;
  public byte Style = 15;
  public byte Properties = 1;
  public long LastAccess = System.currentTimeMillis();

  public static byte[] BetweenLinesInterval = new byte[15];

  private int iSize = -1;

  /**
   * LastOffset is inclusive: offset 100 with length 10 gives 109. Style becomes the first style of
   * symbol 0, or 0 if there is none.
   */
  public ZXParagraph(byte aType, int aVOffset, int aVLength, int aViewportWidth) {
    Text.Val = new char[aVLength];
    Type = aType;
    FirstOffset = aVOffset;
    LastOffset = aVOffset + aVLength - 1;
    byte[] styles = ZXToken.GetStyles(this, 0);
    Style = styles != null && styles.length != 0 ? styles[0] : 0;
  }

  public static void ConfigChanged() {
    for (byte i = 0; i < 15; ++i) {
      BetweenLinesInterval[i] = (byte) ZXApp.Config().StyleParagraphBetweenLinesIntervalDPI(i, true);
    }
  }

  /**
   * Computed on the first call and cached in iSize, so line changes made later are not counted.
   * Each text character counts 2.
   */
  public int Size() {
    if (iSize == -1) {
      iSize = 0;
      for (ZXLine line : Lines) {
        iSize += line.Size();
      }
      iSize += Text.Val.length * 2 + 11;
    }
    return iSize;
  }

  public ZXParagraph(ZXIBookFileParser.ZXLSDParagraph lsdPar, int aViewportWidth) {
    this(lsdPar.Type, lsdPar.VOffset, lsdPar.VLength, aViewportWidth);
    Properties = lsdPar.Properties;
  }

  /**
   * Returns the first line whose inclusive range holds aOffset, or null.
   */
  public ZXLine FindLine(int aOffset) {
    for (ZXLine line : Lines) {
      if (aOffset >= line.FirstOffset && aOffset <= line.LastOffset)
        return line;
    }
    return null;
  }

  public ZXLine NextLine(ZXLine aLine) {
    boolean ret = false;
    for (ZXLine line : Lines) {
      if (ret)
        return line;
      if (line == aLine) {
        ret = true;
      }
    }
    return null;
  }

  /**
   * Returns null for the first line, and the last line when aLine is not in the list.
   */
  public ZXLine PrevLine(ZXLine aLine) {
    ZXLine ret = null;
    for (ZXLine line : Lines) {
      if (line == aLine)
        break;
      ret = line;
    }
    return ret;
  }

  /**
   * An empty list counts as a first line.
   */
  public boolean IsFirstLine(ZXLine aLine) {
    return Lines.size() == 0 || Lines.get(0) == aLine;
  }

  public boolean IsLastLine(ZXLine aLine) {
    return Lines.get(Lines.size() - 1) == aLine;
  }

  /**
   * Adds the intervals between lines but not the last line's. Throws when there are no lines.
   */
  public int Height() {
    int h = 0;
    ZXLine lastLine = Lines.get(Lines.size() - 1);
    for (ZXLine line : Lines) {
      h += line.Height;
      if (line != lastLine) {
        h += line.BetweenLinesInterval;
      }
    }
    return h;
  }
}
