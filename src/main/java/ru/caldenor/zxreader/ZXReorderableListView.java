/*
 * Shows a list of named items, each with a checkbox, a label and up/down arrows, and lets the user
 * reorder them by touching the arrows. The inner adapter works on its own copy of the item array
 * and keeps the shared state: the last arrow pressed (iLastTD), whether auto-repeat is running,
 * and a changed flag that moves and checkbox changes both set. A touch listener on the list finds
 * the arrow under the finger and reads the TagData that Data attached to it. A quick tap moves the
 * item one slot, while holding starts repeated moves after 1300 ms and then every 900 ms. getView
 * redraws a moving indicator on the item being auto-moved.
 */
package ru.caldenor.zxreader;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.caldenor.zxreader.ZXInterfaces.ZXIInterfaceConfigApplier;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

public class ZXReorderableListView extends ZXListViewExt
{
	/**
	 * Created once in the constructor; every public method of the list delegates to it.
	 */
	private ZXReorderableAdapter iAdapter;
	
	public ZXReorderableListView(Context aCtx)
	{
		super(aCtx);
		iAdapter = new ZXReorderableAdapter(aCtx, this); 
		setAdapter(iAdapter);
	}

	
	/**
	 * Name gives the row label; the two On methods read and write the checkbox state.
	 */
	public static interface ZXReorderableListViewBaseItemData
	{
		String Name();
		boolean On();
		void On(boolean aVal);
	}
	/**
	 * The adapter stores a copy of the array, so reordering never changes the order in the
	 * caller's array.
	 */
	public void Items(ZXReorderableListViewBaseItemData[] aItems)
	{
		iAdapter.Items(aItems);
	}
	/**
	 * Returns the adapter's reordered copy, not the array passed to Items.
	 */
	public ZXReorderableListViewBaseItemData[] Items()
	{
		return iAdapter.Items();
	}
	/**
	 * True after any move or real checkbox change; loading new items does not reset it.
	 */
	public boolean IsChanged()
	{
		return iAdapter.IsChanged();
	}
	
	
	
	class ZXReorderableAdapter extends BaseAdapter
	{
		private ZXReorderableListViewBaseItemData[] iItems = null;
		private boolean iChanged = false;
		private ZXListViewExt iLV;
		private Context iCtx;
		private ZXReorderableItemChanged iListener;
		/**
		 * Tag of the arrow pressed at ACTION_DOWN, or null when no arrow is held; cleared on up,
		 * cancel, or when the finger leaves the arrow before auto-move starts.
		 */
		private TagData iLastTD;
		/**
		 * Becomes true only when the timer first fires; while true, onTouch consumes events and
		 * getView shows the moving indicator.
		 */
		private boolean iAutoMoving;
		private Handler iTimerAutoMoveHandler = new Handler();
		private Runnable iAutoMoveRunnable = new Runnable() { public void run()
		{ 
			// A null iLastTD means the press already ended, so the runnable only resets auto-move
			// state and does not repost.
			if (iLastTD != null)
			{ 
				if (!iAutoMoving)
				{
					iAutoMoving = true;
					// The first run redraws so the indicator appears before the first repeated
					// move.
					iAdapter.notifyDataSetChanged();
				}
				_Move(iLastTD.Up, iLastTD.Data); 
				iTimerAutoMoveHandler.postDelayed(iAutoMoveRunnable, 900);
			}
			else 
				_AutoMoving(false);
		}};

		
		public ZXReorderableAdapter(Context aCtx, ZXListViewExt aLV)
		{
			iCtx = aCtx;
			iLV = aLV;
			
			// Only a real difference marks the list changed, so rebinding a row with setChecked to
			// the item's own value does not set iChanged.
			iListener = new ZXReorderableItemChanged()
			{
				public void CheckedChanged(ZXReorderableListViewBaseItemData aData, boolean aChecked)
				{
					if (aData.On() != aChecked)
					{
						iChanged = true;
						aData.On(aChecked);
					}
				}
			};
			
			// Uses a transparent selector and cache hint, so touched rows are not highlighted.
			aLV.setSelector(new ColorDrawable(0));
			aLV.setCacheColorHint(0);
	        aLV.setItemsCanFocus(false);
	        aLV.setClickable(true);
			aLV.setOnTouchListener(new OnTouchListener()
			{
				public boolean onTouch(View v, MotionEvent event)
				{
					final int action = event.getAction();
				      final int actMask = action & MotionEvent.ACTION_MASK;
				      final Rect r = new Rect();
				      // Event coordinates are relative to the list, but children are tested with
				      // global rects, so the list's global top-left is added; for example, with
				      // the list at top 200, a touch at y=50 is tested at y=250.
				      iLV.getGlobalVisibleRect(r);
				    	View realView = findViewAtPosition(v, (int)event.getX()+r.left, (int)event.getY()+r.top);
				    	if (actMask == MotionEvent.ACTION_DOWN)
				    	{
				    		// Any non-null tag is cast to TagData, as set on the up and down
				    		// arrows in Data.
				    		if (realView != null && realView.getTag() != null)
				    		{
				    			final TagData td = (TagData) realView.getTag();
				    			iLastTD = td;
				    			// Only schedules the start; iAutoMoving stays false until the
				    			// runnable runs 1300 ms later.
				    			_AutoMoving(true);
				    			
				    		}
				    		else iLastTD = null;
				    	}
				    	else if (actMask == MotionEvent.ACTION_UP)
				    	{
				    		// After auto-move, releasing only stops it; without auto-move, the
				    		// release counts as a tap and moves once. The pending timer is left
				    		// posted in that case, and because iLastTD is cleared below it only
				    		// resets state when it fires.
				    		if (iAutoMoving)
				    			_AutoMoving(false);
				    		else if (iLastTD != null)
				    			_Move(iLastTD.Up, iLastTD.Data);
				    		iLastTD = null;
				    	}
				    	else if (actMask == MotionEvent.ACTION_CANCEL)
				    	{
				    		iLastTD = null;
				    		_AutoMoving(false);
				    	}
				    	else if (actMask == MotionEvent.ACTION_MOVE)
				    	{
				    		// Sliding off the arrow before auto-move starts drops the press, so
				    		// neither a tap move nor auto-move follows; once auto-moving, leaving
				    		// the arrow does not stop it.
				    		if (realView == null || realView.getTag() == null)
				    		{
					    		if (!iAutoMoving)
					    		{
						    		iLastTD = null;
						    		iAdapter.notifyDataSetChanged();
					    		}
				    		}
				    	}
				    	// Consuming events only while auto-moving keeps the list from scrolling
				    	// under the finger, but lets normal scrolling through otherwise.
				    	return iAutoMoving;
				}
			});
		}
		
		/**
		 * Finds aData by reference, then swaps it with its neighbour. For example, with [A,B,C],
		 * moving C up gives [A,C,B] and pos 1. Moving the first item up or the last item down does
		 * nothing.
		 */
		private void _Move(boolean aUp, ZXReorderableListViewBaseItemData aData)
		{
			int pos = 0;
			while (pos < iItems.length && iItems[pos] != aData)
				pos++;
			if (aUp && pos != 0)
			{
				ZXReorderableListViewBaseItemData sw1 = iItems[pos];
				ZXReorderableListViewBaseItemData sw2 = iItems[pos-1];
				iItems[pos] = sw2;
				pos--;
				iItems[pos] = sw1;
				iChanged = true;
				iAdapter.notifyDataSetChanged();
			}
			if (!aUp && pos != iItems.length-1)
			{
				ZXReorderableListViewBaseItemData sw1 = iItems[pos];
				ZXReorderableListViewBaseItemData sw2 = iItems[pos+1];
				iItems[pos] = sw2;
				pos++;
				iItems[pos] = sw1;
				iChanged = true;
				iAdapter.notifyDataSetChanged();
			}
			// Scrolls to keep the moved item visible with one row of margin.
			if (pos >= 0 && pos < iItems.length)
			{
				// scroll listview
				int p1 = iLV.getFirstVisiblePosition();
				int p2 = iLV.getLastVisiblePosition();
				// The item is at or above the first visible row, so that row is shown one above
				// it, clamped to 0.
				if (p1 >= pos) // up
					iLV.setSelection(Math.max(0, pos-1));
				// Shifts the first visible row so the item is no longer last; for example, p1=3,
				// p2=8, pos=8 selects row 4.
				if (p2 <= pos)
					iLV.setSelection(pos-p2+p1+1);
			}
		}
		
		/**
		 * Searches depth-first in child order and returns the first leaf, not a ViewGroup, whose
		 * global visible rect contains the point, or null.
		 */
		private View findViewAtPosition(View parent, int x, int y)
		{
			View ret = null;
			if (parent instanceof ViewGroup)
			{
				ViewGroup viewGroup = (ViewGroup) parent;
				for (int i = 0; i < viewGroup.getChildCount(); i++)
				{
					View child = viewGroup.getChildAt(i);
					ret = findViewAtPosition(child, x, y);
					if (ret != null) return ret;
				}
				return null;
			} else
			{
				final Rect r = new Rect();
				parent.getGlobalVisibleRect(r);
				if (!r.contains(x, y)) return null;
			}
			return parent;
		}
		
		/**
		 * Turning on restarts the 1300 ms delay. Turning off cancels any pending run, clears the
		 * flag and redraws to hide the indicators.
		 */
		private void _AutoMoving(boolean aOn)
		{
			if (aOn)
			{
				iTimerAutoMoveHandler.removeCallbacks(iAutoMoveRunnable);
				iTimerAutoMoveHandler.postDelayed(iAutoMoveRunnable, 1300);
			}
			else
			{
				iTimerAutoMoveHandler.removeCallbacks(iAutoMoveRunnable);
				iAutoMoving = false;
				iAdapter.notifyDataSetChanged();
			}
		}
		
		public boolean IsChanged()
		{
			return iChanged;
		}

		public void Items(ZXReorderableListViewBaseItemData[] aItems)
		{
			// The copy is shallow, so checkbox changes through On(boolean) reach the caller's
			// objects while order changes do not.
			iItems = aItems.clone();
			notifyDataSetChanged();
		}
		
		public ZXReorderableListViewBaseItemData[] Items()
		{
			return iItems;
		}
		
		@Override
		public int getCount()
		{
			// Zero until Items has been called.
			return iItems == null ? 0 : iItems.length;
		}

		@Override
		public Object getItem(int position)
		{
			return new Integer(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
        /**
         * Rows are disabled as list items, so all interaction goes through the touch listener and
         * the checkboxes.
         */
        public boolean isEnabled (int position)
        {
            return false;
        }

        
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Views are only made by this adapter, so a recycled view can be cast back to a row.
			ZXReorderableListItemView ret;
			if (convertView != null)
				ret = (ZXReorderableListItemView) convertView;
			else
				ret = new ZXReorderableListItemView(iCtx, iListener);
			 
			ZXReorderableListViewBaseItemData data = iItems[position];
			// Only the item being auto-moved shows an indicator, and its direction comes from the
			// pressed arrow.
			boolean IS_MOVING = iLastTD != null && iLastTD.Data == data && iAutoMoving;
			boolean IS_UP = IS_MOVING && iLastTD.Up;
			
			ret.Data(data, IS_MOVING, IS_UP);
			
			return ret;
		}
	}

	
	
	/**
	 * Lays out a horizontal row: the checkbox, a weighted label, a column for the two moving
	 * indicators, then a column for the up and down arrows.
	 */
	class ZXReorderableListItemView extends ZXIInterfaceConfigApplier.ZXListItemBase
	{
		private TextView iLabel;
		private CheckBox iCB;
		private ZXReorderableListViewBaseItemData iData;
		private ImageView ivUpMoving, ivDownMoving, ivUp, ivDown;
		public ZXReorderableListItemView(Context aCtx, final ZXReorderableItemChanged aListener)
		{
			super(false);
			setOrientation(LinearLayout.HORIZONTAL);
			iCB = ZXViewUtils.CreateCheckBox(getContext(), "", 
					new CompoundButton.OnCheckedChangeListener()
					{
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
						{
							// Passes the row's current item, which Data sets before the checkbox
							// is updated.
							aListener.CheckedChanged(iData, isChecked);
						}
					});
			ZXViewUtils.AddView(this, iCB, false, false, -1, Gravity.CENTER);
			LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) iCB.getLayoutParams();
			lp.leftMargin = 10;
			lp.rightMargin = 10;
			
			iLabel = new TextView(getContext());
			ZXViewUtils.AddView(this, iLabel, true, false, 1, Gravity.CENTER);
			
			LinearLayout llv = ZXViewUtils.CreateLinearLayout(getContext(), false, true);
			// moving
			int imgSize = (int) (0.3 * ZXApp.System().DPI());
			ivUpMoving = new ImageView(getContext());
			// If loading fails, the error is printed and the image stays empty; the same holds for
			// the other three icons.
			try { ivUpMoving.setImageBitmap(ZXApp.Images().Get((short) 88, (byte) 2)); }
			catch (Throwable e) {e.printStackTrace();};
			ZXViewUtils.AddView(llv, ivUpMoving, imgSize, imgSize, -1, Gravity.CENTER);
			
			ivDownMoving = new ImageView(getContext());
			try { ivDownMoving.setImageBitmap(ZXApp.Images().Get((short) 89, (byte) 2)); }
			catch (Throwable e) {e.printStackTrace();};
			ZXViewUtils.AddView(llv, ivDownMoving, imgSize, imgSize, -1, Gravity.CENTER);
			
			ZXViewUtils.AddView(this, llv, false, false, -1, Gravity.CENTER);
			
			llv = ZXViewUtils.CreateLinearLayout(getContext(), false, true);
			
			ivUp = new ImageView(getContext());
			try { ivUp.setImageBitmap(ZXApp.Images().Get((short) 88, (byte) 2)); }
			catch (Throwable e) {e.printStackTrace();};
			ZXViewUtils.AddView(llv, ivUp, imgSize, imgSize, -1, Gravity.CENTER);
			
			ivDown = new ImageView(getContext());
			try { ivDown.setImageBitmap(ZXApp.Images().Get((short) 89, (byte) 2)); }
			catch (Throwable e) {e.printStackTrace();};
			ZXViewUtils.AddView(llv, ivDown, imgSize, imgSize, -1, Gravity.CENTER);
			llv.setPadding(0, 0, 10, 0);
			
			ZXViewUtils.AddView(this, llv, false, false, -1, Gravity.CENTER);
			
			ZXApp.InterfaceSettingsApplier().Apply(this);
		}
		
		public void Data(ZXReorderableListViewBaseItemData aItemData, boolean aIsMoving, boolean aIsUp)
		{
			// iData must be set before setChecked, because setChecked can fire the listener, which
			// reads iData.
			iData = aItemData;
			iLabel.setText(aItemData.Name());
			iCB.setChecked(aItemData.On());
			// Only these two arrows get tags, which is how the touch listener tells them apart.
			ivUp.setTag(new TagData(true, iData));
			ivDown.setTag(new TagData(false, iData));
			// GONE hides the indicator column when not moving. While moving, INVISIBLE keeps both
			// slots in place so the active indicator stays beside its arrow.
			ivUpMoving.setVisibility(aIsMoving ? (aIsUp ? View.VISIBLE : View.INVISIBLE) : View.GONE);
			ivDownMoving.setVisibility(aIsMoving ? (aIsUp ? View.INVISIBLE : View.VISIBLE) : View.GONE);
		}
	}

	
	
	interface ZXReorderableItemChanged
	{
		void CheckedChanged(ZXReorderableListViewBaseItemData aData, boolean aChecked);
	}


	
	/**
	 * Ties an arrow to its item and direction; Up is true for the up arrow.
	 */
	private class TagData
	{
		public boolean Up;
		public ZXReorderableListViewBaseItemData Data;
		public TagData(boolean aUp, ZXReorderableListViewBaseItemData aData)
		{
			Up = aUp;
			Data = aData;
		}
	}
}
