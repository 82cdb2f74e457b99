/*
 * Paints a background colour and an optional bitmap over one or more pages placed side by side.
 * _Init stores the settings. Each change of the target rectangle (bounds, viewport size or page
 * widths) runs _SetRect, which may rotate the bitmap to match the page orientation, read
 * nine-patch markers into stretch intervals, or prescale the bitmap. draw fills the colour and
 * then renders every page through _DrawPage in nine-patch, tiled or stretched form. Unless _Pages
 * supplies the widths, iPageWidths holds a single entry kept equal to the rectangle width. The
 * interval objects are reused, and their stretchable DestWidth values are rewritten for each page
 * drawn.
 */
package CaldeNor.ZXReader.ZXBackgroundDrawable;

import CaldeNor.ZXReader.ZXCommon.ZXSize;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXUtils;
import CaldeNor.ZXReader.ZXViewUtils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

class ZXBackgroundDrawableCommon extends Drawable
	{

	/**
	 * One run of marker pixels of the same kind along one axis of a nine-patch bitmap; for Y
	 * intervals the width fields hold heights.
	 */
	class ZXNinePatchInterval
		{
		public boolean IsStretchable;
		public int OrigWidth = 0;
		/**
		 * This interval's share of all stretchable pixels on its axis; set only for stretchable
		 * intervals.
		 */
		public float OrigRelativeWidth = 0;
		/**
		 * Fixed intervals keep OrigWidth here; for stretchable intervals it is recomputed for
		 * every page in _DrawPage.
		 */
		public int DestWidth = 0;
		}
	
	/**
	 * Tile repeats the bitmap at its own size, StretchOnInit scales it once in _SetRect, and
	 * StretchOnDraw scales it in every draw call. Both stretch modes reach the same drawBitmap
	 * call, but a prescaled bitmap is drawn one to one.
	 */
	protected abstract class ZXBkgDrawType
		{
		public static final byte Tile = 0;
		public static final byte StretchOnInit = 1;
		public static final byte StretchOnDraw = 2;
		}
	
	protected Bitmap iBmp;
	protected Rect iDestRect;	
	
	private int iColor;
	private Bitmap iBmpOrig;
	private boolean iIsUseBrightness;
	private boolean iIsRotateable;
	private byte iDrawType;	// 0 - tile, 1 - scale on init, 2 - scale on draw
	private boolean iIs9Patch;
	/**
	 * Widths of the pages from left to right; every page has the full height of iDestRect.
	 */
	private int[] iPageWidths;
	private boolean iIsPageWidthsOuter = false;
    private byte iRotated = 0;				// -1 - source bitmap was rotated 90 counterclockwise, 1 - source bitmap was rotated 90 clockwise
	private ArrayList<ZXNinePatchInterval> iXIntervals = null;
	private ArrayList<ZXNinePatchInterval> iYIntervals = null;
	/**
	 * Number of marker pixels on each axis that are not stretchable; those parts keep their
	 * original size when drawn.
	 */
	private int iXNonStretchable = 0;
	private int iYNonStretchable = 0;
	/**
	 * Source coordinates where the image content starts after the marker row or column: 1
	 * normally, 0 when rotation moved the marker to the far edge.
	 */
	private int iXImageBegin;
	private int iYImageBegin;
	
	protected void _Init(boolean aUseColorBrightness, int aColor, Bitmap aBmp, boolean aIsRotateable, boolean aIs9Patch, byte aDrawType)
		{
		iIsUseBrightness = aUseColorBrightness;
		iColor = aColor;
		// Keeping the source lets every _SetRect rotate or scale from the original rather than
		// from an already changed copy.
		iBmpOrig = aBmp;
		iBmp = null;
		iIsRotateable = aIsRotateable;
		iIs9Patch = aIs9Patch;
		iDrawType = aDrawType;
		// If a rectangle is already known, the bitmap is prepared now; otherwise preparation waits
		// for the first bounds.
		if (iDestRect != null)
			_SetRect(iDestRect);
		}
	
	@Override
	protected void onBoundsChange(Rect bounds)
		{
		_SetRect(bounds);
		super.onBoundsChange(bounds);
		}
	
	protected void _ViewportSize(ZXSize aSz)
		{
		_SetRect(new Rect(0, 0, aSz.Width, aSz.Height));
		}
	
	protected void _Pages(int[] aPageWidths)
		{
		// Once page widths come from outside, _SetRect stops overwriting the first width with the
		// rectangle width.
		iIsPageWidthsOuter = true;
		iPageWidths = aPageWidths;
		_SetRect(iDestRect);
		}
	
	private void _SetRect(Rect aDestRect)
		{
		iDestRect = aDestRect;
		if (iPageWidths == null)
			iPageWidths = new int[] { aDestRect.width() };
		if (!iIsPageWidthsOuter)
			iPageWidths[0] = aDestRect.width();
		
		// Rotation and prescaling are judged from the first page only; every page then draws the
		// same prepared bitmap.
		Rect pageRect = _PageRect(0);
		try
			{
			// With a zero-size page or no source bitmap, this returns before iBmp is set.
			if (pageRect.width() == 0 || pageRect.height() == 0 || iBmpOrig == null)
				return;
			
			iBmp = iBmpOrig;
			iRotated = 0;			
			// Tiled and nine-patch bitmaps are never rotated to fit.
			if (iIsRotateable && !iIs9Patch && iDrawType != ZXBkgDrawType.Tile)
				{
				// Example: a 600x1000 page with a 1200x800 bitmap is portrait against landscape,
				// so the bitmap is turned 90 degrees clockwise and iRotated becomes 1.
				boolean windowPortrait = pageRect.height() >= pageRect.width();
				boolean bmpPortrait = iBmp.getHeight() >= iBmp.getWidth();
				if (windowPortrait != bmpPortrait)
					{
					int degrees = windowPortrait ? 90 : 270; // 90 - clockwise, 270 - counterclockwise
					iRotated = (byte)(degrees == 90 ? 1 : -1);	// "-1" - source bitmap was rotated 90 counterclockwise, // "1" - source bitmap was rotated 90 clockwise
					iBmp = ZXUtils.RotateImage(degrees, iBmp);
					}
				}

			if (iIs9Patch)
				iIs9Patch = _PrepareNinePatchData();
			if (!iIs9Patch && iDrawType == ZXBkgDrawType.StretchOnInit && (pageRect.height() != iBmp.getHeight() || pageRect.width() != iBmp.getWidth()))
		        iBmp = Bitmap.createScaledBitmap(iBmp, pageRect.width(), pageRect.height(), true);
			}
		catch(Throwable e) 
			{
			// A failure while rotating, scaling or reading markers shows a message and drops both
			// bitmaps, so later draws paint only the colour.
			ZXDialogHelper.Message(e);
			iBmpOrig = null;
			iBmp = null;
			}
		}
	
	@Override
	public void draw(Canvas aCanvas)
		{
		Paint p;
		if (iIsUseBrightness)
			p = ZXViewUtils.CreatePaint();
		else
			p = new Paint();

		p.setFlags(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		// A transparent colour skips the fill; any other colour fills the whole canvas before the
		// pages are drawn over it.
		if (iColor != Color.TRANSPARENT)
			{
			p.setColor(iColor);
			aCanvas.drawPaint(p);
			}
		
		if (iBmp != null)
			for (int i = 0; i < iPageWidths.length; i++)
				_DrawPage(aCanvas, p, _PageRect(i));
		}

	@Override
	public int getOpacity()
		{
		return PixelFormat.UNKNOWN;
		}

	@Override
	public void setAlpha(int alpha)
		{
		}

	@Override
	public void setColorFilter(ColorFilter cf)
		{
		}

	private Rect _PageRect(int aPage)
		{
		// Example: with widths {300, 400}, page 1 spans x 300 to 700.
		int x = 0;
		for (int i = 0; i < aPage; i++)
			x += iPageWidths[i];
		int pageWidth = iPageWidths[aPage];
		return new Rect(x, 0, x + pageWidth, iDestRect.height());
		}
	
	private void _DrawPage(Canvas aCanvas, Paint p, Rect rcDest)
		{
		if (iIs9Patch)
			{
			int wDest = rcDest.width();
			int hDest = rcDest.height();
			// Room left for the stretchable intervals after the fixed ones take their original
			// size.
			int wDestStretchable = wDest - iXNonStretchable;
			int hDestStretchable = hDest - iYNonStretchable;

			int wDestStretchableAssigned = 0;
			for (ZXNinePatchInterval interval : iXIntervals)
				if (interval.IsStretchable)
					{
					// Example: stretchable intervals with shares 0.3 and 0.7 filling 101 px get 30
					// and 70 after truncation; the loop below gives the leftover pixel to the
					// first stretchable interval, which makes them 31 and 70.
					interval.DestWidth = (int)(wDestStretchable * interval.OrigRelativeWidth);
					wDestStretchableAssigned += interval.DestWidth;
					}
			int wDestStretchableNotAssigned = wDestStretchable - wDestStretchableAssigned;
			// Spread the rounding remainder one pixel at a time over the stretchable intervals
			while (wDestStretchableNotAssigned > 0)
				for (ZXNinePatchInterval interval : iXIntervals)
					if (interval.IsStretchable)
						if (wDestStretchableNotAssigned != 0)
							{
							interval.DestWidth++;
							wDestStretchableNotAssigned--;
							}
						else
							break;
			
			int hDestStretchableAssigned = 0;
			for (ZXNinePatchInterval interval : iYIntervals)
				if (interval.IsStretchable)
					{
					interval.DestWidth = (int)(hDestStretchable * interval.OrigRelativeWidth);
					hDestStretchableAssigned += interval.DestWidth;
					}
			int hDestStretchableNotAssigned = hDestStretchable - hDestStretchableAssigned;
			while (hDestStretchableNotAssigned > 0)
				for (ZXNinePatchInterval interval : iYIntervals)
					if (interval.IsStretchable)
						if (hDestStretchableNotAssigned != 0)
							{
							interval.DestWidth++;
							hDestStretchableNotAssigned--;
							}
						else
							break;

			// Source coordinates skip the 9-patch marker row/column
			int xOrig = iXImageBegin;
			int yOrig = iYImageBegin;	
			int xDest = rcDest.left;
			int yDest = rcDest.top;
			// Rows run in the outer loop and columns in the inner loop; each cell copies one
			// source rectangle into its destination cell, one to one for fixed intervals and
			// scaled for stretchable ones.
			for (ZXNinePatchInterval yInterval : iYIntervals)
				{
				int origY = yInterval.OrigWidth;
				int destY = yInterval.DestWidth;
				xOrig = iXImageBegin;
				xDest = rcDest.left;
				for (ZXNinePatchInterval xInterval : iXIntervals)
					{
					int origX = xInterval.OrigWidth;
					int destX = xInterval.DestWidth;
					Rect bmpRct = new Rect(xOrig, yOrig, xOrig + origX, yOrig + origY);
					Rect destRct = new Rect(xDest, yDest, xDest + destX, yDest + destY);
					aCanvas.drawBitmap(iBmp, bmpRct, destRct, p);
					xOrig += origX;
					xDest += destX;
					}
				yOrig += origY;
				yDest += destY;
				}
			}
		else if (iDrawType == ZXBkgDrawType.Tile)
			_DrawPageTiled(aCanvas, p, rcDest);
		else
			aCanvas.drawBitmap(iBmp, new Rect(0, 0, iBmp.getWidth(), iBmp.getHeight()), rcDest, p);

		}
	
	private void _DrawPageTiled(Canvas aCanvas, Paint p, Rect rcDest)
		{
		int w = iBmp.getWidth();
		int h = iBmp.getHeight();
		int x2 = rcDest.right;
		int y2 = rcDest.bottom;
		// Tiles start at the page's top-left corner and repeat until they pass the right and
		// bottom edges, so the last row and column can reach beyond the page.
		for (int x = rcDest.left; x <= x2; x += w)
			for (int y = rcDest.top; y <= y2; y += h)
				aCanvas.drawBitmap(iBmp, x, y, p);
		}
	
	protected boolean _PrepareNinePatchData()
		{
		iXIntervals = new ArrayList<ZXNinePatchInterval>(10);
		iYIntervals = new ArrayList<ZXNinePatchInterval>(10);
		iXNonStretchable = 0;
		iYNonStretchable = 0;
		int wStretchable = 0;
		int hStretchable = 0;
		int wReal = iBmp.getWidth();
		int hReal = iBmp.getHeight();
		iXImageBegin = 1;
		// The marker row defaults to row 0 and the marker column to column 0. A rotation moves one
		// of them to the opposite edge and sets content on that axis to start at 0.
		int y9Patch = 0;
		int w = wReal;
		if (iRotated == 1) // "1" - source bitmap was rotated 90 clockwise
			{
			iXImageBegin--;
			w--;
			}
		if (iRotated == -1) // "-1" - source bitmap was rotated 90 counterclockwise
			y9Patch = hReal - 1;
		iYImageBegin = 1;
		int x9Patch = 0;
		int h = hReal;
		if (iRotated == -1) // "-1" - source bitmap was rotated 90 counterclockwise
			{
			iYImageBegin--;
			h--;
			}
		if (iRotated == 1) // "1" - source bitmap was rotated 90 clockwise
			x9Patch = wReal - 1;
		ZXNinePatchInterval prev = null;
		for (int x = iXImageBegin; x < w; x++)
			{
			// Only a pixel exactly equal to Color.BLACK marks a stretchable pixel; any other
			// value, including transparent, counts as fixed.
			boolean isStretchable = iBmp.getPixel(x, y9Patch) == Color.BLACK;
			// Pixels of the same kind extend the current interval, and a change starts a new one.
			// Example: fixed, fixed, black, black, fixed gives intervals of 2, 2 and 1.
			if (prev == null || prev.IsStretchable != isStretchable)
				{
				prev = new ZXNinePatchInterval();
				prev.IsStretchable = isStretchable;
				iXIntervals.add(prev);
				}
			prev.OrigWidth++;
			if (isStretchable)
				wStretchable++;
			else
				iXNonStretchable++;
			}
		// A row that is all fixed or all stretchable gives false, and the caller then drops
		// nine-patch mode.
		if (wStretchable == 0 || wStretchable == w - iXImageBegin) // Nothing to strech on
			return false;
		
		prev = null;
		for (int y = iYImageBegin; y < h; y++)
			{
			boolean isStretchable = iBmp.getPixel(x9Patch, y) == Color.BLACK;
			if (prev == null || prev.IsStretchable != isStretchable)
				{
				prev = new ZXNinePatchInterval();
				prev.IsStretchable = isStretchable;
				iYIntervals.add(prev);
				}
			prev.OrigWidth++;
			if (isStretchable)
				hStretchable++;
			else
				iYNonStretchable++;
			}
		if (hStretchable == 0 || hStretchable == h) // Nothing to strech on
			return false;
		
		// The stretchable shares on each axis add up to about 1. Fixed intervals get their final
		// size here, once.
		for (ZXNinePatchInterval interval : iXIntervals)
			if (interval.IsStretchable)
				interval.OrigRelativeWidth = (float)interval.OrigWidth / wStretchable;
			else
				interval.DestWidth = interval.OrigWidth;

		for (ZXNinePatchInterval interval : iYIntervals)
			if (interval.IsStretchable)
				interval.OrigRelativeWidth = (float)interval.OrigWidth / hStretchable;
			else
				interval.DestWidth = interval.OrigWidth;

		return true;
		}
	
	}
