/*
 * View initialised with parser contents items, a selected item index and a scroll value.
 */
package ru.caldenor.zxreader.ZXInterfaces;

import java.util.ArrayList;

public interface ZXIBookContentsView extends ZXIView2
{
	void Init(ArrayList<ZXIBookFileParser.ZXParserContentsItem> aContents, int aSelectedContentsItemIndex, int aScroll);
}
