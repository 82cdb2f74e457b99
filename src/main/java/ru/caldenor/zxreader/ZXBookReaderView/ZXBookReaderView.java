/*
 * Hosts the book page as an e-ink or surface child view and owns the find and selection panels,
 * which OnShow hands to a container view that is then returned as the visible root. Drawing paints
 * the reader page and then the infobar, and on non-e-ink screens clears the requested side and
 * bottom strips. Size and config changes recompute the reader viewport and the background page
 * widths. Time and battery broadcasts and a 5-second meta-rotation timer refresh the infobar
 * between OnAppActivated and OnAppDeActivated. OnShow must run before any method that uses
 * iContainer.
 */
package ru.caldenor.zxreader.ZXBookReaderView;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;

import ru.caldenor.zxreader.ZXCommon.ZXSize;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookBackgroundDrawable;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXInterfaces.ZXIInfobar;
import ru.caldenor.zxreader.ZXInterfaces.ZXIView2;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXReader2.ZXIBookReaderView;
import ru.caldenor.zxreader.ZXUtils;

public class ZXBookReaderView
 extends LinearLayout
 implements ZXIBookReaderView 
{
	private LinearLayout iSelectionPanel;
	private ZXBookReaderContainerView iContainer;
	private LinearLayout iFindPanel;
	private EditText iEditFind;
	/**
	 * Stays -1 until _ConfigChanged records the infobar height, and ConfigChanged compares it with
	 * the current height so that a changed height forces a full relayout.
	 */
	private int iInfobarHeight = -1;
	private Handler iTimerChangeMetaInfobarHandler = new Handler();
	/**
	 * Reposts itself before doing its work, so book meta keeps rotating every 5 seconds for as
	 * long as the config keeps the timer enabled.
	 */
	private Runnable _TimerTaskChangeMetaInfobar = new Runnable()
	{
		@Override
		public void run() 
		{
			_StartTimerChangeMetaInfobar();
			ZXApp.Infobar().NextBookMeta();
			_InvalidateFast();
		}
	};
	private boolean iFindSensitive;
	private String iFindText;
	/**
	 * Serves as this layout's background and is resized by _ConfigChanged through ViewportSize and
	 * Pages.
	 */
	private ZXIBookBackgroundDrawable iBackgroundDrawable = ZXApp.BookBackgroundDrawable( true );
	private ZXIBookReaderViewListener iListener;
	private View iView;
	
	public ZXBookReaderView()
	{
		super(ZXApp.Context);
		// Other methods cast iView to the e-ink or surface type, so this choice must match IsEInk
		// everywhere.
		if(ZXApp.System().IsEInk())
			iView = new ZXBookReaderEInkView(this);
		else
			iView = new ZXBookReaderSurfaceView(this);
		addView(iView);
		
		this.setBackgroundDrawable((Drawable)iBackgroundDrawable);
	}
	
	@Override
	public void Init(
		ZXIBookReaderViewListener aListener )
	{
		iListener = aListener;
	}
	
	@Override
	public View OnShow(ZXIView2.ZXIViewListener2 aListener)
	{
		// Both panels have to exist before the container is created, because they are passed into
		// it.
		_CreateFindPanel();
		_CreateSelectionPanel();
		
		iContainer = ZXBookReaderContainerView.Create( this, this, new View[] {iFindPanel, iSelectionPanel}, iListener );
		return ContainerView();
	}
	
	@Override
	public View ContainerView()
	{
		return iContainer;
	}
	
	/**
	 * Builds seven buttons that share one weight-1 LayoutParams instance, so they split the row
	 * width equally; the panel starts GONE until SelectionMode(true).
	 */
	private void _CreateSelectionPanel()
	{
		iSelectionPanel = new LinearLayout( ZXApp.Context );
		iSelectionPanel.setOrientation( HORIZONTAL );
		LayoutParams sbParams = new LinearLayout.LayoutParams(
			LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT );
		sbParams.weight = 1;
			
		Button btn = new Button( ZXApp.Context );
		btn.setText("Λ");
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v){ZXApp.BookReadingCommandsExecutor().ExecuteReadingCommand( (byte)2 );}
		});
		iSelectionPanel.addView(btn, sbParams);
		
		btn = new Button( ZXApp.Context );
		btn.setText("V");
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v){ZXApp.BookReadingCommandsExecutor().ExecuteReadingCommand( (byte)1 );}
		});
		iSelectionPanel.addView(btn, sbParams);
		
		btn = new Button( ZXApp.Context );
		btn.setText("≪");
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v){ZXApp.Reader().SelectionMove(false);}
		});
		iSelectionPanel.addView(btn, sbParams);
		
		btn = new Button( ZXApp.Context );
		btn.setText("≫");
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v){ZXApp.Reader().SelectionMove(true);}
		});
		iSelectionPanel.addView(btn, sbParams);
		
		btn = new Button( ZXApp.Context );
		btn.setText("C");
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Restarts the selection from scratch by cancelling and then beginning it again.
				ZXApp.Reader().CancelSelection();
				ZXApp.Reader().BeginSelection();
			}
		});
		iSelectionPanel.addView(btn, sbParams);
		
		btn = new Button( ZXApp.Context );
		btn.setText("≡");
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{ZXApp.Reader().ContextMenuForSelected();}
		});
		iSelectionPanel.addView(btn, sbParams);
		
		btn = new Button( ZXApp.Context );
		btn.setText("X");
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v){SelectionMode( false );}
		});
		iSelectionPanel.addView(btn, sbParams);
		
		iSelectionPanel.setVisibility(GONE);
	}
	
	/**
	 * The edit field takes all the width left over (weight 1) beside four wrap-content buttons;
	 * the panel starts GONE until Find opens it.
	 */
	private void _CreateFindPanel()
	{
		iFindPanel = new LinearLayout( ZXApp.Context );
		iFindPanel.setOrientation( HORIZONTAL );
		iEditFind = new EditText( ZXApp.Context );
		iEditFind.setSingleLine();
		LayoutParams sbParams = new LinearLayout.LayoutParams(
			LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT );
		sbParams.weight = 1;
		sbParams.gravity = Gravity.CENTER_VERTICAL;
		iFindPanel.addView( iEditFind, sbParams );
		Button btn = new Button( ZXApp.Context );
		btn.setText("A=a");
		// The tag holds the flag that the < and > handlers pass to _CheckFindPrms as its
		// sensitivity argument; it starts as true.
		btn.setTag(new Boolean(true));
		final Button btnCaseInsensitive = btn;
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Flips the tagged flag and relabels the button with '=' when true or with the
				// character of code 8800 when false, then hides the keyboard.
				Boolean insensitive = (Boolean)btnCaseInsensitive.getTag();
				insensitive = !insensitive;

				int symbol;
				if( insensitive )
				{
					symbol = (int)'=';
				}
				else
				{
					symbol = 8800;
				}
				btnCaseInsensitive.setText("A" + (char)symbol + "a");
				btnCaseInsensitive.setTag(insensitive);
				ZXApp.System().CloseKeyboard( iEditFind );
			}
		});
		LayoutParams sbParams2 = new LinearLayout.LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		iFindPanel.addView(btn, sbParams2);
		btn = new Button( ZXApp.Context );
		btn.setText(" < ");
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String str = iEditFind.getText().toString();
				// Empty text does nothing: no search runs and the keyboard stays open.
				if( str.length() == 0 )
				{
				}
				else
				{
					// The parameter check runs before PrevFind, so a changed query or flag starts
					// a new search before stepping.
					_CheckFindPrms( (Boolean)btnCaseInsensitive.getTag(), str );
					ZXApp.Reader().PrevFind();
					ZXApp.System().CloseKeyboard( iEditFind );
				}
			}
		});
		sbParams2 = new LinearLayout.LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		iFindPanel.addView(btn, sbParams2);
		btn = new Button( ZXApp.Context );
		btn.setText(" X ");
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v){Find( false );}
		});
		sbParams2 = new LinearLayout.LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		iFindPanel.addView(btn, sbParams2);
		btn = new Button( ZXApp.Context );
		btn.setText(" > ");
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String str = iEditFind.getText().toString();
				if( str.length() == 0 )
				{
				}
				else
				{
					_CheckFindPrms( (Boolean)btnCaseInsensitive.getTag(), str );
					ZXApp.Reader().NextFind();
					ZXApp.System().CloseKeyboard( iEditFind );
				}
			}
		});
		sbParams2 = new LinearLayout.LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		iFindPanel.addView(btn, sbParams2);
		iFindPanel.setVisibility( GONE );
	}
	
	/**
	 * Calls NewFind only when the flag or the text differs from the last search, so repeated
	 * presses with the same query step through results instead of restarting.
	 */
	protected void _CheckFindPrms(
		boolean aSensitive,
		String str )
	{
		if( aSensitive != iFindSensitive || !str.equals(iFindText) )
		{
			iFindSensitive = aSensitive;
			iFindText = str;
			ZXApp.Reader().NewFind( iFindText, iFindSensitive );
		}
	}
	
	/**
	 * On e-ink the next invalidate uses the view's fast refresh; used for infobar-only updates
	 * from the timer and the receivers.
	 */
	private void _InvalidateFast()
	{
		if(ZXApp.System().IsEInk())
		{
			ZXEInkView eInkView = (ZXEInkView)iView;
			eInkView.NextInvalidateUseFast();
		}
		Invalidate();
	}
	
	@Override
	public void Invalidate()
	{
		iView.invalidate();
	}
	
	public void Draw(Canvas canvas)
	{
		Draw(canvas,null,null);
	}
	
	/**
	 * Each layer is drawn inside save/restore so clips and transforms do not leak. When aHideSides
	 * is non-null it must hold at least three entries: [0] is the left width, [1] the right width
	 * and [2] the bottom height to clear. A non-zero percent overrides [2]; for example, a
	 * container height of 1000 at 25 percent gives 250.
	 */
	public void Draw(Canvas canvas, int[] aHideSides, Integer aHideBottomPercent)
	{
		if( !ZXApp.System().IsEInk() )
			canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		
		canvas.save();
		ZXApp.Reader().Draw( canvas );
		canvas.restore();
		canvas.save();

		ZXApp.Infobar().Draw( canvas );
		canvas.restore();

		if( !ZXApp.System().IsEInk() )
		{
			if(aHideSides != null)
			{
				if( aHideSides[0] != 0 )
				{
					canvas.save();
					canvas.clipRect( 0, 0, aHideSides[0], getHeight() );
					canvas.drawColor(0, PorterDuff.Mode.CLEAR);
					canvas.restore();
				}
				if( aHideSides[1] != 0 )
				{
					canvas.save();
					canvas.clipRect( getWidth() - aHideSides[1], 0, getWidth(), getHeight() );
					canvas.drawColor(0, PorterDuff.Mode.CLEAR);
					canvas.restore();
				}
			}
			int aHideBottom = aHideSides != null ? aHideSides[2] : 0;
			if(aHideBottomPercent != null && aHideBottomPercent != 0)
			{
				int height = iContainer.getHeight();
				aHideBottom = height * aHideBottomPercent / 100;
			}
			if(aHideBottom != 0)
			{
				canvas.save();
				int height = iContainer.getHeight();
				// The strip starts at the container height minus the hidden amount, and at
				// DockablePanelPosition 0 it also drops the container-minus-view height
				// difference. Example: container 1000, view 900, hide 250, position 0 gives
				// 1000-250-100 = 650, so rows 650 to 900 are cleared.
				height -= aHideBottom;
				byte pos = ZXApp.Config().DockablePanelPosition();
				if(pos == 0)
					height -= iContainer.getHeight() - getHeight();
				canvas.clipRect(0, height, getWidth(), getHeight());
				canvas.drawColor(0, PorterDuff.Mode.CLEAR);
				canvas.restore();
			}
		}
	}
	
	@Override
	public void BookClosed()
	{
		Find( false );
		SelectionMode( false );
	}
	
	public void OnSizeChanged(
		int w, int h )
	{
		_ConfigChanged( w, h );
	}
	
	@Override
	public void ConfigChanged(
		ArrayList<Short> aKeys )
	{
		// Before OnShow there is no container, so the panel settings are applied only afterwards.
		if( iContainer != null )
		{
			iContainer.ConfigChanged(aKeys);
			ZXApp.InterfaceSettingsApplier().Apply(iFindPanel);
			ZXApp.InterfaceSettingsApplier().Apply(iSelectionPanel);
		}
		iBackgroundDrawable.ConfigChanged( aKeys );
		invalidate();
		// Repaints alone only when the infobar height is unchanged, keys were supplied and none of
		// the three layout keys changed; null keys or any of those keys force a relayout at the
		// child's current size.
		if( iInfobarHeight == ZXApp.Infobar().Height() &&
			aKeys != null &&
			!aKeys.contains( ZXIConfigProvider.ZXCfgKey.InfobarPos ) &&
			!aKeys.contains( ZXIConfigProvider.ZXCfgKey.LightProfileDuplicateBackgroundImage ) &&
			!aKeys.contains( ZXIConfigProvider.ZXCfgKey.LandscapePageCnt ) )
		{
			Invalidate();
		}
		else
		{
			_ConfigChanged(iView.getWidth(), iView.getHeight());
		}
		// Restarts the timer so that a change to the meta-rotation setting takes effect
		// immediately.
		_StartTimerChangeMetaInfobar();
	}
	
	@Override
	public void OnClose(){}
	
	/**
	 * Does nothing before OnShow. Otherwise it refreshes the child view and infobar, shrinks the
	 * reader viewport and splits the background into pages.
	 */
	private void _ConfigChanged(
		int w, int h )
	{
		if(  iContainer != null )
		{
			if(iView instanceof ZXBookReaderEInkView)
				((ZXBookReaderEInkView)iView).ConfigChanged();
			else
				((ZXBookReaderSurfaceView)iView).ConfigChanged();
			// The viewport loses the infobar height on the infobar's side; for example, w=800,
			// h=1200 with a 40-pixel bottom bar gives (0,0,800,1160).
			Rect bookRC = new Rect( 0, 0, w, h );
			ZXIInfobar infobar = ZXApp.Infobar();
			infobar.ConfigChanged(null);
			iInfobarHeight = infobar.Height();
			byte infobarPos = infobar.Pos();
			// Positions: 0 - top, 1 - bottom, 2 - left, 3 - right
  		if( iInfobarHeight != 0 )
  		{
  			if( infobarPos == 0 )
  				bookRC.top += iInfobarHeight;
  			if( infobarPos == 1 )
  				bookRC.bottom -= iInfobarHeight;
  			if( infobarPos == 2 )
  				bookRC.left += iInfobarHeight;
  			if( infobarPos == 3 )
  				bookRC.right -= iInfobarHeight;
  		}
  		ZXApp.Reader().Viewport( bookRC );

  		// Only a landscape container with a duplicated background image uses LandscapePageCnt;
  		// every other case uses one page.
  		boolean isPortrait = IsPortrait();
  		int pageCnt;
  		if(!isPortrait && ZXApp.Config().BookBackgroundImageDuplicate())
  			pageCnt = ZXApp.Config().LandscapePageCnt();
  		else
  			pageCnt = 1;

  		// Splits the width evenly and hands the remainder out one pixel each to the leading pages;
  		// for example, 1001 over 2 pages gives 500 and 500 with delta 1, so the result is 501 and
  		// 500.
  		int bookWidth = bookRC.width();
  		int[] dstPages = new int[pageCnt];
			int sumWidth = 0;
			for(int i=0; i < pageCnt; i++)
			{
				dstPages[i] = bookWidth / pageCnt;
				sumWidth += dstPages[i];
			}
			int delta = bookWidth - sumWidth;
			for(int i=0; i < pageCnt && delta != 0; i++, delta--)
				dstPages[i]++;
			// A side infobar's width goes back onto the outer page, so the page widths cover the
			// full view width again.
			if( iInfobarHeight != 0 )
			{
				if( infobarPos == 2 )
					dstPages[0] += iInfobarHeight;
				if( infobarPos == 3 )
					dstPages[pageCnt - 1] += iInfobarHeight;
			}
			
			iBackgroundDrawable.ViewportSize( new ZXSize( w, h ) );
			iBackgroundDrawable.Pages( dstPages );
  		// invalidate() repaints this layout and its background, while Invalidate() repaints the
  		// child page view.
  		invalidate();
  		Invalidate();
		}
	}
	
	/**
	 * ACTION_TIME_TICK arrives once a minute, so the infobar clock updates with a fast redraw.
	 */
	private BroadcastReceiver iTimeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context aContext, Intent intent)
		{
			ZXApp.Infobar().TimeChanged();
			_InvalidateFast();
		}
	};

	private BroadcastReceiver iBatteryInfoReceiver = new BroadcastReceiver()
  {
		@Override
    public void onReceive(Context aContext, Intent intent)
		{
			// Converts the raw level to a percentage when a scale is present; for example, raw 150
			// with scale 200 gives 75. Without a scale the raw extra is passed through as it is,
			// defaulting to 0.
			int level = intent.getIntExtra("level", 0);
			int rawlevel = intent.getIntExtra("level", -1);
			int scale = intent.getIntExtra("scale", -1);
			if (rawlevel >= 0 && scale > 0)
			{
				level = (rawlevel * 100) / scale;
			}
			ZXApp.Infobar().BatteryChanged(level);
			_InvalidateFast();
		}
	};

	@Override
	public void OnAppActivated()
	{
		// These registrations must be paired with OnAppDeActivated, because Android throws when a
		// receiver that was never registered is unregistered.
		ZXApp.Context.registerReceiver( iTimeReceiver, new IntentFilter( Intent.ACTION_TIME_TICK) );
		ZXApp.Context.registerReceiver( iBatteryInfoReceiver, new IntentFilter( Intent.ACTION_BATTERY_CHANGED ) );
		ZXApp.Infobar().TimeChanged();
		_StartTimerChangeMetaInfobar();
	}

	/**
	 * Removing any pending callback first keeps at most one queued task; a new task is posted only
	 * when InfobarBookMetaChanging is 1.
	 */
	private void _StartTimerChangeMetaInfobar()
	{
		_StopTimerChangeMetaInfobar();
		if( ZXApp.Config().InfobarBookMetaChanging() == 1 )
		{
			//Start new timer
			iTimerChangeMetaInfobarHandler.postDelayed(_TimerTaskChangeMetaInfobar, 5000);
		}
	}
	
	private void _StopTimerChangeMetaInfobar()
	{
		iTimerChangeMetaInfobarHandler.removeCallbacks(_TimerTaskChangeMetaInfobar);
	}
	
	@Override
	public void OnAppDeActivated()
  {
		ZXApp.Context.unregisterReceiver( iTimeReceiver );
		ZXApp.Context.unregisterReceiver( iBatteryInfoReceiver );
		_StopTimerChangeMetaInfobar();
	}

	@Override
	public boolean OnKeyEvent( KeyEvent ev )
	{
		return iContainer.OnKeyEvent( ev );
	}

	@Override
	public void OnBackPressed(){}

	@Override
	public View View()
	{
		return iView;
	}
	
	@Override
	public void ShowMenu()
	{
		iContainer.ShowMenu();
	}
	
	@Override
	public void Find(
		String aStr )
	{
		iEditFind.setText( aStr );
		iFindText = aStr;
		_InitFind();
	}
	
	private void _InitFind()
	{
    // Opening find always leaves selection mode, and the search uses the stored text and
    // sensitivity flag.
    SelectionMode( false );
		iFindPanel.setVisibility( VISIBLE );
		ZXApp.Reader().NewFind( iFindText, iFindSensitive );
	}
	
	@Override
	public void Find( boolean aActivate )
	{
		// Opens only when the panel is hidden and a book is loaded (IDBook != -1). Any other call,
		// including Find(true) while the panel is already visible, hides the panel and clears the
		// search.
		if( aActivate && iFindPanel.getVisibility() != VISIBLE )
		{
			if( ZXApp.Reader().IDBook() != -1 )
				_InitFind();
		}
		else
		{
			if( iFindPanel.getVisibility() == VISIBLE )
			{
				iFindPanel.setVisibility( GONE );
				ZXApp.Reader().ClearFind();
			}
		}
	}
	
	@Override
	public void SelectionMode(boolean aActivate)
	{
		if(aActivate)
		{
			// Closes find first, and begins a selection only when the panel is hidden and a book
			// is loaded; deactivating cancels the selection only if the panel was showing.
			Find(false);
			if(iSelectionPanel.getVisibility() == GONE && ZXApp.Reader().IDBook() != -1)
			{
				iSelectionPanel.setVisibility(VISIBLE);
				ZXApp.Reader().BeginSelection();
			}
		}
		else
		{
			if(iSelectionPanel.getVisibility() == VISIBLE)
			{
				iSelectionPanel.setVisibility(GONE);
				ZXApp.Reader().CancelSelection();
			}
		}
	}
	
	public boolean UseSystemKeyProcess( KeyEvent event )
	{
		// The system keeps key handling while the find field has focus, except for the search key.
		final int key = ZXUtils.GetCode( event );
		event.getAction();
		boolean focused = iEditFind.isFocused();
		return focused && key != KeyEvent.KEYCODE_SEARCH;
	}
	
	@Override
	public boolean IsPortrait()
	{
		// Reads the orientation from the container, so a square container counts as landscape.
		return iContainer.getWidth() < iContainer.getHeight();
	}
	
	@Override
	public void ShowBackInMenu(boolean aShow)
	{
		iContainer.ShowBackInMenu(aShow);
	}
}
