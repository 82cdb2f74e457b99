/*
 * Keeps a note's text with the time it was last accessed.
 */
package ru.caldenor.zxreader.ZXBookReader;

class ZXNoteText {
  public String Text;
  public long LastAccess;
}
