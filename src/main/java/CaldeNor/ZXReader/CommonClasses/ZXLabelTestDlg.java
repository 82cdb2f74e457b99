/*
 * Shows a full-screen, cancelable dialog that stacks ZXLabel samples in a scroll view, one for
 * each mix of text, width and gravity, so wrapping, measuring and centering can be checked by eye.
 */
package CaldeNor.ZXReader.CommonClasses;

import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgPrms;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXViewForDialog;
import CaldeNor.ZXReader.ZXReader2.ZXApp;

import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class ZXLabelTestDlg extends ZXViewForDialog
{
    static public void Show()
    {
        ZXShowDlgPrms prms = new ZXShowDlgPrms();
        prms.IsFullScreen = true;
        prms.Cancelable = true;
        prms.View = new ZXLabelTestDlg();
        ZXDialogHelper.ShowDialog(prms);
    }

    /**
     * Only Show creates it, passing it to ZXDialogHelper as the dialog view.
     */
    private ZXLabelTestDlg()
    {
        super(ZXApp.Context);

        setOrientation(LinearLayout.VERTICAL);

        ScrollView sv = new ScrollView(ZXApp.Context);
        this.addView(sv);

        LinearLayout llMain = new LinearLayout(ZXApp.Context);
        llMain.setOrientation(LinearLayout.VERTICAL);
        sv.addView(llMain);

        String[] texts = new String[] {"asdfg", "asdfg676dfgdfasddfxdfgsdf34dfgdsdsdffxfsfsd"};
        // Widths are wrap-content, match-parent and half the portrait screen width; with two texts
        // and two gravities that makes 12 labels.
        int[] witdhs = new int[] {LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, ZXApp.System().PortraitScreenSize().Width / 2};
        int[] gravities = new int[] {Gravity.LEFT, Gravity.CENTER_HORIZONTAL};
        for (String t : texts)
            for (int w : witdhs)
                for (int g : gravities)
                {
                    ZXLabel lbl = new ZXLabel(ZXApp.Context);
                    lbl.Text(t);
                    // The red background shows each label's measured bounds.
                    lbl.setBackgroundColor(0xFFFF0000);
                    lbl.Gravity(g);
                    lbl.FixItalic();
                    llMain.addView(lbl, w, LinearLayout.LayoutParams.WRAP_CONTENT);
                }

        // Settings are applied once, after all labels are added, so every label gets them.
        ZXApp.InterfaceSettingsApplier().Apply(llMain);
    }
}
