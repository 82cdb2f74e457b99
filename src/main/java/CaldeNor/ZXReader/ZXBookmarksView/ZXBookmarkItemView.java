/*
 * A bookmark row for the bookmarks list: a name on the left that takes the spare width, and a
 * small single-line percent label on the right. ZXBookmarksAdapter creates or reuses a row and
 * calls Data for each bookmark it shows.
 */
package CaldeNor.ZXReader.ZXBookmarksView;

import CaldeNor.ZXReader.CommonClasses.ZXTextViewExt;
import CaldeNor.ZXReader.ZXInterfaces.ZXIInterfaceConfigApplier;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXReader2.ZXILibraryDBProvider;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ZXBookmarkItemView extends ZXIInterfaceConfigApplier.ZXListItemBase {
    private TextView iName;
    private ZXTextViewExt iPercent;


    public ZXBookmarkItemView() {
        super(false);
        // Weight 1 lets the name take all the width the percent label leaves over.
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ll.gravity = Gravity.CENTER_VERTICAL;
        ll.weight = 1;
        iName = new TextView(ZXApp.Context);
        addView(iName, ll);

        ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ll.gravity = Gravity.CENTER_VERTICAL;
        // The gap before the percent label is never below 10 pixels: DPI 160 gives 13, while DPI
        // 96 gives 8, so 10 is used.
        ll.leftMargin = Math.max(ZXApp.System().DPI() / 12, 10);
        iPercent = new ZXTextViewExt(ZXApp.Context);
        iPercent.setMaxLines(1);
        iPercent.FixFontSizePercent((byte)75);
        addView(iPercent, ll);
    }


    /**
     * Shows "Section / Name" when a section name exists, else only the name. The position from
     * OffsetFromDBToPercent is printed with two decimals, so 42.5 becomes "42.50%" in an English
     * locale.
     */
    public void Data(ZXILibraryDBProvider.ZXBookmarkData aData) {
        String name = "";
        if (aData.SectionName.Val != null) {
            name = aData.SectionName.Val;
            name += " / ";
        }
        name += aData.Name.Val;
        iName.setText(name);
        iPercent.Text(String.format("%.2f%%", ZXApp.Reader().OffsetFromDBToPercent(aData.VOffset, aData.Section)));
    }
}
