/*
 * Draws an info bar for the reader view. The left side shows reading progress: percent, book
 * pages, chapter pages and book metadata. The right side shows clock and battery-percent text, and
 * there is an optional progress strip with chapter marks. BatteryChanged, TimeChanged,
 * BookVisionChanged, BookClosed and ConfigChanged rebuild the cached strings iProgress and
 * iSystemParams, and Draw later paints those strings. Bits of InfobarContent decide which elements
 * appear, and bar positions 2 and 3 rotate the canvas so the bar runs along a side of the view.
 */
package ru.caldenor.zxreader.ZXInfobar;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

import ru.caldenor.zxreader.ZXFont;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookFileParser;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXInterfaces.ZXIInfobar;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXViewUtils;

public class ZXInfobar implements ZXIInfobar {
	public ZXInfobar() {
		// A null key list counts as every key changed, so this sets the font, position and cached
		// strings first. BookClosed then sets pages to -1, marking no book as open.
		ConfigChanged(null);
		BookClosed();
	}

	@Override
	public void BatteryChanged(int aPercent) {
		// The level is stored before the rebuild so the percent text uses it; the battery icon
		// fill reads the same field on the next Draw.
		iBatteryLevel = aPercent;
		_UpdateSystemParams();
	}
	
	@Override
	public void TimeChanged() {
		_UpdateSystemParams();
	}

	/**
	 * Rebuilds the text from scratch. Bit 8 adds the local time and bit 0x40 adds the battery
	 * percent, each with a leading space, so 9:05 and 87 give " 09:05 87%". The text is empty when
	 * neither bit is set.
	 */
	private void _UpdateSystemParams() {
		short content = ZXApp.Config().InfobarContent();
		iSystemParams = "";
		if ((content&8)!=0) {
			Date dt = new Date();
			final int hours = dt.getHours();
			final int minutes = dt.getMinutes();
			iSystemParams += " " + String.format("%02d:%02d", hours, minutes);
		}
		if ((content&0x40)!=0) {
			iSystemParams += " " + iBatteryLevel + "%";
		}
	}

	@Override
	public void BookClosed() {
		// Passing -1 pages makes _IsBookOpened false, so iProgress becomes empty and Draw skips
		// the progress strip.
		BookVisionChanged(null, null, null, -1, -1, -1, -1, null, -1, -1);
	}

	@Override
	public void BookVisionChanged(final String aTitle, final String aAuthor, final ArrayList<ZXIBookFileParser.ZXParserContentsItem> aContents, final int aLength, final int aPages, final int aCurPos, final int aCurPage, final String aChapter, final int aChapterCurPage, final int aChapterPages) {
		iTitle = aTitle;
		iAuthor = aAuthor;
		iContents = aContents;
		iLength = aLength;
		iPages = aPages;
		iReadingPos = aCurPos;
		iCurPage = aCurPage;
		iChapter = aChapter;
		iChapterCurPage = aChapterCurPage;
		iChapterPages = aChapterPages;
		
		_UpdateReadInfo();
	}

	/**
	 * Content bits used here: 2 is percent, 1 is book pages, 0x100 is chapter pages (only when the
	 * chapter page count is known) and 4 is metadata (only when InfobarBookMeta is non-zero).
	 */
	private void _UpdateReadInfo() {
		final short content = ZXApp.Config().InfobarContent();
		StringBuffer buf = new StringBuffer();
		if (_IsBookOpened()) {
			final byte meta = ZXApp.Config().InfobarBookMeta();
			
			final boolean needPercent = (content&2)!=0;
			final boolean needPages = (content&1)!=0;
			final boolean needChapterPages = (content&0x100)!=0 && iChapterPages!=-1;
			final boolean needBookInfo = (content&4)!=0 && meta!=0;
			// Brackets are dropped only when exactly one page counter shows and there is no
			// percent or metadata: "12/300". With percent added at position 500 of 2000 the text
			// becomes "25%(12/300)".
			final boolean onlyPages = !needPercent && !needBookInfo && needPages!=needChapterPages;

			if (needPercent) {
				// Percent is position*100/length, printed with at most two decimals; position 1 of
				// length 3 gives "33.33".
				buf.append(iPercentFormat.format(iReadingPos*((float)100/(float)iLength)));
				buf.append('%');
			}
			if (needPages) {
				if (!onlyPages)
					buf.append('(');
				buf.append(iCurPage);
				buf.append('/');
				buf.append(iPages);
				if (!onlyPages)
					buf.append(')');
			}
			if (needChapterPages) {
				if (!onlyPages)
					buf.append('(');
				buf.append(iChapterCurPage);
				buf.append('/');
				buf.append(iChapterPages);
				if (!onlyPages)
					buf.append(')');
			}
			
			if (needBookInfo) {
				String txt = "";
				// Mode 0 joins every enabled, non-blank field (bit 1 title, bit 2 author, bit 4
				// chapter) with " / ". Otherwise only the field chosen by iCurrentBookMeta shows,
				// and if it is empty the code falls back to title, then author, then chapter.
				if (ZXApp.Config().InfobarBookMetaChanging()==0) {
					if ((meta&1)!=0 && iTitle.trim().length()!=0)
						txt = iTitle.trim();
					if ((meta&2)!=0 && iAuthor.trim().length()!=0) {
						if (txt.length()!=0)
							txt += " / ";
						txt += iAuthor.trim();
					}
					if ((meta&4)!=0 && iChapter.trim().length()!=0) {
						if (txt.length()!=0)
							txt += " / ";
						txt += iChapter.trim();
					}	
				} else {
					if (iCurrentBookMeta==1) {
						txt = iTitle;
					} else if (iCurrentBookMeta==2) {
						txt = iAuthor;
					} else if (iCurrentBookMeta==4) {
						txt = iChapter;
					}
					if (txt.length()==0) {
						txt = iTitle;
						if (txt.length()==0) {
							txt = iAuthor;
							if (txt.length()==0)
								txt = iChapter;
						}
					}
				}
				
				// The space separates the metadata from any counters before it and is skipped when
				// it would lead.
				if (buf.length()!=0) {
					buf.append(' ');
				}
				buf.append(txt);
			}	
		}	
		iProgress = buf.toString();
	}

	private boolean _IsBookOpened() {
		return iPages!=-1;
	}

	@Override
	public int Height() {
		// Total height is the long-side margin plus the content, or zero when the bar is hidden.
		return ZXApp.Config().ShowInfobar() ? ZXApp.Config().InfobarLongSideMarginDPI(true) + _ContentHeight() : 0;
	}

	private int _ContentHeight() {
		int ret = 0;
		if (ZXApp.Config().ShowInfobar()) {
			final short content = ZXApp.Config().InfobarContent();
			// The strip height counts whenever bit 0x20 is set, even with no book open, so the
			// reserved height does not change when a book opens or closes.
			if ((content&0x20)!=0)
				ret += ZXApp.Config().InfobarProgressHeightDPI(true);
			ret += _TextsHeight();
		}
		return ret;
	}

	private int _TextsHeight() {
		int batteryHeight = 0;
		final short content = ZXApp.Config().InfobarContent();
		// any of the text elements is enabled
		int i = (content&335)!=0 ? iFont.Height() : 0;
		// The battery icon adds height only with bit 0x10. The row takes the taller of the text
		// and the icon, so the icon alone still reserves its own height.
		if ((content&0x10)!=0)
			batteryHeight = iBatteryHeight;
		return Math.max(i, batteryHeight);
	}

	@Override
	public void ConfigChanged(final ArrayList<Short> aKeys) {
		// Work happens only for a null list or one holding a key that affects the font, layout or
		// metadata.
		if (aKeys==null || aKeys.contains(ZXIConfigProvider.ZXCfgKey.InfobarBookMeta) || aKeys.contains(ZXIConfigProvider.ZXCfgKey.InfobarContent) || aKeys.contains(ZXIConfigProvider.ZXCfgKey.InfobarPos)
				|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.StyleBold) || aKeys.contains(ZXIConfigProvider.ZXCfgKey.StyleFontExtraWeight) || aKeys.contains(ZXIConfigProvider.ZXCfgKey.StyleFontName)
				|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.StyleFontSize) || aKeys.contains(ZXIConfigProvider.ZXCfgKey.StyleFontWidth) || aKeys.contains(ZXIConfigProvider.ZXCfgKey.StyleItalic)
				|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.CurrentStyleName)) {
			// Style index 10 is also the one Draw passes to StyleColor, so the font and colour
			// come from the same style.
			iFont = ZXViewUtils.Font(ZXApp.Config(), (byte) 10, false, false, false, false, false, false);
			byte pos = ZXApp.Config().InfobarPos();
			// With no reader view yet, portrait is assumed. Positions 4 and 5 become concrete ones
			// by orientation: portrait maps 4 to 1 and 5 to 0, landscape maps 4 to 3 and 5 to 2.
			boolean isportrait = ZXApp.ReaderView()==null ? true : ZXApp.ReaderView().IsPortrait(); 
			if (isportrait) {
				if (pos==4)
					pos = 1;
				if (pos==5)
					pos = 0;
			} else {
				if (pos==4)
					pos = 3;
				if (pos==5)
					pos = 2;
			}
			
			iPos = pos;
			// This must run before _UpdateReadInfo, because the single-field metadata text reads
			// iCurrentBookMeta.
			_CheckCurrentBookMeta();
			_UpdateReadInfo();
			_UpdateSystemParams();
		}
	}

	/**
	 * Moves iCurrentBookMeta to the first enabled field bit at or above its value, wrapping past 4
	 * to start again from title. With conf 6, current 3 becomes 4, and current 5 drops to 0 and
	 * then becomes 2.
	 */
	private void _CheckCurrentBookMeta() {
		final byte conf = ZXApp.Config().InfobarBookMeta();
		if (conf==0)
			iCurrentBookMeta = 0;
		else {
			do {
				if (iCurrentBookMeta<=1 && (conf&1)!=0)
					iCurrentBookMeta = 1;
				else
					if (iCurrentBookMeta<=2 && (conf&2)!=0)
						iCurrentBookMeta = 2;
					else
						if (iCurrentBookMeta<=4 && (conf&4)!=0)
							iCurrentBookMeta = 4;
						else
							iCurrentBookMeta = 0;
			} while (iCurrentBookMeta==0);
		}
	}

	@Override
	public void Draw(Canvas canvas) {
		if (ZXApp.Config().ShowInfobar()) {		
			final Paint p = ZXViewUtils.CreatePaint();
			iFont.SetToPaint(p,false);
			
			int leftMargin = ZXApp.Config().InfobarLeftMarginDPI(true);
			int leftMarginForProgress = leftMargin;
			int rightMargin = ZXApp.Config().InfobarRightMarginDPI(true) + 1;
			final View v = ZXApp.ReaderView().View();
			int hView = v.getHeight();
			int wView = v.getWidth();

			if (iPos==2 || iPos==3) {
				// Right or left
				canvas.translate(0, hView);
			    canvas.rotate(-90);
			    int t = hView;
			    hView = wView;
			    wView = t;
			    leftMarginForProgress++;
			}
			
			wView -= leftMargin + rightMargin;
			boolean isOnTop = iPos==2 || iPos==0; 
			
			int hFull = Height();
			int hContent = _ContentHeight();
			// Y is the top of the content. A top bar starts below the outer margin; a bottom bar
			// starts the full height above the edge. With margin 6, content 20 and view height
			// 800, that gives y=6 or y=780.
			int y = isOnTop ? hFull-hContent : hView - hFull;
			
			final int forecolor = ZXApp.Config().StyleColor((byte) 10);
			p.setColor(forecolor);
			
			final short content = ZXApp.Config().InfobarContent();
			
			boolean isBookOpened = _IsBookOpened();
			boolean progressShow = (content&0x20)!=0 && isBookOpened;
			
			// When the delimiter option is on, the strip lands between the text and the page:
			// after the text for a top bar, before it for a bottom bar.
			final boolean progressFirst = ZXApp.Config().InfobarProgressAsDelimiter() != isOnTop;
			
			p.setAntiAlias(false);
			if (progressFirst && progressShow) {
				_DrawProgress(canvas, p, wView, leftMarginForProgress, y);
				y+=ZXApp.Config().InfobarProgressHeightDPI(true);
			}
			
			int hTexts = _TextsHeight();
			// X starts at the right end of the usable width; each element is laid out leftward
			// from there.
			int x = leftMargin + wView - 1;
			if ((content&0x10)!=0) {
				x = _DrawBattery(canvas, p, x - 1, y, hTexts) - 1;
			}
			 
			p.setAntiAlias(true);

			int wSysParams = (int) Math.ceil(p.measureText(iSystemParams));
			// The system text is right-aligned, with one-pixel gaps, to the left of the battery
			// icon (or of the right edge).
			int xSysParams = x-1-wSysParams-1;
			
			if (iProgress.length()!=0) {
				canvas.save();
				// Clipping stops long progress text from running under the system text.
				canvas.clipRect(new Rect(leftMargin, y, xSysParams, y + hTexts));
				_DrawText(canvas, p, leftMargin, y, hTexts, iProgress);
				canvas.restore();
			}
			
			if (iSystemParams.length()!=0) {
				_DrawText(canvas, p, xSysParams, y, hTexts, iSystemParams);
			}
			
			p.setAntiAlias(false);
			y+=hTexts;
			
			if (!progressFirst && progressShow) {
				_DrawProgress(canvas, p, wView, leftMarginForProgress, y);
				y+=ZXApp.Config().InfobarProgressHeightDPI(true);
			}
			
			p.setAntiAlias(true);
		}
	}

	private void _DrawText(final Canvas canvas, final Paint p, int x, int top, int hTexts, final String aStr) {
		// Centres the font vertically in the row and converts the top to the baseline that
		// drawText expects.
		int y = top + (hTexts - iFont.Height())/2 + iFont.AboveBaseline();
		canvas.drawText(aStr, x, y, p);
	}

	/**
	 * Draws the icon leftward from the right edge, with the narrower nub on its left end, and
	 * returns the icon's left x so the caller can place text before it.
	 */
	private int _DrawBattery(final Canvas canvas, final Paint p, int right, int top, int hTexts) {
		p.setStyle(Paint.Style.FILL);		
		p.setStrokeWidth(0);
		int forecolor = ZXApp.Config().StyleColor((byte) 10);
		int i = top + (hTexts - iBatteryHeight)/2;
		int bottom = i + iBatteryHeight - 1;
		int left = right - iBatteryLength + 1;
		
		// Nub sizes follow the icon height: a height of 12 gives a nub 8 high and 4 long.
		int pimpaHeight = iBatteryHeight*2/3; 
		int topPimpa = i + (iBatteryHeight - pimpaHeight)/2;
		int bottomPimpa = topPimpa + pimpaHeight - 1;
		int pimpaLength = (int) (pimpaHeight * 0.5);
		
		p.setColor(forecolor);
		// pimpa
		canvas.drawLine(left, topPimpa, left, bottomPimpa+1, p);
		canvas.drawLine(left, topPimpa, left+pimpaLength, topPimpa, p);
		canvas.drawLine(left, bottomPimpa, left+pimpaLength, bottomPimpa, p);
		
		// box
		canvas.drawLine(right, i, right, bottom+1, p);
		canvas.drawLine(left+pimpaLength, i, right, i, p);
		canvas.drawLine(left+pimpaLength, bottom, right, bottom, p);
		canvas.drawLine(left+pimpaLength, i, left+pimpaLength, topPimpa+1, p);
		canvas.drawLine(left+pimpaLength, bottomPimpa, left+pimpaLength, bottom+1, p);
		
		// Fill grows from the right edge: length 24 at 50% fills from left+12 to right. Past the
		// box body the nub is filled as well.
		int fill = iBatteryLength*iBatteryLevel/100;
		canvas.drawRect(Math.max(pimpaLength, iBatteryLength-fill)+left, i, right, bottom, p);
		if (fill>iBatteryLength-pimpaLength) {
			final int leftInPimpa = iBatteryLength+left-fill;
			canvas.drawRect(leftInPimpa, topPimpa, leftInPimpa+pimpaLength, bottomPimpa, p);
		}
		return left;
	}

	private void _DrawProgress(final Canvas canvas, final Paint p, int aWidth, int x, int y) {
		p.setColor(Color.TRANSPARENT);
		p.setStyle(Paint.Style.FILL);		
		p.setStrokeWidth(0);
		final int h = ZXApp.Config().InfobarProgressHeightDPI(true);
		canvas.drawRect(x, y, aWidth, y + h, p);
		
		final int forecolor = ZXApp.Config().StyleColor((byte) 10);
		final int backcolor = ZXApp.Config().BookBackgroundColor();

		// The filled width is proportional to position: 300 px at 500 of 2000 gives 75.
		final int notFillBegin = (int) ((double)aWidth * ((double)iReadingPos / (double)iLength));
		p.setColor(forecolor);
		canvas.drawRect(x, y, x + notFillBegin, y + h, p);
		if ((ZXApp.Config().InfobarContent()&0x80)!=0 && iContents!=null) {
			_DrawPages(canvas, p, iContents, aWidth, x, y, h, forecolor, backcolor, notFillBegin);
		}
		
		p.setStrokeWidth(0);
		p.setColor(forecolor);
		canvas.drawLine(x, y+h-1, x+aWidth, y+h-1, p);
		canvas.drawLine(x, y, x+aWidth, y, p);
		canvas.drawLine(x, y, x, y + h, p);
		canvas.drawLine(x+aWidth, y, x+aWidth, y + h, p);
	}

	private void _DrawPages(final Canvas canvas, final Paint p, final ArrayList<ZXIBookFileParser.ZXParserContentsItem> aContents, int aWidth, int x, int y, int h, int forecolor, int backcolor,
							int notFillBegin) {
		
		// The gap height is a third of the inner height but at least 1: h=10 gives 2 and h=4 gives
		// 1. Marks are drawn above and below this centred gap.
		final int hHole = Math.max(1, Math.min((h-2)/3, h-4));
		final int yHole = y + (h - hHole)/2;
		
		final byte chapterMarkWidth = ZXApp.Config().InfobarProgressChaptersWidth();
		p.setStrokeWidth(chapterMarkWidth);
		for (final ZXIBookFileParser.ZXParserContentsItem f : aContents) {
			int pos = (int) ((double)aWidth * ((double)f.VOffset / (double)iLength));
			// Marks over the filled part use the background colour so they stay visible against
			// the fill.
			p.setColor(pos<notFillBegin ? backcolor : forecolor);
			canvas.drawLine(x+pos, y, x+pos, yHole, p);
			canvas.drawLine(x+pos, yHole+hHole, x+pos, y+h, p);
			// Nested contents items recurse, so sub-chapters also get marks at their own offsets.
			if (f.SubItems!=null && f.SubItems.size()!=0)
				_DrawPages(canvas, p, f.SubItems, aWidth, x, y, h, forecolor, backcolor, notFillBegin);
		}
	}

	@Override
	public byte Pos() {
		return iPos;
	}

	@Override
	public void NextBookMeta() {
		// Steps past the current field; _CheckCurrentBookMeta then moves to the next enabled one,
		// wrapping to the first.
		iCurrentBookMeta++;
		_CheckCurrentBookMeta();
		_UpdateReadInfo();
	}

	private ZXFont iFont;
	private byte iPos;
	/**
	 * The icon size comes from screen density: 320 dpi gives length 38 and height 16.
	 */
	private int iBatteryLength = (int) (ZXApp.System().DPI() * 0.12);
	private int iBatteryHeight = (int) (iBatteryLength / 2.3);
	private DecimalFormat iPercentFormat = new DecimalFormat("#.##");
	private int iPages;
	/**
	 * -1 means unknown; BookClosed in the constructor also sets pages and the chapter page count
	 * to -1.
	 */
	private int iReadingPos = -1;
	private int iCurPage = -1;
	private int iChapterCurPage = -1;
	private int iLength = -1;
	private String iTitle = "";
	private String iAuthor = "";
	private String iChapter = "";
	private String iProgress = "";
	private String iSystemParams = "";
	private ArrayList<ZXIBookFileParser.ZXParserContentsItem> iContents;
	/**
	 * 0 means no field is chosen; otherwise the value is one metadata bit: 1 title, 2 author, 4
	 * chapter.
	 */
	private byte iCurrentBookMeta = 0;
	private int iChapterPages;
	private int iBatteryLevel = 0;
}
