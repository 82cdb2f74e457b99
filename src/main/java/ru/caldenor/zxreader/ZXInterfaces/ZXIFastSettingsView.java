/*
 * Extension of ZXIView2 that adds no members of its own.
 */
package ru.caldenor.zxreader.ZXInterfaces;

public interface ZXIFastSettingsView extends ZXIView2
{
}
