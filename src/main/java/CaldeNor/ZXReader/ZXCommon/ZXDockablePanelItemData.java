/*
 * Holds one panel entry: id, title resource id, click listener, and either an image id or a
 * ready-made view, depending on the constructor.
 */
package CaldeNor.ZXReader.ZXCommon;

import android.view.View;

public class ZXDockablePanelItemData {
	public byte ID;
	public int TitleID;
	public short ImgID;
	public View View;
	public View.OnClickListener Listener;
	
	public ZXDockablePanelItemData(byte aID, int aTitleID, short aImgID, View.OnClickListener aListener) {
		ID = aID;
		TitleID = aTitleID;
		ImgID = aImgID;
		Listener = aListener;
	}
	public ZXDockablePanelItemData(byte aID, int aTitleID, View aView, View.OnClickListener aListener) {
		ID = aID;
		TitleID = aTitleID;
		View = aView;
		Listener = aListener;
	}
}
