/*
 * Full-screen view for picking a command: a title bar with a close button above a list whose rows
 * come from a ZXConfigCommandChooserAdapter built from the zone action data. Show builds the view
 * and hands it to ZXApp.Show. OnShow later stores the view listener, which both the title-bar
 * close button and the back key use. OnClose reports Finished to the caller's listener.
 */
package ru.caldenor.zxreader.ZXConfigView;

import CaldeNor.ZXReader.R;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXInterfaces.ZXIView2;
import ru.caldenor.zxreader.ZXListViewExt;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXViewUtils;
import ru.caldenor.zxreader.ZXWindowTitleBar;

public class ZXCommandsChooser extends LinearLayout implements ZXIView2
{
	private ZXIViewListener2 iViewListener;
	private final ZXConfigCommandChooserListener iListener;
	private ZXConfigCommandChooserAdapter iAdapter;
	
	/**
	 * The constructor is private, so callers outside the class can open the chooser only through
	 * this method.
	 */
	public static void Show( final Context aCtx, final boolean aAllowRepeatSingle, final ZXIConfigProvider.ZXBookReadingOnZoneActionData aData, final ZXConfigCommandChooserListener aListener )
	{
		ZXApp.Show( new ZXCommandsChooser( aCtx, aAllowRepeatSingle, aData, aListener ), ZXApp.ShowView2_FullScreen );
	}
	
	private ZXCommandsChooser( final Context aCtx, final boolean aAllowRepeatSingle,
			final ZXIConfigProvider.ZXBookReadingOnZoneActionData aData,
	final ZXConfigCommandChooserListener aListener )
	{
		super( aCtx );
		this.iListener=aListener;
		this.setOrientation( LinearLayout.VERTICAL );
		ZXWindowTitleBar	tb=new ZXWindowTitleBar( aCtx, ZXApp.Strings().Get( R.string.choose_command ), false, new OnClickListener()
		{
			@Override
			public void onClick( final View aSrc )
			{
				// Works only after OnShow has stored iViewListener.
				iViewListener.Close();
			}
		}, null, null, null, null );
		ZXViewUtils.AddView( this, tb, true, false, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT );
		ListView	lv=new ZXListViewExt( aCtx );
		// The adapter receives the repeat flag and zone action data as given. The chooser keeps no
		// other reference to them.
		this.iAdapter=new ZXConfigCommandChooserAdapter( aCtx, aAllowRepeatSingle, aData  );
		lv.setAdapter( this.iAdapter );
		ZXViewUtils.AddView( this, lv, true, true, 1, Gravity.CENTER );
		ZXApp.InterfaceSettingsApplier().Apply( this );
	}
	@Override
	public View OnShow( final ZXIViewListener2 aListener )
	{
		this.iViewListener=aListener;
		return this.ContainerView();
	}
	
	@Override
	public View ContainerView()
	{
		return this;
	}
	
	@Override
	public void ConfigChanged( final ArrayList<Short> aKeys )
	{
	}
	
	@Override
	public void OnClose()
	{
		// The caller is only told that the chooser finished. No chosen command is passed back
		// here.
		this.iListener.Finished();
	}
	
	@Override
	public void OnAppActivated()
	{
	}
	
	@Override
	public void OnAppDeActivated()
	{
	}
	
	@Override
	public boolean OnKeyEvent( final KeyEvent aEv )
	{
		// Key events are never consumed here.
		return false;
	}
	@Override
	public void OnBackPressed()
	{
		this.iViewListener.Close();
	}

}
