/*
 * Builds one row of the bookmark list, a stretching name label beside a one-line percentage label.
 * Data fills it from a bookmark record, so one row can be rebound to any record the list shows.
 */
package ru.caldenor.zxreader.ZXBookmarksView;

import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.caldenor.zxreader.CommonClasses.ZXTextViewExt;
import ru.caldenor.zxreader.ZXInterfaces.ZXIInterfaceConfigApplier;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXReader2.ZXILibraryDBProvider;

public class ZXBookmarkItemView extends ZXIInterfaceConfigApplier.ZXListItemBase
{
  private TextView iName;
  private ZXTextViewExt iPercent;
  
  public ZXBookmarkItemView()
  {
    super(false);
    // Weight 1 lets the name label take all spare width, which leaves the percentage at its
    // natural width on the right.
    LinearLayout.LayoutParams prms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    prms.gravity = Gravity.CENTER_VERTICAL;
    prms.weight = 1;
    iName = new TextView(ZXApp.Context);
    addView(iName, prms);
    prms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    prms.gravity = Gravity.CENTER_VERTICAL;
    // The gap is a twelfth of the DPI but never under 10 pixels. For example, DPI 96 gives 8,
    // which is raised to 10, and DPI 240 gives 20.
    prms.leftMargin = Math.max(ZXApp.System().DPI() / 12, 10);
    iPercent = new ZXTextViewExt(ZXApp.Context);
    iPercent.setMaxLines(1);
    iPercent.FixFontSizePercent((byte)75);
    addView(iPercent, prms);
  }
  
  public void Data(ZXILibraryDBProvider.ZXBookmarkData aData)
  {
    // The "section / " prefix is added only when the section name is non-null. An empty section
    // name still produces a bare " / " before the bookmark name.
    String s = "";
    if (aData.SectionName.Val != null)
    {
      s = aData.SectionName.Val;
      s = s + " / ";
    }
    s = s + aData.Name.Val;
    iName.setText(s);
    // Shows two decimals plus a literal percent sign, so 42.5 becomes "42.50%".
    iPercent.Text(String.format("%.2f%%", ZXApp.Reader().OffsetFromDBToPercent(aData.VOffset, aData.Section)));
  }
}
