/*
 * Hosts a main view framed by a dockable icon panel and two sliding side menus, and builds an
 * options menu or a grid dialog from the same item list. Items come from the callbacks and are
 * ordered and filtered by a configuration list; IDs passed to _ShowByID are hidden everywhere.
 * Four panels (top, bottom, left, right) are built once, and the configured position decides which
 * one is shown. Touches on the shown panel are tracked by hand: a drag along it scrolls the icons,
 * a drag across it shows or hides titles or moves the panel to another side. Config changes come
 * in through ConfigChanged and refresh only the parts whose keys changed.
 */
package CaldeNor.ZXReader.ZXCommon;

import CaldeNor.ZXReader.CommonClasses.IZXTextViewCommon;
import CaldeNor.ZXReader.CommonClasses.ZXLabel;
import CaldeNor.ZXReader.CommonClasses.ZXListViewExt;
import CaldeNor.ZXReader.CommonClasses.ZXTextViewExt;
import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXBookReaderView.ZXBookReaderSurfaceView;
import CaldeNor.ZXReader.ZXDebugs;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialog;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgPrms;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgRet;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXViewForDialog;
import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider.ZXCfgKey;
import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider.ZXCfgReorderableListItemData;
import CaldeNor.ZXReader.ZXInterfaces.ZXIImageProvider.ZXImageUsingType;
import CaldeNor.ZXReader.ZXInterfaces.ZXIInterfaceConfigApplier.ZXDockablePanelBase;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXReorderableListView.ZXReorderableListViewBaseItemData;
import CaldeNor.ZXReader.ZXReorderableListViewDlg;
import CaldeNor.ZXReader.ZXUtils;
import CaldeNor.ZXReader.ZXViewUtils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.DrawerLayout;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.HashSet;

public class ZXDockablePanelView extends ZXViewForDialog implements ZXDialog.ZXIMenuProvider {

	/**
	 * Hooks the owner supplies: the item list, an optional config key used to order and enable
	 * items, and first chance at touch and key events.
	 */
	public abstract class ZXIDockablePanelCallbacks {

		abstract public ZXDockablePanelItemData[] GetPanelItems();
		abstract public Short PanelItemsCfgKey();
		abstract public boolean OnTouchEvent(MotionEvent event);
		abstract public boolean OnKeyEvent(KeyEvent event);
		/**
		 * When this returns true, a tap on a panel icon sets the panel's visible flag in the
		 * config to false before the item's listener runs.
		 */
		abstract public boolean HidePaneAfterAction();
		/**
		 * Asked for each touch event inside the shown panel; returning true consumes the event
		 * before any drag tracking.
		 */
		abstract public boolean OnTouchInPanel();

		public void SideMenuSliding() {}

		public void SideMenuClosed() {}
	}
	
	
	/**
	 * Indexed by position: 0 top, 1 bottom, 2 left, 3 right. Each entry is a container holding a
	 * scroll view, which holds a ZXDockablePanelBase, which holds the item views; several methods
	 * rely on this getChildAt(0) chain.
	 */
	private LinearLayout[] iPanels;
	/**
	 * IDs hidden at run time by _ShowByID; they apply on top of the config's On flags.
	 */
	private HashSet<Byte> iHiddenIDs = new HashSet<Byte>();
	/**
	 * Set when the item list or language changes, so the next OnPrepareOptionsMenu rebuilds the
	 * options menu.
	 */
	private boolean iReCreateMenu;
	/**
	 * Three states for the current panel drag: null while it is still undecided or no drag is
	 * running, true when it scrolls the icons, false when it drags the panel across.
	 */
	private Boolean iIsTouchMoveScrollIcons = null;
	/**
	 * Where the touch went down inside the panel; null when no panel drag is being tracked.
	 */
	private Point iPTTouchPanel;
	private ZXIDockablePanelCallbacks iCallbacks;
	private ZXBookReaderSurfaceView iZXBookReaderSurfaceView;
	private DrawerLayout iDrawerLayout;
	private ZXViewForDialog iContentView;
	private ZXListViewExt[] iMenuLv;
	private ZXMenuAdapter[] iMenuAdapter;
	private GridView iGridMenu;
	private BaseAdapter iGridMenuAdapter;
	private boolean iClosableByMenu;
	/**
	 * Time the last icon-scrolling drag ended; icon taps within 750 ms after it are ignored, so
	 * lifting the finger after a scroll does not also fire a tap.
	 */
	private long iWhenMoveEnd;

	public ZXDockablePanelView() {
		super(ZXApp.Context);
	}
	
	/**
	 * Returns items in config order, followed by any items the config does not list, in callback
	 * order. Example: callback items with IDs 1, 2, 3 and config [3 on, 1 off] give [3, 2]; with
	 * aIgnoreOn true, they give [3, 1, 2]. With no config key or no stored config, the callback
	 * array is returned unchanged.
	 */
	private ZXDockablePanelItemData[] _PanelItems(boolean aIgnoreOn) {
		
		ZXDockablePanelItemData[] ret0 = iCallbacks.GetPanelItems();
		Short cfgKey = iCallbacks.PanelItemsCfgKey();
		if (cfgKey == null)
			return ret0;
		
		ZXCfgReorderableListItemData[] cfg = ZXApp.Config().DockablePanelItems(cfgKey);
		if (cfg == null)
			return ret0;
		
		int cfgCnt = cfg.length;
		int itemsCnt = ret0.length;
		ArrayList<ZXDockablePanelItemData> items = new ArrayList<ZXDockablePanelItemData>();

		// An item is added once for each config entry with its ID, so duplicate IDs on either side
		// produce repeated entries.
		for (int c=0; c<cfgCnt; c++) {
			ZXCfgReorderableListItemData cfgData = cfg[c];
			if (aIgnoreOn || cfgData.On) {
				for (int i=0; i<itemsCnt; i++) {
					ZXDockablePanelItemData itemData = ret0[i];
					if (cfgData.ID == itemData.ID)
						items.add(itemData);
				}
			}
		}
		
		// Items unknown to the config are always kept and treated as on.
		for (int i=0; i<itemsCnt; i++) {
			ZXDockablePanelItemData itemData = ret0[i];
			boolean exists = false;
			for (int c=0; c<cfgCnt; c++) {
				ZXCfgReorderableListItemData cfgData = cfg[c];
				if (cfgData.ID == itemData.ID) {
					exists = true;
					break;
				}
			}
			if (!exists) {
				items.add(itemData);
			}
		}
		
		ZXDockablePanelItemData[] ret = new ZXDockablePanelItemData[items.size()];
		items.toArray(ret);
		return ret;
	}
	
	/**
	 * Same order as _PanelItems(false), with IDs hidden by _ShowByID removed; this list feeds the
	 * grid menu.
	 */
	private ZXDockablePanelItemData[] _VisiblePanelItems() {
		ArrayList<ZXDockablePanelItemData> items = new ArrayList<ZXDockablePanelItemData>();
		for (ZXDockablePanelItemData d : _PanelItems(false)) {
			if (!iHiddenIDs.contains(d.ID))
				items.add(d);
		}
		return items.toArray(new ZXDockablePanelItemData[items.size()]);
	}
	
	

	protected void Init(View aMainView, boolean aClosableByMenu, ZXIDockablePanelCallbacks aCallbacks) {
		Init(aMainView, null, aClosableByMenu, aCallbacks);
	}
	
	/**
	 * iContentView is created in Init, so Init must run before the parent dialog is passed in.
	 */
	@Override
	public void ParentDialog(Dialog aDlg) {
		super.ParentDialog(aDlg);
		iContentView.ParentDialog(aDlg);
	}
	
	/**
	 * Builds the view tree: a DrawerLayout holding the content row plus two side menu lists. The
	 * content row holds the left panel, a center column (top panel, main view, optional bottom
	 * views, bottom panel) and the right panel. All panels start hidden; ConfigChanged(null) at
	 * the end shows the configured one.
	 */
	protected void Init(View aMainView, View[] aBottomViews, boolean aClosableByMenu, ZXIDockablePanelCallbacks aCallbacks) {
		
		iCallbacks = aCallbacks;
		iClosableByMenu = aClosableByMenu;

		iPanels = new LinearLayout[4];
		
		iContentView = new ZXViewForDialog(ZXApp.Context);
		
		// Must run before the drawer listener can fire, because the listener moves the reader
		// surface found here as a side menu slides.
		_FindZXBookReaderSurfaceView(aMainView);

		iDrawerLayout = new DrawerLayout(ZXApp.Context);
		addView(iDrawerLayout, -1, -1);
		iDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			
			@Override
			public void onDrawerStateChanged(int arg0) {
				iCallbacks.SideMenuSliding();
			}
			
			@Override
			public void onDrawerSlide(View menuLV, float slideOffset) {
				// Pixels the drawer has slid in; for example, a 360 px wide menu at offset 0.5
				// moves the reader surface by 180 px.
				float moveFactor = menuLV.getWidth() * slideOffset;
				if (iZXBookReaderSurfaceView!=null)
					iZXBookReaderSurfaceView.HideSide(moveFactor, _IsLeft(menuLV));
				// Keeps the sliding menu drawn above the content row while it moves.
				iDrawerLayout.bringChildToFront(menuLV);
				iDrawerLayout.requestLayout();
				iCallbacks.SideMenuSliding();
			}
			
			@Override
			public void onDrawerOpened(View menuLV) {
				if (iZXBookReaderSurfaceView!=null)
					iZXBookReaderSurfaceView.HideSide(menuLV.getWidth(), _IsLeft(menuLV));
			}
			
			@Override
			public void onDrawerClosed(View menuLV) {
				if (iZXBookReaderSurfaceView!=null) {
					iZXBookReaderSurfaceView.HideSide(0, _IsLeft(menuLV));
				}
				iCallbacks.SideMenuClosed();
			}
			
			private boolean _IsLeft(View menuLV) {
				// Index 0 is the left-gravity menu built by _CreateMenuLV.
				return menuLV==iMenuLv[0];
			}
			
		});
		iDrawerLayout.addView(iContentView, -1, -1);
		
		iMenuLv = new ZXListViewExt[2];
		iMenuAdapter = new ZXMenuAdapter[2];
		_CreateMenuLV(0);
		_CreateMenuLV(1);
		
		iContentView.setOrientation(HORIZONTAL);
		
		//2 - left
		_CreatePanel(iContentView, (byte) 2);
		
		//center
		LinearLayout llVert = new LinearLayout(ZXApp.Context);
		llVert.setOrientation(VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -1);
		params.weight = 1;
		iContentView.addView(llVert, params);

		//0 - top
		_CreatePanel(llVert, (byte) 0);
		
		params = new LinearLayout.LayoutParams(-1, -1);
		params.weight = 1;
		llVert.addView(aMainView, params);
		
		if (aBottomViews!=null) {
			for (View bv : aBottomViews) {
				llVert.addView(bv, new LinearLayout.LayoutParams(-1, -2));
			}
		}

		//1 - bottom
		_CreatePanel(llVert, (byte) 1);
		
		//3 - right
		_CreatePanel(iContentView, (byte) 3);
		
		// Runs after all four panels exist, because it fills every entry of iPanels.
		_ReFillPanelItems();
		
		ConfigChanged(null);
	}

	/**
	 * Each side menu is half the portrait screen width wide; index 0 docks left, index 1 docks
	 * right. Its adapter handles item clicks and long clicks, and a long click on the list opens
	 * item configuration.
	 */
	private void _CreateMenuLV(int index) {
		
		iMenuLv[index] = new ZXListViewExt(getContext());
		ZXApp.InterfaceSettingsApplier().Apply(iMenuLv[index]);
		DrawerLayout.LayoutParams lp = new DrawerLayout.LayoutParams(ZXApp.System().PortraitScreenSize().Width/2, -1);
		lp.gravity = index==0 ? Gravity.LEFT : Gravity.RIGHT;
		iDrawerLayout.addView(iMenuLv[index], lp);
		
		iMenuAdapter[index] = new ZXMenuAdapter();
		iMenuLv[index].setAdapter(iMenuAdapter[index]);
		iMenuLv[index].setOnItemClickListener(iMenuAdapter[index]);
		iMenuLv[index].setOnItemLongClickListener(iMenuAdapter[index]);
		iMenuLv[index].setOnLongClickListener(iLongClickListener);
	}

	/**
	 * Depth-first search that checks only views that are not ViewGroups; if several reader
	 * surfaces are present, the last one visited is kept. iZXBookReaderSurfaceView stays null when
	 * none is found, and the drawer listener checks for that.
	 */
	private void _FindZXBookReaderSurfaceView(View aView) {

		ViewGroup gv;
		if (aView instanceof ViewGroup) {
			gv = (ViewGroup) aView;
		} else {
			gv = null;
		}
		if (gv!=null) {
			int cnt = gv.getChildCount();
			for (int i=0; i<cnt; i++) {
				View v = gv.getChildAt(i);
				_FindZXBookReaderSurfaceView(v);
			}
		} else {
			if (aView instanceof ZXBookReaderSurfaceView) {
				iZXBookReaderSurfaceView = (ZXBookReaderSurfaceView)aView;
			}
		}
	}
	
	/**
	 * Hiding or showing an item rebuilds every panel and marks the menus for refresh; duplicate
	 * adds or removes of the same ID have no extra effect.
	 */
	protected void _ShowByID(byte aID, boolean aOn) {
		if (aOn)
			iHiddenIDs.remove(aID);
		else
			iHiddenIDs.add(aID);
		_ReFillPanelItems();
	}
	
	/**
	 * Updates the icon in all four panels so the change survives a move to another side. It
	 * expects the item's view to be an ImageView, which holds when the item data supplied no View
	 * of its own.
	 */
	protected void _ChangeImageByID(byte aID, short aImgID) {
		for (LinearLayout p : iPanels) {
			FrameLayout fl = (FrameLayout)p.getChildAt(0);
			LinearLayout ll = (LinearLayout)fl.getChildAt(0);
			for (int i=0; i<ll.getChildCount(); i++) {
				ZXDockablePanelItemView item = (ZXDockablePanelItemView)ll.getChildAt(i);
				if (item.ID() == aID)
					item.ImgID(aImgID);
			}
		}
	}
	
	/**
	 * Hides all panels, then shows the one at newPos unless the panel is closable by the menu and
	 * configured as not visible. The position is saved in any case.
	 */
	private void _ApplyPosition(byte newPos) {
		for (LinearLayout l : iPanels) l.setVisibility(GONE);
		if (!iClosableByMenu || ZXApp.Config().DockablePanelVisible()) {
			LinearLayout newPanel = iPanels[newPos];
			newPanel.setVisibility(VISIBLE);
		}

		ZXApp.Config().DockablePanelPosition(newPos);
	}
	
	/**
	 * State 2 shows the titles under the icons, and any other value hides them. Only the panel at
	 * the current position is updated; the state is saved to the config.
	 */
	private void _ApplyState(byte aState) {
		
		LinearLayout ll = iPanels[ZXApp.Config().DockablePanelPosition()];
		FrameLayout fl = (FrameLayout)ll.getChildAt(0);
		LinearLayout panelItems = (LinearLayout)fl.getChildAt(0);
		for (int i=0; i<panelItems.getChildCount(); i++) {
			ZXDockablePanelItemView iv = (ZXDockablePanelItemView)panelItems.getChildAt(i);
			iv.ShowTitle(aState==2);
		}
		fl.requestLayout();
		
		ZXApp.Config().DockablePanelState(aState);
	}
	
	protected void _ReFillPanelItems() {

		// Flags the options menu for rebuild and refreshes the grid and side-menu adapters before
		// the panels are refilled.
		iReCreateMenu = true;
		if (iGridMenuAdapter!=null)
			_ApplyGridMenuColWidth(getWidth());
		_NotifyMenuAdapter();
		
		for (LinearLayout p : iPanels) {
			FrameLayout fl = (FrameLayout)p.getChildAt(0);
			LinearLayout ll = (LinearLayout)fl.getChildAt(0);
			ll.removeAllViews();
			LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			// Every panel gets the full item list, with hidden IDs added as GONE so that _ShowByID
			// and _ChangeImageByID can still find them by ID.
			for (final ZXDockablePanelItemData dataF : _PanelItems(false)) {
				ZXDockablePanelItemData data = dataF;
				ZXDockablePanelItemView item = new ZXDockablePanelItemView(getContext(), data);
				item.setPadding(3, 3, 3, 3);
				item.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Taps are ignored while a panel drag is being classified or tracked, and
						// for 750 ms after an icon scroll ends.
						if (iIsTouchMoveScrollIcons==null && System.currentTimeMillis() - iWhenMoveEnd > 750) {
							if (iCallbacks.HidePaneAfterAction()) {
								ZXApp.Config().DockablePanelVisible(false);
							}
							if (dataF.Listener!=null)
								dataF.Listener.onClick(null);
						}
					}
				});
				if (iHiddenIDs.contains(data.ID)) item.setVisibility(View.GONE);
				ll.addView(item, params);
				item.setOnLongClickListener(iLongClickListener);
			}
		}
		// The new item views start with titles hidden, so the saved state is applied again.
		_ApplyState(ZXApp.Config().DockablePanelState());
		ZXApp.InterfaceSettingsApplier().Apply(this, _IsApplyInterfaceMargins());
	}
	
	/**
	 * Left and right panels are vertical, use a ScrollView and fill the height; top and bottom
	 * panels are horizontal, use a HorizontalScrollView and fill the width. Each panel is at least
	 * one icon in size and starts GONE.
	 */
	private void _CreatePanel(LinearLayout aLL, byte aPos) {

		boolean vert = aPos==2 || aPos==3;

		LinearLayout container = new LinearLayout(ZXApp.Context);
		aLL.addView(container, vert ? -2 : -1, !vert ? -2 : -1);

		iPanels[aPos] = container;

		FrameLayout panel;
		if (vert)
			panel = new ScrollView(getContext());
		else
			panel = new HorizontalScrollView(getContext());
		
		container.addView(panel, -2, -2);
		
		ZXDockablePanelBase panelBase = new ZXDockablePanelBase(vert);
		panel.addView(panelBase);
		
		panelBase.setMinimumHeight(ZXImageUsingType.Sizes[0].Height);
		panelBase.setMinimumWidth(ZXImageUsingType.Sizes[0].Width);
		
		container.setVisibility(View.GONE);
		container.setOnLongClickListener(iLongClickListener);
		panel.setOnLongClickListener(iLongClickListener);
		panelBase.setOnLongClickListener(iLongClickListener);
	}
	
	/**
	 * A null key list means apply everything, as Init does. Otherwise, each group runs only when
	 * one of its keys changed.
	 */
	public void ConfigChanged(ArrayList<Short> aKeys) {
		
		if (aKeys==null
				|| aKeys.contains(ZXCfgKey.DockablePanelPosition)
				|| aKeys.contains(ZXCfgKey.DockablePanelState)
				|| aKeys.contains(ZXCfgKey.DockablePanelVisible)
				|| aKeys.contains(ZXCfgKey.LightProfileInterfaceDockablePanelBackgroundColor)
				|| aKeys.contains(ZXCfgKey.LightProfileInterfaceDockablePanelTextColor)
				|| aKeys.contains(ZXCfgKey.CurrentLightProfileName)) {

			int bkgColor = ZXApp.Config().InterfaceDockablePanelBackgroundColor();
			_ApplyState(ZXApp.Config().DockablePanelState());
			_ApplyPosition(ZXApp.Config().DockablePanelPosition());
			_ApplyMenuEnabling();
			for (LinearLayout l : iPanels) l.setBackgroundColor(bkgColor);
			// The side menu lists get the interface settings and margins together with the panel
			// colours.
			for (ZXListViewExt lv : iMenuLv) ZXApp.InterfaceSettingsApplier().Apply(lv, _IsApplyInterfaceMargins());
			_NotifyMenuAdapter();
		}
		
		if (aKeys==null
				|| aKeys.contains(ZXCfgKey.SlidingMenuPos)) {
			_ApplyMenuEnabling();
		}
		
		if (aKeys==null
				|| aKeys.contains(ZXCfgKey.InterfaceLanguage)) {
			iReCreateMenu = true;
			// A language change relabels existing item views in place instead of rebuilding them,
			// and marks the options menu for rebuild.
			for (LinearLayout l : iPanels) {
				FrameLayout fl = (FrameLayout)l.getChildAt(0);
				ZXDockablePanelBase pb = (ZXDockablePanelBase)fl.getChildAt(0);
				int cnt = pb.getChildCount();
				for (int i=0; i<cnt; i++) {
					ZXDockablePanelItemView v = (ZXDockablePanelItemView)pb.getChildAt(i);
					v.UpdateTitle();
				}
			}
			_NotifyMenuAdapter();
		}

		ZXApp.InterfaceSettingsApplier().Apply(this, _IsApplyInterfaceMargins());
		// A change to the item configuration under the callbacks' key rebuilds the panels and
		// menus.
		if (aKeys!=null && aKeys.contains(iCallbacks.PanelItemsCfgKey()))
			_ReFillPanelItems();
	}
	
	
	
	private void _ApplyMenuEnabling() {
		
		// Example: with SlidingMenuPos 1 and a visible panel docked left (position 2), the left
		// menu is locked closed; when the panel is hidden or docked elsewhere, the menu can be
		// opened. The right menu follows the same rule with SlidingMenuPos 2 and position 3.
		boolean toolbarVisible = ZXApp.Config().DockablePanelVisible();
		byte tollbarPos = ZXApp.Config().DockablePanelPosition();

		byte menuPos = ZXApp.Config().SlidingMenuPos();
		// a side menu is disabled while the visible panel is docked on the same side
		boolean leftMenuEnable = menuPos==1
				&& (!toolbarVisible || tollbarPos!=2);
		boolean rightMenuEnable = menuPos==2
				&& (!toolbarVisible || tollbarPos!=3);
		iDrawerLayout.setDrawerLockMode(leftMenuEnable ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED, iMenuLv[0]);
		iDrawerLayout.setDrawerLockMode(!rightMenuEnable ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED, iMenuLv[1]);
	}
	
	/**
	 * Refreshes both side-menu adapters from the current item list and hidden IDs.
	 */
	private void _NotifyMenuAdapter() {
		for (ZXMenuAdapter ma : iMenuAdapter)
			ma.NotifyDataSetChanged();
	}
	
	/**
	 * Subclasses may override this to skip interface margins when settings are applied to this
	 * view and the menu lists.
	 */
	protected boolean _IsApplyInterfaceMargins() {
		return true;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		
		if (_IsMenuLVOpened()) {
			return super.dispatchTouchEvent(event);
		}
		
		int action = event.getAction() & MotionEvent.ACTION_MASK;

		final int dpi = ZXApp.System().DPI();
		
		byte pos = ZXApp.Config().DockablePanelPosition();
		LinearLayout panel = iPanels[pos];
		boolean inPanel = false;
		if (panel.getVisibility()==VISIBLE) {
			// The hit test uses the shown panel's bounds as reported by
			// getLeft/getTop/getRight/getBottom.
			Rect iconRC = new Rect(panel.getLeft(), panel.getTop(), panel.getRight(), panel.getBottom());
			inPanel = iconRC.contains((int)event.getX(), (int)event.getY());
		}
		
		if (inPanel && iCallbacks.OnTouchInPanel())
			return true;

		// A new touch in the panel resets the drag state and records the start point.
		if (action==MotionEvent.ACTION_DOWN && inPanel) {
			iIsTouchMoveScrollIcons = null;
			iWhenMoveEnd = 0;
			iPTTouchPanel = new Point((int)event.getX(), (int)event.getY());
		}
		if (iPTTouchPanel==null && iIsTouchMoveScrollIcons==null) {
			if (iCallbacks.OnTouchEvent(event))
				return true;
		} else {

			// Lifting the finger ends tracking; if the drag was classified, the time is recorded
			// for the 750 ms tap guard.
			if (action==MotionEvent.ACTION_UP) {
				if (iIsTouchMoveScrollIcons!=null) {
					iWhenMoveEnd = System.currentTimeMillis();
				}
				iPTTouchPanel = null;
				iIsTouchMoveScrollIcons = null;
			}
			
			if (action==MotionEvent.ACTION_MOVE && iPTTouchPanel!=null) {

				int x = (int)event.getX();
				int y = (int)event.getY();
				int xd = x - iPTTouchPanel.x;
				int yd = y - iPTTouchPanel.y;
				int absxd = Math.abs(xd);
				int absyd = Math.abs(yd);
				
				// delta is the drag distance away from the docked edge toward the screen centre,
				// and absScrDelta is the distance along the panel. newPos is chosen by where the
				// finger is now: near one end of the panel's axis the panel goes to that side,
				// otherwise it goes to the opposite side.
				byte newPos = 0;
				int delta=0;
				int absScrDelta = 0;
				// Example at 320 dpi: resizeThreshold is 128 px, moveThreshold is 320 px, and a
				// drag is classified after 80 px on either axis.
				int resizeThreshold = (int) (dpi / 2.5);
				int moveThreshold = (int) (resizeThreshold * 2.5);
				switch (pos) {
				case 0:
					delta = yd;
					absScrDelta = absxd;
					if (x<resizeThreshold) newPos = 2; else if (x>getWidth()-resizeThreshold) newPos = 3; else newPos = 1;
					break;
				case 1:
					delta = -yd;
					absScrDelta = absxd;
					if (x<resizeThreshold) newPos = 2; else if (x>getWidth()-resizeThreshold) newPos = 3; else newPos = 0;
					break;
				case 2:
					delta = xd;
					absScrDelta = absyd;
					if (y<resizeThreshold) newPos = 0; else if (y>getHeight()-resizeThreshold) newPos = 1; else newPos = 3;
					break;
				case 3:
					delta = -xd;
					absScrDelta = absyd;
					if (y<resizeThreshold) newPos = 0; else if (y>getHeight()-resizeThreshold) newPos = 1; else newPos = 2;
					break;
				}

				if (iIsTouchMoveScrollIcons==null && (absxd>=dpi/4 || absyd>=dpi/4)) {
					
					// A drag mostly along the panel, or exactly diagonal, counts as icon scrolling
					// and is passed on to the scroll view; a drag mostly across it controls the
					// panel.
					iIsTouchMoveScrollIcons = absScrDelta >= Math.abs(delta);
				}
				
				if (iIsTouchMoveScrollIcons!=null && !iIsTouchMoveScrollIcons) {
					// Past moveThreshold the panel moves to newPos with titles hidden, and
					// tracking stops until the finger lifts. Past resizeThreshold the titles show.
					// A drag back toward the edge by half of resizeThreshold hides them again.
					if (delta > moveThreshold) {
						_ApplyPosition(newPos);
						_ApplyState((byte) 0);
						iPTTouchPanel = null;
					} else if (delta > resizeThreshold) {
						_ApplyState((byte) 2);
					} else if (delta < -resizeThreshold/2) {
						_ApplyState((byte) 0);
					}
				}
			}
		}
		
		// A drag that controls the panel consumes every event, so the icons do not scroll or fire
		// taps.
		if (iIsTouchMoveScrollIcons!=null && !iIsTouchMoveScrollIcons) {
			return true;
		} else {
			boolean ret = false;
			try {
				// Touches in the panel count as handled even if no child takes them; an exception
				// from a child's dispatch makes the method return false.
				ret = super.dispatchTouchEvent(event) || inPanel;
			} catch (Exception e) {
			}
			return ret;
		}
	}

	public boolean OnKeyEvent(KeyEvent event) {
		
		// An open side menu swallows all keys. The Menu key is consumed on both down and up, but
		// the menu opens only on up.
		if (_IsMenuLVOpened() || iCallbacks.OnKeyEvent(event))
			return true;
		
		int key = ZXUtils.GetCode(event);
		int actionID = event.getAction();

		if (key == KeyEvent.KEYCODE_MENU) {
			if (actionID == KeyEvent.ACTION_UP) {
				ShowMenu();
			}
			return true;
		}
		
		return false;
	}

	private boolean _IsMenuLVOpened() {
		boolean opened = false;
		 
		for (ZXListViewExt x : iMenuLv)
			 if (iDrawerLayout.isDrawerOpen(x)) {
				 opened = true;
				 break;
			 }
		return opened;
	}
	
	/**
	 * Does nothing while a side menu is open. Menu type 1 toggles the dockable panel (only when it
	 * is closable by the menu), type 0 opens the parent dialog's options menu, and any other type
	 * shows the grid menu dialog.
	 */
	public void ShowMenu() {
		if (_IsMenuLVOpened())
			return;
		
		byte menuType = ZXApp.Config().MenuType();
		if (menuType==1) {
			// toggles the dockable panel
			if (iClosableByMenu)
				ZXApp.Config().DockablePanelVisible(!ZXApp.Config().DockablePanelVisible());
		} else if (menuType==0) {
			ParentDialog().openOptionsMenu();
		} else {
			_ShowGridMenu();
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (iGridMenu!=null)
			_ApplyGridMenuColWidth(w);
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	/**
	 * Example: a 1000 px window in landscape allows 900 px across 4 columns, so columns are 225 px
	 * wide, but never narrower than two icon widths. The column count is capped by the number of
	 * visible items.
	 */
	private void _ApplyGridMenuColWidth(int aWindowWidth) {
		
		int iconWidth = ZXImageUsingType.Sizes[0].Width;
		int allowWidth = (int) (aWindowWidth * 0.9);
		int minWidth = iconWidth * 2;
		
		ZXSize sz = ZXApp.System().CurrentScreenSize();
		int maxCol = sz.Width > sz.Height ? 4 : 3;
		
		int w = Math.max(minWidth, allowWidth / maxCol);
		iGridMenu.setColumnWidth(w);
		iGridMenu.setNumColumns(Math.min(maxCol, _VisiblePanelItems().length));

		iGridMenuAdapter.notifyDataSetChanged();
	}
	
	private void _ShowGridMenu() {
		
		// The wrapper is filled after ShowDialog returns, so the item click listener can dismiss
		// the dialog that contains it.
		final ZXWrapper<ZXShowDlgRet> res = new ZXWrapper<ZXShowDlgRet>(null);
		LinearLayout mainView = ZXViewUtils.CreateLinearLayout(ZXApp.Context, false, true);
		iGridMenu = new GridView(ZXApp.Context);
		ZXViewUtils.AddView(mainView, iGridMenu, false, false, -1, Gravity.CENTER);
		// With no visible items, a minimum height keeps the empty dialog from collapsing.
		if (_VisiblePanelItems().length==0)
			mainView.setMinimumHeight((int) (ZXApp.System().DPI() / 2.5));
		
		iGridMenuAdapter = new BaseAdapter() {
			
			// Snapshot of visible items, refreshed on each notifyDataSetChanged so a hide or show
			// made while the dialog is open is reflected.
			ZXDockablePanelItemData[] items = _VisiblePanelItems();
			
			@Override
			public void notifyDataSetChanged() {
				items = _VisiblePanelItems();
				super.notifyDataSetChanged();
			}
			
			@Override
			public int getCount() {
				return items.length;
			}
			
			@Override
			public Object getItem(int pos) {
				return pos;
			}
			
			@Override
			public long getItemId(int pos) {
				return pos;
			}
			
			@Override
			public View getView(int pos, View v, ViewGroup gr) {

				LinearLayout ll = ZXViewUtils.CreateLinearLayout(ZXApp.Context, false, true);
				
				ZXSize sz = ZXImageUsingType.Sizes[0];
				
				ImageView iv = new ImageView(ZXApp.Context);
				iv.setImageBitmap(ZXApp.Images().Get(items[pos].ImgID, (byte) 0));
				ZXViewUtils.AddView(ll, iv, sz.Width, sz.Height, -1, Gravity.CENTER);
				
				ZXTextViewExt tv = new ZXTextViewExt(ZXApp.Context);
				tv.Text(ZXApp.Strings().Get(items[pos].TitleID));
				tv.setLines(2);
				tv.Gravity(Gravity.CENTER_HORIZONTAL);
				ZXViewUtils.AddView(ll, tv, false, false, -1, Gravity.CENTER_HORIZONTAL);
				
				ZXApp.InterfaceSettingsApplier().Apply(ll, true);
				
				return ll; 
			} 
			
		}; 
		ZXApp.InterfaceSettingsApplier().Apply(mainView, true);
		
		iGridMenu.setAdapter(iGridMenuAdapter);
		_ApplyGridMenuColWidth(getWidth());
		iGridMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> aAdapterView, View aV, int aPos, long aID) {
				res.Val.Dlg.dismiss();
				// The item is looked up again from the current visible list, which matches the
				// adapter's order.
				_VisiblePanelItems()[aPos].Listener.onClick(null);
			}
		});
		
		// A long press on the grid or its container opens item configuration, the same as a long
		// click on the panel.
		GestureDetector.SimpleOnGestureListener gest = new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent event) {
				iLongClickListener.onLongClick(null);
			}
		};
		final GestureDetector gestureDetector = new GestureDetector(ZXApp.Context, gest);
		mainView.setOnTouchListener(new OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        return gestureDetector.onTouchEvent(event);
		    }
		});

		iGridMenu.setOnTouchListener(new OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        return gestureDetector.onTouchEvent(event);
		    }
		});
		
		ZXShowDlgPrms prms = new ZXShowDlgPrms();
		prms.IsFullScreen = false;
		prms.View = mainView;
		prms.Cancelable = true;
		prms.Bottom = true;
		prms.Title = ZXApp.Strings().Get(R.string.menu);
		prms.DismissListener = new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				// Clearing these fields tells onSizeChanged and _ReFillPanelItems that no grid
				// menu is showing.
				iGridMenuAdapter = null;
				iGridMenu = null;
			}
		}; 
		res.Val = ZXDialogHelper.ShowDialog(prms);
		res.Val.Dlg.setCanceledOnTouchOutside(true);
	}
	
	@Override
	public boolean OnCreateOptionsMenu(Menu menu) {
		_FillMenu(menu);
		return true;
	}
	
	/**
	 * The menu is rebuilt only after a refill or language change has set iReCreateMenu; otherwise
	 * the existing items stay.
	 */
	@Override
	public boolean OnPrepareOptionsMenu(Menu menu) {
		if (iReCreateMenu) {
			_FillMenu(menu);
			iReCreateMenu = false;
		}
		return true;
	}

	/**
	 * Lists the visible items with their icons and titles. When the callbacks provide a config
	 * key, a settings entry is appended that opens the item configuration dialog.
	 */
	private void _FillMenu(Menu menu) {
		
		menu.clear();
		for (final ZXDockablePanelItemData data : _PanelItems(false)) {
			if (iHiddenIDs.contains(data.ID))
				continue;
			
			MenuItem mi = menu.add(Menu.NONE, data.ID, 0, ZXApp.Strings().Get(data.TitleID));
			Drawable ic = new BitmapDrawable(ZXApp.Images().Get(data.ImgID, (byte) 0));
			mi.setIcon(ic);
			mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem aItem) {
					data.Listener.onClick(null);
					return true;
				}
			});
		}
		
		final Short cfgKey = iCallbacks.PanelItemsCfgKey();
		if (cfgKey!=null) {
			MenuItem mi = menu.add(Menu.NONE, 100000, 0, ZXApp.Strings().Get(R.string.menu_settings));
			Drawable ic = new BitmapDrawable(ZXApp.Images().Get((short)30, (byte) 0));
			mi.setIcon(ic);
			mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem aItem) {
					_ConfigItems(cfgKey);
					return true;
				}
			});
		}
	}
	
	/**
	 * Shows every item, including those switched off, in config order. Each item's On flag comes
	 * from the config, and items not listed there are on. When the dialog finishes, its order and
	 * flags are stored as the new config under the callbacks' current key.
	 */
	protected void _ConfigItems(Short cfgKey) {
		
		ZXDockablePanelItemData[] d = _PanelItems(true);
		ZXReorderableListViewBaseItemData[] items = new ZXReorderableListViewBaseItemData[d.length];
		
		ZXCfgReorderableListItemData[] cfg = ZXApp.Config().DockablePanelItems(cfgKey);
		for (int i=0; i<d.length; i++) {
			ZXDockablePanelItemData itemData = d[i];
			// Logs items that use ID -1, since the config matches items by ID.
			if (itemData.ID == -1) ZXDebugs.LogPermanent("!!! itemData.ID==-1 !!!");
			boolean on = true;
			if (cfg!=null) {
				int cfgCnt = cfg.length;
				for (int c=0; c<cfgCnt; c++) {
					ZXCfgReorderableListItemData cfgData = cfg[c];
					if (cfgData.ID == itemData.ID) {
						on = cfgData.On;
						break;
					}
				}
			}
			items[i] = new ZXItemReorderable(d[i], on);
		}
		
		ZXReorderableListViewDlg.Show(items, new ZXReorderableListViewDlg.ZXReorderableListViewDlgFinishedListener() {
			@Override
			public void Finished(ZXReorderableListViewBaseItemData[] aRes) {
				ZXCfgReorderableListItemData[] newCfg = new ZXCfgReorderableListItemData[aRes.length];
				for (int i=0; i<aRes.length; i++) {
					ZXItemReorderable newItem = (ZXItemReorderable)aRes[i];
					newCfg[i] = new ZXCfgReorderableListItemData();
					newCfg[i].ID = newItem.Data.ID;
					newCfg[i].On = newItem.On();
				}
				Short cfgKey = iCallbacks.PanelItemsCfgKey();
				ZXApp.Config().DockablePanelItems(cfgKey, newCfg);
			}
		});
	}
	
	/**
	 * One panel entry: the item's own view, or an icon built from its image ID, above a title
	 * label of up to three lines whose visibility follows the panel state.
	 */
	private class ZXDockablePanelItemView extends LinearLayout {
		
		private ZXDockablePanelItemData iData;
		private View iView;
		private IZXTextViewCommon iTV;
		
		public ZXDockablePanelItemView(Context context, ZXDockablePanelItemData aData) {
			super(context);
			
			iData = aData;
			setOrientation(VERTICAL);
			
			iView = aData.View;
			if (iView==null) {
				ImageView iv = new ImageView(context);
				Bitmap icon = ZXApp.Images().Get(aData.ImgID, (byte) 0);
				iv.setImageBitmap(icon);
				iView = iv;
			}

			ZXSize sz = ZXImageUsingType.Sizes[0];
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(sz.Width, sz.Height);
			params.gravity = Gravity.CENTER; 
			addView(iView, params);
			
			iTV = new ZXLabel(context);
			iTV.MaxLines(3);
			// The title font size is derived from screen density; for example, 320 dpi gives 32.
			iTV.FixFontSizeAbs((byte) (ZXApp.System().DPI() / 10));
			iTV.Gravity(Gravity.CENTER_HORIZONTAL);
			params = new LinearLayout.LayoutParams(-2, -2);
			params.gravity = Gravity.CENTER_HORIZONTAL; 
			addView((View)iTV, params);
			UpdateTitle();
			ShowTitle(false);
		}
		
		public void ImgID(short aImgID) {
			Bitmap icon = ZXApp.Images().Get(aImgID, (byte) 0);
			((ImageView)iView).setImageBitmap(icon);
		}
		
		/**
		 * Titles longer than six characters put each word on its own line; for example, "Open
		 * book" becomes two lines, while "Go to" stays on one.
		 */
		public void UpdateTitle() {
			String text = ZXApp.Strings().Get(iData.TitleID);
			if (text.length()>6)
				text = text.replace(" ", "\r\n");
			iTV.Text(text);
		}
		
		public void ShowTitle(boolean aShow) {
			((View)iTV).setVisibility(aShow ? VISIBLE : GONE);
		}
		
		public byte ID() {
			return iData.ID;
		}
	}
	
	/**
	 * Shared by panels, items, side menus and the grid menu. It consumes the long click in every
	 * case, but opens the configuration dialog only when no panel drag is being classified or
	 * tracked and the callbacks provide a config key.
	 */
	private OnLongClickListener iLongClickListener = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if (iIsTouchMoveScrollIcons != null)
				return true;

			Short cfgKey = iCallbacks.PanelItemsCfgKey();
			if (cfgKey!=null)
				_ConfigItems(cfgKey);
			return true;
		}
	}; 
	
	/**
	 * Wraps an item for the reorder dialog; the dialog toggles On, and Data is read back when the
	 * dialog finishes.
	 */
	private class ZXItemReorderable implements ZXReorderableListViewBaseItemData {

		public ZXDockablePanelItemData Data;
		private boolean iOn;
		
		public ZXItemReorderable(ZXDockablePanelItemData aData, boolean aOn) {
			Data = aData;
			iOn = aOn;
		}
		
		@Override
		public String Name() {
			return ZXApp.Strings().Get(Data.TitleID);
		}
		
		@Override
		public boolean On() {
			return iOn;
		}
		
		@Override
		public void On(boolean aOn) {
			iOn = aOn;
		}
	}
	
	/**
	 * Backs each side menu list with the visible items, showing an icon and a title of up to two
	 * lines. A click runs the item's listener and then closes the drawers.
	 */
	class ZXMenuAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
		
		private ArrayList<ZXDockablePanelItemData> _Items;
		
		public ZXMenuAdapter() {
			_Items = new ArrayList<ZXDockablePanelItemData>();
		}
		
		/**
		 * Rebuilds the list from the ordered items minus hidden IDs; callers use this instead of
		 * notifyDataSetChanged so the data is refreshed first.
		 */
		public void NotifyDataSetChanged() {
			_Items.clear();
			for (ZXDockablePanelItemData d : _PanelItems(false)) {
				if (!iHiddenIDs.contains(d.ID))
					_Items.add(d);
			}
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return _Items.size();
		}

		@Override
		public Object getItem(int position) {
			return new Integer(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			ZXDockablePanelItemData data = _Items.get(position);
			LinearLayout ll = ZXViewUtils.CreateLinearLayout(ZXApp.Context, true, false);
			
			ImageView iv = new ImageView(ZXApp.Context);
			Bitmap icon = ZXApp.Images().Get(data.ImgID, (byte) 0);
			iv.setImageBitmap(icon);
			
			ZXSize sz = ZXImageUsingType.Sizes[0];
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(sz.Width, sz.Height);
			params.gravity = Gravity.CENTER; 
			ll.addView(iv, params);
			
			ZXTextViewExt tv = new ZXTextViewExt(ZXApp.Context);
			tv.MaxLines(2);
			params = new LinearLayout.LayoutParams(-2, -2);
			params.gravity = Gravity.CENTER_VERTICAL;
			ll.addView(tv, params);
			
			tv.Text(ZXApp.Strings().Get(data.TitleID));
			
			ZXApp.InterfaceSettingsApplier().Apply(ll);

			return ll;
		}

		@Override
		public void onItemClick(AdapterView<?> aAdapterView, View aView, int aPos, long arg3) {
			ZXDockablePanelItemData data = _Items.get(aPos);
			data.Listener.onClick(aView);
			iDrawerLayout.closeDrawers();
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> aAdapterView, View aView, int arg2, long arg3) {
			return iLongClickListener.onLongClick(aView);
		}
	}
	
}
