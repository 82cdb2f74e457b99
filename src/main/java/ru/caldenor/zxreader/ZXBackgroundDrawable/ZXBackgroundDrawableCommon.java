/*
 * Paints a background that fills its area with a color and then draws a bitmap over one or more
 * side-by-side page rectangles, either tiled, scaled once, scaled at each draw, or as a
 * nine-patch. _Init stores the settings, and every new rectangle from onBoundsChange,
 * _ViewportSize or _Pages goes through _SetRect, which rotates and pre-scales the source bitmap
 * into iBmp and, for nine-patch images, reads the marker border into interval lists. draw then
 * splits the area into pages with _PageRect and renders each page with _DrawPage, which for
 * nine-patches first spreads the page size over the stretchable intervals.
 */
package ru.caldenor.zxreader.ZXBackgroundDrawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import ru.caldenor.zxreader.ZXCommon.ZXSize;
import ru.caldenor.zxreader.ZXDialogsHelper.ZXDialogHelper;
import ru.caldenor.zxreader.ZXUtils;
import ru.caldenor.zxreader.ZXViewUtils;

class ZXBackgroundDrawableCommon extends Drawable
{
	/**
	 * Chooses between ZXViewUtils.CreatePaint and a plain Paint in draw.
	 */
	private boolean iUseColorBrightness;
	/**
	 * Fill color painted under the bitmap; 0 means no fill.
	 */
	private int iColor;
	/**
	 * Bitmap as configured; iBmp is derived from it on each _SetRect and stays null until a
	 * non-empty rectangle arrives.
	 */
	private Bitmap iBmpOrig;
	protected Bitmap iBmp;
	
	/**
	 * Cleared by _SetRect when the border markers are unusable, so the image is then drawn as an
	 * ordinary bitmap until the next _Init.
	 */
	private boolean iIs9Patch;
	/**
	 * Source offset where image content starts, past the marker row or column.
	 */
	private int iXImageBegin;
	private int iYImageBegin;
	
	private boolean iIsRotateable;
	
	protected Rect iDestRect;
	
	/**
	 * True once _Pages supplied widths; from then on _SetRect no longer resizes the single default
	 * page.
	 */
	private boolean iIsPageWidthsOuter = false;
	/**
	 * Widths of pages laid left to right; every page rectangle has the full destination height.
	 */
	private int[] iPageWidths;
	
	/**
	 * Resets iBmp so a previously prepared bitmap is not drawn with new settings, and rebuilds it
	 * at once when a rectangle is already known; otherwise the first bounds or viewport size does
	 * it.
	 */
	protected  void _Init(boolean aUseColorBrightness, int aColor, Bitmap aBmp, boolean aIsRotateable, boolean aIs9Patch, byte aDrawType)
	{
		iUseColorBrightness = aUseColorBrightness;
		iColor = aColor;
		iBmpOrig = aBmp;
		iBmp = null;
		iIsRotateable = aIsRotateable;
		
		iIs9Patch = aIs9Patch;
		iDrawType = aDrawType;
		
		if (iDestRect != null) _SetRect(iDestRect);
	}

	/**
	 * One of the ZXBkgDrawType values; _SetRect compares it with the literals 0 and 1.
	 */
	private byte iDrawType;
	
	/**
	 * Tile repeats the bitmap at its own size, StretchOnInit scales it once to the page size in
	 * _SetRect, StretchOnDraw leaves it unscaled and lets Canvas scale it at each draw.
	 */
	@SuppressWarnings("unused")
	protected abstract class ZXBkgDrawType
	{
		public static final byte Tile = 0;
		public static final byte StretchOnInit = 1;
		public static final byte StretchOnDraw = 2;
	}

	
	/**
	 * Called through Drawable.setBounds; the new bounds become the destination rectangle.
	 */
	@Override
	protected  void onBoundsChange(Rect bounds)
	{
		_SetRect(bounds);

		super.onBoundsChange(bounds);
	}
	
	protected void _ViewportSize(ZXSize aSz)
	{
		_SetRect(new Rect(0, 0, aSz.Width, aSz.Height));
	}

	/**
	 * Expects iDestRect to be set already by bounds or viewport size, since _SetRect reads its
	 * width and height. The caller's array is stored as is, not copied.
	 */
	protected void _Pages(int[] pageWidths) 
	{
		iIsPageWidthsOuter = true;
		
		iPageWidths = pageWidths;
		_SetRect(iDestRect);
	}
	
	private void _SetRect(Rect aDestRect)
	{
		iDestRect = aDestRect;
		
		// Without external widths there is one page spanning the whole rectangle, and its width
		// follows each new rectangle.
		if (iPageWidths == null) 
		{
			iPageWidths = new int[] {aDestRect.width() };
		}
		
		if (!iIsPageWidthsOuter) iPageWidths[0] = aDestRect.width();

		
		// Orientation and scaling are decided by the first page only; the resulting bitmap is then
		// used for every page.
		Rect pageRect = _PageRect(0);

		try
		{
			// A zero-sized page leaves iBmp as it was, which is null right after _Init.
			if (pageRect.width() == 0 || pageRect.height() == 0) return;
			
			if (iBmpOrig == null) return;
			
			iBmp = iBmpOrig;
			iRotated = 0;
			// Rotation applies only to non-tiled, non-nine-patch images whose orientation differs
			// from the page; a square counts as portrait. Example: page 600x1000 and bitmap
			// 1200x800 give windowPortrait true and bmpPortrait false, so the bitmap is turned 90
			// degrees and iRotated becomes 1.
			if (iIsRotateable && !iIs9Patch && iDrawType != 0)
			{
				boolean windowPortrait = pageRect.height() >= pageRect.width();
				boolean bmpPortrait = iBmp.getHeight() >= iBmp.getWidth();
				
				if (windowPortrait != bmpPortrait)
				{
					int degrees = windowPortrait? 90: 270;
					iRotated = (byte) (degrees == 90? 1: -1);
					iBmp = ZXUtils.RotateImage(degrees, iBmp);
				}
			}
			
			// If the markers do not describe a usable nine-patch the flag drops to false, and the
			// StretchOnInit scaling below then applies to the whole bitmap, marker border
			// included.
			if (iIs9Patch)
			{
				iIs9Patch = _PrepareNinePatchData();
			}
				
			if (!iIs9Patch && iDrawType == 1)
			{
				// Scaling is skipped when the bitmap already matches the page size exactly.
				if (pageRect.height() != iBmp.getHeight() || pageRect.width() != iBmp.getWidth())
				{
					iBmp = Bitmap.createScaledBitmap(iBmp, pageRect.width(), pageRect.height(), true);
				}
			}
		}
		catch(Throwable e)
		{
			// Any failure is reported and both bitmaps are dropped, so draw only paints the fill
			// color until the next _Init.
			ZXDialogHelper.Message(e);
			iBmpOrig = null;
			iBmp = null;
		}
	}

	@Override
	public void draw(Canvas aCanvas)
	{
		Paint p;
		if (iUseColorBrightness) p = ZXViewUtils.CreatePaint(); else p = new Paint();
		
		p.setFlags(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		// drawPaint covers the whole clip of the canvas, not just the page rectangles.
		if (iColor != 0)
		{
			p.setColor(iColor);
			aCanvas.drawPaint(p);
		}

		if (iBmp == null) return;
		
		for (int i = 0; i < iPageWidths.length; i++)
		{
			_DrawPage(aCanvas, p, _PageRect(i));
		}

	}

	/**
	 * One run of neighbouring marker pixels with the same stretch state, used for both axes, so
	 * for vertical runs the width fields hold heights. Fixed runs get DestWidth equal to OrigWidth
	 * once in _PrepareNinePatchData; stretchable runs get OrigRelativeWidth, their share of all
	 * stretchable pixels, and a new DestWidth on each page draw.
	 */
	class ZXNinePatchInterval
	{
		public boolean IsStretchable;
		public int OrigWidth = 0; 
		public float OrigRelativeWidth = 0;
		public int DestWidth  = 0;
	}
	
	/**
	 * Page n starts at the sum of the widths before it. Example: widths {500, 480} give page 1 the
	 * x range 500 to 980 and the full destination height.
	 */
	private Rect _PageRect(int aPage)
	{
		int left = 0;
		for (int i = 0; i < aPage; i++) left += iPageWidths[i];
		int width = iPageWidths[aPage];
		return new Rect(left, 0, left + width, iDestRect.height());
	}
	
	private void _DrawPage(Canvas aCanvas, Paint p, Rect rcDest)
	{
		if (!iIs9Patch)
		{
			if (iDrawType == ZXBkgDrawType.Tile) _DrawPageTiled(aCanvas, p, rcDest);
			else aCanvas.drawBitmap(iBmp, new Rect(0, 0, iBmp.getWidth(), iBmp.getHeight()), rcDest, p); //просто натягиваем фон на всю доступную площадь
			return;
		}
		
		
		int wDest = rcDest.width();
		int hDest = rcDest.height();
		
		// Space left for the stretchable runs after the fixed runs keep their source size.
		int wDestStretchable = wDest - iXNonStretchable;
		int hDestStretchable = hDest - iYNonStretchable;
		
		int wDestStretchableAssigned = 0; 
		for(ZXNinePatchInterval interval: iXIntervals)
		{
			if (!interval.IsStretchable) continue;
			interval.DestWidth = (int) (wDestStretchable * interval.OrigRelativeWidth);
			wDestStretchableAssigned += interval.DestWidth;
		}
		
		// the pixels lost to rounding are handed out one by one to the stretchable intervals
		int wDestStretchableNotAssigned = wDestStretchable - wDestStretchableAssigned;
		// Example: 101 stretchable pixels split 0.5 and 0.5 give 50 and 50, and the leftover 1
		// goes to the first stretchable run, making 51 and 50. Passes repeat until nothing is
		// left; a zero or negative remainder skips the loop.
		while (wDestStretchableNotAssigned > 0)
		{
			for(ZXNinePatchInterval interval: iXIntervals)
			{
				if (!interval.IsStretchable) continue;
				if (wDestStretchableNotAssigned != 0)
				{
					interval.DestWidth += 1;
					wDestStretchableNotAssigned--;
				}
				else break;
			}
		}
		

		int hDestStretchableAssigned = 0; 
		for(ZXNinePatchInterval interval: iYIntervals)
		{
			if (!interval.IsStretchable) continue;
			interval.DestWidth = (int) (hDestStretchable * interval.OrigRelativeWidth);
			hDestStretchableAssigned += interval.DestWidth;
		}
		
		// Heights are shared out among the vertical runs the same way as widths.
		int hDestStretchableNotAssigned = hDestStretchable - hDestStretchableAssigned;
		while (hDestStretchableNotAssigned > 0)
		{
			for(ZXNinePatchInterval interval: iYIntervals)
			{
				if (!interval.IsStretchable) continue;
				if (hDestStretchableNotAssigned != 0)
				{
					interval.DestWidth += 1;
					hDestStretchableNotAssigned--;
				}
				else break;
			}
		}
		//рисуем
		
		int xOrig;
		int yOrig;
		
		// Source coordinates start past the marker row and column; each row of cells restarts x at
		// the page's left edge.
		xOrig = iXImageBegin;
		yOrig = iYImageBegin;
		
    	int xDest = rcDest.left;
    	int yDest = rcDest.top;
		for(ZXNinePatchInterval yInterval: iYIntervals)
		{
			xOrig = iXImageBegin;
	    	xDest = rcDest.left;
			
			for(ZXNinePatchInterval xInterval: iXIntervals)
			{
				// Each cell maps a source block sized by the two runs' OrigWidth onto one sized by
				// their DestWidth, so fixed blocks keep their size while stretchable ones scale.
				Rect bmpRect = new Rect(xOrig, yOrig, xOrig + xInterval.OrigWidth, yOrig + yInterval.OrigWidth); 
				Rect destRect = new Rect(xDest, yDest, xDest + xInterval.DestWidth, yDest + yInterval.DestWidth);
								
				aCanvas.drawBitmap(iBmp, bmpRect, destRect, p);
				
				xOrig += xInterval.OrigWidth;
				xDest += xInterval.DestWidth;
			}
			yOrig += yInterval.OrigWidth;
			yDest += yInterval.DestWidth;
		}

	}
	
	/**
	 * 0 when iBmp is unrotated, 1 after a 90 degree turn, -1 after 270; tells
	 * _PrepareNinePatchData where the markers lie.
	 */
	private byte iRotated = 0;

	/**
	 * Tiles at the bitmap's own size from the page's top-left corner; because of <= the last row
	 * and column may reach past rcDest.
	 */
	private void _DrawPageTiled(Canvas aCanvas, Paint p, Rect rcDest)
	{
		int right = rcDest.right;
		int bottom = rcDest.bottom;
		for(int x = rcDest.left; x <= right; x+= iBmp.getWidth())
		{
			for(int y = rcDest.top; y <= bottom; y+= iBmp.getHeight())
			{
				aCanvas.drawBitmap(iBmp, x, y, p);
			}
		}
	}
	
	/**
	 * Total fixed marker pixels along the row and along the column; _DrawPage subtracts them from
	 * the page size.
	 */
	private int iXNonStretchable = 0;
	private int iYNonStretchable = 0;

	/**
	 * Runs along the marker row and marker column, in source order; rebuilt on each
	 * _PrepareNinePatchData call.
	 */
	private ArrayList<ZXNinePatchInterval> iXIntervals = null;
	private ArrayList<ZXNinePatchInterval> iYIntervals = null;
	
	// reads the black marker pixels of the nine-patch border (its position depends on the rotation)
	protected boolean _PrepareNinePatchData()
	{
		
		iXIntervals = new ArrayList<ZXBackgroundDrawableCommon.ZXNinePatchInterval>(10);
		iYIntervals = new ArrayList<ZXBackgroundDrawableCommon.ZXNinePatchInterval>(10);
		
		iXNonStretchable = 0;
		iYNonStretchable = 0;
		
		int wStretchable = 0;
		int nHeightStretchable = 0;
		
		boolean result = false;
		
		// Unrotated, the row is y 0 and the column x 0, both read from index 1 so the shared
		// corner is skipped. For iRotated 1 the column is the right edge and the row is read from
		// x 0, stopping before the last column; for -1 the row is the bottom edge and the column
		// is read from y 0, stopping before the last row.
		int wReal = iBmp.getWidth();
		int hReal = iBmp.getHeight();
		
		iXImageBegin = 1;
		int y = 0; 
		int w = wReal;
		if (iRotated == 1) {iXImageBegin--; w--;}
		if (iRotated == -1) {y = hReal-1;}
		
		iYImageBegin = 1;
		int x = 0;
		int h = hReal;
		if (iRotated == -1) {iYImageBegin--; h--;}
		if (iRotated == 1) {x = wReal - 1; }

		ZXNinePatchInterval prevInterval = null;
		boolean isStretchable;
		for(int i = iXImageBegin; i < w; i++)
		{
			 // Only exact opaque black counts as stretchable; any other value, even near-black or
			 // semi-transparent, belongs to a fixed run.
			 isStretchable = (iBmp.getPixel(i, y) == 0xFF000000);
			 // A new interval begins whenever the stretch state changes; example pixels fixed,
			 // fixed, black, black, black, fixed give runs of 2, 3 and 1.
			 if (prevInterval == null || prevInterval.IsStretchable != isStretchable)
			 {
				 prevInterval = new ZXNinePatchInterval();
				 prevInterval.IsStretchable = isStretchable;
				 iXIntervals.add(prevInterval);
				 
			 }
			 prevInterval.OrigWidth +=  1;
			 if (isStretchable) wStretchable++;
			 else iXNonStretchable++;
		}
		
		prevInterval = null;
		// A row with no stretchable pixel, or with nothing but stretchable pixels, is rejected;
		// _SetRect then clears iIs9Patch so the partly built lists go unused.
		if (wStretchable == 0 || wStretchable == w - iXImageBegin) return false; 
		
		for(int i = iYImageBegin; i < h; i++)
		{
			 isStretchable = iBmp.getPixel(x, i) == 0xFF000000;
			 if (prevInterval == null || prevInterval.IsStretchable != isStretchable)
			 {
				 prevInterval = new ZXNinePatchInterval();
				 prevInterval.IsStretchable = isStretchable;
				 iYIntervals.add(prevInterval);
				 
			 }
			 prevInterval.OrigWidth +=  1;
			 if (isStretchable) nHeightStretchable++;
			 else iYNonStretchable++;
		}
		
		// The column must also contain stretchable pixels.
		if (nHeightStretchable == 0 || nHeightStretchable == h) return false; 

		// Example: stretchable runs of 10 and 30 pixels get shares 0.25 and 0.75. Fixed runs take
		// their final DestWidth here, since _DrawPage rewrites only stretchable ones.
		for(ZXNinePatchInterval interval: iXIntervals)
		{
			if (interval.IsStretchable) interval.OrigRelativeWidth = (float) interval.OrigWidth / wStretchable;
			else interval.DestWidth = interval.OrigWidth;
		}

		for(ZXNinePatchInterval interval: iYIntervals)
		{
			if (interval.IsStretchable) interval.OrigRelativeWidth = (float) interval.OrigWidth / nHeightStretchable;
			else interval.DestWidth = interval.OrigWidth;
		}

		result = true;

		return result;
	}
	
	/**
	 * Alpha and color filters are ignored; draw always builds its own Paint.
	 */
	@Override
	public void setAlpha(int alpha) 
	{
	}

	@Override
	public void setColorFilter(ColorFilter cf) 
	{
	}

	/**
	 * 0 is PixelFormat.UNKNOWN.
	 */
	@Override
	public int getOpacity() 
	{
		return 0;
	}

}
