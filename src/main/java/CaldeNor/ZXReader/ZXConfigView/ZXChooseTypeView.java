/*
 * Top-level chooser list of three rows, view, controls and system, each with an icon and a
 * caption. A click on a row passes its index to the listener's Activate, which ZXAllSettingsView
 * turns into the partition to show. It is built with no config provider, and _AlwaysCanUp returns
 * false for it.
 */
package CaldeNor.ZXReader.ZXConfigView;

import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXInterfaces.ZXIInterfaceConfigApplier;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXViewUtils;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ZXChooseTypeView extends ZXConfigListViewBase
{
	public ZXChooseTypeView(ZXIConfigListViewListener aListener)
	{
		super(null, aListener);
	} //Constructor

	protected ZXConfigLevel _GetTopLevel()
	{
		ZXConfigLevel ret = new ZXConfigLevel(){
			public View GetLeafView(final int aLeafIndex)
			{
				ZXIInterfaceConfigApplier.ZXListItemBase ret = new ZXIInterfaceConfigApplier.ZXListItemBase(false);
				ImageView iv = new ImageView(ZXApp.Context);
				iv.setFocusable(false);
				final short imgID;

				// Indexes 0 and 1 pick images 31 and 32; any other index, here only 2, gets 33,
				// and the caption below follows the same split.
				if (aLeafIndex == 0)
					imgID = 31;
				else
				if (aLeafIndex == 1)
					imgID = 32;
				else
					imgID = 33;

				
				iv.setImageBitmap(ZXApp.Images().Get(imgID, (byte)0));
				ZXViewUtils.AddView(ret, iv, false, false, -1, Gravity.CENTER_VERTICAL);

				int i = aLeafIndex == 0 ? R.string.view : (aLeafIndex == 1 ? R.string.controls  : R.string.system);

				TextView caption = ZXViewUtils.CreateTextView(ZXApp.Context, i);	
				// Left padding is the DPI divided by 9 in integer math, for example 20 pixels at
				// 180 DPI, to set the caption apart from the icon.
				caption.setPadding(ZXApp.System().DPI() / 9, 0, 0, 0);
				ZXViewUtils.AddView(ret, caption, true, false, 1, Gravity.CENTER_VERTICAL);

				// Stored as a byte because Activate takes the partition as a byte, and it must
				// equal the index of the list in ZXAllSettingsView.
				final byte index = (byte)aLeafIndex;
				ret.setOnClickListener(
					new View.OnClickListener()
					{ 
						public void onClick(View arg0)
						{ 
							iListener.Activate(index);
						}
					}
				); //setOnClickListener()

				ZXApp.InterfaceSettingsApplier().Apply(ret);
				return ret;
			} //GetLeafView(final int aLeafIndex)
			public int LeafCount()
			{
				return 3;
			} //LeafCount()
		}; //ZXConfigLevel
		ret.NameStr = "";
		return ret;
	} //_GetTopLevel()

	@Override
	protected boolean _AlwaysCanUp()
	{
		return false;
	} //_AlwaysCanUp()

} //public class ZXChooseTypeView extends ZXConfigListViewBase
