/*
 * Vertical panel that edits the commands for one press action: 0 is single, 1 is long and 2 is
 * double press. It has a title bar naming the action, then one caption spinner per mode in the
 * command array. Each spinner lists the command names for its mode. A selection converts the
 * chosen name back to a code and writes it into iCmds, which is the array passed by the caller, so
 * the caller sees the edits directly.
 */
package CaldeNor.ZXReader.ZXConfigView;

import CaldeNor.ZXReader.CommonClasses.ZXTextViewExt;
import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider;
import CaldeNor.ZXReader.ZXInterfaces.ZXIImageProvider;
import CaldeNor.ZXReader.ZXInterfaces.ZXIInterfaceConfigApplier;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXViewUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.util.Arrays;

/**
 * Представление для одной группы выбора команд.
 */
class ZXConfigCommandChooserGrpView extends LinearLayout
{
    private byte[] iCmds;
    /**
     * When true, each mode also offers the command with code 100, listed right after code 0.
     */
    private boolean iAllowRepeatSingle;

    public ZXConfigCommandChooserGrpView(Context aCtx,boolean aAllowRepeatSingle,final byte aAction,byte[] aCmds)
    {
        super(aCtx);
        iCmds=aCmds;
        iAllowRepeatSingle=aAllowRepeatSingle;
        setOrientation(LinearLayout.VERTICAL);
        ZXTextViewExt tv=new ZXTextViewExt(aCtx);
        // An action outside 0–2 leaves titleID at 0.
        int titleID=0;
        if (aAction==0)
        {
            titleID=R.string.single_press;
        };
        if (aAction==1)
        {
            titleID=R.string.long_press;
        };
        if (aAction==2)
        {
            titleID=R.string.double_press;
        };
        ZXIInterfaceConfigApplier.ZXWindowTitleBarBase tb=new ZXIInterfaceConfigApplier.ZXWindowTitleBarBase(false);
        ZXViewUtils.AddView(this,tb,true,false,-1,Gravity.CENTER);
        tv.setText(ZXApp.Strings().Get(titleID));
        tv.setGravity(Gravity.CENTER);
        ZXViewUtils.AddView(tb,tv,true,false,-1,Gravity.CENTER);
        int cnt=iCmds.length;
        for (byte i=0;i<cnt;i++)
        {
            _CreateMode(i);
        };
        ZXApp.InterfaceSettingsApplier().Apply(this);
    }

    private void _CreateMode(final byte aMode)
    {
        final byte cmd=iCmds[aMode];
        int cmdsCnt=ZXIConfigProvider.ZXBookReadingCommand.CmdsCnt(aMode);
        int pos=0;
        // Example: cmdsCnt 5 with repeat allowed gives 6 entries: code 0, code 100, then codes 1
        // to 4.
        String[] cmds=new String[(iAllowRepeatSingle?1:0)+cmdsCnt];
        cmds[pos++]=ZXIConfigProvider.ZXBookReadingCommand.CmdName(aMode,(byte)0);
        if (iAllowRepeatSingle)
        {
            cmds[pos++]=ZXIConfigProvider.ZXBookReadingCommand.CmdName(aMode,(byte)100);
        };
        for (byte i=1;i<cmdsCnt;i++)
        {
            cmds[pos++]=ZXIConfigProvider.ZXBookReadingCommand.CmdName(aMode,i);
        };
        // Only the entries after code 0 and code 100 are sorted alphabetically, so those fixed
        // entries stay at the top.
        Arrays.sort(cmds,(iAllowRepeatSingle?1:0)+1,cmds.length);
        String cmdCurrent=ZXIConfigProvider.ZXBookReadingCommand.CmdName(aMode,cmd);
        // The current command is found by name because sorting changed the positions. If no name
        // matches, the first entry is selected.
        int indexCurrent=0;
        for (int k=0;k<cmds.length;k++)
        {
            if (cmds[k].equals(cmdCurrent))
            {
                indexCurrent=k;
                break;
            };
        };
        Bitmap[] bmps=new Bitmap[cmds.length];
        for (int k=0;k<cmds.length;k++)
        {
            try
            {
                // The name is converted back to a code to find its image. If the lookup throws,
                // that entry's bitmap stays null and the spinner is still built.
                bmps[k]=ZXApp.Images().Get(ZXIConfigProvider.ZXBookReadingCommand.CmdImage(aMode,ZXIConfigProvider.ZXBookReadingCommand.Cmd(aMode,cmds[k])),(byte)3);
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            };
        };
        ZXIInterfaceConfigApplier.ZXListItemBase v=(ZXIInterfaceConfigApplier.ZXListItemBase)ZXViewUtils.CreateCaptionSpinner(getContext(),true,ZXIConfigProvider.ZXBookReadingCommand.ModeName(aMode),cmds,bmps,ZXIImageProvider.ZXImageUsingType.Sizes[3],indexCurrent,
                new ZXViewUtils.ZXSpinnerChangedListener()
                {
                    @Override
                    public void SelectionChanged(boolean aOwnVal,int aSelected,String aStrSelected)
                    {
                        // The spinner reports a name, not a code, so Cmd converts it back before
                        // it is stored.
                        iCmds[aMode]=ZXIConfigProvider.ZXBookReadingCommand.Cmd(aMode,aStrSelected);
                    };
                });
        ZXViewUtils.AddView(this,v,true,false,-1,Gravity.CENTER);
    }
};
