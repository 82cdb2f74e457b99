/*
 * Row view that shows an exception's prepared message in black text over a vertical red gradient.
 * Calling Exception again replaces the text with another exception's message.
 */
package ru.caldenor.zxreader;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;

class ZXErrorItemView extends LinearLayout
	{
	private TextView iTextView;
	
	public ZXErrorItemView(Context context, Exception ex) 
		{
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);

    setPadding(2,2,2,2);
    
		LinearLayout.LayoutParams params;
		params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);

		iTextView = new TextView(context);
		// Writes into iTextView, so it has to come after the TextView is created.
		Exception(ex);
		iTextView.setTextColor(Color.BLACK);

		
		addView(iTextView,params);
		setBackgroundDrawable(_BackgroundError());
		}

	public void Exception(Exception ex)
		{
		iTextView.setText(ZXUtils.PrepareExceptionForMessage(ex));
		}
	
	private Drawable _BackgroundError()
		{
		 int col0=Color.rgb(200,0,0);
	   int col1=Color.RED;
	   // Dark red at top and bottom with bright red in the middle.
	   Drawable gd=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{col0,col1,col0});
	   ((GradientDrawable)gd).setShape(GradientDrawable.RECTANGLE);
		return gd;
	  }
	}
