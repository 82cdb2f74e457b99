/*
 * Draws the book on an e-ink view, sending every touch to the app's book-reader touch processor
 * and passing each size change and draw call to the shared reader logic.
 */
package CaldeNor.ZXReader.ZXBookReaderView;

import CaldeNor.ZXReader.ZXReader2.ZXApp;

import android.graphics.Canvas;
import android.view.MotionEvent;

class ZXBookReaderEInkView extends ZXEInkView	{

	private ZXBookReaderView iCommonLogic;
	
	public ZXBookReaderEInkView(ZXBookReaderView aCommonLogic)	{
		super(ZXApp.Context);
		iCommonLogic = aCommonLogic;
		}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)		{
		return ZXApp.BookReaderTouchProcessor().Process(event);
		}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
		{
		super.onSizeChanged(w, h, oldw, oldh);
		iCommonLogic.OnSizeChanged(w, h);
		}

	public void ConfigChanged()		{
		}
	
	@Override
	protected void onDraw(Canvas canvas)	{
		// The inherited draw hook runs first, and the shared logic then paints the page onto the
		// canvas.
		NookOnDraw();
		iCommonLogic.Draw(canvas);
		}	//	onDraw()

}
