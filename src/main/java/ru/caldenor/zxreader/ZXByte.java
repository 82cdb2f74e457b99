/*
 * Holds one byte in a public mutable field, so holders share updates.
 */
package ru.caldenor.zxreader;

class ZXByte
{
  public byte Val;

  public ZXByte(byte aVal)
  {
    Val = aVal;
  }
}
