/*
 * Builds the content of the key-capture dialog: a vertical, centered panel with padding, a "press
 * a key" prompt and a cancel button. Key handling belongs to the hosting dialog; this view only
 * runs the listener supplied by the caller when cancel is pressed.
 */
package ru.caldenor.zxreader.ZXConfigView;

import CaldeNor.ZXReader.R;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.caldenor.zxreader.ZXViewUtils;

class ZXKeyConfigInputKeyView extends LinearLayout
{

	public ZXKeyConfigInputKeyView(Context context, View.OnClickListener aCancelListener)
	{
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);
		setPadding(10, 10, 10, 10);
		TextView tv = new TextView(context);
		tv.setText(R.string.press_key_for_config);
		ZXViewUtils.AddView(this, tv, true, false, -1, Gravity.RIGHT);
		Button btn = new Button(context);
		btn.setText(R.string.cancel);
		btn.setOnClickListener(aCancelListener);
		ZXViewUtils.AddView(this, btn, true, false, -1, Gravity.CENTER);
	}
	
}
