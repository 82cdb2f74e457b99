/*
 * Binds a section index, its string form built once, and the parser's section description; Clone
 * shares that description.
 */
package ru.caldenor.zxreader.ZXBookReader;

import ru.caldenor.zxreader.ZXInterfaces.ZXIBookFileParser;

class ZXSection {
  public final int Index;
  public final String IndexStr;
  public final ZXIBookFileParser.ZXLSDSection LSD;

  public ZXSection(int aIndex, ZXIBookFileParser.ZXLSDSection aSection) {
    Index = aIndex;
    IndexStr = String.valueOf(aIndex);
    LSD = aSection;
  }

  public ZXSection Clone() {
    ZXSection ret = new ZXSection(Index, LSD);
    return ret;
  }
}
