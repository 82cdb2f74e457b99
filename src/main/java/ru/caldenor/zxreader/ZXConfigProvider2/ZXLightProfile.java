/*
 * Builds the default settings table for either a day or a night light profile, keyed by ZXCfgKey
 * short codes, and can copy it entry by entry. The public constructor fills every entry. The
 * private no-argument constructor lets Clone start from an empty object and fill Items with cloned
 * values.
 */
package ru.caldenor.zxreader.ZXConfigProvider2;

import CaldeNor.ZXReader.R;

import android.graphics.Color;

import java.util.Hashtable;

import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider.ZXCfgKey;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

class ZXLightProfile
{
	/**
	 * Shared mutable map: callers read and replace entries directly, and Clone copies it key by
	 * key.
	 */
	public Hashtable <Short, ZXCfgItemBase> Items;

	public ZXLightProfile( final boolean aIsDay )
	{
		Items=new Hashtable <Short, ZXCfgItemBase> ();
		// The profile name comes from a string resource, so ZXApp.AppCtx must be available before
		// construction.
		this.Items.put( ZXCfgKey.LightProfileName, new ZXCfgStringItem( ZXApp.AppCtx.getString( ( aIsDay )?R.string.day:R.string.night ) ) );
		// The day and night choices differ in name and colors. Day takes a white background and
		// black text, night the reverse, here and in the interface colors below.
		this.Items.put( ZXCfgKey.LightProfileBackgroundColor , new ZXCfgIntItem( ( aIsDay )?Color.WHITE:Color.BLACK, null, null )  );
		this.Items.put( ZXCfgKey.LightProfileSelectionColor , new ZXCfgIntItem( Color.GRAY, null, null )  );
		this.Items.put( ZXCfgKey.LightProfileTextHilightColor , new ZXCfgIntItem( ( aIsDay )?Color.LTGRAY:Color.DKGRAY, null, null )  );
		this.Items.put( ZXCfgKey.LightProfileBackgroundImageRotate, new ZXCfgBoolItem( false ) );
		this.Items.put( ZXCfgKey.LightProfileBackgroundImageStretch, new ZXCfgBoolItem( false ) );
		this.Items.put( ZXCfgKey.LightProfileDuplicateBackgroundImage, new ZXCfgBoolItem( false ) );
		this.Items.put( ZXCfgKey.LightProfileBackgroundImage, new ZXCfgHOVStringItem( "", false ) );
		this.Items.put( ZXCfgKey.LightProfileLibraryBackgroundImage, new ZXCfgHOVStringItem( "", false ) );
		this.Items.put( ZXCfgKey.LightProfileLibraryItemBackgroundImage, new ZXCfgHOVStringItem( "", false ) );
		this.Items.put( ZXCfgKey.LightProfileStyleName, new ZXCfgHOVStringItem( "", false ) );
		// All four page margins start from the same three short arguments (2, 0, 70).
		this.Items.put( ZXCfgKey.BookLeftMargin, new ZXCfgShortItem( (short)2, (short)0, (short)70 ) );
		this.Items.put( ZXCfgKey.BookRightMargin, new ZXCfgShortItem( (short)2, (short)0, (short)70 ) );
		this.Items.put( ZXCfgKey.BookTopMargin, new ZXCfgShortItem( (short)2, (short)0, (short)70 ) );
		this.Items.put( ZXCfgKey.BookBottomMargin, new ZXCfgShortItem( (short)2, (short)0, (short)70 ) );
		this.Items.put( ZXCfgKey.LandscapePageCnt, new ZXCfgByteItem( ( byte )1, ( byte )1, ( byte )2 ) );
		this.Items.put( ZXCfgKey.PagesBindingWidth, new ZXCfgShortItem( ( short )0, ( short )0, ( short )100 ) );
		this.Items.put( ZXCfgKey.LibraryItemBottomMargin, new ZXCfgShortItem( (short)0, (short)0, (short)80 ) );
		this.Items.put( ZXCfgKey.LibraryItemTopMargin, new ZXCfgShortItem( (short)0, (short)0, (short)80 ) );
		this.Items.put( ZXCfgKey.LibraryItemRightMargin, new ZXCfgShortItem( (short)0, (short)0, (short)80 ) );
		this.Items.put( ZXCfgKey.LibraryItemLeftMargin, new ZXCfgShortItem( (short)0, (short)0, (short)80 ) );
		// Style colors: elements 3 and 4 are blue, the rest use the text color
		for( byte i=0; i < 15; ++i )
		{
			ZXCfgHOVIntItem si=null;
			if( i==4 || i==3 )
			{
				si = new ZXCfgHOVIntItem( Color.BLUE, true, null, null );
			}
			else
			{
				// Index 0 is the only non-blue element whose boolean flag is true. Indices 1, 2
				// and 5 through 14 get false.
				si = new ZXCfgHOVIntItem( ( aIsDay )?Color.BLACK:Color.WHITE, ( i==0 ), null, null );
			}
			// Keys run consecutively from LightProfileStyleColorsBegin. The int sum is cast back
			// to short, so i=14 is stored under Begin+14.
			this.Items.put( ( short )( ZXCfgKey.LightProfileStyleColorsBegin+i ), si );
		}
		this.Items.put( ZXCfgKey.LightProfileBrightness, new ZXCfgHOVIntItem( 45, false, -25, 100 ) );
		this.Items.put( ZXCfgKey.LightProfileInterfaceTextColor , new ZXCfgIntItem( ( aIsDay )?Color.BLACK:Color.WHITE, null, null )  );
		this.Items.put( ZXCfgKey.LightProfileInterfaceBackgroundColor, new ZXCfgIntItem( ( aIsDay )?Color.WHITE:Color.BLACK, null, null )  );
		this.Items.put( ZXCfgKey.LightProfileInterfaceTitleTextColor, new ZXCfgIntItem( Color.WHITE, null, null )  );
		this.Items.put( ZXCfgKey.LightProfileInterfaceTitleBackgroundColor, new ZXCfgIntItem( Color.BLUE, null, null )  );
		this.Items.put( ZXCfgKey.LightProfileInterfaceDockablePanelTextColor, new ZXCfgIntItem( Color.LTGRAY, null, null )  );
		this.Items.put( ZXCfgKey.LightProfileInterfaceDockablePanelBackgroundColor, new ZXCfgIntItem( Color.BLACK, null, null )  );
	}

	private ZXLightProfile(){}

    public ZXLightProfile Clone()
    {
        // The private constructor leaves Items null, so it must be assigned before any put.
        ZXLightProfile ret=new ZXLightProfile();

        ret.Items = new Hashtable <Short, ZXCfgItemBase> ();

        for( Short k : this.Items.keySet() )
        {
            ZXCfgItemBase	v = this.Items.get( k );
            // Each entry in the new table is the result of that item's own Clone call, so the map
            // itself is independent of the source.
            ret.Items.put( k, v.Clone() );
        }

        return ret;
    }
}
