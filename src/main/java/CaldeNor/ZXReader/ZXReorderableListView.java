/*
 * Lists named, checkable items that the user reorders with up and down arrows on each row. The
 * adapter keeps its own copy of the items array and swaps neighbours in it. A touch listener on
 * the list finds the arrow under the finger by its TagData tag: a tap moves the item one step, and
 * holding for 1300 ms starts repeated steps every 900 ms, with a direction marker on the moving
 * row. Real checkbox toggles and any swap set the flag behind IsChanged.
 */
package CaldeNor.ZXReader;

import CaldeNor.ZXReader.ZXInterfaces.ZXIInterfaceConfigApplier;
import CaldeNor.ZXReader.ZXReader2.ZXApp;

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

public class ZXReorderableListView extends ZXListViewExt
{
  //********************** <ZXReorderableListViewBaseItemData> *********************
  public interface ZXReorderableListViewBaseItemData
  {
    String Name();
    boolean On();
    void   On(boolean aChecked);
  }
  //********************** </ZXReorderableListViewBaseItemData> *********************
  
  
  //********************** <ZXReorderableItemChanged> *********************
  interface ZXReorderableItemChanged
  {
    void CheckedChanged(ZXReorderableListViewBaseItemData aData, boolean aChecked); 
  }
  //********************** </ZXReorderableItemChanged> *********************
  
  
  
  //********************** <ZXReorderableListItemView> *********************
  class ZXReorderableListItemView extends ZXIInterfaceConfigApplier.ZXListItemBase
  {
    private TextView iLabel;
    private ImageView ivUp;
    private ImageView ivDown;
    private ImageView ivUpMoving;
    private ImageView ivDownMoving;
    private CheckBox iCB;
    private ZXReorderableListViewBaseItemData iData;

    public ZXReorderableListItemView(Context context, final ZXReorderableItemChanged aListener)
    {
      super(false);

      setOrientation(LinearLayout.HORIZONTAL);

      iCB = ZXViewUtils.CreateCheckBox(getContext(), "", new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
          aListener.CheckedChanged(iData, isChecked);
        }
      });
      ZXViewUtils.AddView(this, iCB, false, false, -1, Gravity.CENTER);
      LinearLayout.LayoutParams cbParams = (LinearLayout.LayoutParams)iCB.getLayoutParams();
      cbParams.leftMargin = 10; cbParams.rightMargin = 10;

      iLabel = new TextView(getContext());
      ZXViewUtils.AddView(this, iLabel, true, false, 1, Gravity.CENTER);
      
      {
        LinearLayout vert = ZXViewUtils.CreateLinearLayout(getContext(), false, true);{
          // Images are square with side DPI*0.3, truncated to int; at 160 DPI that is 48.
          final int IMG_H = (int)(ZXApp.System().DPI()*0.3);
          {
            ivUpMoving = new ImageView(getContext());
            // A failed image load is printed and leaves the view empty, so building the row
            // continues.
            try { ivUpMoving.setImageBitmap(ZXApp.Images().Get((short)88, (byte)2)); } 
            catch (Throwable e) { e.printStackTrace(); }
            ZXViewUtils.AddView(vert, ivUpMoving, IMG_H, IMG_H, -1, Gravity.CENTER);
          }

          {
            ivDownMoving = new ImageView(getContext());
            try { ivDownMoving.setImageBitmap(ZXApp.Images().Get((short)89, (byte)2)); } 
            catch (Throwable e) { e.printStackTrace(); }
            ZXViewUtils.AddView(vert, ivDownMoving, IMG_H, IMG_H, -1, Gravity.CENTER);
          }
        }
        ZXViewUtils.AddView(this, vert, false, false, -1, Gravity.CENTER);
      }
      
      {
        LinearLayout vertPnl = ZXViewUtils.CreateLinearLayout(getContext(), false, true);{
          
          final int IMG_H = (int)(ZXApp.System().DPI()*0.3);
          {
            ivUp = new ImageView(getContext());
            try { ivUp.setImageBitmap(ZXApp.Images().Get((short)88, (byte)2)); } 
            catch (Throwable e) { e.printStackTrace(); }
            
            ZXViewUtils.AddView(vertPnl, ivUp, IMG_H, IMG_H, -1, Gravity.CENTER);
          }
          {
            ivDown = new ImageView(getContext());
            try { ivDown.setImageBitmap(ZXApp.Images().Get((short)89, (byte)2)); } 
            catch (Throwable e) { e.printStackTrace(); }
            ZXViewUtils.AddView(vertPnl, ivDown, IMG_H, IMG_H, -1, Gravity.CENTER);
          }
          
          vertPnl.setPadding(0, 0, 10, 0);
        }
        ZXViewUtils.AddView(this, vertPnl, false, false, -1, Gravity.CENTER);
      }
      
      ZXApp.InterfaceSettingsApplier().Apply(this);
    }
    
    public void Data(ZXReorderableListViewBaseItemData aItemData, boolean aIsMoving, boolean aIsUp)
    {
      // iData must be set before setChecked, because setChecked fires the checkbox listener when
      // the state flips. The adapter then compares against this same item, so rebinding a recycled
      // row neither counts as a change nor writes the new state into the previous item.
      iData = aItemData;
      iLabel.setText(aItemData.Name());
      iCB.setChecked(aItemData.On());

      // The arrows carry their direction and item, which the touch listener reads back when it
      // finds them under the finger.
      ivUp.setTag(new TagData(true, iData));
      ivDown.setTag(new TagData(false, iData));
      
      // When not moving, the marker column is removed with GONE; when moving, the marker for the
      // direction shows and the other keeps its space with INVISIBLE.
      ivUpMoving.setVisibility  (aIsMoving? (aIsUp? View.VISIBLE: View.INVISIBLE): View.GONE);
      ivDownMoving.setVisibility(aIsMoving? (aIsUp? View.INVISIBLE: View.VISIBLE): View.GONE);
    }

  }
  //********************** </ZXReorderableListItemView> *********************


  
  //********************** <TagData> *********************
  private class TagData
  {
    public TagData(boolean aUp, ZXReorderableListViewBaseItemData aData)
    {
      Up = aUp; Data = aData;
    }
    public boolean Up;
    public ZXReorderableListViewBaseItemData Data;
  }
  //********************** </TagData> *********************
  
  
  
  //********************** <ZXReorderableAdapter> *********************
  class ZXReorderableAdapter extends BaseAdapter
  {
    private Context   iCtx;
    private ZXListViewExt  iLV;
    private ZXReorderableItemChanged iListener;
    /**
     * True once the delayed runnable has begun repeating moves; it also decides whether onTouch
     * consumes events.
     */
    private boolean iAutoMoving;
    private ZXReorderableListViewBaseItemData[] iItems = null;
    /**
     * Arrow touched by the current gesture, or null when there is none or the finger slid off
     * before repeating began.
     */
    private TagData iLastTD;
    private boolean iChanged = false;
    
    public boolean IsChanged() {return iChanged;}
    
    public ZXReorderableAdapter(Context aCtx, ZXListViewExt aLV) 
    {
      super();
      iCtx = aCtx;
      iLV = aLV;
      
      iListener = new ZXReorderableItemChanged() {
        @Override
        public void CheckedChanged(ZXReorderableListViewBaseItemData aData, boolean aChecked)
        {
          // Equal values arrive when Data sets the checkbox from the item itself; skipping them
          // keeps binding from counting as a change.
          if (aData.On() != aChecked)
          {
            iChanged = true;
            aData.On(aChecked);
          }
        }
      };
    
      // The selector and cache colour hint are transparent and the rows are disabled, so the list
      // draws no selection and touches go through the listener below.
      aLV.setSelector(new ColorDrawable(0));
      aLV.setCacheColorHint(0);
      aLV.setItemsCanFocus(false);
      aLV.setClickable(true);
      aLV.setOnTouchListener(new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
          final int action = event.getAction();
          final int actMask = action & MotionEvent.ACTION_MASK;
          // Event coordinates are relative to the list, so adding the list's global visible rect
          // offset gives the global coordinates that findViewAtPosition compares.
          Rect r = new Rect(); iLV.getGlobalVisibleRect(r); 
          View realView = findViewAtPosition(v, (int)event.getX()+r.left, (int)event.getY()+r.top);
          if (actMask == MotionEvent.ACTION_DOWN)
          {
            if (realView == null || realView.getTag() == null) {iLastTD = null;}
            else 
            {
              TagData td = (TagData)realView.getTag();
              iLastTD = td;
              // Schedules the first repeated move 1300 ms later; releasing sooner turns the press
              // into a single step instead.
              _AutoMoving(true); 
            }
          }
          else 
          if (actMask == MotionEvent.ACTION_UP)
          {
            // If repeating has begun, release only stops it; otherwise the pending start is
            // cancelled and the tap moves exactly one step.
            if (iAutoMoving) {_AutoMoving(false);}
            else 
            {
              iTimerAutoMoveHandler.removeCallbacks(iAutoMoveRunnable);
              if (iLastTD != null) {_Move(iLastTD.Up, iLastTD.Data);}
            }
            
            iLastTD = null;
          }
          else
          if (actMask == MotionEvent.ACTION_CANCEL)
          {
            iLastTD = null;
            _AutoMoving(false);
          }
          else
          if (actMask == MotionEvent.ACTION_MOVE)
          {
            // Sliding off the arrows before repeating starts drops the target, so the pending
            // runnable stops itself and the release moves nothing; once repeating has begun, the
            // target stays.
            if (realView == null || realView.getTag() == null) 
            {
              if (!iAutoMoving)
              {
                iLastTD = null; notifyDataSetChanged();
              }
            }
          }
          
          // The list scrolls normally until repeating begins, and from then on this listener
          // consumes the gesture.
          return iAutoMoving;
        }
      });
    }

    private Handler iTimerAutoMoveHandler = new Handler();
    /**
     * Each run moves the target one step and reposts itself after 900 ms, so stepping continues
     * until release, cancel or a null target.
     */
    private Runnable iAutoMoveRunnable = new Runnable()
    {   
      @Override
      public void run()
      {
        if (iLastTD != null)
        {
          if (!iAutoMoving)
          {
            iAutoMoving = true; ZXReorderableListView.this.iAdapter.notifyDataSetChanged();
          }
          _Move(iLastTD.Up, iLastTD.Data);
          iTimerAutoMoveHandler.postDelayed(iAutoMoveRunnable, 900);
        }
        else {_AutoMoving(false);}
      }
    };
    
    /**
     * Searches depth-first in child order for the first non-group view whose global visible rect
     * contains (x, y); a group with no matching child yields null even if the point lies inside
     * it.
     */
    private View findViewAtPosition(View parent, int x, int y)
    {
      if (parent instanceof ViewGroup) 
      {
        ViewGroup viewGroup = (ViewGroup) parent;
        for (int i = 0; i < viewGroup.getChildCount(); i++)
        {
          View child = viewGroup.getChildAt(i); 
          View viewAtPosition = findViewAtPosition(child, x, y);
          if (viewAtPosition != null) {return viewAtPosition;}
        }
        
        return null;
      }
      else 
      {
        Rect rect = new Rect(); parent.getGlobalVisibleRect(rect);
        if (rect.contains(x, y)) return parent;
      }
      
      return null;
    }
    
    /**
     * Swaps the item with its upper or lower neighbour, then scrolls so that a row beyond the
     * moved one stays in view; at the top or bottom edge nothing is swapped.
     */
    private void _Move(boolean aUp, ZXReorderableListViewBaseItemData aData)
    {
      int index = 0;
      
      // Items are found by identity (==), not equals; if none matches, index ends at
      // iItems.length.
      for (; index < iItems.length; index++) {if (iItems[index] == aData) {break;}}
      
      if (aUp) 
      {
        if (index == 0) {}
        else
        {
          ZXReorderableListViewBaseItemData mainItem = iItems[index], nItem = iItems[index-1];
          // Example: moving B up in [A, B, C] swaps indices 1 and 0 to give [B, A, C], and index
          // becomes 0.
          iItems[index] = nItem; iItems[--index] = mainItem; iChanged = true; notifyDataSetChanged();
        }
      }
      if (!aUp)
      {
        if (index == iItems.length-1) {}
        else
        {
          ZXReorderableListViewBaseItemData mainItem = iItems[index], nItem = iItems[index+1];
          iItems[index] = nItem; iItems[++index] = mainItem; iChanged = true; notifyDataSetChanged();
        }
      }
      
      if (index < 0 || index >= iItems.length) return;
      
      int start = iLV.getFirstVisiblePosition(), end = iLV.getLastVisiblePosition();
      if (start >= index) {iLV.setSelection(Math.max(0, index-1));}
      // Example: with rows 0 to 5 visible and the item now at 5, the selection is 5-5+0+1 = 1, so
      // rows 1 to 6 show one row below it.
      if (end <= index) {iLV.setSelection(index-end+start+1);}
    }

    private void _AutoMoving(boolean aOn)
    {
      // Starting only schedules the runnable, which sets iAutoMoving on its first run; stopping
      // cancels it and refreshes to hide the marker.
      if (aOn) {iTimerAutoMoveHandler.postDelayed(iAutoMoveRunnable, 1300);}
      else 
      {
        iTimerAutoMoveHandler.removeCallbacks(iAutoMoveRunnable);
        iAutoMoving = false; notifyDataSetChanged();
      }
    }

    public void Items(ZXReorderableListViewBaseItemData[] aItems) 
    {
      // Stores a shallow copy: reordering never changes the caller's array, but checkbox changes
      // reach the caller's item objects.
      iItems = aItems.clone(); notifyDataSetChanged();
    }
    public ZXReorderableListViewBaseItemData[] Items() {return iItems;}

    @Override public int getCount() {return iItems==null? 0: iItems.length;}
    @Override public Object getItem(int aPosition) {return new Integer(aPosition);}
    @Override public long getItemId(int aPosition) {return aPosition;}
    /**
     * Disabled rows get no list click or selection; arrows are handled by the list's touch
     * listener and checkboxes by their own listener.
     */
    @Override public boolean isEnabled(int position) {return false;}

    @Override 
    public View getView(int position, View convertView, ViewGroup parent)
    {
      ZXReorderableListItemView ret = null;
      if (convertView != null) {ret = (ZXReorderableListItemView)convertView;}
      else
      {
        ret = new ZXReorderableListItemView(iCtx, iListener);
      }
      ZXReorderableListViewBaseItemData data = iItems[position];
      // A row is marked as moving only while repeating is active and only if it holds the touched
      // item.
      final boolean isMoving = iLastTD != null && iLastTD.Data == data && iAutoMoving;
      ret.Data(data, isMoving, isMoving? iLastTD.Up: false);
      
      return ret;
    }
    
  }
  //********************** </ZXReorderableAdapter> *********************
  
  
  
  private ZXReorderableAdapter iAdapter;

  
  public ZXReorderableListView(Context context)
  {
    super(context);
    iAdapter = new ZXReorderableAdapter(context, this); setAdapter(iAdapter);
  }
  
  public void Items(ZXReorderableListViewBaseItemData[] aItems) {iAdapter.Items(aItems);}
  public ZXReorderableListViewBaseItemData[] Items() {return iAdapter.Items();}
  public boolean IsChanged() {return iAdapter.IsChanged();}
  
}
