/*
 * Holds, for one book format, the icon image ID and the file extensions that select it.
 */
package ru.caldenor.zxreader.ZXCommon;

@SuppressWarnings("checkstyle:VisibilityModifier")
class ZXBookFormatsManagerData
{
    public short ImageID;
    public String Exts[];
}
