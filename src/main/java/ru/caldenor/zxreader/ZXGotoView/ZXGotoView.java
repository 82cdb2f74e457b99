/*
 * Builds and runs a "go to" panel for the book reader, a vertical layout with a title bar above a
 * scrolling list of rows. Init must run before OnShow, because OnShow reads the stored page count
 * and percent to bound the page field and to place the seek bar. Buttons first close the panel
 * through the listener passed to OnShow, then call ZXApp.Reader() or the reading-commands
 * executor. OnShow registers the panel for reader fatal errors and OnClose unregisters it, so the
 * two must be called as a pair.
 */
package ru.caldenor.zxreader.ZXGotoView;

import CaldeNor.ZXReader.R;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;

import java.util.ArrayList;

import ru.caldenor.zxreader.CommonClasses.ZXTextViewExt;
import ru.caldenor.zxreader.ZXInterfaces.ZXIGotoView;
import ru.caldenor.zxreader.ZXInterfaces.ZXIInterfaceConfigApplier;
import ru.caldenor.zxreader.ZXInterfaces.ZXIView2;
import ru.caldenor.zxreader.ZXNumbersEditText;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXReader2.ZXIBookReader;
import ru.caldenor.zxreader.ZXViewUtils;
import ru.caldenor.zxreader.ZXWindowTitleBar;

public class ZXGotoView extends LinearLayout implements ZXIGotoView, ZXIBookReader.ZXIBookReaderOnFatalErrorListener{

	/**
	 * Upper bound for the page field; the page number shown to the user counts from 1 up to this
	 * value.
	 */
	private int iPageCount;
	/**
	 * Reading position in percent, 0 to 100, which sets the seek bar's start point and is
	 * overwritten as the bar moves.
	 */
	private float iCurrentPercent;
	
	/**
	 * Set only in OnShow, so OnFatalError and OnBackPressed depend on OnShow having run first.
	 */
	private ZXIView2.ZXIViewListener2 iViewListener;

	/**
	 * Uses the application-wide ZXApp.Context instead of taking one as a parameter.
	 */
	public ZXGotoView() {
        super(ZXApp.Context);
    }
	
	@Override
	public void Init(int aPageCount, float aCurrentPercent) {
		this.iPageCount = aPageCount;
		this.iCurrentPercent = aCurrentPercent;
	}

	@Override
	public View OnShow(final ZXIView2.ZXIViewListener2 aListener) {
		iViewListener = aListener;
		
		// Registered before the views are built so a fatal error while the panel is open closes
		// it; OnClose removes the registration.
		ZXApp.Reader().AddOnFatalErrorListener(this);
		this.setOrientation(VERTICAL);
		ZXWindowTitleBar tb = new ZXWindowTitleBar(ZXApp.Context, ZXApp.Strings().Get(R.string.goto_menu), false, new OnClickListener() {
			public void onClick(View v) {
				aListener.Close();
			};
		}, null, null, null, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		this.addView(tb, params);
		ScrollView sv = new ScrollView(ZXApp.Context);
		// Weight 1 with a MATCH_PARENT height lets the scroll view take all the height left below
		// the title bar.
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params1.weight = 1;
		this.addView(sv, params1);
		LinearLayout ll = new LinearLayout(ZXApp.Context);
		ll.setOrientation(LinearLayout.VERTICAL);
		sv.addView(ll);
        Button btn;
	    // Each ZXListItemBase is one row: its buttons are added with weight 1 so they share the
	    // width, and the row is then added to ll.
	    ZXIInterfaceConfigApplier.ZXListItemBase li = new ZXIInterfaceConfigApplier.ZXListItemBase(false);
	        btn = ZXViewUtils.CreateButton(ZXApp.Context, R.string.begin, new OnClickListener() {
				public void onClick(View v) {
					aListener.Close();
					ZXApp.Reader().ToBegin();
				}; 
			});
	        
	        ZXViewUtils.AddView(li, btn, true, false, 1, Gravity.CENTER_VERTICAL);
	        btn = ZXViewUtils.CreateButton(ZXApp.Context, R.string.end, new OnClickListener() {
						public void onClick(View v) {
							aListener.Close();
							ZXApp.Reader().ToEnd();
						}; 
					});
				    
	        ZXViewUtils.AddView(li, btn, true, false, 1, Gravity.CENTER_VERTICAL);
	    ZXViewUtils.AddView(ll, li, true, false, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL);
		
	    li = new ZXIInterfaceConfigApplier.ZXListItemBase(false);
	        btn = ZXViewUtils.CreateButton(ZXApp.Context, R.string.contents, new OnClickListener() {
	        	public void onClick(View v) {
	        		aListener.Close();
					ZXApp.Reader().ShowContents();
				}; 
	        });
		    ZXViewUtils.AddView(li, btn, true, false, 1, Gravity.CENTER_VERTICAL);
	    ZXViewUtils.AddView(ll, li, true, false, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL);
	    
	    li = new ZXIInterfaceConfigApplier.ZXListItemBase(false);
    	    btn = ZXViewUtils.CreateButton(ZXApp.Context, R.string.add_bookmark, new OnClickListener() {
				public void onClick(View v) {
					aListener.Close();
					// Passes a fixed command byte to the executor after closing; the other buttons
					// in this and the next two rows do the same with their own codes.
					ZXApp.BookReadingCommandsExecutor().ExecuteReadingCommand((byte)11);
				}; 
			});
    	    ZXViewUtils.AddView(li, btn, true, false, 1, Gravity.CENTER_VERTICAL);
    	    btn = ZXViewUtils.CreateButton(ZXApp.Context, R.string.bookmarks, new OnClickListener() {
				public void onClick(View v) {
					aListener.Close();
					ZXApp.BookReadingCommandsExecutor().ExecuteReadingCommand((byte)12);
				}; 
			});
    	    ZXViewUtils.AddView(li, btn, true, false, 1, Gravity.CENTER_VERTICAL);
        ZXViewUtils.AddView(ll, li, true, false, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL);
        
        li = new ZXIInterfaceConfigApplier.ZXListItemBase(false);
    	    btn = ZXViewUtils.CreateButton(ZXApp.Context, R.string.bookmark_prev, new OnClickListener() {
				public void onClick(View v) {
					aListener.Close();
					ZXApp.BookReadingCommandsExecutor().ExecuteReadingCommand((byte)13);
				}; 
			});
	    	ZXViewUtils.AddView(li, btn, true, false, 1, Gravity.CENTER_VERTICAL);
    	    btn = ZXViewUtils.CreateButton(ZXApp.Context, R.string.bookmark_next, new OnClickListener() {
				public void onClick(View v) {
					aListener.Close();
					ZXApp.BookReadingCommandsExecutor().ExecuteReadingCommand((byte)14);
				}; 
			});
    	    ZXViewUtils.AddView(li, btn, true, false, 1, Gravity.CENTER_VERTICAL);
        ZXViewUtils.AddView(ll, li, true, false, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL);
	    
        li = new ZXIInterfaceConfigApplier.ZXListItemBase(false);
        	btn = ZXViewUtils.CreateButton(ZXApp.Context, R.string.backward, new OnClickListener() {
        		public void onClick(View v) {
        			aListener.Close();
					ZXApp.BookReadingCommandsExecutor().ExecuteReadingCommand((byte)15);
				}; 
			});
        		ZXViewUtils.AddView(li, btn, true, false, 1, Gravity.CENTER_VERTICAL);
        	btn = ZXViewUtils.CreateButton(ZXApp.Context, R.string.forward, new OnClickListener() {
        		public void onClick(View v) {
        			aListener.Close();
					ZXApp.BookReadingCommandsExecutor().ExecuteReadingCommand((byte)16);
				}; 
			});
        	    ZXViewUtils.AddView(li, btn, true, false, 1, Gravity.CENTER_VERTICAL);
        ZXViewUtils.AddView(ll, li, true, false, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL);
        
        li = new ZXIInterfaceConfigApplier.ZXListItemBase(false);
	    	ZXTextViewExt tv;
	    	tv = ZXViewUtils.CreateTextView(ZXApp.Context, R.string.page);
	    	ZXViewUtils.AddView(li, tv, true, false, 1, Gravity.CENTER_VERTICAL);
	    	// Limited to the range 1 to iPageCount, which is why Init has to run first.
	    	final ZXNumbersEditText pageText = new ZXNumbersEditText(ZXApp.Context, false, 1, iPageCount, null, true, null);
	    	ZXViewUtils.AddView(li, pageText, true, false, 1, Gravity.CENTER_VERTICAL);
	    	ZXViewUtils.AddView(li, ZXViewUtils.CreateButton(ZXApp.Context, ">>>", new OnClickListener() {
	    		public void onClick(View v) {
	    			// A null value does nothing and the panel stays open.
	    			Integer val = (Integer)pageText.Val();
	    			if(val != null)
	    			{
	    				// An out-of-range entry is clamped rather than rejected; with 120 pages,
	    				// 300 becomes 120 and 0 becomes 1.
	    				if(pageText.IsValid() == false)
	    				{
	    					if(val < 1) val = 1;
	    					if(val > iPageCount) 
	    						val = iPageCount;
	    				}
	    				aListener.Close();
	    				// The reader's page index counts from zero, so page 5 entered here becomes
	    				// ToPage(4).
	    				ZXApp.Reader().ToPage(val-1);
	    			}
				}; 
			}), false, false, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL);
	    ZXViewUtils.AddView(ll, li, true, false, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL);
        
        li = new ZXIInterfaceConfigApplier.ZXListItemBase(false);
        	tv = ZXViewUtils.CreateTextView(ZXApp.Context, R.string.percent);
        	ZXViewUtils.AddView(li, tv, true, false, 1, Gravity.CENTER_VERTICAL);
        	// The true flag and float bounds make this field yield a Float from 0 to 100, unlike
        	// the integer page field.
        	final ZXNumbersEditText percentText = new ZXNumbersEditText(ZXApp.Context, true, 0.0f, 100.0f, null, true, null);
    	    ZXViewUtils.AddView(li, percentText, true, false, 1, Gravity.CENTER_VERTICAL);
        	ZXViewUtils.AddView(li, ZXViewUtils.CreateButton(ZXApp.Context, ">>>", new OnClickListener() {
	    		public void onClick(View v) {
	    			Float val = (Float)percentText.Val();
	    			if(val != null)
	    			{
	    				// As with the page field, an invalid value is clamped, so 150 becomes 100
	    				// and a negative value becomes 0.
	    				if(percentText.IsValid() == false)
	    				{
	    					if(val < 0.0f) val = 0.0f;
	    					if(val > 100.0f) val = 100.0f;
	    				}
	    				aListener.Close();
	    				ZXApp.Reader().ToPercent(val);
	    			}
				}; 
			}), false, false, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL);
        ZXViewUtils.AddView(ll, li, true, false, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL);
        
        li = new ZXIInterfaceConfigApplier.ZXListItemBase(false);
        	SeekBar sb = new SeekBar(ZXApp.Context);
        	// Seek bar works in tenths of a percent
        	sb.setMax(1000);
        	// A percent of 37.5 gives progress 375; the cast drops any finer fraction.
        	sb.setProgress((int)(iCurrentPercent * 10.0f));
        	// The listener is attached after setProgress, so placing the bar at the current
        	// position does not itself move the reader.
        	sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStopTrackingTouch(SeekBar seekBar) {}
				public void onStartTrackingTouch(SeekBar seekBar) {}
				// Runs for every progress change whether aFromUser is true or false, and does not
				// close the panel, so the reader jumps live while the bar is dragged; progress 375
				// becomes ToPercent(37.5).
				public void onProgressChanged(SeekBar seekBar, int progress, boolean aFromUser) {
					iCurrentPercent = progress / 10.0f;
						ZXApp.Reader().ToPercent(iCurrentPercent);
				}
			});
        	LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The margin scales with screen density but never drops below 10; 240 DPI gives 20,
            // while 96 DPI gives 8 and so uses 10.
            params2.topMargin = Math.max(ZXApp.System().DPI() / 12, 10);
            params2.bottomMargin = params2.topMargin;
            params2.leftMargin = params2.topMargin;
            params2.rightMargin = params2.topMargin;
        	li.addView(sb, params2);
        ZXViewUtils.AddView(ll, li, true, false, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL);
        
        // Runs only after every row has been added to sv, so the settings reach the finished
        // layout.
        ZXApp.InterfaceSettingsApplier().Apply(tb);
        ZXApp.InterfaceSettingsApplier().Apply(sv);
		
		// ContainerView returns this layout, so the panel itself is the view handed back to the
		// caller.
		return ContainerView();
	}

	@Override
	public View ContainerView() {
		return this;
	}

	@Override
	public void ConfigChanged(ArrayList<Short> aKeys) {}

	@Override
	public void OnClose() {
		// Undoes the registration made in OnShow.
		ZXApp.Reader().RemoveOnFatalErrorListener(this);
	}

	@Override
	public void OnFatalError() {
		// Closes the panel through the listener saved by OnShow instead of trying to recover.
		iViewListener.Close();
	}

	@Override
	public boolean OnKeyEvent(KeyEvent ev) {
		// Returns false for every key so no key event is consumed here.
		return false;
	}

	@Override
	public void OnBackPressed() {
		// Back closes the panel the same way as the title bar's close button.
		iViewListener.Close();
	}

	@Override
	public void OnAppActivated() {}

	@Override
	public void OnAppDeActivated() {}

}
