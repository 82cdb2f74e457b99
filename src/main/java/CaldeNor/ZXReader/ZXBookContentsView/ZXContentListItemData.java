/*
 * Holds per-row state for the contents list: one parser contents item with its tree links, level,
 * open and current flags, and computed page and percent.
 */
package CaldeNor.ZXReader.ZXBookContentsView;

import CaldeNor.ZXReader.ZXInterfaces.ZXIBookFileParser;

import java.util.ArrayList;

class ZXContentListItemData
{
	public ZXIBookFileParser.ZXParserContentsItem Data;
	public boolean IsCurrent;
	//
	public ZXContentListItemData Parent;
	public ArrayList<ZXContentListItemData> SubItems;
	public boolean IsOpen;
	public byte Level;
	//
	public int Page;
	public float Percent;
}
