/*
 * Top-level settings list with three entries (view, controls and system), each an icon and caption
 * row. Clicking a row reports its index through Activate. No config provider is passed to the
 * base, since the entries only select a partition.
 */
package ru.caldenor.zxreader.ZXConfigView;

import CaldeNor.ZXReader.R;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.caldenor.zxreader.ZXInterfaces.ZXIInterfaceConfigApplier;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXViewUtils;

public class ZXChooseTypeView extends ZXConfigListViewBase
{
	public ZXChooseTypeView( final ZXIConfigListViewListener aListener )
	{
		super( null, aListener );
	}
	@Override
	protected ZXConfigLevel _GetTopLevel()
	{
		ZXConfigLevel	ret=new ZXConfigLevel()
		{
			@Override
			public int LeafCount()
			{
				return 3;
			}
			
			@Override
			public View GetLeafView( final int aLeafIndex )
			{
				ZXIInterfaceConfigApplier.ZXListItemBase	ret=new ZXIInterfaceConfigApplier.ZXListItemBase( false );
				ImageView	iv=new ImageView( ZXApp.Context );
				iv.setFocusable( false );
				
				// Indices other than 0 and 1 fall through to the last choice, so any index from 2
				// up shows the system icon and caption.
				short imgID;
				if(aLeafIndex==0)
					imgID=31;
				else if(aLeafIndex==1)
					imgID=32;
				else
					imgID=33;
				iv.setImageBitmap(ZXApp.Images().Get(imgID, (byte)0));
				ZXViewUtils.AddView( ret, iv, false, false, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL );
				int i;
				if(aLeafIndex == 0)
					i = R.string.view;
				else
				if(aLeafIndex==1)
					i = R.string.controls;
				else
					i = R.string.system;

				TextView caption=ZXViewUtils.CreateTextView( ZXApp.Context, i );
				// Left padding scales with screen density by integer division. For example, a DPI
				// of 320 gives 35 pixels.
				caption.setPadding( ZXApp.System().DPI()/9, 0, 0, 0 );
				ZXViewUtils.AddView( ret, caption, true, false, 1, Gravity.CENTER_VERTICAL );

				// Copied to a final byte for the click handler. In ZXAllSettingsView this value
				// becomes the partition number.
				final byte index=(byte)aLeafIndex;
				ret.setOnClickListener(new android.view.View.OnClickListener()
				{
					@Override
					public void onClick( final View aSrc )
					{
						iListener.Activate(index);
					}
				} );
				ZXApp.InterfaceSettingsApplier().Apply( ret );
				return ret;
			}
		};

		ret.NameStr = "";
		return ret;
	}
	@Override
	protected boolean _AlwaysCanUp()
	{
		return false;
	}
}
