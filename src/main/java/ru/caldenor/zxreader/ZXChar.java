/*
 * Holds one char in a public mutable field, so holders share updates.
 */
package ru.caldenor.zxreader;

class ZXChar
{
  public char Val;

  public ZXChar(char aVal)
  {
    Val = aVal;
  }
}
