/*
 * Adapts either a String array or an ArrayList of strings to a list, with one text row per entry.
 * The array wins when it is set; the list constructor leaves it null, so getCount and getView fall
 * through to the list.
 */
package CaldeNor.ZXReader;

import CaldeNor.ZXReader.ZXInterfaces.ZXIInterfaceConfigApplier;
import CaldeNor.ZXReader.ZXReader2.ZXApp;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ZXStringAdapter extends BaseAdapter
{
  private Context   iCtx;
  private ArrayList<String> iListItems;
  private String[] iArrayItems;
  
  public ZXStringAdapter(Context aCtx, String[] aItems) {iCtx = aCtx; iArrayItems = aItems;}
  public ZXStringAdapter(Context aCtx, ArrayList<String> aItems) {iCtx = aCtx; iListItems = aItems;}
  @Override public int getCount() {return iArrayItems != null? iArrayItems.length: iListItems.size();}
  @Override public Object getItem(int aPosition) {return new Integer(aPosition);}
  @Override public long getItemId(int aPosition) {return aPosition;}

  @Override
  public View getView(int aPosition, View aConvertView, ViewGroup aParent)
  {
    ZXIInterfaceConfigApplier.ZXListItemBase ll; TextView tv; String text;
    
    if (iArrayItems != null) {text = iArrayItems[aPosition];} else {text = iListItems.get(aPosition);}
    
    if (aConvertView != null) 
    {
      // A recycled row is taken to be one this adapter built, with its TextView as first child;
      // only the text is replaced.
      ll = (ZXIInterfaceConfigApplier.ZXListItemBase)aConvertView; tv = (TextView)ll.getChildAt(0); tv.setText(text);
    }
    else 
    {
      ll = new ZXIInterfaceConfigApplier.ZXListItemBase(false);
      tv = ZXViewUtils.CreateTextView(iCtx, text);
      tv.setGravity(Gravity.CENTER_VERTICAL);
      
      ZXViewUtils.AddView(ll, tv, true, true, -1, Gravity.CENTER_VERTICAL);
    }
    // Runs for new and recycled rows alike, so every returned row has passed through the applier.
    ZXApp.InterfaceSettingsApplier().Apply(ll);
    
    return ll;
  }
  
}
