package ru.caldenor.zxreader;

import android.content.Context;
import android.widget.ListView;

/**
 * Plain ListView subclass with only the context constructor.
 */
public class ZXListViewExt extends ListView
{
	public ZXListViewExt(Context context)
	{
		super(context);		
	}
}
