/*
 * Supplies three list rows, one for each action index 0–2. Each row is a new
 * ZXConfigCommandChooserGrpView built over that action's command array taken from the shared data.
 */
package ru.caldenor.zxreader.ZXConfigView;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;

class ZXConfigCommandChooserAdapter extends BaseAdapter {
// Настройка назначения команд на действия  
  private Context iCtx;
  private boolean iAllowRepeatSingle;
  private ZXIConfigProvider.ZXBookReadingOnZoneActionData iData;
  
  public ZXConfigCommandChooserAdapter(Context context, boolean aAllowRepeatSingle, ZXIConfigProvider.ZXBookReadingOnZoneActionData aData) {
    iCtx =  context;
    iAllowRepeatSingle = aAllowRepeatSingle;
    iData = aData;
  }
  
  @Override
  public Object getItem(int position) {
    return position;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public int getCount() {
    // The count is fixed at three actions, matching the three press titles the group view can
    // show.
    return 3;
  }

  @SuppressWarnings("cast")
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // The repeat-single choice is offered only for actions other than 0. convertView is ignored,
    // so each call builds a new group view.
    View ret = new ZXConfigCommandChooserGrpView(iCtx, iAllowRepeatSingle && (position != 0), (byte)position, iData.Cmds((byte)position));
    return ret;
  }

}
