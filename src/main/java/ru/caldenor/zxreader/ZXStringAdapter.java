/*
 * Adapter over either a String array or a list, where a non-null array wins. Each row is a
 * ZXListItemBase holding one TextView whose text is the item at that position. getItem and
 * getItemId both use the position.
 */
package ru.caldenor.zxreader;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.caldenor.zxreader.ZXInterfaces.ZXIInterfaceConfigApplier;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

public class ZXStringAdapter extends BaseAdapter
{
	private ArrayList<String> iListItems;
	private String[] iArrayItems;
	private Context iCtx;
	
	public ZXStringAdapter(Context aCtx, String[] aItems)
	{
		iCtx = aCtx;
		iArrayItems = aItems;
	}
	
	public ZXStringAdapter(Context aCtx, ArrayList<String> aItems)
	{
		iCtx = aCtx;
		iListItems = aItems;
	}

	@Override
	public int getCount()
	{
		// An array given to the first constructor is used; otherwise the list's current size is.
		return iArrayItems != null ? iArrayItems.length : iListItems.size();
	}

	@Override
	public Object getItem(int position)
	{
		return new Integer(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ZXIInterfaceConfigApplier.ZXListItemBase ll;
		TextView tv;
		String text = iArrayItems != null ? iArrayItems[position] : iListItems.get(position);
		
		// A recycled row's first child is the TextView made in the else branch, so only its text
		// needs resetting.
		if (convertView != null)
		{
			ll = (ZXIInterfaceConfigApplier.ZXListItemBase) convertView;
			tv = (TextView) ll.getChildAt(0);
			tv.setText(text);
		} else
		{
			ll = new ZXIInterfaceConfigApplier.ZXListItemBase(false);
			tv = ZXViewUtils.CreateTextView(iCtx, text);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			ZXViewUtils.AddView(ll, tv, true, true, -1, Gravity.CENTER_VERTICAL);
		}
		// Settings are applied on every call, so reused rows also pick up any changed interface
		// settings.
		ZXApp.InterfaceSettingsApplier().Apply(ll);
		return ll;
	}
}
