/*
 * Renders a reader's info strip with book progress text, clock and battery text, a battery glyph
 * and a progress bar with chapter ticks, laid along one edge of the reader view. Book state
 * arrives through BookVisionChanged or BookClosed, and battery or time through BatteryChanged or
 * TimeChanged. Each of these rebuilds a cached string (iProgress, iSystemParams), so Draw only
 * measures and paints. ConfigChanged creates iFont, resolves the edge into iPos and rebuilds both
 * strings; the constructor calls it first, so Draw and _TextsHeight always have a font. Height
 * uses the same content bits as Draw to report the space the strip takes.
 */
package CaldeNor.ZXReader.ZXInfobar;

import CaldeNor.ZXReader.ZXFont;
import CaldeNor.ZXReader.ZXInterfaces.ZXIBookFileParser;
import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider;
import CaldeNor.ZXReader.ZXInterfaces.ZXIInfobar;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXViewUtils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

public class ZXInfobar implements ZXIInfobar {
	/**
	 * Battery glyph length is 0.12 inch in pixels; at 320 DPI that is 38 px, and the height is 38
	 * / 2.3 = 16 px.
	 */
	private int iBatteryLength = (int) (ZXApp.System().DPI() * 0.12);
	private int iBatteryHeight = (int) (iBatteryLength / 2.3);
	/**
	 * Resolved edge: 0 and 2 count as top in Draw, and 2 and 3 draw rotated; ConfigChanged never
	 * stores 4 or 5.
	 */
	private byte iPos;
	private ZXFont iFont;
	private DecimalFormat iPercentFormat = new DecimalFormat("#.##");
	/**
	 * A value of -1 in these counters marks that no book is open, but only iPages is tested by
	 * _IsBookOpened.
	 */
	private int iReadingPos = -1;
	private int iPages;
	private int iChapterPages;
	private int iCurPage = -1;
	private int iChapterCurPage = -1;
	private int iLength = -1;
	private ArrayList<ZXIBookFileParser.ZXParserContentsItem> iContents;
	private String iTitle = "";
	private String iAuthor = "";
	private String iChapter = "";
	private String iProgress = "";
	private String iSystemParams = "";
	/**
	 * The one meta bit (1 title, 2 author, 4 chapter) shown when meta cycling is on, or 0 when no
	 * meta is enabled.
	 */
	private byte iCurrentBookMeta = 0;
	private int iBatteryLevel = 0;

	public ZXInfobar() {
		// ConfigChanged must come first because it builds iFont and iPos; BookClosed then sets
		// iPages to -1 so no progress text is shown.
		this.ConfigChanged(null);
		this.BookClosed();
	}
	
	public void BatteryChanged(int level) {
		iBatteryLevel = level;
		this._UpdateSystemParams();
	}

	public void TimeChanged() {
		this._UpdateSystemParams();
	}
	
	/**
	 * Rebuilt from scratch, with a leading space before each part; for example, the clock at 9:05
	 * plus 80% battery gives " 09:05 80%".
	 */
	private void _UpdateSystemParams() {
		short content = ZXApp.Config().InfobarContent();
		
		iSystemParams = "";
		if ((content & 0x08) != 0) {
			Date dt = new Date();
			int hours = dt.getHours();
			int minutes = dt.getMinutes();
			iSystemParams += " " + String.format("%02d:%02d", hours, minutes);
		}
		if ((content & 0x40) != 0) {
			iSystemParams += " " + iBatteryLevel + "%";
		}
	}

	public void BookClosed() {
		// iPages of -1 makes _IsBookOpened false, so _UpdateReadInfo never trims the null title,
		// author or chapter.
		this.BookVisionChanged(null, null, null, -1, -1, -1, -1, null, -1, -1);
	}

	public void BookVisionChanged(String aTitle, String aAuthor, ArrayList<ZXIBookFileParser.ZXParserContentsItem> aContents, int aLength, int aPages, int aCurPos, int aCurPage, String aChapter, int aChapterCurPage, int aChapterPages) {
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
		this._UpdateReadInfo();
	}

	private void _UpdateReadInfo() {
		short content = ZXApp.Config().InfobarContent();
		
		StringBuffer buf = new StringBuffer();
		if (this._IsBookOpened()) {
			byte meta = ZXApp.Config().InfobarBookMeta();
			
			boolean needPercent = (content & 0x02) != 0;
			boolean needPages = (content & 0x01) != 0;
			boolean needChapterPages = (content & 0x100) != 0 && iChapterPages != -1;
			boolean needBookInfo = (content & 0x04) != 0 && meta != 0;
			// Parentheses are dropped only when percent and book info are off and exactly one page
			// counter is shown, as in "12/340". Percent plus pages gives "24.68%(12/340)", and
			// both counters alone give "(12/340)(3/20)".
			boolean onlyPages = !needPercent && !needBookInfo && needPages != needChapterPages;
			
			if (needPercent) {
				// "#.##" keeps at most two decimals, so position 1234 of length 5000 prints as
				// 24.68.
				buf.append(iPercentFormat.format(iReadingPos * 100.0f / iLength));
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
				
				// With cycling off, every enabled, non-blank field is joined with " / ". With
				// cycling on, only the field chosen by iCurrentBookMeta is shown, and when that is
				// empty it falls back to title, then author, then chapter; those fallback values
				// are not trimmed.
				if (ZXApp.Config().InfobarBookMetaChanging() == 0) {
					if ((meta & 1) != 0 && iTitle.trim().length() != 0)
						txt = iTitle.trim();
					if ((meta & 2) != 0 && iAuthor.trim().length() != 0) {
						if (txt.length() != 0)
							txt += " / ";
						txt += iAuthor.trim();
					}
					if ((meta & 4) != 0 && iChapter.trim().length() != 0) {
						if (txt.length() != 0)
							txt += " / ";
						txt += iChapter.trim();
					}
				} else {
					if (iCurrentBookMeta == 1)
						txt = iTitle;
					else if (iCurrentBookMeta == 2)
						txt = iAuthor;
					else if (iCurrentBookMeta == 4)
						txt = iChapter;
					if (txt.length() == 0) {
						txt = iTitle;
						if (txt.length() == 0) {
							txt = iAuthor;
							if (txt.length() == 0) {
								txt = iChapter;
							}
						}
					}
				}
				
				// The separating space is added only when percent or page text comes before it.
				if (buf.length() != 0)
					buf.append(' ');
				buf.append(txt);
			}
		}
		iProgress = buf.toString();
	}

	private boolean _IsBookOpened() {
		return iPages != -1;
	}

	public int Height() {
		// The long-side margin is added on top of the content height; a hidden strip takes no
		// space at all.
		return ZXApp.Config().ShowInfobar() ? ZXApp.Config().InfobarLongSideMarginDPI(true) + this._ContentHeight() : 0;
	}

	private int _ContentHeight() {
		int ret = 0;
		
		if (ZXApp.Config().ShowInfobar()) {
			short content = ZXApp.Config().InfobarContent();
			if ((content & 0x20) != 0)
				ret += ZXApp.Config().InfobarProgressHeightDPI(true);
			ret += this._TextsHeight();
		}
		
		return ret;
	}
	/**
	 * The text row is as tall as the taller of the font and the battery glyph, so the two line up
	 * on one row.
	 */
	private int _TextsHeight() {
		short content = ZXApp.Config().InfobarContent();
		int fontHeight = 0, batteryHeight = 0;
		
		// Любой элемент, выводимый текстом (включая процент заряда)
		if ((content & 335) != 0)
			fontHeight = iFont.Height();
		if ((content & 0x10) != 0)
			batteryHeight = iBatteryHeight;
		
		return Math.max(fontHeight, batteryHeight);
	}

	public void ConfigChanged(ArrayList<Short> aKeys) {
		// A null key list means everything changed, which the constructor relies on.
		if (aKeys == null || aKeys.contains(ZXIConfigProvider.ZXCfgKey.InfobarBookMeta)
		|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.InfobarContent)
		|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.InfobarPos)
		|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.StyleBold)
		|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.StyleFontExtraWeight)
		|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.StyleFontName)
		|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.StyleFontSize)
		|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.StyleFontWidth)
		|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.StyleItalic)
		|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.CurrentStyleName)) {
			iFont = ZXViewUtils.Font(ZXApp.Config(), (byte) 10, false, false, false, false, false, false);
			byte pos = ZXApp.Config().InfobarPos();
			// With no reader view yet, portrait is assumed.
			boolean isPortrait = ZXApp.ReaderView() == null ? true : ZXApp.ReaderView().IsPortrait();
			// The config values 4 and 5 are mapped to a concrete edge by orientation: 4 becomes 1
			// in portrait and 3 in landscape, and 5 becomes 0 in portrait and 2 in landscape.
			if (isPortrait) {
				if (pos == 4)
					pos = 1;
				if (pos == 5)
					pos = 0;
			} else {
				if (pos == 4)
					pos = 3;
				if (pos == 5)
					pos = 2;
			}
			iPos = pos;
			// This must run before _UpdateReadInfo, which reads iCurrentBookMeta when meta cycling
			// is on.
			this._CheckCurrentBookMeta();
			this._UpdateReadInfo();
			this._UpdateSystemParams();
		}
	}

	/**
	 * Moves iCurrentBookMeta to the lowest enabled bit at or above its current value and wraps to
	 * the lowest enabled bit past the end. With conf 5 (title and chapter) and current 2, the
	 * result is 4; from 5 the first pass gives 0, so the loop runs again and lands on 1.
	 */
	private void _CheckCurrentBookMeta() {
		byte conf = ZXApp.Config().InfobarBookMeta();
		if (conf == 0) {
			iCurrentBookMeta = 0;
		} else {
			do {
				if (iCurrentBookMeta <= 1 && (conf & 1) != 0)
					iCurrentBookMeta = 1;
				else if (iCurrentBookMeta <= 2 && (conf & 2) != 0)
					iCurrentBookMeta = 2;
				else if (iCurrentBookMeta <= 4 && (conf & 4) != 0)
					iCurrentBookMeta = 4;
				else
					iCurrentBookMeta = 0;
			} while (iCurrentBookMeta == 0);
		}
	}

	public void Draw(Canvas canvas) {
		if (ZXApp.Config().ShowInfobar()) {
			Paint p = ZXViewUtils.CreatePaint();
			iFont.SetToPaint(p, false);
			int leftMargin = ZXApp.Config().InfobarLeftMarginDPI(true);
			int leftMarginForProgress = leftMargin;
			int rightMargin = ZXApp.Config().InfobarRightMarginDPI(true) + 1;
			View v = ZXApp.ReaderView().View();
			int hView = v.getHeight();
			int wView = v.getWidth();
			// For edges 2 and 3 the canvas is shifted down by the view height and turned -90
			// degrees, so the strip runs along a side. Width and height are swapped, and every
			// later coordinate is in that rotated frame.
			if (iPos == 3 || iPos == 2) {
				canvas.translate(0, hView);
				canvas.rotate(-90);
				int t = wView;
				wView = hView;
				hView = t;
				leftMarginForProgress++;
			}
			wView = wView - (leftMargin + rightMargin);
			boolean isOnTop = (iPos == 2 || iPos == 0);
			int hFull = this.Height();
			int hContent = this._ContentHeight();
			// On top, the content starts below the margin part of Height (hFull - hContent);
			// otherwise it ends hFull from the bottom, leaving the margin under it.
			int y = isOnTop ? hFull - hContent : hView - hFull;
			int forecolor = ZXApp.Config().StyleColor((byte) 10);
			p.setColor(forecolor);

			// Что может быть отрисовано?
			short content = ZXApp.Config().InfobarContent();
			boolean isBookOpened = _IsBookOpened();
			boolean showProgress = (content & 0x20) != 0 && isBookOpened;

			// The progress bar normally sits on the outer edge; the delimiter option flips it to
			// the side nearer the page text.
			boolean progressTop = isOnTop ^ (ZXApp.Config().InfobarProgressAsDelimiter());
			
			// Anti-aliasing is off for the one-pixel lines of the bar and battery, and on for the
			// text.
			p.setAntiAlias(false);
			if (progressTop && showProgress)
				this._DrawProgress(canvas, p, wView, leftMarginForProgress, y);
			if (progressTop && showProgress)
				y += ZXApp.Config().InfobarProgressHeightDPI(true);
			int hTexts = _TextsHeight();
			// Items are laid right to left: the battery returns its left edge, and the system text
			// is placed one pixel clear of that.
			int x = leftMargin + wView - 1;
			if ((content & 0x10) != 0) {
				x = this._DrawBattery(canvas, p, x - 1, y, hTexts) - 1;
			}
			p.setAntiAlias(true);
			int wSysParams = (int) Math.ceil(p.measureText(iSystemParams));
			int xSysParams = x - 1 - wSysParams - 1;
			if (iProgress.length() != 0) {
				canvas.save();
				// The clip keeps a long title from running under the clock and battery text.
				canvas.clipRect(new Rect(leftMargin, y, xSysParams, y + hTexts));
				this._DrawText(canvas, p, leftMargin, y, hTexts, iProgress);
				canvas.restore();
			}
			if (iSystemParams.length() != 0)
				this._DrawText(canvas, p, xSysParams, y, hTexts, iSystemParams);
			p.setAntiAlias(false);
			y += hTexts;
			if (!progressTop && showProgress) {
				this._DrawProgress(canvas, p, wView, leftMarginForProgress, y);
				int progressEnd = y + ZXApp.Config().InfobarProgressHeightDPI(true);
			}
			p.setAntiAlias(true);
		}
	}

	private void _DrawText(Canvas canvas, Paint p, int x, int top, int hTexts, String aStr) {
		// The font box is centred in the row, then moved down to its baseline.
		int y = (top + (hTexts - iFont.Height()) / 2) + iFont.AboveBaseline();
		canvas.drawText(aStr, x, y, p);
	}

	/**
	 * The nub sits at the left and the body runs from left + pimpaLength to right, with the fill
	 * growing leftward from the right. With length 38 and height 16, the nub is 10 high and 5
	 * long; at 50% the fill is 19 px, and at 100% it is 38 px, which exceeds 33, so the nub is
	 * filled too. The left edge is returned to the caller.
	 */
	private int _DrawBattery(Canvas canvas, Paint p, int right, int top, int hTexts) {
		p.setStyle(Paint.Style.FILL);
		p.setStrokeWidth(0);

		int forecolor = ZXApp.Config().StyleColor((byte) 10);
		
		int i = top;
		i += (hTexts - iBatteryHeight) / 2;
		int bottom = i + iBatteryHeight - 1;
		int left = right - iBatteryLength + 1;
		int pimpaHeight = iBatteryHeight * 2 / 3;
		int topPimpa = i + (iBatteryHeight - pimpaHeight) / 2;
		int bottomPimpa = topPimpa + pimpaHeight - 1;
		int pimpaLength = (int) (pimpaHeight * 0.5);

		p.setColor(forecolor); 
		canvas.drawLine(left, topPimpa, left, bottomPimpa + 1, p);
		canvas.drawLine(left, topPimpa, left + pimpaLength, topPimpa, p);
		canvas.drawLine(left, bottomPimpa, left + pimpaLength, bottomPimpa, p);
		canvas.drawLine(right, i, right, bottom + 1, p);
		canvas.drawLine(left + pimpaLength, i, right, i, p);
		canvas.drawLine(left + pimpaLength, bottom, right, bottom, p);
		canvas.drawLine(left + pimpaLength, i, left + pimpaLength, topPimpa + 1, p);
		canvas.drawLine(left + pimpaLength, bottomPimpa, left + pimpaLength, bottom + 1, p);
		int fill = iBatteryLength * iBatteryLevel / 100;
		canvas.drawRect(Math.max(pimpaLength, iBatteryLength - fill) + left, i, right, bottom, p);
		if (fill > iBatteryLength - pimpaLength) {
			int leftInPimpa = iBatteryLength + left - fill;
			canvas.drawRect(leftInPimpa, topPimpa, leftInPimpa + pimpaLength, bottomPimpa, p);
		}
		
		return left;
	}

	private void _DrawProgress(Canvas canvas, Paint p, int aWidth, int x, int y) {
		p.setColor(Color.TRANSPARENT);
		p.setStyle(Paint.Style.FILL);
		p.setStrokeWidth(0);
		
		int h = ZXApp.Config().InfobarProgressHeightDPI(true);
		canvas.drawRect(x, y, aWidth, y + h, p);
		int forecolor = ZXApp.Config().StyleColor((byte) 10);
		int backcolor = ZXApp.Config().BookBackgroundColor();

		// The multiply is done in long so that a large reading position times the bar width cannot
		// overflow int before the divide.
		int notFillBegin = (int) ((long) iReadingPos * aWidth / iLength);

		
		p.setColor(forecolor);
		canvas.drawRect(x, y, x + notFillBegin, y + h, p);
		if ((ZXApp.Config().InfobarContent() & 0x80) != 0 && iContents != null) {
			_DrawPages(canvas, p, iContents, aWidth, x, y, h, forecolor, backcolor, notFillBegin);
		}
		p.setStrokeWidth(0);
		p.setColor(forecolor); 
		// The outline is drawn last so that it stays over both the fill and the chapter ticks.
		canvas.drawLine(x, y + h - 1, x + aWidth, y + h - 1, p);		
		canvas.drawLine(x, y, x + aWidth, y, p);
		canvas.drawLine(x, y, x, y + h, p);
		canvas.drawLine(x + aWidth, y, x + aWidth, y + h, p);
	}

	private void _DrawPages(Canvas canvas, Paint p, ArrayList<ZXIBookFileParser.ZXParserContentsItem> aContents, int aWidth, int x, int y, int h, int forecolor, int backcolor, int notFillBegin) {
		// The hole splits each tick around the bar's middle; for h = 10 it is 2 px tall, starting
		// 4 px below y.
		int hHole = Math.max(1, Math.min((h - 2) / 3, h - 4));
		int yHole = y + (h - hHole) / 2;
		byte chapterMarkWidth = ZXApp.Config().InfobarProgressChaptersWidth();
		p.setStrokeWidth(chapterMarkWidth);
		for (ZXIBookFileParser.ZXParserContentsItem f : aContents) {
			// Each contents item's offset is scaled like the fill, and ticks over the filled part
			// take the background colour so they stay visible.
			int pos = (int) ((long) f.VOffset * aWidth / iLength);
			p.setColor(pos < notFillBegin ? backcolor : forecolor);
			canvas.drawLine(x + pos, y, x + pos, yHole, p);
			canvas.drawLine(x + pos, yHole + hHole, x + pos, y + h, p);
			// Recursion draws nested contents items on the same scale as their parents.
			if (f.SubItems != null && f.SubItems.size() != 0)
				_DrawPages(canvas, p, f.SubItems, aWidth, x, y, h, forecolor, backcolor, notFillBegin);
		}
	}
	
	public byte Pos() {
		return iPos;
	}

	public void NextBookMeta() {
		// Stepping one past the current bit and normalising selects the next enabled field; with
		// all three enabled, title (1) moves to author (2).
		iCurrentBookMeta++;
		_CheckCurrentBookMeta();
		_UpdateReadInfo();
	}

}
