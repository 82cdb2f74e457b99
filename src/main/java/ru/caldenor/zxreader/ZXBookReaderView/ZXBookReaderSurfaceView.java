/*
 * Transparent surface-backed reading view that draws the page straight onto its surface through
 * the common reader logic, passing how much of the left, right and bottom edges to hide. Touches
 * go to the shared touch processor and size changes to the common logic; surface creation and
 * changes redraw, and destruction stops auto-turning.
 */
package ru.caldenor.zxreader.ZXBookReaderView;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import ru.caldenor.zxreader.ZXReader2.ZXApp;

public class ZXBookReaderSurfaceView extends SurfaceView implements SurfaceHolder.Callback
	{
	private ZXBookReaderView iCommonLogic;
	/**
	 * Slots 0, 1 and 2 hold the left, right and bottom amounts set by HideSide and HideBottom; all
	 * start at 0.
	 */
	private int[] iHideSide = new int[3];
	private int iHidePercent;
	public ZXBookReaderSurfaceView(ZXBookReaderView aCommonLogic) 
		{
		super(ZXApp.Context);
		iCommonLogic = aCommonLogic;
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		// On top with a translucent format and transparent background, undrawn pixels let the
		// content beneath show through.
		setZOrderOnTop(true);
		holder.setFormat(PixelFormat.TRANSLUCENT);
		setBackgroundColor(Color.TRANSPARENT);
		}
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
		{
		return ZXApp.BookReaderTouchProcessor().Process(event);
		}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
		{
		super.onSizeChanged(w, h, oldw, oldh);
		iCommonLogic.OnSizeChanged(w, h);
		}
	public void ConfigChanged()
		{
		}
	@Override
	public void invalidate()
		{
		// Replaces deferred invalidation with an immediate draw; lockCanvas returns null when no
		// surface exists, and then nothing is drawn or posted.
		Canvas canvas = null;
		SurfaceHolder surfaceHolder = getHolder();
		try
			{
			canvas = surfaceHolder.lockCanvas(); 
			synchronized (surfaceHolder) 
				{
				if	(canvas!=null)
					iCommonLogic.Draw(canvas, iHideSide, iHidePercent);
				}
			}
		finally 
			{
			if (canvas != null)
				surfaceHolder.unlockCanvasAndPost(canvas);
			}
		}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
		invalidate();
		}
	@Override
	public void surfaceCreated(SurfaceHolder holder)
		{
		invalidate();
		}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
		{
		ZXApp.Reader().AutoTurning(false);
		}
	public void HideSide(float left, float right)
		{
		// The casts truncate toward zero, so 12.9 becomes 12.
		iHideSide[0] = (int)left;
		iHideSide[1] = (int)right;
		invalidate();
		}
	public void HideBottomPercent(float percent)
		{
		iHidePercent = (int)percent;
		invalidate();
		}
	public void HideBottom(int bottom)
		{
		iHideSide[2] = bottom;
		invalidate();
		}
	}
