/*
 * Builds a window title bar around a title, an optional subtitle and optional side, top and bottom
 * views. Without top and bottom views the bar itself is the horizontal row; otherwise it turns
 * vertical and stacks the top view, an inner row and the bottom view. The row holds the left view,
 * a column with the title and subtitle, the right view and, when a close listener is given, a
 * close image. Title and subtitle are held as IZXTextViewCommon, so either a ZXLabel or a
 * ZXTextViewExt can be used.
 */
package CaldeNor.ZXReader;

import CaldeNor.ZXReader.CommonClasses.IZXTextViewCommon;
import CaldeNor.ZXReader.CommonClasses.ZXLabel;
import CaldeNor.ZXReader.CommonClasses.ZXTextViewExt;
import CaldeNor.ZXReader.ZXInterfaces.ZXIInterfaceConfigApplier;
import CaldeNor.ZXReader.ZXReader2.ZXApp;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ZXWindowTitleBar extends ZXIInterfaceConfigApplier.ZXWindowTitleBarBase
{
    private LinearLayout iTitlesLL;
    /**
     * iSubTitle stays null unless the subtitle constructor is used.
     */
    private IZXTextViewCommon iTitle, iSubTitle;

    public ZXWindowTitleBar(Context aCtx, String aTitle, boolean aTitleIsZXTextView,
                            String aSubTitle, boolean aSubTitleIsZXTextView,
                            View.OnClickListener aOnClosePressed,
                            View aLeftView,
                            View aRightView,
                            View aTopView, View aBottomView)
    {
        // The other constructor builds the whole layout first, so iTitlesLL exists before the
        // subtitle is added to it.
        this(aCtx, aTitle, aTitleIsZXTextView, aOnClosePressed, aLeftView, aRightView, aTopView, aBottomView);

        if (aSubTitleIsZXTextView)
            iSubTitle = new ZXLabel(aCtx);
        else
            iSubTitle = new ZXTextViewExt(aCtx);
        ZXViewUtils.AddView(iTitlesLL, (View)iSubTitle, true, false, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL);
        // Settings are applied again so the subtitle, added after the first Apply, gets them too.
        ZXApp.InterfaceSettingsApplier().Apply(this);
        SubTitle(aSubTitle);
    }

    public ZXWindowTitleBar(Context aCtx, String aTitle, boolean aTitleIsZXTextView,
                             View.OnClickListener aOnClosePressed,
                             View aLeftView,
                             View aRightView,
                             View aTopView, View aBottomView)
    {
        super(true);

        LinearLayout llHor;
        if ((aTopView == null) && (aBottomView == null))
        {
            this.setOrientation(LinearLayout.HORIZONTAL);
            llHor = this;
        }
        else
        {
            this.setOrientation(LinearLayout.VERTICAL);
            llHor = ZXViewUtils.CreateLinearLayout(aCtx, false, false);
        }

        if (aTopView != null)
            ZXViewUtils.AddView(this, aTopView, true, false, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        // Only the vertical layout needs the inner row added as a child; in the horizontal case
        // the row is the bar itself.
        if (llHor != this)
            ZXViewUtils.AddView(this, llHor, true, false, -1, Gravity.CENTER);

        if (aLeftView != null)
            ZXViewUtils.AddView(llHor, aLeftView, false, false, -1, Gravity.CENTER);

        iTitlesLL = ZXViewUtils.CreateLinearLayout(aCtx, false, true);

        ZXViewUtils.AddView(llHor, this.iTitlesLL, true, false, 1, Gravity.CENTER_VERTICAL);


        if (aTitleIsZXTextView)
            iTitle = new ZXLabel(aCtx);
        else
            iTitle = new ZXTextViewExt(aCtx);

        ZXViewUtils.AddView(iTitlesLL, (View)iTitle, false, false, -1, Gravity.CENTER_VERTICAL);


        if (aRightView != null)
            ZXViewUtils.AddView(llHor, aRightView, false, false, -1, Gravity.CENTER);

        // The close image goes last in the row, after the right view.
        if (aOnClosePressed != null)
        {
            View close = GetCloseView(aCtx);
            close.setOnClickListener(aOnClosePressed);

            ZXViewUtils.AddView(llHor, close, false, false, -1, Gravity.CENTER);
            close.setPadding(5, 0, 0, 0);
        }

        if (aBottomView != null)
            ZXViewUtils.AddView(this, aBottomView, true, false, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);


        // Settings are applied once every child view is in place, before the title text is set.
        ZXApp.InterfaceSettingsApplier().Apply(this);

        Title(aTitle);
    }

    static public View GetCloseView(Context aCtx)
    {
        ImageView close = new ImageView(aCtx);
        close.setImageBitmap(ZXApp.Images().Get((short) 90, (byte) 0));
        return close;
    }

    /**
     * Works only on bars built with the subtitle constructor.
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
