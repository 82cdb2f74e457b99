/*
 * Shows a fullscreen, scrollable column of ZXLabel samples so their layout can be checked by eye.
 * Each of the two texts appears at three widths and two gravities, giving twelve italic labels
 * whose red background shows the measured bounds.
 */
package ru.caldenor.zxreader.CommonClasses;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import ru.caldenor.zxreader.ZXReader2.ZXApp;

public class ZXLabelTestDlg extends LinearLayout
{
    public static void Show()
    {
        ZXApp.Show(new ZXViewIView(new ZXLabelTestDlg(), null), ZXApp.ShowView2_FullScreen);
    }
    private ZXLabelTestDlg()
    {
        super(ZXApp.Context);
        setOrientation(LinearLayout.VERTICAL);

        ScrollView sv = new ScrollView(ZXApp.Context);
        addView(sv);
        LinearLayout llMain = new LinearLayout(ZXApp.Context);
        llMain.setOrientation(LinearLayout.VERTICAL);
        sv.addView(llMain);

        String[] texts = {"asdfg", "asdfg676dfgdfasddfxdfgsdf34dfgdsdsdffxfsfsd"};
        // The widths are wrap-content, match-parent and a fixed half of the portrait screen width.
        int[] witdhs = {LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, ZXApp.System().PortraitScreenSize().Width / 2};
        int[] gravities = {Gravity.LEFT, Gravity.CENTER_HORIZONTAL};

        for (String t : texts)
            for (int w : witdhs)
                for (int g : gravities)
                {
                    ZXLabel lbl = new ZXLabel(ZXApp.Context);
                    lbl.Text(t);
                    lbl.setBackgroundColor(Color.RED);
                    lbl.Gravity(g);
                    // With the default typeface, the italic comes from the -0.25 skew that
                    // Typeface applies.
                    lbl.FixItalic();
                    llMain.addView(lbl, w, LinearLayout.LayoutParams.WRAP_CONTENT);
                }

        ZXApp.InterfaceSettingsApplier().Apply(llMain);
    }
}
