/*
 * Base adapter that shows a subclass's items in a ZXListViewExt, either as one row per item (view
 * type 0) or as rows of equal-width tiles (view type 1), with optional checkboxes. The usable
 * width arrives only through the list's size-changed callback, and until then getCount reports no
 * rows. In tile mode getCount works out tiles per row and tile width, and getView and _ScrollTo
 * then read them, so getCount must run before either. Checked state is one set of global item
 * indexes, shared by the row checkboxes and the tile checkboxes.
 */
package ru.caldenor.zxreader.CommonClasses;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.HashSet;

import ru.caldenor.zxreader.ZXInterfaces.ZXIInterfaceConfigApplier;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

public abstract class ZXListOrTilesAdapter extends BaseAdapter {
	protected ZXListViewExt iLV;
	/**
	 * -1 means the width is still unknown; _OnSizeChanged sets it to the list width minus the
	 * subclass's left and right margins.
	 */
	protected int iAvailableWidth=-1;

	/**
	 * Computed by getCount in tile mode and read by getView and _ScrollTo; it holds its last value
	 * while the list is in list mode.
	 */
	protected int iTileItemsInRow;
	protected int iTileItemWidth;

	/**
	 * Holds item indexes, not row positions; it is cleared by ToggleCheckable and by
	 * notifyDataSetChanged(true).
	 */
	private HashSet<Integer> iChecked=new HashSet<Integer>();
	private boolean iCheckable;

	private View.OnClickListener iOnItemClickListener;
	private View.OnLongClickListener iOnLongItemClickListener;

	private boolean iApplyInterfaceMargins;

	protected ZXListOrTilesAdapter(ZXListViewExt aLV, boolean aApplyInterfaceMargins) {
		iLV=aLV;
		iApplyInterfaceMargins=aApplyInterfaceMargins;

		iCheckable=false;

		// The size callback is the only place the width gets set, and its notifyDataSetChanged
		// makes the list ask getCount again once the width is known.
		iLV.SetOnSizeChangedListener(new ZXOnSizeChangedListener() {
			@Override
			public void OnSizeChanged(int w, int h, int oldw, int oldh) {
				_OnSizeChanged(w,h);
			}
		});

		iOnItemClickListener=new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A click can land on the row container or on the item view inside it; normalizing
				// hands the subclass the inner view in both cases.
				v=_NormalizeView(v);
				_ItemClicked(v);
			}
		};

		iOnLongItemClickListener=new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if(_CanLongTap()) {
					v=_NormalizeView(v);
					_ItemLongClicked(v);
				}
				// Returns true even when long taps are disabled, so the long press is always
				// consumed.
				return true;
			}

		};

	}

	/**
	 * For a row in tile mode the inner view is the ZXTilesViewContainer, not a single tile.
	 */
	private View _NormalizeView(View v) {
		View ret=v; 
		if (v instanceof ZXItemViewsContainer) {
			ZXItemViewsContainer container=(ZXItemViewsContainer)v;
			View innerView = container.InnerView();
			ret=innerView;
		}
		return ret;
	}

	/**
	 * The order follows HashSet iteration and is not sorted.
	 */
	public int[] CheckedIndexes() {
		int[] ret=new int[iChecked.size()];
		int i=0;
		for(int index:iChecked) {
			ret[i++]=index;
		}
		return ret;
	}

	@Override
	public int getCount()
	{		
		int ret=0;
		if (iAvailableWidth<=0) {
			//We are still don't know size in pixels of screen available for our items
			//so return empty data, prevent circular dependency
			return ret; 
		}
		int itemsCnt = _GetCount();
		ret=0;

		byte viewType = _ViewType();
		if (viewType==0) {
			ret=itemsCnt;
		}

		if (viewType==1 && itemsCnt!=0) {
			// Example: width 1000, minimum tile 300, no maximum, 10 items gives 3 tiles per row,
			// 100 px spare, tiles of 333 px and 4 rows.
			iTileItemWidth=_MinTileWidth();		
			int rowWidth=iAvailableWidth;

			// A positive _MaxTilesInRow replaces the width-based count; the clamps keep at least
			// one tile per row and never more tiles per row than there are items.
			iTileItemsInRow= (_MaxTilesInRow()>0 ? _MaxTilesInRow() : rowWidth/iTileItemWidth);   
			iTileItemsInRow=Math.max(iTileItemsInRow,1);
			iTileItemsInRow=Math.min(iTileItemsInRow,itemsCnt);

			int minSumWidth=iTileItemWidth*iTileItemsInRow;
			int freeSpace=rowWidth-minSumWidth;
			if (freeSpace>0) {
				// Integer division spreads the spare width over the tiles, so up to
				// iTileItemsInRow-1 pixels stay unused.
				iTileItemWidth+=freeSpace/iTileItemsInRow;
			}

			// Ceiling division: a partial last row still counts as a row.
			ret=itemsCnt/iTileItemsInRow; 
			if (itemsCnt%iTileItemsInRow!=0) {
				ret++;
			}
		}
		return ret;
	}

	/**
	 * 
	 * @return number of items in list
	 */
	abstract protected int _GetCount();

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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A non-null convertView is cast directly, so it has to be a container this adapter
		// created.
		ZXItemViewsContainer ret=(ZXItemViewsContainer)(convertView!=null ? convertView : new ZXItemViewsContainer());
		// Params rebuilds the container only when the scrolling mode or view type differs, so a
		// recycled row from the other mode gets a new layout.
		ret.Params(_UseHorisontalScroll(), _ViewType());

		View view=ret.InnerView();
		if (_ViewType()==0) {
			View itemView=_FullItemView(position, view);		
			// Passing the item position lets the row checkbox show and record this item's checked
			// state.
			ret.InnerView(itemView, position);

			itemView.setOnClickListener(iOnItemClickListener);
			itemView.setOnLongClickListener(iOnLongItemClickListener);

			if (! _UseHorisontalScroll()) {
				// Without horizontal scrolling the item is stretched to at least the full
				// available width.
				itemView.setMinimumWidth(iAvailableWidth);	
			}

			ret.setOnClickListener(iOnItemClickListener);
			ret.setOnLongClickListener(iOnLongItemClickListener);
		}

		else
			if (_ViewType()==1) {

				// A recycled row that already holds a tile container is reused; otherwise a new
				// one is inserted with index -1, which keeps the row-level checkbox hidden.
				ZXTilesViewContainer container = (ZXTilesViewContainer)(view!=null && view instanceof ZXTilesViewContainer ? view : null); 
				if (container==null) {
					container=new ZXTilesViewContainer();
					ret.InnerView(container,-1);
				}
				// Hiding every slot first lets AddView refill the slots in order and leaves unused
				// slots hidden in a short last row.
				container.HideAll();

				// Example: 3 tiles per row, 10 items, row 3 gives firstItem 9 and lastItem
				// min(12,10)-1 = 9, so one tile is shown.
				int firstItem=position*iTileItemsInRow;
				int lastItem=Math.min(firstItem+iTileItemsInRow, this._GetCount())-1;
				container.FirstTileGlobalIndex(firstItem);
				for(int i=0;i<iTileItemsInRow;i++) {
					int index=firstItem+i;
					if (index>lastItem){
						break;
					}

					View itemView=container.View(i);					
					// The slot's existing tile view, or null for a new slot, is handed to the
					// subclass for reuse.
					itemView=_TileItemView(index, itemView, lastItem);

					// After HideAll the first GONE slot is slot i, so AddView places this tile in
					// the slot it was taken from.
					container.AddView(itemView); 
					container.Show(i);

					LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(iTileItemWidth,ViewGroup.LayoutParams.WRAP_CONTENT);				
					itemView.setLayoutParams(params);

					itemView.setOnClickListener(iOnItemClickListener);	
					itemView.setOnLongClickListener(iOnLongItemClickListener);
				}

				// In tile mode only the tiles react to taps, not the row around them.
				ret.setOnClickListener(null);
				ret.setOnLongClickListener(null);
			}

		_ApplyListItemSettings(ret);
		return ret;
	}


	/**
	 * 
	 * @param aPosition index of item
	 * @param aView previously created view of the item to reuse, or null
	 * @return view of item
	 */
	protected abstract View _FullItemView(int aPosition, View aView); 

	protected abstract boolean _UseHorisontalScroll();

	protected abstract byte _ViewType();

	protected abstract boolean _CanLongTap();

	protected abstract void _ItemLongClicked(View aView);

	protected abstract boolean _IsCheckable(int aIndex);
	protected abstract void _ItemClicked(View view);

	protected abstract View _TileItemView(int aIndex, View view, int aLastItemIndex);

	protected abstract int _MinTileWidth();

	/**
	 * Non-positive means the row width alone decides how many tiles fit.
	 */
	protected int _MaxTilesInRow() {
		return -1;
	}

	@Override
	public void notifyDataSetChanged() {
		// A plain refresh keeps the current checks.
		notifyDataSetChanged(false);
	}

	public void notifyDataSetChanged(boolean aResetChecks) {
		if (aResetChecks) {
			iChecked.clear();
		}
		super.notifyDataSetChanged();
	}

	/**
	 * Switching check mode on or off drops every check and redraws, so the checkboxes appear or
	 * disappear.
	 */
	public void ToggleCheckable() {
		iCheckable=!iCheckable;
		iChecked.clear();
		notifyDataSetChanged();
	}

	public boolean IsCheckable() {
		return iCheckable;
	}

	protected void _ApplyListItemSettings(View ret) {
		ZXApp.InterfaceSettingsApplier().Apply(ret,iApplyInterfaceMargins);

	}

	protected abstract int _LeftMargin();

	protected abstract int _RightMargin();

	protected abstract int _TopMargin();

	protected abstract int _BottomMargin();

	/**
	 * Row wrapper: a content area, either horizontally scrolling or plain, sits left of a
	 * checkbox; iIndex is the item index in list mode and -1 in tile mode.
	 */
	private class ZXItemViewsContainer extends ZXIInterfaceConfigApplier.ZXListItemBase	{
		private ViewGroup iMainView;
		private CheckBox iListItemCB;
		private View iView;
		private int iIndex;
		private boolean iUseHorizontalScrolling;
		private byte iViewType;

		public ZXItemViewsContainer() {
			super(false);
		}

		public void InnerView(View v,int aIndex) {
			iMainView.removeAllViews();

			iView=v;
			// iIndex is updated before setChecked, so if the checkbox listener fires it records
			// the item the row now shows.
			iIndex=aIndex;

			// The row checkbox is visible only in check mode, in list mode, for a real item index
			// the subclass marks as checkable.
			iListItemCB.setVisibility(iCheckable && iViewType==0 && aIndex>=0 && _IsCheckable(aIndex)?View.VISIBLE:View.GONE);
			iListItemCB.setChecked(iChecked.contains(aIndex));

			iMainView.addView(v);
			// Resets the scroll so a recycled row does not keep the previous item's offset.
			if (iMainView instanceof HorizontalScrollView) {
				((HorizontalScrollView)iMainView).scrollTo(0, 0);
			}    							
		}
		public View InnerView() {
			return iView;
		}

		public void Params(boolean aUseHorizontalScrolling,byte aViewType) {
			// The padding is reapplied on every call, even when the layout is kept.
			this.setPadding(_LeftMargin(), _TopMargin(), _RightMargin(), _BottomMargin());

			// rebuild the layout only when the scrolling mode or the view type changed
			if (iUseHorizontalScrolling!=aUseHorizontalScrolling || iViewType!=aViewType || iMainView==null) {
				this.removeAllViews();

				iUseHorizontalScrolling=aUseHorizontalScrolling;
				iViewType=aViewType;

				RelativeLayout rl= new RelativeLayout(ZXApp.Context);
				LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.gravity=Gravity.CENTER_VERTICAL;
				this.addView(rl,params);

				if (iUseHorizontalScrolling) {
					HorizontalScrollView hv=new HorizontalScrollView(ZXApp.Context);
					// Makes the fading edge two and a half times its default length.
					hv.setFadingEdgeLength((int) (hv.getHorizontalFadingEdgeLength()*2.5));
					iMainView=hv;
				}
				else {
					iMainView=new LinearLayout(ZXApp.Context);							
				}

				// Forgets the old inner view so getView does not reuse a view from the old layout.
				iView=null; 
				iIndex=-1;

				LinearLayout ll=new LinearLayout(ZXApp.Context);			
				RelativeLayout.LayoutParams rparams=new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				rparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				rparams.addRule(RelativeLayout.CENTER_VERTICAL);
				// Places the content left of the checkbox, which gets this id just below.
				rparams.addRule(RelativeLayout.LEFT_OF, 111);
				rl.addView(ll,rparams);

				ll.addView(iMainView);

				iListItemCB=new CheckBox(ZXApp.Context);
				iListItemCB.setId(111);
				RelativeLayout.LayoutParams rparams1=new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				rparams1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				rl.addView(iListItemCB, rparams1);

				iListItemCB.setOnCheckedChangeListener(
						new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								if (isChecked) {
									// Uses iIndex at the moment of the change, that is, the item
									// the row currently shows.
									iChecked.add(iIndex);
								}
								else {
									iChecked.remove(iIndex);
								}							
							}
						});
			}
		}
	}

	/**
	 * Unchecking removes every index up to the item count; checking adds only items the subclass
	 * marks as checkable; existing checks are kept either way.
	 */
	public void CheckAll(boolean aIsChecked) {
		int cnt=_GetCount();
		for(int i=0;i<cnt;i++) {
			if (aIsChecked) {
				if (_IsCheckable(i)) {
					iChecked.add(i);
				}
			}
			else {
				iChecked.remove(i);
			}
		}
		notifyDataSetChanged(false);		
	}

	/**
	 * One row of tiles: each child is a vertical slot holding a checkbox at position 0 and the
	 * tile view at position 1.
	 */
	private class ZXTilesViewContainer extends LinearLayout {

		private int iFirstTileGlobalIndex;

		public ZXTilesViewContainer() {
			super(ZXApp.Context);
			this.setOrientation(HORIZONTAL);
		}

		public void HideAll() {
			int cnt = this.getChildCount();
			for(int i=0;i<cnt;i++) {
				this.getChildAt(i).setVisibility(View.GONE);
			}
		}

		/**
		 * Returns the tile view of that slot, or null if the slot has not been created yet.
		 */
		public View View(int aIndex) {
			View ret=null;			
			int cnt = this.getChildCount();
			if (aIndex<cnt) {
				ret=((LinearLayout)this.getChildAt(aIndex)).getChildAt(1);							
			}
			return ret;
		}

		public void FirstTileGlobalIndex(int aFirstTileGlobalIndex) {
			iFirstTileGlobalIndex=aFirstTileGlobalIndex;
		}

		/**
		 * Reuses the first hidden slot by replacing its tile view, or appends a new slot with its
		 * own checkbox when none is hidden.
		 */
		public void AddView(View aView) {

			final int cnt = this.getChildCount();
			int indexForAdd=cnt;
			for(int j=0;j<cnt;j++) {
				View ch=this.getChildAt(j);
				if (ch.getVisibility()==View.GONE) {
					indexForAdd=j;
					break;
				}
			}

			// The listener adds the fixed slot number to iFirstTileGlobalIndex as read when the
			// event fires, so a reused slot records the item it currently shows.
			final int indexForAddF=indexForAdd;
			LinearLayout ll = null;
			CheckBox cb=null;
			if (indexForAdd<cnt) {
				ll=(LinearLayout)this.getChildAt(indexForAdd);

				cb=(CheckBox)ll.getChildAt(0);				
				ll.removeViewAt(1);													
			}		
			else {
				ll=new LinearLayout(ZXApp.Context);
				ll.setOrientation(LinearLayout.VERTICAL);
				this.addView(ll,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);

				cb=new CheckBox(ZXApp.Context);		
				LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
				params.gravity=Gravity.CENTER_HORIZONTAL;
				ll.addView(cb,params);			
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							iChecked.add(iFirstTileGlobalIndex+indexForAddF);
						}
						else {
							iChecked.remove(iFirstTileGlobalIndex+indexForAddF);
						}
					}
				});
			}

			// The tile checkbox is shown only in check mode and only for items the subclass marks
			// as checkable.
			cb.setVisibility(iCheckable && _IsCheckable(iFirstTileGlobalIndex+indexForAdd)?View.VISIBLE:View.GONE);
			cb.setChecked(iChecked.contains(iFirstTileGlobalIndex+indexForAdd));

			ll.addView(aView,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		public void Show(int aIndex) {			
			this.getChildAt(aIndex).setVisibility(View.VISIBLE);
		}
	}

	private void _OnSizeChanged(int w, int h) 	{		
		iAvailableWidth=w-_LeftMargin()-_RightMargin();
		notifyDataSetChanged();
	}

	/**
	 * Does nothing until the width is known, because tiles per row are not computed before then;
	 * -1 means no item to select.
	 */
	protected void _ScrollTo(int itemToSel) {
		if (iAvailableWidth<=0) {
			return; 
		}

		int listIndexToSel=-1;
		if (itemToSel!=-1) {
			if (_ViewType() == 1) {
				// Converts an item index to its row: with 3 tiles per row, item 7 is in row 2.
				listIndexToSel=itemToSel/iTileItemsInRow;
			}
			else {
				listIndexToSel=itemToSel;
			}
		}
		if (listIndexToSel!=-1) {
			final int toSelF=listIndexToSel;
			iLV.setSelection(toSelF);
		}
	}
}
