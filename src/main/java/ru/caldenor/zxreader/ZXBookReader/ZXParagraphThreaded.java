/*
 * Stores a paragraph together with the parser, section, viewport size and offset it was produced
 * for, or the exception raised. Clear sets every key to null or -1, so IsValid fails until they
 * are filled. IsValid needs the same parser instance, section and size, and aOffset inside the
 * paragraph's inclusive range.
 */
package ru.caldenor.zxreader.ZXBookReader;

import ru.caldenor.zxreader.ZXCommon.ZXSize;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookFileParser;

class ZXParagraphThreaded {
  public ZXSize Size = new ZXSize();
  public ZXParagraph Paragraph;
  public int SectionIndex;
  public int Offset;
  public ZXIBookFileParser Adapter;
  public Exception Exception;

  ZXParagraphThreaded() {
    Clear();
  }

  public void Clear() {
    Paragraph = null;
    Exception = null;
    Adapter = null;
    SectionIndex = -1;
    Offset = -1;
    Size.Width = -1;
    Size.Height = -1;
  }

  public boolean IsValid(ZXIBookFileParser aAdapter, int aSectionIndex, ZXSize aSize, int aOffset) {
    return Adapter == aAdapter  &&
        SectionIndex == aSectionIndex &&
        Size.Width == aSize.Width &&
        Size.Height == aSize.Height &&
        Paragraph != null &&
        Paragraph.FirstOffset <= aOffset &&
        aOffset <= Paragraph.LastOffset;
  }
}
