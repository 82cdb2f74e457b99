/*
 * Builds one row of a key-binding list: a label naming the key, an image button showing the key's
 * commands that calls aSelectCmdsListener, and an "X" button that calls aDeleteListener. The label
 * text comes from the key code: digits and letters become the character itself, a set of known
 * codes map to localized strings, and any other code is shown in hexadecimal.
 */
package CaldeNor.ZXReader.ZXConfigView;

import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider;
import CaldeNor.ZXReader.ZXInterfaces.ZXIInterfaceConfigApplier;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXViewUtils;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

class ZXKeysItemView extends ZXIInterfaceConfigApplier.ZXListItemBase{
	private TextView iTVKey;
	private ImageButton iCmds;
	public ZXKeysItemView(Context aCtx,ZXIConfigProvider.ZXBookReadingOnKeyActionData aKey
			,View.OnClickListener aDeleteListener
			,View.OnClickListener aSelectCmdsListener
			) {
		super(false);
		iTVKey=ZXViewUtils.CreateTextView(aCtx,"");
		ZXViewUtils.AddView(this,iTVKey,true,false,2,Gravity.CENTER_VERTICAL);
		iCmds=new ImageButton(aCtx);
		iCmds.setOnClickListener(aSelectCmdsListener);
		ZXViewUtils.AddView(this, iCmds, true, false, 1, Gravity.CENTER_VERTICAL);
		// A failure while building the commands drawable is only printed, so the row is still
		// added, just without an icon.
		try{
			iCmds.setImageDrawable(new ZXCommandsDrawable(aCtx,aKey));
		}catch(Throwable e){e.printStackTrace();}
		Button btn=ZXViewUtils.CreateButton(aCtx,"X",aDeleteListener);
		ZXViewUtils.AddView(this, btn, false, false, -1, Gravity.CENTER_VERTICAL);
		iCode=aKey.Code();
		String key=null;
		int resId=-1;
		// digits and letters are shown as the character itself
		if (iCode>=KeyEvent.KEYCODE_0&&iCode<=KeyEvent.KEYCODE_9)
			key=""+(char)((iCode-KeyEvent.KEYCODE_0)+'0');
		// Each range adds the offset from its first code to '0' or 'A': KEYCODE_7 is 7 past
		// KEYCODE_0 and gives "7", KEYCODE_C is 2 past KEYCODE_A and gives "C".
		if (iCode>=KeyEvent.KEYCODE_A&&iCode<=KeyEvent.KEYCODE_Z)
			key=""+(char)((iCode-KeyEvent.KEYCODE_A)+'A');
		if (iCode==KeyEvent.KEYCODE_VOLUME_DOWN)
			resId=R.string.volume_down;
		if (iCode==KeyEvent.KEYCODE_VOLUME_UP)
			resId=R.string.volume_up;
		if (iCode==KeyEvent.KEYCODE_DPAD_CENTER)
			resId=R.string.dpad;
		if (iCode==KeyEvent.KEYCODE_DPAD_LEFT)
			resId=R.string.dpad_left;
		if (iCode==KeyEvent.KEYCODE_DPAD_RIGHT)
			resId=R.string.dpad_right;
		if (iCode==KeyEvent.KEYCODE_DPAD_DOWN)
			resId=R.string.dpad_down;
		if (iCode==KeyEvent.KEYCODE_DPAD_UP)
			resId=R.string.dpad_up;
		if (iCode==92)
			resId=R.string.btn_top_left;
		if (iCode==94)
			resId=R.string.btn_top_right;
		if (iCode==93)
			resId=R.string.btn_bottom_left;
		if (iCode==95)
			resId=R.string.btn_bottom_right;
		if (iCode==105)
			resId=R.string.btn_left;
		if (iCode==106)
			resId=R.string.btn_right;
		if (iCode==KeyEvent.KEYCODE_BACK)
			resId=R.string.btn_back;
		if (iCode==KeyEvent.KEYCODE_SEARCH)
			resId=R.string.btn_search;
		if (iCode==KeyEvent.KEYCODE_MENU)
			resId=R.string.btn_menu;
		// A character from the digit or letter checks takes precedence over a resource string.
		if (key==null&&resId!=-1)
			key=ZXApp.Strings().Get(resId);
		// Fallback for codes not matched above, for example code 255 is shown as "0xff".
		if (key==null)
			key=String.format("0x%x",iCode);
		iTVKey.setText(key);
	}
	private int iCode;
}
