/*
 * Shows one level of the config tree as list rows: an optional ".." row, then group rows for the
 * children and leaf rows supplied by the level, with the leaves first or last depending on
 * LeafAtBottom. Clicking a group row descends into that child. The ".." row calls the view's Up,
 * which returns to the parent level and selects the row of the level just left. Every level change
 * goes through _CurrentLevel, which refreshes the rows, reports the new path to the view and
 * resets the selection. The constructor can open directly at a level found by a list of names.
 */
package ru.caldenor.zxreader.ZXConfigView;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import ru.caldenor.zxreader.CommonClasses.IZXTextViewCommon;
import ru.caldenor.zxreader.CommonClasses.ZXTextViewExt;
import ru.caldenor.zxreader.ZXInterfaces.ZXIInterfaceConfigApplier;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXViewUtils;

class ZXConfigAdapter extends BaseAdapter {
  private Context iCtx;
  private ZXConfigLevel iCurrentLevel;
  private ZXConfigListViewBase iView;
  
  public ZXConfigAdapter(ZXConfigLevel aTopLevel, ZXConfigListViewBase aView, ArrayList<String> aInitPath) {
    iView = aView;
    iCtx = ZXApp.Context;
    ZXConfigLevel curLevel = aTopLevel;
    // The search starts at index 1 because index 0 holds the top level's own name, matching the
    // list UpdatePath builds from the root downward.
    if ((aInitPath != null) && (aInitPath.size() != 0)) curLevel = _FindByPath(aTopLevel, aInitPath, 1);
    _CurrentLevel(curLevel);
  }
  
  /**
   * Descends one name per path element and stops at the first name with no match or at a level
   * without children, returning the deepest match; for example, [Root, A, B] with no B under A
   * returns A.
   */
  private ZXConfigLevel _FindByPath(ZXConfigLevel aLevel, ArrayList<String> aPath, int aCurrentIndexInPath) {
    if (aCurrentIndexInPath < aPath.size() && aLevel.Children != null) {
      String name = aPath.get(aCurrentIndexInPath);
      for (ZXConfigLevel l : aLevel.Children) {
        if (l.GetName().equals(name)) {
          aLevel = _FindByPath(l, aPath, aCurrentIndexInPath+1);
          break;
        }
      }
    }
    return aLevel;
  }
         
  public boolean Up() {
    if (!IsTopLevel()) {
      String name = iCurrentLevel.GetName();
      _CurrentLevel(iCurrentLevel.Parent);
      
      // Converts the left child's index into its list position. For example, a child at index 2
      // under a level with 3 leaves shown first and a ".." row lands at 2+1+3 = 6. This overrides
      // the selection of 0 that _CurrentLevel just set.
      for (int i=0; i<iCurrentLevel.Children.length; i++) {
        if (iCurrentLevel.Children[i].GetName().equalsIgnoreCase(name)) {
          if (_CanUp()) i++;
          if (!iCurrentLevel.LeafAtBottom) i += iCurrentLevel.LeafCount();
          iView.setSelection(i);
          break;
        }
      }
      
      return true;
    } else
      return false;
  }
  
  public boolean IsTopLevel() {
    return iCurrentLevel.Parent == null;
  }
  
  private boolean _CanUp() {
    // At the top level the ".." row still appears when the view allows it; clicking it makes Up
    // return false, so the view calls OverUp.
    return !IsTopLevel() || iView._AlwaysCanUp();  
  }

  @Override
  public int getCount() {
    return (_CanUp() ? 1 : 0) + _GrpCount() + iCurrentLevel.LeafCount();
  } 

  protected int _GrpCount() {
    return iCurrentLevel.Children == null ? 0 : iCurrentLevel.Children.length;
  }

  @Override
  public Object getItem(int aPosition) {
    return new Integer(aPosition);
  }

  @Override
  public long getItemId(int aPosition) {
    return aPosition;
  }

  @Override
  public View getView(int aIndex, View aViewExist, ViewGroup aParent) {
    View ret = null;
    
    int grpFirstIndex, leafFirstIndex;
    // Computes where the leaf and group ranges start. For example, with leaves first, 2 leaves, 3
    // groups and a ".." row, the leaves take rows 1–2 and the groups take rows 3–5.
    if (iCurrentLevel.LeafAtBottom) {
      grpFirstIndex = 0;
      leafFirstIndex = _GrpCount();
    } else {
      leafFirstIndex = 0;
      grpFirstIndex = iCurrentLevel.LeafCount(); 
    }
    
    if (_CanUp()) {
      grpFirstIndex ++;
      leafFirstIndex ++;
      if (aIndex == 0) ret = _CreateUp();
    }
    
    // Leaf views come from the level itself, and a new view is built on every call without reusing
    // aViewExist.
    if (leafFirstIndex <= aIndex && aIndex < leafFirstIndex + iCurrentLevel.LeafCount())
      ret = iCurrentLevel.GetLeafView(aIndex - leafFirstIndex);
    
    if (grpFirstIndex <= aIndex && aIndex < grpFirstIndex + _GrpCount())
      ret = _CreateGroupView(iCurrentLevel.Children[aIndex - grpFirstIndex]);
    
    return ret;
  }

  private View _CreateUp() {
    ZXIInterfaceConfigApplier.ZXListItemBase ll = new ZXIInterfaceConfigApplier.ZXListItemBase(true);
    ZXTextViewExt tv = new ZXTextViewExt(iCtx);
    tv.Text("..");
    tv.setGravity(Gravity.CENTER);
    ZXViewUtils.AddView(ll, tv, true, true, 1, Gravity.CENTER_VERTICAL);
    
    ll.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        iView.Up();
      }
    });

    ZXApp.InterfaceSettingsApplier().Apply(ll);
    
    return ll;
  }

  private View _CreateGroupView(final ZXConfigLevel aChildLevel) {
    ZXIInterfaceConfigApplier.ZXListItemBase ll = new ZXIInterfaceConfigApplier.ZXListItemBase(true);
    IZXTextViewCommon tv = new ZXTextViewExt(iCtx);
    // A resource id takes priority over the literal name, the same rule GetName uses.
    if (aChildLevel.NameID != -1)
      tv.Text(ZXApp.Strings().Get(aChildLevel.NameID));
    else
      tv.Text(aChildLevel.NameStr);
    tv.Gravity(Gravity.CENTER);
    ZXViewUtils.AddView(ll, (View)tv, true, true, 1, Gravity.CENTER_VERTICAL);
    
    if (aChildLevel.Description != -1) {
      tv = new ZXTextViewExt(iCtx);
      tv.Text("(" + ZXApp.Strings().Get(aChildLevel.Description) + ")");
      tv.Gravity(Gravity.CENTER);
      ZXViewUtils.AddView(ll, (View)tv, true, true, 1, Gravity.CENTER_VERTICAL);
      tv.FixFontSizePercent((byte)70);
    }    
    
    ll.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The final parameter lets the click handler switch the adapter to this child, which
        // rebuilds the list at that level.
        _CurrentLevel(aChildLevel);
      }
    });
    
    ZXApp.InterfaceSettingsApplier().Apply(ll);

    return ll;
  }
  
  private void _CurrentLevel(ZXConfigLevel aSet) {
    iCurrentLevel = aSet;
    notifyDataSetChanged();
    iView.UpdatePath(iCurrentLevel);
    // The selection is reset on every level change; Up sets its own selection afterward.
    iView.setSelection(0);
  }

}
