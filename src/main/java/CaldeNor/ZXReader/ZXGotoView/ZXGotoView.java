/*
 * Builds and shows a navigation dialog for the open book: a title bar over a scrolling column of
 * rows. The rows hold buttons that jump to the beginning, end or contents or run reading commands,
 * fields that go to a typed page or percent, and a seek bar that moves the reader while it slides.
 * Init has to run before Show, because Show reads the stored page count for the page field's range
 * and the stored percent for the seek bar's starting position. Show registers the view as a
 * fatal-error listener on the reader, and the dismiss listener it passes with the dialog
 * parameters unregisters it and reports the close to the caller. The buttons and fields dismiss
 * the dialog before asking the reader to move.
 */
package CaldeNor.ZXReader.ZXGotoView;

import CaldeNor.ZXReader.CommonClasses.ZXTextViewExt;
import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXCommon.ZXSize;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgPrms;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXViewForDialog;
import CaldeNor.ZXReader.ZXInterfaces.ZXIGotoView;
import CaldeNor.ZXReader.ZXInterfaces.ZXIInterfaceConfigApplier;
import CaldeNor.ZXReader.ZXInterfaces.ZXIView;
import CaldeNor.ZXReader.ZXNumbersEditText;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXReader2.ZXIBookReader;
import CaldeNor.ZXReader.ZXViewUtils;
import CaldeNor.ZXReader.ZXWindowTitleBar;

import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;

import java.util.ArrayList;

/**
 * Диалог перехода по книге
 *
 */
public class ZXGotoView extends ZXViewForDialog implements ZXIGotoView, ZXIBookReader.ZXIBookReaderOnFatalErrorListener
{
    /**
     * Upper limit of the page field and the value an out-of-range page is clamped to; pages are
     * counted from 1 here.
     */
    private int iPageCount;
    /**
     * Position in percent (0 to 100), used as the seek bar's start and overwritten as the bar is
     * dragged.
     */
    private float iCurrentPercent;
    
    /**
     * Configuration changes are ignored; the layout is built only in Show.
     */
    public void ConfigChanged(ArrayList<Short> aKeys){}
    
    public ZXGotoView()
    {
        // Uses the application-wide context held by ZXApp rather than one passed in.
        super(ZXApp.Context);    
    }
  
    /**
     * Only stores the values; nothing reads them until Show builds the layout.
     */
    public void Init(int aPageCount, float aCurrentPercent)
    {
        iPageCount = aPageCount;
        iCurrentPercent = aCurrentPercent; 
    }
    
    public void Show(final ZXIView.ZXIViewListener aListener)
    {
        // Captured because inside the anonymous dismiss listener below, this refers to the
        // listener, not to the view that must be unregistered.
        final ZXGotoView view = this;
        
        // Paired with the removal in the dismiss listener, so the reader stops calling
        // OnFatalError once the dialog is gone.
        ZXApp.Reader().AddOnFatalErrorListener(this);
                
        setOrientation(LinearLayout.VERTICAL);
        
        // The title bar's close button dismisses the dialog, which also runs the dismiss
        // listener's cleanup.
        ZXWindowTitleBar tb = new ZXWindowTitleBar(ZXApp.Context, ZXApp.Strings().Get(R.string.goto_menu), false, 
                new OnClickListener(){@Override public void onClick(View v) {ParentDialog().dismiss();}},
                null, null, null, null);
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        addView(tb, params); 
        
        ScrollView sv = new ScrollView(ZXApp.Context);                   
        
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        // Weight 1 with FILL_PARENT height lets the scroll view take whatever height is left below
        // the title bar.
        params.weight = 1;
        addView(sv, params); 
        
        LinearLayout ll = new LinearLayout(ZXApp.Context);
        ll.setOrientation(LinearLayout.VERTICAL);
        
        sv.addView(ll);
        
        ZXIInterfaceConfigApplier.ZXListItemBase li;
        Button btn;
        ZXTextViewExt tv;
        
        li = new ZXIInterfaceConfigApplier.ZXListItemBase(false);
        
        // Each navigation button dismisses the dialog first and only then asks the reader to move.
        btn = ZXViewUtils.CreateButton(ZXApp.Context, R.string.begin, new OnClickListener(){@Override public void onClick(View v){ParentDialog().dismiss(); ZXApp.Reader().ToBegin();}});
        ZXViewUtils.AddView(li, btn, true, false, 1, Gravity.CENTER_VERTICAL);
        btn = ZXViewUtils.CreateButton(ZXApp.Context, R.string.end, new OnClickListener(){@Override public void onClick(View v){ParentDialog().dismiss(); ZXApp.Reader().ToEnd();}});
        ZXViewUtils.AddView(li, btn, true, false, 1, Gravity.CENTER_VERTICAL);

        ZXViewUtils.AddView(ll, li, true, false, -1, Gravity.CENTER_VERTICAL);
        

        li = new ZXIInterfaceConfigApplier.ZXListItemBase(false);                 
        btn = ZXViewUtils.CreateButton(ZXApp.Context, R.string.contents, new OnClickListener(){@Override public void onClick(View v){ParentDialog().dismiss(); ZXApp.Reader().ShowContents();}});
        ZXViewUtils.AddView(li, btn, true, false, 1, Gravity.CENTER_VERTICAL);
        ZXViewUtils.AddView(ll, li, true, false, -1, Gravity.CENTER_VERTICAL);

        
        // Reading command codes: 11 add bookmark, 12 bookmarks, 13/14 previous/next bookmark, 15/16 backward/forward
        li = new ZXIInterfaceConfigApplier.ZXListItemBase(false);
        btn = ZXViewUtils.CreateButton(ZXApp.Context, R.string.add_bookmark, new OnClickListener(){@Override public void onClick(View v){ParentDialog().dismiss(); ZXApp.BookReadingCommandsExecutor().ExecuteReadingCommand((byte) 11);}});
        ZXViewUtils.AddView(li, btn, true, false, 1, Gravity.CENTER_VERTICAL);    
        btn = ZXViewUtils.CreateButton(ZXApp.Context, R.string.bookmarks, new OnClickListener(){@Override public void onClick(View v){ParentDialog().dismiss(); ZXApp.BookReadingCommandsExecutor().ExecuteReadingCommand((byte) 12);}});
        ZXViewUtils.AddView(li, btn, true, false, 1, Gravity.CENTER_VERTICAL);    

        ZXViewUtils.AddView(ll, li, true, false, -1, Gravity.CENTER_VERTICAL);
                
        
        li = new ZXIInterfaceConfigApplier.ZXListItemBase(false);                 
        btn = ZXViewUtils.CreateButton(ZXApp.Context, R.string.bookmark_prev, new OnClickListener(){@Override public void onClick(View v){ParentDialog().dismiss(); ZXApp.BookReadingCommandsExecutor().ExecuteReadingCommand((byte) 13);}});
        ZXViewUtils.AddView(li, btn, true, false, 1, Gravity.CENTER_VERTICAL);
        btn = ZXViewUtils.CreateButton(ZXApp.Context, R.string.bookmark_next, new OnClickListener(){@Override public void onClick(View v){ParentDialog().dismiss(); ZXApp.BookReadingCommandsExecutor().ExecuteReadingCommand((byte) 14);}});
        ZXViewUtils.AddView(li, btn, true, false, 1, Gravity.CENTER_VERTICAL);

        ZXViewUtils.AddView(ll, li, true, false, -1, Gravity.CENTER_VERTICAL);
        
        
        li = new ZXIInterfaceConfigApplier.ZXListItemBase(false);                 
        btn = ZXViewUtils.CreateButton(ZXApp.Context, R.string.backward, new OnClickListener(){@Override public void onClick(View v){ParentDialog().dismiss(); ZXApp.BookReadingCommandsExecutor().ExecuteReadingCommand((byte) 15);}});
        ZXViewUtils.AddView(li, btn, true, false, 1, Gravity.CENTER_VERTICAL);
        btn = ZXViewUtils.CreateButton(ZXApp.Context, R.string.forward, new OnClickListener(){@Override public void onClick(View v){ParentDialog().dismiss(); ZXApp.BookReadingCommandsExecutor().ExecuteReadingCommand((byte) 16);}});
        ZXViewUtils.AddView(li, btn, true, false, 1, Gravity.CENTER_VERTICAL);    
        
        ZXViewUtils.AddView(ll, li, true, false, -1, Gravity.CENTER_VERTICAL);
                
        
        li = new ZXIInterfaceConfigApplier.ZXListItemBase(false);    
        tv = ZXViewUtils.CreateTextView(ZXApp.Context, R.string.page);         
        ZXViewUtils.AddView(li, tv, true, false, 1, Gravity.CENTER_VERTICAL);
        
        // Accepts 1 to iPageCount; the click handler reads the value back as an Integer.
        final ZXNumbersEditText pageText = new ZXNumbersEditText(ZXApp.Context, false, 1, iPageCount, null, true, null);

        ZXViewUtils.AddView(li, pageText, true, false, 1, Gravity.CENTER_VERTICAL);
        ZXViewUtils.AddView(li, ZXViewUtils.CreateButton(ZXApp.Context, ">>>", new OnClickListener(){@Override public void onClick(View v){
            Integer val = (Integer)pageText.Val();
            // An empty or unreadable entry gives null, and then nothing happens and the dialog
            // stays open.
            if (val != null)
            {
                // Clamping happens only when the field reports an invalid value, e.g. with 250
                // pages a typed 400 becomes 250 and a typed 0 becomes 1.
                if (!pageText.IsValid())
                {
                    if (val < 1)
                        val = 1;
                    if (val > iPageCount)
                        val = iPageCount;                                
                }
                ParentDialog().dismiss();
                // The reader's page index is one less than the shown number, so page 250 goes to
                // ToPage(249) and page 1 to ToPage(0).
                ZXApp.Reader().ToPage(val-1);
            }
        }}), false, false, -1, Gravity.CENTER_VERTICAL);          
        
        ZXViewUtils.AddView(ll, li, true, false, -1, Gravity.CENTER_VERTICAL);

        
        li = new ZXIInterfaceConfigApplier.ZXListItemBase(false);    
        tv = ZXViewUtils.CreateTextView(ZXApp.Context, R.string.percent);         
        ZXViewUtils.AddView(li, tv, true, false, 1, Gravity.CENTER_VERTICAL);
        
        // Accepts 0 to 100 and is read back as a Float.
        final ZXNumbersEditText percentText = new ZXNumbersEditText(ZXApp.Context, true, 0.0f, 100.0f, null, true, null);
        ZXViewUtils.AddView(li, percentText, true, false, 1, Gravity.CENTER_VERTICAL);
        ZXViewUtils.AddView(li, ZXViewUtils.CreateButton(ZXApp.Context, ">>>", new OnClickListener(){@Override public void onClick(View v){
            Float val = (Float)percentText.Val();
            if (val != null)
            {
                // Out-of-range entries are clamped the same way as pages, e.g. 120.5 becomes 100.0
                // and -3 becomes 0.0.
                if (!percentText.IsValid())
                {
                    if (val < 0.0f)
                        val = 0.0f;
                    if (val > 100.0f)
                        val = 100.0f;                                
                }
                ParentDialog().dismiss();
                ZXApp.Reader().ToPercent(val);
            }
        }}), false, false, -1, Gravity.CENTER_VERTICAL);          
        
        ZXViewUtils.AddView(ll, li, true, false, -1, Gravity.CENTER_VERTICAL);

        li = new ZXIInterfaceConfigApplier.ZXListItemBase(false);
        
        SeekBar sb = new SeekBar(ZXApp.Context);
        // A range of 1000 gives tenth-of-a-percent steps: progress 1000 means 100%.
        sb.setMax((int)(100f*10f));
        // Truncates to the lower tenth, e.g. 37.46% gives progress 374. This runs before the
        // listener is attached, so setting the start position does not move the reader.
        sb.setProgress((int)(iCurrentPercent*10));
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            // aFromUser is not checked, so any progress change moves the reader, and it does so at
            // every step while the bar is dragged; the dialog stays open.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean aFromUser)
            {
                // Progress 374 gives 37.4%, which is kept so the field matches what the reader was
                // last sent.
                iCurrentPercent = (float)(progress)/10f;
                ZXApp.Reader().ToPercent(iCurrentPercent);

            }
            public void onStartTrackingTouch(SeekBar seekBar){}            
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margin scales with screen density but never drops below 10, e.g. 240 DPI gives 20, while
        // 96 DPI gives 8, raised to 10.
        params.topMargin = Math.max(ZXApp.System().DPI()/12, 10);
        params.bottomMargin = params.topMargin;
        params.leftMargin = params.topMargin;
        params.rightMargin = params.topMargin;
        li.addView(sb, params);
        ZXViewUtils.AddView(ll, li, true, false, -1, Gravity.CENTER_VERTICAL);        
        
        ZXApp.InterfaceSettingsApplier().Apply(tb);
        // Applying the settings to the scroll view covers every row, since all rows sit inside it.
        ZXApp.InterfaceSettingsApplier().Apply(sv);
                  
        ZXSize sz = ZXApp.System().PortraitScreenSize();
        
        // The minimum width comes from the portrait screen size whatever the current orientation,
        // less 10 pixels.
        setMinimumWidth(sz.Width - 10);
        ZXShowDlgPrms prms = new ZXShowDlgPrms();
        prms.IsFullScreen = false;
        // Cancelable lets the dialog be closed outside its own buttons, and DontDimActivity leaves
        // the reader behind it undimmed.
        prms.Cancelable = true;
        prms.View = this;
        prms.DontDimActivity = true;
        prms.DismissListener = new DialogInterface.OnDismissListener()  
        {
            public void onDismiss(DialogInterface dialog)
            {
                // Runs on every dismissal, whether it comes from a button, a cancel, OnFatalError
                // or Close, so the listener removal and the caller's OnClosed notification happen
                // in one place.
                ZXApp.Reader().RemoveOnFatalErrorListener(view);
                aListener.OnClosed();
            }
        };

        ZXDialogHelper.ShowDialog(prms);
    }
    
    //ZXIBookReaderOnFatalErrorListener
    public void OnFatalError()
    {
        // The dialog may not exist when the reader reports an error, so its absence is checked
        // before dismissing.
        if (ParentDialog() != null)
            ParentDialog().dismiss();
    }
    
    public void Close()
    {
        // Dismissal triggers the dismiss listener, which does the unregistering and notifies the
        // caller.
        ParentDialog().dismiss();
    }
    

    /**
     * Activation changes need no handling in this dialog.
     */
    public void OnAppActivated(){}
    public void OnAppDeActivated(){}    
}
