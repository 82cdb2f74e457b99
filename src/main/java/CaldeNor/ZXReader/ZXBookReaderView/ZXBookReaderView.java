/*
 * Hosts the book page view, picking an e-ink or surface implementation, and adds two hidden bottom
 * panels for text search and text selection that it hands to a container view. Drawing comes
 * through Draw, which paints the reader page and then the infobar. Size and config changes flow
 * through _ConfigChanged, which shrinks the reader viewport by the infobar and splits the
 * background into page strips. Show must run before calls that use iContainer. OnAppActivated and
 * OnAppDeActivated must be paired, as they register and unregister the clock and battery receivers
 * and start and stop the infobar meta rotation timer.
 */
package CaldeNor.ZXReader.ZXBookReaderView;

import CaldeNor.ZXReader.ZXCommon.ZXSize;
import CaldeNor.ZXReader.ZXInterfaces.ZXIBookBackgroundDrawable;
import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider;
import CaldeNor.ZXReader.ZXInterfaces.ZXIInfobar;
import CaldeNor.ZXReader.ZXInterfaces.ZXIView;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXReader2.ZXIBookReaderView;
import CaldeNor.ZXReader.ZXUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class ZXBookReaderView extends LinearLayout implements ZXIBookReaderView
{
	 private ZXBookReaderContainerView iContainer; // contain physical view and menu
	 private ZXIBookReaderViewListener iListener;
	 
	 private EditText iEditFind;
	 private LinearLayout iFindPanel;
	 private boolean iFindSensitive;
	 private String iFindText;
	 
	 private LinearLayout iSelectionPanel;
	 
	 /**
	  * Height of the infobar at the last layout; -1 until _ConfigChanged first runs, so
	  * ConfigChanged compares against it to decide whether a full re-layout is needed.
	  */
	 private int iInfobarHeight = -1;
	 
	 private Handler iTimerChangeMetaInfobarHandler = new Handler();
     /**
      * Reposts itself before doing its work, so once started it fires every 5000 ms, moving the
      * infobar to the next book meta entry, until _StopTimerChangeMetaInfobar removes it.
      */
     private Runnable _TimerTaskChangeMetaInfobar = new Runnable(){
		public void run(){
			_StartTimerChangeMetaInfobar();
			ZXApp.Infobar().NextBookMeta();
			_InvalidateFast();
		}
	 };
	 
	 private ZXIBookBackgroundDrawable iBackgroundDrawable = ZXApp.BookBackgroundDrawable(true);
	 
	 private View iView;
	 
	public ZXBookReaderView()
	{
		super(ZXApp.Context);
		// The choice made here fixes the concrete type of iView, which _InvalidateFast and
		// _ConfigChanged later rely on when they cast it.
		if(ZXApp.System().IsEInk()) iView = new ZXBookReaderEInkView(this);
		else iView = new ZXBookReaderSurfaceView(this);
		addView(iView);
		{
		 	setBackgroundDrawable((Drawable)iBackgroundDrawable);
		}
	}
	 
		public void Init(ZXIBookReaderViewListener aListener)
		{
			iListener = aListener;
		}
		
		/**
		 * Builds both panels before creating the container so the container receives them, and
		 * passes the listener stored by Init, so Init should run first.
		 */
		public void Show(ZXIView.ZXIViewListener aListener)
		{	
			_CreateFindPanel();
			_CreateSelectionPanel();
			iContainer = ZXBookReaderContainerView.Show(this, this, new View[]{iFindPanel, iSelectionPanel}, iListener, aListener);
		}
		
		
		private void _CreateSelectionPanel()
		{
			iSelectionPanel = new LinearLayout(ZXApp.Context);
			iSelectionPanel.setOrientation(LinearLayout.HORIZONTAL);
			
			LinearLayout.LayoutParams lp;
			lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			lp.weight = 1;
			Button btn;
			
			// start selection
			btn = new Button(ZXApp.Context);
			btn.setText("\u039B");
			btn.setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View v)
	            {
	            	ZXApp.BookReadingCommandsExecutor().ExecuteReadingCommand((byte) 2);	
	            }
	        });
			iSelectionPanel.addView(btn, lp);
			
			// end selection
			btn = new Button(ZXApp.Context);
			btn.setText("V");
			btn.setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View v)
	            {
	           	 	ZXApp.BookReadingCommandsExecutor().ExecuteReadingCommand((byte) 1);
	           	 
	            }
	        });
			iSelectionPanel.addView(btn, lp);
			
			// left
			btn = new Button(ZXApp.Context);
			btn.setText("\u226A");
			btn.setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View v)
	            {
	 				ZXApp.Reader().SelectionMove(false);           	 
	            }
	        });
			iSelectionPanel.addView(btn, lp);
			
			// right
			btn = new Button(ZXApp.Context);
			btn.setText("\u226B");
			btn.setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View v)
	            {
	 				ZXApp.Reader().SelectionMove(true);           	 
	            }
	        });
			iSelectionPanel.addView(btn, lp);
			
			// cancel
			btn = new Button(ZXApp.Context);
			btn.setText("C");
			btn.setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View v)
	            {
	 				// Cancelling and then beginning again restarts the selection while the panel
	 				// stays open.
	 				ZXApp.Reader().CancelSelection();
	 				ZXApp.Reader().BeginSelection();
	            }
	        });
			iSelectionPanel.addView(btn, lp);
			
			// context menu
			btn = new Button(ZXApp.Context);
			btn.setText("\u2261");
			btn.setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View v)
	            {
	 				ZXApp.Reader().ContextMenuForSelected();           	 
	            }
	        });
			iSelectionPanel.addView(btn, lp);
			
			// close selection mode
			btn = new Button(ZXApp.Context);
			btn.setText("X");
			btn.setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View v)
	            {
	 				SelectionMode(false); 
	            }
	        });
			iSelectionPanel.addView(btn, lp);
						
			iSelectionPanel.setVisibility(View.GONE);
		} 
		
		private void _CreateFindPanel()
		{
			iFindPanel = new LinearLayout(ZXApp.Context);
			iFindPanel.setOrientation(LinearLayout.HORIZONTAL);
			
			iEditFind = new EditText(ZXApp.Context);
			iEditFind.setSingleLine();
			LinearLayout.LayoutParams lp;
			lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			lp.weight = 1;
			lp.gravity = Gravity.CENTER_VERTICAL;
			iFindPanel.addView(iEditFind, lp);
			
			// case sensitivity
			final Button btnCaseInsensitive = new Button(ZXApp.Context);
			btnCaseInsensitive.setText("A=a");
			// The Boolean tag holds the button state; each click flips it, and the prev and next
			// buttons pass it to _CheckFindPrms as the sensitivity flag.
			btnCaseInsensitive.setTag(new Boolean(true));
			btnCaseInsensitive.setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View v)
	            {
	            	Boolean insensitive = !((Boolean)btnCaseInsensitive.getTag());
	            	int chr = insensitive ? '=' : '\u2260';
	            	btnCaseInsensitive.setText("A" + (char)chr + "a");
	            	btnCaseInsensitive.setTag(insensitive);
	            	ZXApp.System().CloseKeyboard(iEditFind);
	            }
	        });
			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			iFindPanel.addView(btnCaseInsensitive, lp1);
			
			
			// prev
			Button btn = new Button(ZXApp.Context);
			btn.setText(" < ");
			btn.setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View v)
	            {
	            	String str = iEditFind.getText().toString();
	            	// An empty field does nothing, so no search is started for an empty string.
	            	if(str.length() != 0)
	            	{
	            		_CheckFindPrms((Boolean)btnCaseInsensitive.getTag(), str);
	            		ZXApp.Reader().PrevFind();
	            		ZXApp.System().CloseKeyboard(iEditFind);
	            	}
	            	
	            }
	        });
			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			iFindPanel.addView(btn, lp2);
			
			// close
			btn = new Button(ZXApp.Context);
			btn.setText(" X ");
			btn.setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View v)
	            {
	            	Find(false);
	            }
	        });
			LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			iFindPanel.addView(btn, lp4);
			
			// next
			btn = new Button(ZXApp.Context);
			btn.setText(" > ");
			btn.setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View v)
	            {
	            	String str = iEditFind.getText().toString();
	            	if(str.length() != 0)
	            	{
	            		_CheckFindPrms((Boolean)btnCaseInsensitive.getTag(), str);
	            		ZXApp.Reader().NextFind();
	            		ZXApp.System().CloseKeyboard(iEditFind);
	            	}
	            }
	        });
			LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			iFindPanel.addView(btn, lp3);
			
			iFindPanel.setVisibility(View.GONE);
		}
		
		/**
		 * Starts a new search only when the text or sensitivity differs from the last one, so
		 * pressing prev or next again with the same input just steps through the current results.
		 */
		protected void _CheckFindPrms(boolean aSensitive, String aStr)
		{
			if(aSensitive != iFindSensitive || !aStr.equals(iFindText))
        	{
				iFindSensitive = aSensitive;
				iFindText = aStr;
				ZXApp.Reader().NewFind(iFindText, iFindSensitive);
        	}
		}
		
		/**
		 * On e-ink the next redraw is flagged as a fast refresh, used for small changes like
		 * clock, battery and meta rotation.
		 */
		private void _InvalidateFast()
		{
			// for fast update in EInk
			if(ZXApp.System().IsEInk()) ((ZXEInkView)iView).NextInvalidateUseFast();

			Invalidate();
		}
		
		public void Close()
		{
			iContainer.Close();
		}
		
		public void Invalidate()
		{
			iView.invalidate();
		}
		
		public void Draw(Canvas canvas)
		{
			Draw(canvas, null);
		}
		
		/**
		 * aHideSides, when given, holds the widths of the left and right strips to wipe back to
		 * transparent after drawing; for example {40, 0} clears the leftmost 40 pixels over the
		 * full height. The wipe is skipped on e-ink.
		 */
		public void Draw(Canvas canvas, int[] aHideSides)
		{
			// ! NOT IMPLEMENTED FOR eInk !
			if(!ZXApp.System().IsEInk()) 
			{
				canvas.drawColor(0, PorterDuff.Mode.CLEAR);
			}
			
			// Each layer is drawn between save and restore so that clipping or transforms applied
			// by the reader do not leak into the infobar, or into the side wipes.
			canvas.save();
	    	ZXApp.Reader().Draw(canvas);
	    	canvas.restore();

	    	canvas.save();
	    	ZXApp.Infobar().Draw(canvas);			
	    	canvas.restore();
	    	
	    	if(aHideSides != null && !ZXApp.System().IsEInk())
	    	{
		    	if(aHideSides[0] != 0)
		    	{
		    		canvas.save();
		    		canvas.clipRect(0, 0, aHideSides[0], getHeight());
		    		canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		    		canvas.restore();
		    	}

		    	if(aHideSides[1] != 0)
	    		{
		    		canvas.save();
		    		canvas.clipRect(getWidth() - aHideSides[1], 0, getWidth(), getHeight());
			    	canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		    		canvas.restore();
	    		}
	    	}
		}

		/**
		 * Hides both panels, which also clears the reader's find results and cancels any
		 * selection.
		 */
		public void BookClosed()
		{
			Find(false);
			SelectionMode(false);
		}
		
		
		public void OnSizeChanged(int w, int h)
		{
			_ConfigChanged(w, h);
		}

		/**
		 * A full re-layout happens when the infobar height changed since the last layout, when
		 * aKeys is null (treated as everything changed), or when a key that affects page geometry
		 * is present; otherwise a redraw is enough. The meta rotation timer is restarted in either
		 * case.
		 */
		public void ConfigChanged(ArrayList<Short> aKeys)
		{
			if(iContainer != null)
			{
				iContainer.ConfigChanged(aKeys);
				ZXApp.InterfaceSettingsApplier().Apply(iFindPanel);
				ZXApp.InterfaceSettingsApplier().Apply(iSelectionPanel);
			}
			
			iBackgroundDrawable.ConfigChanged(aKeys);
			invalidate();// force redraw
			
			if(iInfobarHeight != ZXApp.Infobar().Height() ||
					(aKeys == null || aKeys.contains(ZXIConfigProvider.ZXCfgKey.InfobarPos)
					|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.LightProfileDuplicateBackgroundImage)
					|| aKeys.contains(ZXIConfigProvider.ZXCfgKey.LandscapePageCnt)
					))
			{
				_ConfigChanged(iView.getWidth(), iView.getHeight());
			}
			else Invalidate();// force redraw
			
			_StartTimerChangeMetaInfobar(); // reset timer
		}

		private void _ConfigChanged(int w, int h)
		{
			// Nothing is laid out before Show has created the container.
			if(iContainer == null) return;
			
			if(iView instanceof ZXBookReaderEInkView) ((ZXBookReaderEInkView)iView).ConfigChanged();
			else ((ZXBookReaderSurfaceView)iView).ConfigChanged();
			
			Rect bookRC = new Rect(0, 0, w, h);

			ZXIInfobar infobar = ZXApp.Infobar();
			// The infobar is reconfigured first because its height and position decide the reader
			// viewport below.
			infobar.ConfigChanged(null); // force reconfig
			iInfobarHeight = infobar.Height();
			byte infobarPos = infobar.Pos();
							
			// positions: 0 - top, 1 - bottom, 2 - left, 3 - right
			if(iInfobarHeight != 0)
			{
				if(infobarPos == 0) bookRC.top += iInfobarHeight;
				if(infobarPos == 1) bookRC.bottom -= iInfobarHeight;
				if(infobarPos == 2) bookRC.left += iInfobarHeight;
				if(infobarPos == 3) bookRC.right -= iInfobarHeight;
			}

			ZXApp.Reader().Viewport(bookRC);
			
			int pageCnt;
			// Several background pages are used only in landscape with background duplication
			// enabled; portrait, or a square view, always gets a single page.
			if(!IsPortrait() && ZXApp.Config().BookBackgroundImageDuplicate())
			{
				pageCnt = ZXApp.Config().LandscapePageCnt();
			}
			else pageCnt = 1;
			
			
			int totalWidth = bookRC.width();
			int[] pagesWidth = new int[pageCnt];
			int delta, i;
			// Example: a book width of 1001 with 2 pages gives 500 each with delta 1, and the loop
			// below turns it into 501 and 500.
			for(i = 0, delta = 0; i < pageCnt; i++)
			{
				pagesWidth[i] = totalWidth / pageCnt;
				delta += pagesWidth[i];
			}
			// spread the remainder over the first pages
			delta = totalWidth - delta;
			i = 0;
			while(i < pageCnt && delta  != 0)
			{
				pagesWidth[i++]++;
				delta--;
			}
			// A side infobar was cut out of bookRC, so its width goes back onto the edge page to
			// make the strips cover the whole view; with w 1060, a 60 pixel left infobar and 2
			// pages, the strips are 560 and 500.
			if(iInfobarHeight != 0)
			{
				if(infobarPos == 2) pagesWidth[0] += iInfobarHeight;
				if(infobarPos == 3) pagesWidth[pageCnt - 1] += iInfobarHeight;
			}
			iBackgroundDrawable.ViewportSize(new ZXSize(w, h));
			iBackgroundDrawable.Pages(pagesWidth);
	
	
			// The first call repaints this layout and its background, the second the inner page
			// view.
			invalidate();// force redraw
			Invalidate();// force redraw
		}
		
		public void OnAppActivated()
		{
			// The time tick broadcast only arrives at the next minute boundary, so the time is
			// pushed to the infobar right away below; the battery broadcast is sticky, so its
			// receiver gets the current level as soon as it is registered.
			ZXApp.Context.registerReceiver(iTimeReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
			ZXApp.Context.registerReceiver(iBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			
			ZXApp.Infobar().TimeChanged(); // update time
			_StartTimerChangeMetaInfobar();
		}
		
		private BroadcastReceiver iTimeReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context aContext, Intent aIntent)
			{
				ZXApp.Infobar().TimeChanged();
				_InvalidateFast(); // for fast update in EInk
			}
		};
		
		private BroadcastReceiver iBatteryInfoReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context aContext, Intent aIntent)
			{
				// Falls back to the raw level when the scale is missing; otherwise the level is
				// scaled to a percentage, so level 45 with scale 50 gives 90.
				int batteryPercent = aIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				int levelRaw = aIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scaleRaw = aIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				if (levelRaw >= 0 && scaleRaw> 0) {
					batteryPercent = levelRaw * 100 / scaleRaw;
				}
				
				ZXApp.Infobar().BatteryChanged(batteryPercent);
				_InvalidateFast(); // for fast update in EInk
			}
		};
		
		private void _StartTimerChangeMetaInfobar()
		{
			// Removing any pending run first keeps a single timer chain even when this is called
			// repeatedly; the timer runs only when InfobarBookMetaChanging returns 1.
			_StopTimerChangeMetaInfobar();
			if(ZXApp.Config().InfobarBookMetaChanging() == 1)
						iTimerChangeMetaInfobarHandler.postDelayed(_TimerTaskChangeMetaInfobar, 5000L);			
		}

		private void _StopTimerChangeMetaInfobar()
		{
			iTimerChangeMetaInfobarHandler.removeCallbacks(_TimerTaskChangeMetaInfobar);
		}

		public void OnAppDeActivated()
		{
			ZXApp.Context.unregisterReceiver(iTimeReceiver);
			ZXApp.Context.unregisterReceiver(iBatteryInfoReceiver);
			
			_StopTimerChangeMetaInfobar();
		}

		public View View()
		{
			return iView;
		}
		
		public void ShowMenu()
		{
			iContainer.ShowMenu();
		}
		
		/**
		 * Fills the field and starts the search at once, keeping the current case sensitivity.
		 */
		public void Find(String aStr)
		{
			iEditFind.setText(aStr);
			iFindText = aStr;
			_InitFind();
		}
		
		private void _InitFind()
		{
			// Find and selection exclude each other: opening find leaves selection mode, and
			// SelectionMode(true) closes find.
			SelectionMode(false);
			iFindPanel.setVisibility(View.VISIBLE);
			ZXApp.Reader().NewFind(iFindText, iFindSensitive);
		}
		
		public void Find(boolean aActivate)
		{
			// find is started only when a book is loaded
			if(aActivate && iFindPanel.getVisibility() != View.VISIBLE)
			{
				if(ZXApp.Reader().IDBook() != -1) _InitFind();
			}
			else if(iFindPanel.getVisibility() == View.VISIBLE)
			{
				iFindPanel.setVisibility(View.GONE);
				ZXApp.Reader().ClearFind();
			}
		}
		
		public void SelectionMode(boolean aActivate)
		{
			// selection is started only when a book is loaded
			if(aActivate)
			{
				Find(false);
				// Selection begins only if the panel is hidden and a book is open; calling with
				// false when the panel is already hidden does nothing.
				if(iSelectionPanel.getVisibility() == View.GONE && ZXApp.Reader().IDBook() != -1)
				{
					iSelectionPanel.setVisibility(View.VISIBLE);
					ZXApp.Reader().BeginSelection();
				}
			}
			else if(iSelectionPanel.getVisibility() == View.VISIBLE)
			{
				iSelectionPanel.setVisibility(View.GONE);
				ZXApp.Reader().CancelSelection();
			}
		}
		
		public boolean UseSystemKeyProcess(KeyEvent aEvent)
		{
			boolean rv = false;
			int keyCode = ZXUtils.GetCode(aEvent);
			int keyAction = aEvent.getAction();
			
			// While the search field has focus, every key except search is left to the system so
			// typing reaches the field.
			if(iEditFind.isFocused() && keyCode != KeyEvent.KEYCODE_SEARCH) rv = true;
			
			return rv;
		}
		
		public boolean IsPortrait()
		{
			// Reads the container size, so it needs Show to have run; equal width and height
			// counts as landscape.
			return iContainer.getWidth() < iContainer.getHeight();
		}
		
		public void ShowBackInMenu(boolean aShow)
		{
			iContainer.ShowBackInMenu(aShow);
		}
}
