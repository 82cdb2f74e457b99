/*
 * Builds a reader screen that wraps a main view with a dockable toolbar and two sliding side
 * menus. A DrawerLayout holds the content area and a left and a right list drawer. The content
 * area is a row: left panel, then a column of top panel, main view, optional bottom views and
 * bottom panel, then right panel. Item data comes from the callbacks, and a saved config can
 * reorder it or switch items off. Touches that start on the visible panel can drag it to another
 * edge or show and hide its titles. The menu key opens one of three menu styles. Init must run
 * before any other member, because it creates the panels, drawers and callbacks these members use.
 */
package ru.caldenor.zxreader.ZXCommon;

import CaldeNor.ZXReader.R;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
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

import ru.caldenor.zxreader.CommonClasses.IZXTextViewCommon;
import ru.caldenor.zxreader.CommonClasses.ZXLabel;
import ru.caldenor.zxreader.CommonClasses.ZXListViewExt;
import ru.caldenor.zxreader.CommonClasses.ZXTextViewExt;
import ru.caldenor.zxreader.CommonClasses.ZXViewIView;
import ru.caldenor.zxreader.ZXBookReaderView.ZXBookReaderSurfaceView;
import ru.caldenor.zxreader.ZXDebugs;
import ru.caldenor.zxreader.ZXDialogsHelper.ZXIMenuProvider;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXInterfaces.ZXIImageProvider;
import ru.caldenor.zxreader.ZXInterfaces.ZXIInterfaceConfigApplier;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXReorderableListView;
import ru.caldenor.zxreader.ZXReorderableListViewDlg;
import ru.caldenor.zxreader.ZXUtils;
import ru.caldenor.zxreader.ZXViewUtils;

public class ZXDockablePanelView extends LinearLayout implements ZXIMenuProvider {
  
  /**
   * Set by the recursive search in Init and stays null if the main view holds no such view; drawer
   * slides shift it with HideSide.
   */
  private ZXBookReaderSurfaceView iZXBookReaderSurfaceView;
  private DrawerLayout iDrawerLayout;
  private LinearLayout iContentView;
  /**
   * Indexed by position: 0 top, 1 bottom, 2 left, 3 right. Each panel holds a scroll view, which
   * holds the row of item views.
   */
  private LinearLayout[] iPanels;
  /**
   * Index 0 is the left drawer and index 1 the right; _IsLeft in the drawer listener depends on
   * this order.
   */
  private ZXListViewExt[] iMenuLv;
  private ZXMenuAdapter[] iMenuAdapter;
  private ZXIDockablePanelCallbacks iCallbacks;
  /**
   * When true, the panel shows only while the config's DockablePanelVisible flag is set, and the
   * sliding menu type toggles that flag.
   */
  private boolean iClosableByMenu;
  /**
   * Start point of a touch that began inside the panel. It is null when no panel gesture is being
   * tracked.
   */
  private Point iPTTouchPanel;
  /**
   * IDs hidden through _ShowByID. Their panel views stay in the row as GONE, and they are left out
   * of the drawers, the grid and the options menu.
   */
  private HashSet<Byte> iHiddenIDs = new HashSet<Byte>();
  /**
   * When true, ConfigChanged shows the panel at the current position only for menu type 1 and
   * hides it otherwise.
   */
  private boolean iIsToolbarAlwaysIfMenuType = false;
  private GridView iGridMenu;
  private BaseAdapter iGridMenuAdapter;
  private View.OnLongClickListener iLongClickListener;
  /**
   * Time the last classified drag ended. Panel item clicks within 750 ms of it are ignored.
   */
  private long iWhenMoveEnd;
  /**
   * Three states for the current panel gesture: null means no direction is decided yet, true means
   * the finger scrolls the icons, and false means it moves or resizes the panel. Clicks and long
   * clicks act only while it is null.
   */
  private Boolean iIsTouchMoveScrollIcons=null;
  /**
   * Set whenever items or language change, so the next OnPrepareOptionsMenu rebuilds the menu.
   */
  private boolean iReCreateMenu;
  /**
   * Non-null only while the grid menu is shown; its dismiss listener clears it.
   */
  private ZXViewIView iGridMenuView;
 
  /**
   * Adapts one panel item to the reorder dialog, carrying its on/off flag along with the data so
   * the result can be saved back by ID.
   */
  private class ZXItemReorderable implements ZXReorderableListView.ZXReorderableListViewBaseItemData{
    public ZXDockablePanelItemData Data;
    private boolean iOn;
    public ZXItemReorderable(ZXDockablePanelItemData aData, boolean aOn) {Data=aData;iOn=aOn;}
    @Override public String Name() {return ZXApp.Strings().Get(Data.TitleID);}
    @Override public boolean On() {return iOn;}
    @Override public void On(boolean aOn) {iOn=aOn;}
  } 
  
  public ZXDockablePanelView(){this(true);}
  
  public ZXDockablePanelView(boolean aIsToolbarAlwaysIfMenuType) {
    super(ZXApp.Context);
    iIsToolbarAlwaysIfMenuType=aIsToolbarAlwaysIfMenuType;
    // Shared by the panels, drawers and items. It opens item configuration only when no drag is in
    // progress and the callbacks supply a config key, and it always consumes the long click.
    iLongClickListener=new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        if(iIsTouchMoveScrollIcons==null) {
          Short cfgKey=iCallbacks.PanelItemsCfgKey();
          if(cfgKey!=null) _ConfigItems(cfgKey);
        }
        return true;
      }
    };
  }

  /**
   * Orders the callback items by the saved config. Config entries come first in config order,
   * skipping switched-off entries unless aIgnoreOn is set. Items the config does not know are
   * appended in callback order. Example: items A(1), B(2), C(3) and config [3 on, 1 off] give C,
   * B, or C, A, B with aIgnoreOn.
   */
  private ZXDockablePanelItemData[] _PanelItems(boolean aIgnoreOn){
    ZXDockablePanelItemData[] items=iCallbacks.GetPanelItems();
    Short cfgKey=iCallbacks.PanelItemsCfgKey();
    // With no config key the callbacks' order is used as is, and nothing is filtered.
    if(cfgKey==null)
      return items;
    ZXIConfigProvider.ZXCfgReorderableListItemData[] cfg=ZXApp.Config().DockablePanelItems(cfgKey);
    // No config saved yet for this key, so every item is shown.
    if(cfg==null)
      return items;
    int cfgCnt=cfg.length;
    int itemsCnt=items.length;
    ArrayList<ZXDockablePanelItemData> items1=new ArrayList<ZXDockablePanelItemData>();
    for(int c=0;c<cfgCnt;c++){
      ZXIConfigProvider.ZXCfgReorderableListItemData cfgData=cfg[c];
      if(!aIgnoreOn && !cfgData.On) continue;
      // Every item with a matching ID is added, so duplicate IDs in the callback list all appear.
      for(int i=0;i<itemsCnt;i++){
        ZXDockablePanelItemData itemData=items[i];
        if(cfgData.ID==itemData.ID)
          items1.add(itemData);
      }
    }
    // New items absent from the config are always shown, even when aIgnoreOn is false.
    for(int i=0;i<itemsCnt;i++){
      ZXDockablePanelItemData itemData=items[i];
      boolean exists=false;
      for(int c=0;c<cfgCnt;c++){
        ZXIConfigProvider.ZXCfgReorderableListItemData cfgData=cfg[c];
        if(cfgData.ID==itemData.ID){
          exists=true;
          break;
        }
      }
      if(!exists)
        items1.add(itemData);
    }
    ZXDockablePanelItemData[] ret=new ZXDockablePanelItemData[items1.size()];
    items1.toArray(ret);
    return ret; 
  }
  
  /**
   * Applies the hidden-ID filter on top of _PanelItems(false); the grid menu uses this list.
   */
  private ZXDockablePanelItemData[] _VisiblePanelItems(){
    ArrayList<ZXDockablePanelItemData> res=new ArrayList<ZXDockablePanelItemData>();
    for(ZXDockablePanelItemData d:_PanelItems(false))
      if(!iHiddenIDs.contains(d.ID)) res.add(d);
    return res.toArray(new ZXDockablePanelItemData[res.size()]);
  }
  
  protected void Init(View aMainView, boolean aClosableByMenu,ZXIDockablePanelCallbacks aCallbacks){Init(aMainView, null, aClosableByMenu,aCallbacks);}
  
  /**
   * Builds the whole view tree in a fixed order. DrawerLayout needs the content view as its first
   * child and the drawers added after it. The panels must exist before _ReFillPanelItems and
   * ConfigChanged, which read them through iPanels.
   */
  protected void Init(View aMainView,View[] aBottomViews,  boolean aClosableByMenu,ZXIDockablePanelCallbacks aCallbacks){
    iCallbacks=aCallbacks;
    iClosableByMenu=aClosableByMenu;
    iPanels=new LinearLayout[4];
    iContentView=new LinearLayout(ZXApp.Context);
    // Searches aMainView before it is added to the layout, so only views already inside it are
    // found.
    _FindZXBookReaderSurfaceView(aMainView);
    iDrawerLayout=new DrawerLayout(ZXApp.Context);
    addView(iDrawerLayout,-1,-1);
    iDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener(){
      @Override
      public void onDrawerStateChanged(int newState) {
        // Every drawer state change is reported, not only slides.
        iCallbacks.SideMenuSliding();
      }
      @Override
      public void onDrawerSlide(View menuLV, float slideOffset) {
        //slideOffset [0..1]
        float moveFactor = (menuLV.getWidth() * slideOffset);
        if(iZXBookReaderSurfaceView!=null)
          iZXBookReaderSurfaceView.HideSide(_IsLeft(menuLV)?moveFactor:0,_IsLeft(menuLV)?0:moveFactor);
        // Keeps the moving drawer drawn above the content while it slides.
        iDrawerLayout.bringChildToFront(menuLV);
        iDrawerLayout.requestLayout();
        
        iCallbacks.SideMenuSliding();
      }
      private boolean _IsLeft(View menuLV) {return menuLV==iMenuLv[0];}
      @Override
      public void onDrawerOpened(View menuLV) {
        if(iZXBookReaderSurfaceView!=null)
          iZXBookReaderSurfaceView.HideSide(_IsLeft(menuLV)?menuLV.getWidth():0,_IsLeft(menuLV)?0:menuLV.getWidth());
      }
      @Override
      public void onDrawerClosed(View menuLV) {
        if(iZXBookReaderSurfaceView!=null)
          iZXBookReaderSurfaceView.HideSide(0,0);
        iCallbacks.SideMenuClosed();
      }
    });
    // Fills the DrawerLayout; the content view stretches to full size.
    iDrawerLayout.addView(iContentView,-1,-1);
    iMenuLv=new ZXListViewExt[2];
    iMenuAdapter=new ZXMenuAdapter[2];
    _CreateMenuLV(0);
    _CreateMenuLV(1);
    iContentView.setOrientation(HORIZONTAL);
    // Left panel goes first in the horizontal row, so it sits at the left edge.
    _CreatePanel(iContentView, (byte) 2); //left
    LinearLayout llVert=new LinearLayout(ZXApp.Context);
    llVert.setOrientation(VERTICAL);
    LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    // Weight 1 lets the middle column take all width the side panels leave.
    params.weight=1;
    iContentView.addView(llVert,params);
    _CreatePanel(llVert, (byte) 0); //top
    LinearLayout.LayoutParams params1=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    // Weight 1 gives the main view all height left after the top, bottom and extra views.
    params1.weight=1;
    llVert.addView(aMainView,params1);
    // Extra views sit between the main view and the bottom panel, each at its own height.
    if(aBottomViews!=null){
      for(View bv:aBottomViews){
        LinearLayout.LayoutParams params2=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llVert.addView(bv,params2);
      }
    }
    _CreatePanel(llVert, (byte) 1); //bottom
    _CreatePanel(iContentView, (byte) 3); //right
    _ReFillPanelItems();
    // A null key list applies every setting: state, position, colours, drawer locks and titles.
    ConfigChanged(null);
  }

  /**
   * Drawers are half the portrait screen width. The adapter also serves as the item click and
   * long-click listener.
   */
  private void _CreateMenuLV(int index){
    iMenuLv[index]=new ZXListViewExt(getContext());
    ZXApp.InterfaceSettingsApplier().Apply(iMenuLv[index]);
    DrawerLayout.LayoutParams lp=new DrawerLayout.LayoutParams(ZXApp.System().PortraitScreenSize().Width/2, ViewGroup.LayoutParams.MATCH_PARENT);
    lp.gravity=index==0?Gravity.LEFT:Gravity.RIGHT;
    iDrawerLayout.addView(iMenuLv[index],lp);
    iMenuAdapter[index]=new ZXMenuAdapter();
    iMenuLv[index].setAdapter(iMenuAdapter[index]);
    iMenuLv[index].setOnItemClickListener(iMenuAdapter[index]);
    iMenuLv[index].setOnItemLongClickListener(iMenuAdapter[index]);
    iMenuLv[index].setOnLongClickListener(iLongClickListener);
  }

  /**
   * Depth-first search through ViewGroups. Only views that are not ViewGroups are tested, and when
   * several match the last one found is kept.
   */
  private void _FindZXBookReaderSurfaceView(View aView){
    ViewGroup vg= aView instanceof ViewGroup? (ViewGroup) aView:null;
    if(vg!=null){
      int cnt=vg.getChildCount();
      for(int i=0;i<cnt;i++){
        View v=vg.getChildAt(i);
        _FindZXBookReaderSurfaceView(v);
      }
    }else if(aView instanceof ZXBookReaderSurfaceView){
      iZXBookReaderSurfaceView=(ZXBookReaderSurfaceView) aView;
    }
  }
  
  ////////////////////////////////////////////////////////////////////////////////////////////////
  
  protected void _ShowByID(byte aID,boolean aOn){
    // Rebuilds all panels and menus so the change shows everywhere at once.
    if(aOn)
      iHiddenIDs.remove(aID);
    else
      iHiddenIDs.add(aID);
    _ReFillPanelItems();
  }
  
  /**
   * Updates the icon of every item with this ID in all four panels, including panels that are
   * hidden.
   */
  protected void _ChangeImageByID(byte aID,short aImgID){
    for(LinearLayout p:iPanels){
      // Follows the panel → scroll view → row nesting built in _CreatePanel.
      FrameLayout fl=(FrameLayout) p.getChildAt(0);
      LinearLayout ll=(LinearLayout) fl.getChildAt(0);
      for(int i=0;i<ll.getChildCount();i++){
        ZXDockablePanelItemView item=(ZXDockablePanelItemView) ll.getChildAt(i);
        if(item.ID()==aID)
          item.ImgID(aImgID);
      }
    }
  }
  
  /**
   * Hides all four panels first, so at most one is ever visible. The new position is saved even
   * when the panel stays hidden.
   */
  private void _ApplyPosition(byte newPos){
    for(LinearLayout layout:iPanels)
      layout.setVisibility(View.GONE);
    if(!iClosableByMenu||ZXApp.Config().DockablePanelVisible()){
      LinearLayout newPanel=iPanels[newPos];
      newPanel.setVisibility(View.VISIBLE);
    }
    ZXApp.Config().DockablePanelPosition(newPos);
  }
  
  private void _ApplyState(byte aState){
    // Only the panel at the saved position is updated. Items in other panels keep their title
    // state until _ReFillPanelItems or a later call.
    LinearLayout ll=iPanels[ZXApp.Config().DockablePanelPosition()];
    FrameLayout fl=(FrameLayout) ll.getChildAt(0);
    LinearLayout ll1=(LinearLayout) fl.getChildAt(0);
    for(int i=0;i<ll1.getChildCount();i++){
      ZXDockablePanelItemView iv=(ZXDockablePanelItemView) ll1.getChildAt(i);
      // State 2 shows titles under the icons; any other value hides them.
      iv.ShowTitle(aState==2); //with text
    }
    fl.requestLayout();
    ZXApp.Config().DockablePanelState(aState);
  }
  
  /**
   * Rebuilds the item views of all four panels from the current item list, and refreshes the
   * drawers and, when open, the grid.
   */
  protected void _ReFillPanelItems(){
    iReCreateMenu=true;
    // The adapter is non-null only while the grid menu is shown; this recomputes its column count
    // for the new item count.
    if(iGridMenuAdapter!=null) //grid menu is shown
      _ApplyGridMenuColWidth(getWidth());
    _NotifyMenuAdapter();
    for(LinearLayout layout:iPanels){
      FrameLayout fl=(FrameLayout) layout.getChildAt(0);
      LinearLayout ll=(LinearLayout) fl.getChildAt(0);
      ll.removeAllViews();
      // One params object is shared by the items of a single panel; a new one is made for each
      // panel.
      LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      params.gravity=Gravity.CENTER_HORIZONTAL;
      // Each panel gets its own item views, so switching position later needs no rebuild.
      for(final ZXDockablePanelItemData data:_PanelItems(false)){
        ZXDockablePanelItemView item;
        item=new ZXDockablePanelItemView(getContext(),data);
        item.setPadding(3, 3, 3, 3);
        final ZXDockablePanelItemData dataF=data;
        item.setOnClickListener(new View.OnClickListener(){
          @Override
          public void onClick(View v) {
            // Ignores clicks while a drag is being tracked, and for 750 ms after a drag ends, so
            // lifting the finger after moving the panel does not trigger an item.
            if(iIsTouchMoveScrollIcons==null){
              if(System.currentTimeMillis()-iWhenMoveEnd>750){
                if(iCallbacks.HidePaneAfterAction())
                  ZXApp.Config().DockablePanelVisible(false);
                if(dataF.Listener!=null)
                  dataF.Listener.onClick(null);
              }
            }
          }
        });
        // Hidden items stay in the row as GONE so _ChangeImageByID and title updates still find
        // them.
        if(iHiddenIDs.contains(data.ID))
          item.setVisibility(View.GONE);
        ll.addView(item,params);
        item.setOnLongClickListener(iLongClickListener);
      }
    }
    // New item views start with titles hidden, so the saved state must be applied again.
    _ApplyState(ZXApp.Config().DockablePanelState());
    ZXApp.InterfaceSettingsApplier().Apply(this, _IsApplyInterfaceMargins());
  }

  private void _CreatePanel(LinearLayout aLL, byte aPos){
    // Left and right panels are vertical: they wrap width and match height, and scroll vertically.
    // Top and bottom do the opposite.
    boolean vert=aPos==2 || aPos==3; //left or right
    LinearLayout panel=new LinearLayout(ZXApp.Context);
    aLL.addView(panel,vert?-2:-1,vert?-1:-2);
    iPanels[aPos]=panel;
    FrameLayout fl=vert?new ScrollView(getContext()):new HorizontalScrollView(getContext());
    panel.addView(fl,-2,-2);
    LinearLayout ll=new ZXIInterfaceConfigApplier.ZXDockablePanelBase(vert);
    fl.addView(ll);
    // A minimum of one icon size keeps an empty panel large enough to hit.
    ll.setMinimumHeight(ZXIImageProvider.ZXImageUsingType.Sizes[0].Height);
    ll.setMinimumWidth(ZXIImageProvider.ZXImageUsingType.Sizes[0].Width);
    // All panels start hidden; _ApplyPosition shows the chosen one.
    panel.setVisibility(View.GONE);
    panel.setOnLongClickListener(iLongClickListener);
    fl.setOnLongClickListener(iLongClickListener);
    ll.setOnLongClickListener(iLongClickListener);
  }
  
  /**
   * A null list means every key changed. Otherwise only the parts tied to the listed keys are
   * updated.
   */
  public void ConfigChanged(ArrayList<Short> aKeys){
    if(aKeys==null 
        || aKeys.contains(ZXIConfigProvider.ZXCfgKey.DockablePanelPosition) 
        || aKeys.contains(ZXIConfigProvider.ZXCfgKey.DockablePanelState)
        || aKeys.contains(ZXIConfigProvider.ZXCfgKey.DockablePanelVisible) 
        || aKeys.contains(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceDockablePanelBackgroundColor)
        || aKeys.contains(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceDockablePanelTextColor)
        || aKeys.contains(ZXIConfigProvider.ZXCfgKey.CurrentLightProfileName)
        ){
      int bkgColor=ZXApp.Config().InterfaceDockablePanelBackgroundColor();
      _ApplyState(ZXApp.Config().DockablePanelState());
      _ApplyPosition(ZXApp.Config().DockablePanelPosition());
      _ApplyMenuEnabling();
      for(LinearLayout p:iPanels)
        p.setBackgroundColor(bkgColor);
      for(ZXListViewExt menu:iMenuLv)
        ZXApp.InterfaceSettingsApplier().Apply(menu, _IsApplyInterfaceMargins());
      _NotifyMenuAdapter();
    }
    if(aKeys==null || aKeys.contains(ZXIConfigProvider.ZXCfgKey.SlidingMenuPos)){
      _ApplyMenuEnabling();
    }
    if(aKeys==null || aKeys.contains(ZXIConfigProvider.ZXCfgKey.InterfaceLanguage)){
      // Titles come from the string table, so a language change needs new panel labels and a
      // rebuilt options menu.
      iReCreateMenu=true;
      //update titles
      for(LinearLayout p:iPanels){
        ZXIInterfaceConfigApplier.ZXDockablePanelBase pb=(ZXIInterfaceConfigApplier.ZXDockablePanelBase) ((FrameLayout) p.getChildAt(0)).getChildAt(0);
        int cnt=pb.getChildCount();
        for(int i=0;i<cnt;i++){
          ZXDockablePanelItemView v=(ZXDockablePanelItemView) pb.getChildAt(i);
          v.UpdateTitle();
        }
      }
      //////
      _NotifyMenuAdapter();
    }
   
    ZXApp.InterfaceSettingsApplier().Apply(this, _IsApplyInterfaceMargins());
    // Refills only when the item-order key itself changed; a null key from the callbacks is not in
    // the list and triggers nothing.
    if(aKeys!=null && aKeys.contains(iCallbacks.PanelItemsCfgKey()))
      _ReFillPanelItems();
    // Runs last, so it overrides the visibility that _ApplyPosition set above.
    if(iIsToolbarAlwaysIfMenuType){
      LinearLayout newPanel=iPanels[ZXApp.Config().DockablePanelPosition()];
      newPanel.setVisibility(ZXApp.Config().MenuType()==1?View.VISIBLE:View.GONE);
    }
  }
  
  /**
   * Unlocks a drawer only when the sliding-menu setting picks that side and the toolbar is not
   * visible on the same edge. Example: menu position 1 with a visible toolbar at position 2 keeps
   * the left drawer locked closed, so edge swipes reach the toolbar.
   */
  private void _ApplyMenuEnabling() {
    boolean toolbarVisible=ZXApp.Config().DockablePanelVisible();
    byte tollbarPos=ZXApp.Config().DockablePanelPosition();
    byte menuPos=ZXApp.Config().SlidingMenuPos();
    boolean leftMenuEnable=menuPos==1 && (!toolbarVisible || tollbarPos!=2);
    boolean rightMenuEnable=menuPos==2 && (!toolbarVisible || tollbarPos!=3);
    iDrawerLayout.setDrawerLockMode(leftMenuEnable?DrawerLayout.LOCK_MODE_UNLOCKED:DrawerLayout.LOCK_MODE_LOCKED_CLOSED, iMenuLv[0]);
    iDrawerLayout.setDrawerLockMode(rightMenuEnable?DrawerLayout.LOCK_MODE_UNLOCKED:DrawerLayout.LOCK_MODE_LOCKED_CLOSED, iMenuLv[1]);
  }
  
  private void _NotifyMenuAdapter(){
    for(ZXMenuAdapter adapter:iMenuAdapter)
      adapter.NotifyDataSetChanged();
  }
  
  /**
   * Backs both drawers. Its capitalized NotifyDataSetChanged reloads the visible item list before
   * asking the list to redraw.
   */
  class ZXMenuAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
    private ArrayList<ZXDockablePanelItemData> _Items=new ArrayList<ZXDockablePanelItemData>();
    public void NotifyDataSetChanged(){
      _Items.clear();
      ZXDockablePanelItemData[] datas=_PanelItems(false);
      for(ZXDockablePanelItemData d:datas)
        if(!iHiddenIDs.contains(d.ID))
          _Items.add(d);
      notifyDataSetChanged();
    }
    @Override
    public int getCount() {
      return _Items.size();
    }
    @Override
    public Object getItem(int position) {
      // The position itself serves as the item, so it can never be null.
      return new Integer(position);
    }
    @Override
    public long getItemId(int position) {
      return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ZXDockablePanelItemData data=_Items.get(position);
      LinearLayout ll=ZXViewUtils.CreateLinearLayout(ZXApp.Context, true, false);
      ImageView iv=new ImageView(ZXApp.Context);
      Bitmap icon=ZXApp.Images().Get(data.ImgID, (byte) 0);
      iv.setImageBitmap(icon);
      ZXSize sz=ZXIImageProvider.ZXImageUsingType.Sizes[0];
      LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(sz.Width, sz.Height);
      params.gravity=Gravity.CENTER;
      ll.addView(iv,params);
      ZXTextViewExt tv=new ZXTextViewExt(ZXApp.Context);
      tv.MaxLines(2);
      LinearLayout.LayoutParams params1=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      params1.gravity=Gravity.CENTER_VERTICAL;
      ll.addView(tv,params1);
      tv.Text(ZXApp.Strings().Get(data.TitleID));
      ZXApp.InterfaceSettingsApplier().Apply(ll);
      return ll;
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
      ZXDockablePanelItemData data=_Items.get(position);
      // Runs the item action with the clicked row view, then closes whichever drawer is open.
      data.Listener.onClick(view);
      iDrawerLayout.closeDrawers();
    }
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
      return iLongClickListener.onLongClick(view);
    }
  }
 
  /**
   * Subclasses override this to skip interface margins for this view and the drawers.
   */
  protected boolean _IsApplyInterfaceMargins(){return true;}

  @Override public boolean dispatchTouchEvent(MotionEvent event) {
    // While a drawer is open, touches go straight to the views so the drawer can be used or
    // dragged shut.
    if(_IsMenuLVOpened())
      return super.dispatchTouchEvent(event);
    int action=event.getAction()&MotionEvent.ACTION_MASK;
    int dpi=ZXApp.System().DPI();
    boolean _IsInPanel=false;
    byte pos=ZXApp.Config().DockablePanelPosition();
    LinearLayout panel=iPanels[pos];
    // Hit-tests the visible panel using its layout bounds; a hidden panel never counts as touched.
    if(panel.getVisibility()==View.VISIBLE){
      Rect rc=new Rect(panel.getLeft(),panel.getTop(),panel.getRight(),panel.getBottom());
      _IsInPanel=rc.contains((int)event.getX(),(int)event.getY());
    }
    // The callbacks can take all touches that land on the panel.
    if(_IsInPanel && iCallbacks.OnTouchInPanel())
      return true;
    // A press on the panel starts tracking and clears any earlier drag result and end time.
    if(action==MotionEvent.ACTION_DOWN && _IsInPanel){
      iIsTouchMoveScrollIcons=null;
      iWhenMoveEnd=0;
      iPTTouchPanel=new Point((int)event.getX(), (int)event.getY());
    }
    // With no panel gesture in progress, the callbacks see the event before the child views.
    if(iPTTouchPanel==null && iIsTouchMoveScrollIcons==null){
      boolean processed=iCallbacks.OnTouchEvent(event);
      if(processed) 
        return true;
    }else{
      if(action==MotionEvent.ACTION_UP){
        // The end time is recorded only after a drag direction was decided, so a plain tap stays
        // clickable.
        if(iIsTouchMoveScrollIcons!=null)
          iWhenMoveEnd=System.currentTimeMillis();
        iPTTouchPanel=null;
        iIsTouchMoveScrollIcons=null;
      }
      if(action==MotionEvent.ACTION_MOVE && iPTTouchPanel!=null){
        int x=(int)event.getX();
        int y=(int)event.getY();
        int xDelta=x-iPTTouchPanel.x;
        int yDelta=y-iPTTouchPanel.y;
        int absXDelta=Math.abs(xDelta);
        int absYDelta=Math.abs(yDelta);
        byte newPos=0;
        int delta=0;
        int absScrollDelta=0;
        // Thresholds scale with screen density: at 320 dpi resize is 128 px and move is 320 px,
        // and a direction is decided after 80 px.
        int resizeThreshold=(int)(dpi/2.5);
        int moveThreshold=(int)(resizeThreshold*2.5);
        // For each edge, delta is finger motion away from the panel's edge into the screen, and
        // newPos is the drop target. Near a corner the panel goes to the side edge; elsewhere it
        // goes to the opposite edge. Example: top panel, threshold 128, finger at x=50 selects
        // left.
        switch(pos){
          case 0: //top
            delta=yDelta;
            absScrollDelta=absXDelta;
            if(x<resizeThreshold)
              newPos=2;
            else if(x>getWidth()-resizeThreshold)
              newPos=3;
            else
              newPos=1;
            break;
          case 1: //bottom
            delta=-yDelta;
            absScrollDelta=absXDelta;
            if(x<resizeThreshold)
              newPos=2;
            else if(x>getWidth()-resizeThreshold)
              newPos=3;
            else
              newPos=0;
            break;
          case 2: //left
            delta=xDelta;
            absScrollDelta=absYDelta;
            if(y<resizeThreshold)
              newPos=0;
            else if(y>getHeight()-resizeThreshold)
              newPos=1;
            else
              newPos=3;
            break;
          case 3: //right
            delta=-xDelta;
            absScrollDelta=absYDelta;
            if(y<resizeThreshold)
              newPos=0;
            else if(y>getHeight()-resizeThreshold)
              newPos=1;
            else
              newPos=2;
          break;
        }
        if(iIsTouchMoveScrollIcons==null && (absXDelta>=dpi/4 || absYDelta>=dpi/4))
          iIsTouchMoveScrollIcons=absScrollDelta>=Math.abs(delta);
        if(iIsTouchMoveScrollIcons!=null && iIsTouchMoveScrollIcons==false){
          // A long pull moves the panel, resets it to icons only and stops tracking. A medium pull
          // shows titles. Pushing back toward the edge by over half the resize threshold hides
          // them.
          if(delta>moveThreshold){
            _ApplyPosition(newPos);
            _ApplyState((byte) 0);
            iPTTouchPanel=null;
          }else if(delta>resizeThreshold){
            _ApplyState((byte) 2);
          }else if(delta<-resizeThreshold/2){
            _ApplyState((byte) 0);
          }
        }
      }
    }
    // While the panel is being dragged, children get no events, so the scroll view does not scroll
    // and items do not click.
    if(iIsTouchMoveScrollIcons!=null && iIsTouchMoveScrollIcons==false)
      return true;
    try{
      // A touch on the panel counts as handled even when no child consumes it, so later events of
      // that gesture keep arriving. A child exception makes the event count as not handled.
      return super.dispatchTouchEvent(event) || _IsInPanel;
    }catch(Exception e){
      return false;
    }
  }
  
  /**
   * Handle key event.
   * @return is processed.
   */
  public boolean OnKeyEvent(KeyEvent event) {
    // Back is handled only on release, and only while a drawer is open. Menu presses are consumed
    // on both down and up, but the menu opens on up.
    int key=ZXUtils.GetCode(event);
    int action=event.getAction();
    if(_IsMenuLVOpened()){
      if(key==KeyEvent.KEYCODE_BACK && action==KeyEvent.ACTION_UP)
        iDrawerLayout.closeDrawers();
    }else{
      boolean processed=iCallbacks.OnKeyEvent(event);
      if(!processed){
        if(key==KeyEvent.KEYCODE_MENU){
          if(action==KeyEvent.ACTION_UP)
            ShowMenu();
        }else
          return false;
      }
    }
    return true;
  }
  
  private boolean _IsMenuLVOpened() {
    boolean opened=false;
    for(ZXListViewExt menu:iMenuLv){
      if(iDrawerLayout.isDrawerOpen(menu)){
        opened=true;
        break;
      }
    }
    return opened;
  }
  
  /**
   * Menu type 1 toggles the toolbar through the config when the panel can be closed, 0 opens the
   * activity options menu, and any other type opens the grid menu unless it is already showing.
   */
  public void ShowMenu(){
    if(_IsMenuLVOpened()) return;
    byte menuType=ZXApp.Config().MenuType();  
    if(menuType==1){ //sliding panel
      if(iClosableByMenu)
        ZXApp.Config().DockablePanelVisible(!ZXApp.Config().DockablePanelVisible());
    }else if(menuType==0){ //options menu
      ZXApp.Context.openOptionsMenu();
    }else if(iGridMenuView==null){
      _ShowGridMenu();
    }
  }
  
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    if(iGridMenu!=null)
      _ApplyGridMenuColWidth(w);
    super.onSizeChanged(w, h, oldw, oldh);
  }

  /**
   * Needs the grid and its adapter to exist. Example: width 1000 in landscape gives 4 columns of
   * max(2 icon widths, 900/4=225). The column count is capped by the number of visible items, so 2
   * items give 2 columns.
   */
  private void _ApplyGridMenuColWidth(int aWindowWidth) {
    int iconWidth=ZXIImageProvider.ZXImageUsingType.Sizes[0].Width;
    int allowWidth=(int)(aWindowWidth*0.9);
    int minWidth=iconWidth*2;
    ZXSize sz=ZXApp.System().CurrentScreenSize();
    int columns=sz.Width>sz.Height?4:3;
    int w=Math.max(minWidth, allowWidth/columns);
    iGridMenu.setColumnWidth(w);
    iGridMenu.setNumColumns(Math.min(columns, _VisiblePanelItems().length));
    iGridMenuAdapter.notifyDataSetChanged();
  }
  
  private void _ShowGridMenu() {
    // The wrapper lets the click listener reach the popup view, which is created only after the
    // listener.
    final ZXWrapper<ZXViewIView> res=new ZXWrapper<ZXViewIView>(null);
    LinearLayout mainView=ZXViewUtils.CreateLinearLayout(ZXApp.Context, false, true);
    iGridMenu=new GridView(ZXApp.Context);
    ZXViewUtils.AddView(mainView, iGridMenu, false,false, -1, Gravity.CENTER);
    // An empty grid still gets some height so there is room for a long press.
    if(_VisiblePanelItems().length==0)
      mainView.setMinimumHeight((int) (ZXApp.System().DPI()/2.5));
    iGridMenuAdapter=new BaseAdapter(){
      // A snapshot of the visible items, refreshed on each notifyDataSetChanged so a later refill
      // is picked up.
      ZXDockablePanelItemData[] items=_VisiblePanelItems();
      @Override public void notifyDataSetChanged() {
        items=_VisiblePanelItems();
        super.notifyDataSetChanged();
      }
      @Override public int getCount() {return items.length;}
      @Override public Object getItem(int position) {return position;}
      @Override public long getItemId(int position) {return position;}
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout ll=ZXViewUtils.CreateLinearLayout(ZXApp.Context,false, true);
        ZXSize sz=ZXIImageProvider.ZXImageUsingType.Sizes[0];
        ImageView iv=new ImageView(ZXApp.Context);
        iv.setImageBitmap(ZXApp.Images().Get(items[position].ImgID, (byte) 0));
        ZXViewUtils.AddView(ll, iv, sz.Width,sz.Height, -1, Gravity.CENTER);
        ZXTextViewExt tv=new ZXTextViewExt(ZXApp.Context);
        tv.Text(ZXApp.Strings().Get(items[position].TitleID));
        tv.setLines(2);
        tv.Gravity(Gravity.CENTER_HORIZONTAL);
        ZXViewUtils.AddView(ll, tv, false, false, -1, Gravity.CENTER_HORIZONTAL);
        ZXApp.InterfaceSettingsApplier().Apply(ll, true);
        return ll;
      }
    };
    ZXApp.InterfaceSettingsApplier().Apply(mainView,true);
    iGridMenu.setAdapter(iGridMenuAdapter);
    // Must follow setAdapter, because it calls notifyDataSetChanged on the adapter.
    _ApplyGridMenuColWidth(getWidth());
    iGridMenu.setOnItemClickListener(new AdapterView.OnItemClickListener(){
      @Override
      public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
        // The popup is closed before the action runs, so an action can open its own view.
        res.Val.Close();
        _VisiblePanelItems()[position].Listener.onClick(null);
      }
    });
    // A long press anywhere in the grid opens item configuration, which first closes the grid.
    GestureDetector.SimpleOnGestureListener gest=new GestureDetector.SimpleOnGestureListener(){
      @Override
      public void onLongPress(MotionEvent ev) {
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
    res.Val=new ZXViewIView(mainView, new DialogInterface.OnDismissListener(){
      @Override public void onDismiss(DialogInterface dialogInterface) {
        // Clearing these stops onSizeChanged and _ReFillPanelItems from touching a dismissed grid,
        // and lets ShowMenu open it again.
        iGridMenuAdapter=null;
        iGridMenu=null;
        iGridMenuView=null;
      }
    });
    iGridMenuView=res.Val;
    ZXApp.Show(res.Val, ZXApp.ShowView2_ByContent);
  }
  
  @Override
  public boolean OnCreateOptionsMenu(Menu menu) {
    _FillMenu(menu);
    return true;
  }
  @Override
  public boolean OnPrepareOptionsMenu(Menu menu) {
    // The system calls this before each display; the menu is rebuilt only after items or language
    // changed.
    if(iReCreateMenu){
      _FillMenu(menu);
      iReCreateMenu=false;
    }
    return true;
  }
  
  /**
   * Item IDs are bytes, so the settings entry's ID 100000 cannot clash with them. The settings
   * entry appears only when the callbacks give a config key.
   */
  private void _FillMenu(Menu menu) {
    menu.clear();
    for(final ZXDockablePanelItemData data:_PanelItems(false)){
      if(!iHiddenIDs.contains(data.ID))
        menu.add(0, data.ID, 0,ZXApp.Strings().Get(data.TitleID)).setIcon(new BitmapDrawable(ZXApp.Images().Get(data.ImgID,(byte) 0))).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
          @Override public boolean onMenuItemClick(MenuItem item) {data.Listener.onClick(null);return true;}
        });
    }
    final Short cfgKey=iCallbacks.PanelItemsCfgKey();
    if(cfgKey!=null){
      menu.add(0, 100000, 0,ZXApp.Strings().Get(R.string.menu_settings)).setIcon(new BitmapDrawable(ZXApp.Images().Get((short) 30,(byte) 0))).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
        @Override public boolean onMenuItemClick(MenuItem item) {_ConfigItems(cfgKey);return true;}
      });
    }
  }
  
  protected void _ConfigItems(Short cfgKey){
    // Type 2 with an open grid means the grid is closed now and reopened after the dialog
    // finishes.
    final boolean isGtrid=ZXApp.Config().MenuType()==2 && iGridMenuView!=null;
    if(isGtrid) iGridMenuView.Close();
    // Includes switched-off items so the dialog can turn them back on.
    ZXDockablePanelItemData[] d=_PanelItems(true);
    ZXReorderableListView.ZXReorderableListViewBaseItemData[] items=new ZXReorderableListView.ZXReorderableListViewBaseItemData[d.length];
    ZXIConfigProvider.ZXCfgReorderableListItemData[] cfg=ZXApp.Config().DockablePanelItems(cfgKey);
    for(int i=0;i<d.length;i++){
      ZXDockablePanelItemData itemData=d[i];
      if(itemData.ID==-1)
        ZXDebugs.LogPermanent("!!! itemData.ID==-1 !!!");
      // Items the config does not list start switched on, matching their display in _PanelItems.
      boolean on=true;
      if(cfg!=null){
        int cfgCnt=cfg.length;
        for(int c=0;c<cfgCnt;c++){
          ZXIConfigProvider.ZXCfgReorderableListItemData cfgData=cfg[c];
          if(cfgData.ID==itemData.ID){
            on=cfgData.On;
            break;
          }
        }
      }
      items[i]=new ZXItemReorderable(d[i],on);
    }
    final boolean wasGrid=isGtrid;
    ZXReorderableListViewDlg.Show(items,
        new ZXReorderableListViewDlg.ZXReorderableListViewDlgFinishedListener(){
          @Override public void Finished(ZXReorderableListView.ZXReorderableListViewBaseItemData[] aRes) {
            // Saves the dialog's order and on flags as the new config for this key.
            ZXIConfigProvider.ZXCfgReorderableListItemData[] newCfg=new ZXIConfigProvider.ZXCfgReorderableListItemData[aRes.length];
            for(int i=0;i<aRes.length;i++){
              ZXItemReorderable _new=(ZXItemReorderable) aRes[i];
              newCfg[i]=new ZXIConfigProvider.ZXCfgReorderableListItemData();
              newCfg[i].ID=_new.Data.ID;
              newCfg[i].On=_new.On();
            }
            // The key is read again when the dialog finishes rather than reusing the one passed
            // in.
            Short cfgKey=iCallbacks.PanelItemsCfgKey();
            ZXApp.Config().DockablePanelItems(cfgKey, newCfg);
            if(wasGrid)
              getHandler().postDelayed(new Runnable(){public void run() {_ShowGridMenu();}}, 200);
          }
        }
    );
  }
  
  /**
   * One toolbar entry. It places the item's own view, or its icon, at icon size, with a title
   * label below that shows only in the titles state.
   */
  private class ZXDockablePanelItemView extends LinearLayout{
    private View iView;
    private IZXTextViewCommon iTV;
    private ZXDockablePanelItemData iData;

    public ZXDockablePanelItemView(Context context,final ZXDockablePanelItemData data) {
      super(context);
      iData=data;
      setOrientation(LinearLayout.VERTICAL);
      iView=data.View;
      if(iView==null){
        ImageView iv=new ImageView(context);
        Bitmap icon=ZXApp.Images().Get(data.ImgID, (byte) 0);
        iv.setImageBitmap(icon);
        iView=iv;
      }
      ZXSize sz=ZXIImageProvider.ZXImageUsingType.Sizes[0];
      LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(sz.Width, sz.Height);
      params.gravity=Gravity.CENTER;
      addView(iView,params);
      iTV=new ZXLabel(context);
      iTV.MaxLines(3);
      // Label font size scales with density: 320 dpi gives 32.
      iTV.FixFontSizeAbs((byte) (ZXApp.System().DPI()/10));
      iTV.Gravity(Gravity.CENTER_HORIZONTAL);
      LinearLayout.LayoutParams params1=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      params1.gravity=Gravity.CENTER_HORIZONTAL;
      addView((View) iTV,params1);
      UpdateTitle();
      ShowTitle(false);
    }
    
    public void ImgID(short aImgID){
      Bitmap icon=ZXApp.Images().Get(aImgID, (byte) 0);
      ((ImageView) iView).setImageBitmap(icon);
    }

    public void UpdateTitle() {
      String text=ZXApp.Strings().Get(iData.TitleID);
      // Titles longer than 6 characters break at every space: "Go to page" becomes three lines,
      // which fits MaxLines(3).
      if(text.length()>6)
        text=text.replace(" ", "\r\n");
      iTV.Text(text);
    }
    
    public void ShowTitle(boolean aShow){
      ((View) iTV).setVisibility(aShow?View.VISIBLE:View.GONE);
    }

    public byte ID() {return iData.ID;}
  }
  
  /**
   * Connects the panel to its owner. GetPanelItems supplies the items; a null PanelItemsCfgKey
   * turns off reordering and the settings entry. OnTouchInPanel returning true takes panel
   * touches, and OnTouchEvent sees touches outside panel gestures.
   */
  public abstract class ZXIDockablePanelCallbacks{
    public abstract ZXDockablePanelItemData[] GetPanelItems();
    public abstract boolean HidePaneAfterAction();
    public abstract Short PanelItemsCfgKey();
    public abstract boolean OnKeyEvent(KeyEvent aEvent);
    public abstract boolean OnTouchEvent(MotionEvent event);
    public abstract boolean OnTouchInPanel();
    /**
     * Called on every drawer state change and every slide step.
     */
    public void SideMenuSliding(){}
    public void SideMenuClosed(){}
  }
}
