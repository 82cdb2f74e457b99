/*
 * Callback reporting a checked-state change for one OPDS item.
 */
package ru.caldenor.zxreader.ZXOPDSView;

interface ZXIOpdsItemCheckChanged
{
  void Changed(boolean aChecked, ZXOPDSItemData aItem);    
}
