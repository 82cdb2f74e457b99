/*
 * Pairs a note paragraph with its drawn height and a target value; the two-argument form takes the
 * height from the laid-out paragraph.
 */
package ru.caldenor.zxreader.ZXBookReader;

class ZXNote {

  public ZXParagraph Paragraph;
  public int Height;
  public int Target;

  public ZXNote(ZXParagraph aParagraph, int aHeight, int aTarget) {
    Paragraph = aParagraph;
    Height = aHeight;
    Target = aTarget;
  }

  public ZXNote(ZXParagraph aParagraph, int aTarget) {
    Paragraph = aParagraph;
    Height = Paragraph.Height();
    Target = aTarget;
  }

}
