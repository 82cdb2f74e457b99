/*
 * A mutable wrapper around one parser contents item. It holds the tree links, display values and
 * the open and current flags used by the contents list.
 */
package ru.caldenor.zxreader.ZXBookContentsView;

import java.util.ArrayList;

import ru.caldenor.zxreader.ZXInterfaces.ZXIBookFileParser;

class ZXContentListItemData
{
    public ZXIBookFileParser.ZXParserContentsItem Data;
    public boolean IsOpen;
    public byte Level;
    public float Percent;
    public int Page;
    public ArrayList<ZXContentListItemData> SubItems;
    public ZXContentListItemData Parent;
    public boolean IsCurrent;
} /*ZXContentListItemData*/
