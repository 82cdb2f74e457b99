/*
 * A list view that, after the base class handles a resize, passes the new and old width and height
 * on to one optional listener.
 */
package ru.caldenor.zxreader.CommonClasses;

import android.content.Context;

/**
 * The root ListView subclass that also reports its size changes.
 */
public class ZXListViewExt extends ru.caldenor.zxreader.ZXListViewExt
{
	private ZXOnSizeChangedListener iOnSizeChangedListener;

	public ZXListViewExt(Context context)
	{
		super(context);
	}

	public void SetOnSizeChangedListener(ZXOnSizeChangedListener aListener)
	{
		iOnSizeChangedListener = aListener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// With no listener set, only the base class reacts to a resize; setting a listener again
		// replaces the previous one.
		if (iOnSizeChangedListener != null)
			iOnSizeChangedListener.OnSizeChanged(w, h, oldw, oldh);
	}
}
