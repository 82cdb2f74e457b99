/*
 * A view whose background stays transparent. Along its bottom edge it draws a band of horizontal
 * lines that fades from opaque black to transparent.
 */
package ru.caldenor.zxreader.ZXReader2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class ZXDummyWithDelimiter extends View
{
	/**
	 * Конструктор
	 */
	public ZXDummyWithDelimiter()
	{
		super(ZXApp.Context);
	}

	@Override
	protected void onDraw(Canvas aCanvas)
	{
		super.onDraw(aCanvas);

		Paint p = new Paint();
		p.setColor(0);
		aCanvas.drawColor(0);	//Сначала весь фон прозрачный

		//Теперь с высоты линии начинаем рисовать рамочку
		int y = getHeight() - 1, w = getWidth();
		p.setStyle(Paint.Style.STROKE);
		p.setStyle(Paint.Style.STROKE);
		// Each line upward adds dc to red, green and blue and subtracts dc from alpha. For
		// example, DPI 160 gives l = 20 lines and dc = 12, so alpha falls by 12 per line from 255.
		int c = 0xff000000;
		int l = ZXApp.System().DPI() / 8;
		int dc = 255 / l;
		int dc1 = dc << 8;
		dc1 += dc;
		dc1 += dc << 16;
		dc1 += -dc << 24;
		int dc2 = dc << 8;
		dc2 += dc;
		dc2 += dc << 16;
		for (int i = 0; i < l; i++) {
			p.setColor(c);
			aCanvas.drawLine(0, y , w, y, p);
			y--;
			c = c + dc1;
		}
	}
}
