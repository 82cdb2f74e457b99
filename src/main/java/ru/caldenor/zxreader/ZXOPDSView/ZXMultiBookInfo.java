/*
 * Plain holder for a book's URL, name and subdirectory strings.
 */
package ru.caldenor.zxreader.ZXOPDSView;

class ZXMultiBookInfo
{
  public String URL;
  public String Name;
  public String SubDir;
}
