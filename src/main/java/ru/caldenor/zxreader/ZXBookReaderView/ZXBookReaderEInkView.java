/*
 * Reading view for e-ink screens that hands every touch to the shared touch processor, reports
 * size changes to the common reader logic and, on each draw, calls NookOnDraw before the common
 * logic paints the page.
 */
package ru.caldenor.zxreader.ZXBookReaderView;

import android.graphics.Canvas;
import android.view.MotionEvent;

import ru.caldenor.zxreader.ZXReader2.ZXApp;

class ZXBookReaderEInkView extends ZXEInkView
	{
	private ZXBookReaderView iCommonLogic;
	public ZXBookReaderEInkView(ZXBookReaderView aCommonLogic) 
		{
		super(ZXApp.Context);
		iCommonLogic = aCommonLogic;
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
	protected void onDraw(Canvas canvas)
		{
		NookOnDraw();
		iCommonLogic.Draw(canvas);
		}
	}
