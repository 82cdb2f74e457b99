/*
 * Builds a title bar: an optional left view, a column holding the title and optionally a subtitle,
 * an optional right view, and a close icon when a close handler is given. Optional top and bottom
 * views make the bar vertical and stack around that row. Each text view is either a ZXLabel or a
 * ZXTextViewExt, both used through IZXTextViewCommon, so Title and SubTitle set text the same way.
 * Interface settings are applied once the views are in place, and the text is set after that.
 */
package ru.caldenor.zxreader;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ru.caldenor.zxreader.CommonClasses.IZXTextViewCommon;
import ru.caldenor.zxreader.CommonClasses.ZXLabel;
import ru.caldenor.zxreader.CommonClasses.ZXTextViewExt;
import ru.caldenor.zxreader.ZXInterfaces.ZXIInterfaceConfigApplier;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

public class ZXWindowTitleBar extends ZXIInterfaceConfigApplier.ZXWindowTitleBarBase
{
    private IZXTextViewCommon iTitle;
    private LinearLayout iTitlesLL;
    private IZXTextViewCommon iSubTitle;

    public ZXWindowTitleBar(Context aCtx, String aTitle, boolean aTitleIsZXTextView, String aSubTitle, boolean aSubTitleIsZXTextView, View.OnClickListener aOnClosePressed, View aLeftView, View aRightView, View aTopView, View aBottomView)
    {
        // Builds the whole bar first, then adds the subtitle under the title in iTitlesLL. The
        // other constructor leaves iSubTitle null.
        this(aCtx, aTitle, aTitleIsZXTextView, aOnClosePressed, aLeftView, aRightView, aTopView, aBottomView);
        if (aSubTitleIsZXTextView)
            iSubTitle = new ZXLabel(aCtx);
        else
            iSubTitle = new ZXTextViewExt(aCtx);
        ZXViewUtils.AddView(iTitlesLL, (View)iSubTitle, true, false, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL);
        // A second pass, because the subtitle did not exist during the pass in the chained
        // constructor.
        ZXApp.InterfaceSettingsApplier().Apply(this);
        SubTitle(aSubTitle);
    }
    public ZXWindowTitleBar(Context aCtx, String aTitle, boolean aTitleIsZXTextView, View.OnClickListener aOnClosePressed, View aLeftView, View aRightView, View aTopView, View aBottomView)
    {
        super(true);
        LinearLayout llHor;
        // With no top or bottom view, the bar itself is the horizontal row. Otherwise the bar
        // becomes vertical and holds a separate row between those views.
        if ((aTopView == null) && (aBottomView == null))
        {
            setOrientation(LinearLayout.HORIZONTAL);
            llHor = this;
        }
        else
        {
            setOrientation(LinearLayout.VERTICAL);
            llHor = ZXViewUtils.CreateLinearLayout(aCtx, false, false);
        }

        if (aTopView != null)
            ZXViewUtils.AddView(this, aTopView, true, false, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        // Added right after the top view, so the order stays top, row, bottom.
        if (llHor != this)
            ZXViewUtils.AddView(this, llHor, true, false, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        if (aLeftView != null)
            ZXViewUtils.AddView(llHor, aLeftView, false, false, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        iTitlesLL = ZXViewUtils.CreateLinearLayout(aCtx, false, true);
        // The titles column sits between the left and right views, so the row reads left view,
        // titles, right view, close icon.
        ZXViewUtils.AddView(llHor, iTitlesLL, true, false, 1, Gravity.CENTER_VERTICAL);
        if (aTitleIsZXTextView)
            iTitle = new ZXLabel(aCtx);
        else
            iTitle = new ZXTextViewExt(aCtx);
        ZXViewUtils.AddView(iTitlesLL, (View)iTitle, false, false, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL);

        if (aRightView != null)
            ZXViewUtils.AddView(llHor, aRightView, false, false, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        if (aOnClosePressed != null)
        {
            View close = GetCloseView(aCtx);
            close.setOnClickListener(aOnClosePressed);
            ZXViewUtils.AddView(llHor, close, false, false, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            // Only left padding is set, separating the icon from the view before it.
            close.setPadding(5, 0, 0, 0);
        }

        if (aBottomView != null)
            ZXViewUtils.AddView(this, aBottomView, true, false, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        ZXApp.InterfaceSettingsApplier().Apply(this);

        Title(aTitle);
    }
    /**
     * Static, so a close icon can be made without a title bar; the caller attaches its own click
     * listener.
     */
    public static View GetCloseView(Context aCtx)
    {
        ImageView close = new ImageView(aCtx);
        close.setImageBitmap(ZXApp.Images().Get((short) 90, (byte) 0));
        return close;
    }
    /**
     * Only valid on bars built with the subtitle constructor; otherwise iSubTitle is null.
     */
    public void SubTitle(String aSubTitle)
    {
        iSubTitle.Text(aSubTitle);
    }
    public void Title(String aText)
    {
        iTitle.Text(aText);
    }
}
