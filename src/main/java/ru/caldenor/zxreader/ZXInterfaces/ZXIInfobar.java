/*
 * Declares the information bar. It receives book, time, battery and config events, draws itself on
 * a Canvas, and reports its Height and a byte Pos.
 */
package ru.caldenor.zxreader.ZXInterfaces;

import android.graphics.Canvas;

import java.util.ArrayList;

public interface ZXIInfobar
{
	public void BookClosed();
	public void Draw(Canvas aCanvas);
	public int Height();
	public byte Pos();
	public void NextBookMeta();
	public void BookVisionChanged(String bookContentsTitle, String bookTitle, ArrayList<ZXIBookFileParser.ZXParserContentsItem> bookContentsItems, int bookContentsCurPos,
			int bookContentsItemsCount, int bookTotalPos, int bookTotalCount, String charsetName, int curFontSizeInPixels, int curLineSpacingInPixels);
	public void TimeChanged();
	public void BatteryChanged(int level);
	public void ConfigChanged(ArrayList<Short> aIDs);
}
