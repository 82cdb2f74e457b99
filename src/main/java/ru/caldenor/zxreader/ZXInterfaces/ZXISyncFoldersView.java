/*
 * Marker type that extends ZXIView2 without adding any members.
 */
package ru.caldenor.zxreader.ZXInterfaces;

public interface ZXISyncFoldersView extends ZXIView2
{
}
