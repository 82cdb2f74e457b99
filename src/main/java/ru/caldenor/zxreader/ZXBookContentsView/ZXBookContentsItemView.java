/*
 * Draws one contents row: an optional expander arrow, the indented title, and a label with page
 * and percent. Tapping the arrow calls the listener's Toggle and tapping elsewhere calls Activate,
 * both with the item last bound through Data, so Data must run before any tap.
 */
package ru.caldenor.zxreader.ZXBookContentsView;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ru.caldenor.zxreader.CommonClasses.ZXLabel;
import ru.caldenor.zxreader.ZXInterfaces.ZXIInterfaceConfigApplier;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

public class ZXBookContentsItemView extends ZXIInterfaceConfigApplier.ZXListItemBase
{
	private ZXLabel iPercent;
	private ZXLabel iTitle;
	private ZXContentListItemData iData;
	/**
	 * Built with ZXApp.Context when the row is constructed, so that context must already exist.
	 */
	private ImageView iExpander = new ImageView(ZXApp.Context);

	public ZXBookContentsItemView(final ZXBookContentItemListener aListener)
	{
		super(false);

		this.iExpander.setOnClickListener(new View.OnClickListener()
										{
											@Override
											public void onClick(View v)
											{
												aListener.Toggle(iData);
											}
										});

		this.setOnClickListener(new View.OnClickListener()
									{
										@Override
										public void onClick(View v)
										{
											aListener.Activate(iData);
										}
									});

		LinearLayout.LayoutParams lpp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		lpp.gravity = Gravity.CENTER;
		this.addView(this.iExpander, lpp);

		this.iTitle = new ZXLabel(ZXApp.Context);
		lpp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		lpp.gravity = Gravity.CENTER_VERTICAL;
		lpp.weight = 1;
		this.addView(this.iTitle, lpp);

		this.iPercent = new ZXLabel(ZXApp.Context);
		this.iPercent.FixFontSizePercent((byte)70);

		lpp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		lpp.gravity = Gravity.CENTER_VERTICAL;
		lpp.leftMargin = 5;
		this.addView(this.iPercent, lpp);
	} /*constructor*/


	public void Data(ZXContentListItemData aData)
	{
		this.iData = aData;

		boolean needExpander = aData.SubItems != null &&
				aData.SubItems.size() != 0;

		// The indent per level is a fifth of the DPI value; for example, level 2 at DPI 160 gives
		// 64 pixels.
		int leftOffset = aData.Level * ZXApp.System().DPI() / 5;

		// With children the indent goes into the arrow's left padding, otherwise into the title's,
		// so it is applied once either way.
		if ( needExpander )
		{
			this.iExpander.setPadding(leftOffset, 0, 5, 0);

			// Image ids: opened / closed expander arrow
			this.iExpander.setImageBitmap( ZXApp.Images().Get(aData.IsOpen ?
							(short) 88 :
							(short) 89, (byte)1) );

			this.iExpander.setVisibility(View.VISIBLE);
			this.iTitle.setPadding(0, 0, 0, 0);
		}
		else
		{
			this.iExpander.setVisibility(View.GONE);
			this.iTitle.setPadding(leftOffset, 0, 0, 0);
		}

		// Rows on the current chain get a marker prefix.
		this.iTitle.Text( (aData.IsCurrent ? "(*) " : "") + aData.Data.Name );
		// Page number above the percent with two decimals, for example 12 over 25.00%.
		this.iPercent.Text(String.format("%d\n%.2f%%", aData.Page, aData.Percent));
	} /*Data*/
} /*ZXBookContentsItemView*/
