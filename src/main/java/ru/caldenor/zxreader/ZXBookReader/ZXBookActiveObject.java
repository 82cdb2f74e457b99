/*
 * Holds one hit found under a tap: a display name and its token.
 */
package ru.caldenor.zxreader.ZXBookReader;

class ZXBookActiveObject
{
    public String Name;
    public ZXToken Token;

    public ZXBookActiveObject(String aName, ZXToken aToken)
    {
        Name = aName;
        Token = aToken;
    }
}
