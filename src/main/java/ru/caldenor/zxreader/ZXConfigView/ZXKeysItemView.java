/*
 * Builds one row of the key-binding list: a label naming the hardware key, an image button that
 * draws the key's bound commands, and an "X" button, with the two button clicks going to the
 * listeners the caller passes in. The label comes from the key code alone: first as a digit or
 * letter, then from a fixed code-to-string table, and last as hex.
 */
package ru.caldenor.zxreader.ZXConfigView;

import CaldeNor.ZXReader.R;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXInterfaces.ZXIInterfaceConfigApplier;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXViewUtils;

class ZXKeysItemView extends ZXIInterfaceConfigApplier.ZXListItemBase
{
	//-----------------------------------------
	public ZXKeysItemView(Context aCtx, ZXIConfigProvider.ZXBookReadingOnKeyActionData aKey, View.OnClickListener aDeleteListener, View.OnClickListener aSelectCmdsListener) 
	{ 
		super(false);
		iTVKey = ZXViewUtils.CreateTextView(aCtx, "");
		ZXViewUtils.AddView(this, iTVKey, true, false, 2, Gravity.CENTER_VERTICAL);

		iCmds = new ImageButton(aCtx);iCmds.setOnClickListener(aSelectCmdsListener);
		ZXViewUtils.AddView(this, iCmds, true, false, 1, Gravity.CENTER_VERTICAL);
		try
		{
			// If building the commands drawable fails, the error is only printed, and the row is
			// still built with the button left without an image.
			iCmds.setImageDrawable(new ZXCommandsDrawable(aCtx, aKey));
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		Button btn = ZXViewUtils.CreateButton(aCtx, "X", aDeleteListener);
		ZXViewUtils.AddView(this, btn, false, false, -1, Gravity.CENTER_VERTICAL);
				
		iCode = aKey.Code();
		String key = null;
		int resId = -1;
		// Digits and letters are computed as an offset from the first code of their range. For
		// example, KEYCODE_C minus KEYCODE_A is 2, which gives 'A'+2 = "C"; KEYCODE_0 to KEYCODE_9
		// likewise give "0" to "9".
		if (iCode >= KeyEvent.KEYCODE_0 && iCode <= KeyEvent.KEYCODE_9)
			key = "" + (char)((int)'0' + iCode - KeyEvent.KEYCODE_0);
		if (iCode >= KeyEvent.KEYCODE_A && iCode <= KeyEvent.KEYCODE_Z)
			key = "" + (char)((int)'A' + iCode - KeyEvent.KEYCODE_A);
		if (iCode == KeyEvent.KEYCODE_VOLUME_DOWN)
			resId = R.string.volume_down;
		if (iCode == KeyEvent.KEYCODE_VOLUME_UP)
			resId = R.string.volume_up;
		if (iCode == KeyEvent.KEYCODE_DPAD_CENTER)
			resId = R.string.dpad;
		if (iCode == KeyEvent.KEYCODE_DPAD_LEFT)
			resId = R.string.dpad_left;
		if (iCode == KeyEvent.KEYCODE_DPAD_RIGHT)
			resId = R.string.dpad_right;
		if (iCode == KeyEvent.KEYCODE_DPAD_DOWN)
			resId = R.string.dpad_down;
		if (iCode == KeyEvent.KEYCODE_DPAD_UP)
			resId = R.string.dpad_up;
		// device-specific hardware button codes
		if (iCode == 92)
			resId = R.string.btn_top_left;
		if (iCode == 94)
			resId = R.string.btn_top_right;
		if (iCode == 93)
			resId = R.string.btn_bottom_left;
		if (iCode == 95)
			resId = R.string.btn_bottom_right;			
		if (iCode == 105)
			resId = R.string.btn_left;
		if (iCode == 106)
			resId = R.string.btn_right;
		if (iCode == KeyEvent.KEYCODE_BACK)
			resId = R.string.btn_back;
		if (iCode == KeyEvent.KEYCODE_SEARCH)
			resId = R.string.btn_search;
		if (iCode == KeyEvent.KEYCODE_MENU)
			resId = R.string.btn_menu;
		// A character from the digit or letter ranges wins; the resource string is looked up only
		// when no character was set and a table entry matched.
		if (key == null && resId != -1)
			key = ZXApp.Strings().Get(resId);
		// Codes that match nothing fall back to lower-case hex, so 300 gives "0x12c".
		if (key == null)
			key = String.format("0x%x", iCode);
		iTVKey.setText(key);
	}
	//-----------------------------------------	
	private TextView iTVKey;
	private ImageButton iCmds;
	private int iCode;

}
