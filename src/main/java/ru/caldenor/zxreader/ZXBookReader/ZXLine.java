/*
 * Lays out one line of a paragraph. Add appends tokens and tracks the line's first and last text
 * offsets; Finish then sets the line height, adjusts space widths for the style's alignment and
 * gives each token its position. HOffset and Offsets give horizontal indents from the paragraph
 * style, and NextLineY steps the vertical cursor to the next line. The first- and last-line checks
 * in Finish compare against the paragraph's Lines list, so they depend on where this line sits in
 * that list.
 */
package ru.caldenor.zxreader.ZXBookReader;

import java.util.ArrayList;

import ru.caldenor.zxreader.ZXReader2.ZXApp;

class ZXLine {
  public ArrayList<ZXToken> Tokens = new ArrayList<ZXToken>();

  /**
   * Offsets of the first and last text the line covers, inclusive; both stay -1 until the first
   * Add.
   */
  public int FirstOffset = -1;
  public int LastOffset = -1;

  public ZXParagraph Paragraph;
  /**
   * Set by Finish; the interval may be negative, which pulls the next line up over this one.
   */
  public short Height;
  public byte BetweenLinesInterval;

  public ZXLine(ZXParagraph aPar) {
    Paragraph = aPar;
  }

  /**
   * Size figure: the tokens' own sizes plus a fixed 15 for the line. ZXParagraph.Size sums these
   * values.
   */
  public int Size() {
    int ret = 0;
    for (ZXToken t : Tokens) {
      ret += t.Size();
    }
    ret += 15;
    return ret;
  }

  /**
   * Releases every token and drops the list, so the line cannot be measured or extended
   * afterwards.
   */
  public void Destructor() {
    for (ZXToken t : Tokens) {
      t.Destructor();
    }
    Tokens.clear();
    Tokens = null;
  }

  /**
   * With a negative interval this gives just Height.
   */
  public int HeightMax() {
    return Math.max(Height, Height + BetweenLinesInterval);
  }

  public boolean IsImage() {
    // Token type 1 is an image
    return Tokens.size() > 0 && Tokens.get(0).Type == 1;
  }

  /**
   * FirstOffset is fixed by the first token added and LastOffset follows the latest one, so tokens
   * are expected in text order.
   */
  public void Add(ZXToken aToken) {
    if (FirstOffset < 0) {
      FirstOffset = aToken.FirstOffset;
    }
    LastOffset = aToken.LastOffset;
    // A single leading space (type 4) is replaced by the next token
    if ((Tokens.size() == 1) && (Tokens.get(0).Type == 4)) {
      Tokens.set(0, aToken);
    } else {
      Tokens.add(aToken);
    }
  }

  public int Offsets() {
    return HOffset() + ZXApp.Config().StyleParagraphRightOffsetDPI(Paragraph.Style, true);
  }

  /**
   * Starts from the style's left offset. A text first line also gets the new-paragraph indent,
   * unless the style's alignment is 1 (centring in Finish) or the style is 6.
   */
  public int HOffset() {
    int ret = ZXApp.Config().StyleParagraphLeftOffsetDPI(Paragraph.Style, true);
    if (!IsImage()) {
      if (Paragraph.IsFirstLine(this) &&
          (ZXApp.Config().StyleAlignment(Paragraph.Style) != 1) &&
          (Paragraph.Style != 6)) {
        ret += ZXApp.Config().NewParagraphOffsetDPI(true);
      }
    }
    return ret;
  }

  /**
   * Top of the next line: y 100, Height 24 and interval 6 give 130.
   */
  public int NextLineY(int aCurrentY) {
    return Height + aCurrentY + BetweenLinesInterval;
  }

  /**
   * Runs after all tokens are added. It sets Height, BetweenLinesInterval and each token's
   * position relative to the line; ZXPageDrawer later offsets these by the viewport edge and the
   * line's y.
   */
  public void Finish(int aViewportWidth, int aSectionVLength) throws Exception {
    boolean isFirstInParagraph = Paragraph.IsFirstLine(this);
    boolean isLastInParagraph = Paragraph.IsLastLine(this);
    int offsetBefore;
    // Paragraph top and bottom spacing apply only on the first and last lines; image lines use
    // ImageMargin for both instead.
    if (isFirstInParagraph) {
      offsetBefore = ZXApp.Config().StyleParagraphTopOffsetDPI(Paragraph.Style, true);
    } else {
      offsetBefore = 0;
    }
    int offsetAfter;
    if (isLastInParagraph) {
      offsetAfter = ZXApp.Config().StyleParagraphBottomOffsetDPI(Paragraph.Style, true);
    } else {
      offsetAfter = 0;
    }
    if (IsImage()) {
      offsetBefore = ImageMargin;
      offsetAfter = ImageMargin;
    }
    if (IsFirstLineInSection()) {
      // Для первой строки секции не рисуем верхнего спейсера
      offsetBefore = 0;
    }
    // With -1 this check is skipped and the bottom spacing stays.
    if ((aSectionVLength != -1) && (LastOffset + 1 >= aSectionVLength)) {
      // Для последней строкии секции не рисуем нижнего спейсера
      offsetAfter = 0;
    }
    // Remove extra spaces
    {
      // Drops trailing space tokens from the end, but always keeps token 0 so the line keeps at
      // least one token.
      for (int i = Tokens.size() - 1; i >= 0; --i) {
        ZXToken t = Tokens.get(i);
        if (t.Type != 4) {
          break;
        }
        if (i == 0) {
          break;
        }
        t.Destructor();
        Tokens.remove(i);
      }
    }
    if (IsImage()) {
      ZXToken t = Tokens.get(0);
      // Centres the image horizontally: viewport 600 and image width 400 put it at x 100.
      Height = (short)(t.Rect.height() + offsetBefore);
      t.Pos((aViewportWidth - t.Rect.width()) / 2, offsetBefore);
    } else {
      int hoffset = HOffset();
      int viewportRight = aViewportWidth - ZXApp.Config().StyleParagraphRightOffsetDPI(Paragraph.Style, true);

      int notSpaceWidth = 0;
      int spaceWidth = 0;
      int spaceCount = 0;
      int maxAscent = 0;
      int maxDescent = 0;

      // Ищем максимальный BaseLine
      boolean isFirstDephys = false;
      boolean secondSpaceDontChangeWidth = false;
      // If token 0 of a paragraph's first line is text starting with a character in
      // ZXParagraphRenderer.AllDephys, the space after it is counted as non-space, and its width
      // is never changed later.
      for (int tokenIndex = 0; tokenIndex < Tokens.size(); tokenIndex++) {
        ZXToken t = Tokens.get(tokenIndex);
        if ((t.Type == 4) && !isFirstDephys) {
          spaceWidth += t.Width();
          spaceCount++;
        } else {
          notSpaceWidth += t.Width();
          if (!isFirstInParagraph || (tokenIndex != 0) || (t.Type != 2)) {
            isFirstDephys = false;
          } else {
            char ch = Paragraph.Text.Val[t.FirstSymbol];
            if (ZXParagraphRenderer.AllDephys.indexOf(ch) != -1) {
              isFirstDephys = true;
              secondSpaceDontChangeWidth = true;
            }
          }
        }
        maxAscent = Math.max(maxAscent, t.Font.AboveBaseline());
        maxDescent = Math.max(maxDescent, t.Font.UnderBaseline());
      }
      // The baseline sits maxDescent above the bottom, so offsetBefore stays above the tallest
      // ascent.
      Height = (short)(offsetBefore + maxAscent + maxDescent);
      int baseline = Height - maxDescent;
      byte alignment = ZXApp.Config().StyleAlignment(Paragraph.Style);
      // Последнюю строку выравниваем по левому краю
      if ((Paragraph.Style != 6) && (alignment == 2)) {
        if (Paragraph.IsLastLine(this)) {
          alignment = 0;
        }
      }
      // Если выравнивание по всей строке задано
      if (alignment == 2 && (spaceCount != 0)) {
        // Скомпенсируем всю строку через длину пробелов
        int remainFreeSpace = viewportRight - hoffset - notSpaceWidth;
        // Each counted space takes an equal share of what is left, and the last space absorbs the
        // rounding: 10 px over 3 spaces gives 3, 3 and 4.
        int remainSpaceCnt = spaceCount;
        for (int tokenIndex = 0; tokenIndex < Tokens.size(); tokenIndex++) {
          ZXToken t = Tokens.get(tokenIndex);
          if (t.Type == 4) {
            if (tokenIndex != 1 || !secondSpaceDontChangeWidth) {
              int curSpaceWidth = remainFreeSpace / remainSpaceCnt;
              t.Width(curSpaceWidth);
              remainFreeSpace -= curSpaceWidth;
              remainSpaceCnt--;
            }
          }
        }
      }
      // Если задано выравнивание не по всей строке, но как только надо выровнять остаток строки
      if (alignment != 2 && (spaceCount != 0)) {
        // Without justification, spaces narrower than the font's normal space are widened back
        // toward it. spaceWidth is updated so that the centring and right alignment below use the
        // new total.
        int remainFreeSpace = viewportRight - hoffset - notSpaceWidth - spaceWidth;
        if (remainFreeSpace != 0) {
          ArrayList<ZXToken> spaces = new ArrayList<ZXToken>(spaceCount);
          short[] stdWidths = new short[spaceCount];
          char[] spaceChar = new char[] { ' ' };
          for (int tokenIndex = 0; tokenIndex < Tokens.size(); tokenIndex++) {
            ZXToken t = Tokens.get(tokenIndex);
            if (t.Type == 4) {
              if (tokenIndex != 1 || !secondSpaceDontChangeWidth) {
                short stdWidth = (short)t.Font.TextWidth(spaceChar, 0, 1);
                if (stdWidth > t.Width()) {
                  stdWidths[spaces.size()] = stdWidth;
                  spaces.add(t);
                }
              }
            }
          }
          for (;;) {
            if (spaces.size() == 0) {
              // Увеличить ширину уже невозможно
              break;
            }
            if (remainFreeSpace == 0) {
              // Увеличивание закончено
              break;
            }
            if (remainFreeSpace <= spaces.size()) {
              // К каждому пробелу строки надо добавить только по одному пикселю остатка до конца
              spaceWidth += remainFreeSpace;
              for (ZXToken t : spaces) {
                t.Width(t.Width() + 1);
                if (--remainFreeSpace == 0) {
                  break;
                }
              }
              break;
            }
            // К каждому пробелу строки надо добавить по d пикселей
            int d = remainFreeSpace / spaces.size();
            // Iterates backward so that removals do not shift entries not yet visited; stdWidths
            // is shifted to match. Example: 7 px with deficits 2 and 5. The first pass adds 3 to
            // the second space and 2 to the first, which is then removed; the second pass adds the
            // remaining 2.
            for (int tokenIndex = spaces.size() - 1; tokenIndex >= 0; --tokenIndex) {
              ZXToken t = spaces.get(tokenIndex);
              int dt = Math.min(d, stdWidths[tokenIndex] - t.Width());
              t.Width(t.Width() + dt);
              if (stdWidths[tokenIndex] == t.Width()) {
                spaces.remove(tokenIndex);
                System.arraycopy(stdWidths, tokenIndex + 1, stdWidths, tokenIndex, spaces.size() - tokenIndex);
              }
              remainFreeSpace -= dt;
              spaceWidth += dt;
            }
          }
        }
      }
      if (alignment == 1) {
        // Центровка
        hoffset += (viewportRight - hoffset - notSpaceWidth - spaceWidth) / 2;
      }
      // Alignment 3 shifts the whole line right by all the free space.
      if (alignment == 3) {
        hoffset += (viewportRight - hoffset - notSpaceWidth - spaceWidth);
      }
      int x = hoffset;
      // Superscript fonts take the font's ascent as y instead of the baseline. Tokens with
      // property bit 0x800 are moved 2 down.
      for (ZXToken t : Tokens) {
        int y = baseline;
        if (t.Font.IsSup) {
           y = t.Font.AboveBaseline();
        }
        if ((t.Properties & 0x800) != 0) {
          y += 2;
        }
        t.Pos(x, y);
        x += t.Width();
      }
    }
    Height += offsetAfter;
    // Negative intervals are capped so that Height minus the overlap stays at least 4: Height 20
    // with -30 becomes -16.
    BetweenLinesInterval = ZXParagraph.BetweenLinesInterval[Paragraph.Style];
    if (BetweenLinesInterval < 0) {
      BetweenLinesInterval =  (byte) - Math.min(Height - 4, - BetweenLinesInterval);
    }
  }

  public boolean IsFirstLineInSection() {
    return FirstOffset == 0;
  }

  /**
   * Throws when the line has no tokens.
   */
  public String DebugText() {
    return new String(Paragraph.Text.Val, Tokens.get(0).FirstSymbol, Tokens.get(Tokens.size() - 1).LastSymbol - Tokens.get(0).FirstSymbol + 1);
  }

  /**
   * Space above and below an image line.
   */
  public static final int ImageMargin = 5;
}
