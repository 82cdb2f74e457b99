/*
 * Builds a vertical block for one action: a title bar naming the press type, followed by one
 * captioned spinner per mode for choosing that mode's command. Each spinner change maps the chosen
 * name back to a command code and writes it into the byte array received from the caller. The
 * caller therefore sees the edits in that array without any separate save step.
 */
package ru.caldenor.zxreader.ZXConfigView;

import CaldeNor.ZXReader.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.util.Arrays;

import ru.caldenor.zxreader.CommonClasses.ZXTextViewExt;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXInterfaces.ZXIImageProvider;
import ru.caldenor.zxreader.ZXInterfaces.ZXIInterfaceConfigApplier;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXViewUtils;

class ZXConfigCommandChooserGrpView extends LinearLayout {
  private byte[] iCmds;
  private boolean iAllowRepeatSingle;
    
  public ZXConfigCommandChooserGrpView(Context aCtx, boolean aAllowRepeatSingle, final byte aAction, byte[] aCmds) {
    super(aCtx);
    
    iCmds = aCmds;
    iAllowRepeatSingle = aAllowRepeatSingle;
    
    setOrientation(VERTICAL);
    
    ZXTextViewExt tv = new ZXTextViewExt(aCtx);
    // If aAction is outside 0–2, titleID stays 0 and is passed to Strings().Get unchanged.
    int titleID = 0;
    if (aAction == 0) titleID = R.string.single_press;
    if (aAction == 1) titleID = R.string.long_press;
    if (aAction == 2) titleID = R.string.double_press;
    final ZXIInterfaceConfigApplier.ZXWindowTitleBarBase tb = new ZXIInterfaceConfigApplier.ZXWindowTitleBarBase(false); 
    ZXViewUtils.AddView(this, tb, true, false, -1, Gravity.CENTER);
    tv.setText(ZXApp.Strings().Get(titleID));
    
    tv.setGravity(Gravity.CENTER);
    ZXViewUtils.AddView(tb, tv, true, false, -1, Gravity.CENTER);

    int cnt = iCmds.length;
    for (byte i=0; i<cnt; i++)
      _CreateMode(i);
    
    ZXApp.InterfaceSettingsApplier().Apply(this);

  }

  @SuppressWarnings("cast")
  private void _CreateMode(final byte aMode) {
    byte cmd = iCmds[aMode];
    
    int cmdsCnt = (int)ZXIConfigProvider.ZXBookReadingCommand.CmdsCnt(aMode);
    // Fills the choices in this order: command 0, then command 100 when repeat is allowed, then
    // commands 1 through cmdsCnt-1. For example, cmdsCnt 4 with repeat allowed gives 5 entries.
    final String[] cmds = new String[(iAllowRepeatSingle ? 1 : 0) + cmdsCnt];
    int p1 = 0;
    cmds[p1++] = ZXIConfigProvider.ZXBookReadingCommand.CmdName(aMode, (byte)0);
    if (iAllowRepeatSingle) cmds[p1++] = ZXIConfigProvider.ZXBookReadingCommand.CmdName(aMode, (byte)100);
    for (byte i=1; i<cmdsCnt; i++)
      cmds[p1++] = ZXIConfigProvider.ZXBookReadingCommand.CmdName(aMode, i); 
    // the leading fixed entries stay in place, only the rest is sorted
    Arrays.sort(cmds, (iAllowRepeatSingle ? 1 : 0) + 1, cmds.length);

    
    String cmdCurrent = ZXIConfigProvider.ZXBookReadingCommand.CmdName(aMode, cmd);
    // The current command is located by its name after sorting; if the name is not found, the
    // first entry is selected.
    int indexCurrent = 0;
    for (int i=0; i<cmds.length; i++) {
      if (cmds[i].equals(cmdCurrent)) {
        indexCurrent = i;
        break;
      }
    }

    
    Bitmap[] bmps = new Bitmap[cmds.length];
    for (int i=0; i<cmds.length; i++)
      try {
        // Each name is mapped back to its command code to fetch its icon. If loading fails, the
        // entry is only logged and its bitmap stays null.
        bmps[i] = ZXApp.Images().Get(ZXIConfigProvider.ZXBookReadingCommand.CmdImage(aMode, ZXIConfigProvider.ZXBookReadingCommand.Cmd(aMode, cmds[i])), (byte)3);
      } catch (Throwable e) {
        e.printStackTrace();
      }

      
    ZXIInterfaceConfigApplier.ZXListItemBase v = (ZXIInterfaceConfigApplier.ZXListItemBase)ZXViewUtils.CreateCaptionSpinner(getContext(), true, ZXIConfigProvider.ZXBookReadingCommand.ModeName(aMode), cmds, bmps, (ZXIImageProvider.ZXImageUsingType.Sizes[3]), indexCurrent, new ZXViewUtils.ZXSpinnerChangedListener() {
      @Override
      public void SelectionChanged(boolean aOwnVal, int aSelected, String aStrSelected) {
        // Stores the chosen code into the array shared with the caller, replacing the value read
        // in _CreateMode.
        iCmds[aMode] = ZXIConfigProvider.ZXBookReadingCommand.Cmd(aMode, aStrSelected);
      }});
        
    ZXViewUtils.AddView(this, v, true, false, -1, Gravity.CENTER);
  }

}
