/*
 * Builds and recycles the rows of the folder list. Each row holds an icon, a label and a choose
 * button. Both factories reuse `convertView` only when it is already this type, and otherwise
 * build a new row. They then reset the label, icon and button, because a recycled row may have
 * been the other kind.
 */
package ru.caldenor.zxreader.ZXDirectoryChooser;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ru.caldenor.zxreader.CommonClasses.ZXLabel;
import ru.caldenor.zxreader.ZXFileUtils;
import ru.caldenor.zxreader.ZXInterfaces.ZXIInterfaceConfigApplier;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXViewUtils;

public class ZXDirectoryChooserItemView extends ZXIInterfaceConfigApplier.ZXListItemBase
{
	public static ZXDirectoryChooserItemView CreateOrUseUp(Context aCtx, View aView)
	{
		ZXDirectoryChooserItemView r;
		if ((aView==null) || !(aView instanceof ZXDirectoryChooserItemView))
			r=new ZXDirectoryChooserItemView(aCtx);
		else
			r=(ZXDirectoryChooserItemView)aView;
		r.iText.Text("..");
		r._Icon((short) 13);
		// `INVISIBLE` rather than `GONE` keeps the button's space, so the ".." label lines up with
		// the other rows.
		r.iBtnChoose.setVisibility(View.INVISIBLE);
		return r;
	}
	public static ZXDirectoryChooserItemView CreateOrUse(Context aCtx, View aView, String aText, final View.OnClickListener aChooseListener)
	{
		ZXDirectoryChooserItemView r;
		if ((aView==null) || !(aView instanceof ZXDirectoryChooserItemView))
			r=new ZXDirectoryChooserItemView(aCtx);
		else
			r=(ZXDirectoryChooserItemView)aView;
		r.iText.Text(aText);
		short img;
		// archives get their own icon
		if (ZXFileUtils.FileExt(aText).equalsIgnoreCase("zip"))
			img=23;
		else
			img=13;
		r._Icon(img);
		r.iBtnChoose.setVisibility(View.VISIBLE);
		final View finalR=r;
		// The listener is replaced on every bind, so a recycled row reports its current entry; the
		// row itself is passed, not the button.
		r.iBtnChoose.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View aView)
			{
				aChooseListener.onClick(finalR);
			}
		});
		return r;
	}

	private ZXLabel iText;
	private ImageView iIcon, iBtnChoose;
	private ZXDirectoryChooserItemView(Context aCtx)
	{
		super(false);
		iIcon=new ImageView(aCtx);
		iIcon.setAdjustViewBounds(true);
		_Icon((short) 13);
		ZXViewUtils.AddView(this, iIcon, false, false, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		iText=new ZXLabel(aCtx, false);
		ZXViewUtils.AddView(this, iText, true, false, 1, Gravity.CENTER);
		iBtnChoose=new ImageView(aCtx);
		iBtnChoose.setImageBitmap(ZXApp.Images().Get((short) 37, (byte) 0));
		// Leaving the button unfocusable keeps the `ListView` item click and long-click working
		// for the row.
		iBtnChoose.setFocusable(false);
		ZXViewUtils.AddView(this, iBtnChoose, false, false, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL);
	}
	/**
	 * If the image cannot be loaded, the error is printed and the icon keeps its previous image.
	 */
	private void _Icon(short aImg)
	{
		try
		{
			iIcon.setImageBitmap(ZXApp.Images().Get(aImg, (byte) 1));
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}
}
