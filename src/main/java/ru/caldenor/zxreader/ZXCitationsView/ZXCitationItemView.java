/*
 * List row for one citation: the citation text above an indented italic line with author and
 * title. CreateOrUse reuses or creates the row and binds it by citation id, loading the record
 * from the library database each time. If loading throws, the row shows the error text and leaves
 * the info line empty.
 */
package ru.caldenor.zxreader.ZXCitationsView;

import android.view.View;
import android.widget.LinearLayout;

import ru.caldenor.zxreader.CommonClasses.ZXTextViewExt;
import ru.caldenor.zxreader.ZXInterfaces.ZXIInterfaceConfigApplier;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXReader2.ZXILibraryDBProvider;
import ru.caldenor.zxreader.ZXUtils;

public class ZXCitationItemView extends ZXIInterfaceConfigApplier.ZXListItemBase
{
  private ZXILibraryDBProvider.ZXCitationData iData;
  private int iID;
  private ZXTextViewExt iText;
  private ZXTextViewExt iInfo;
  
  public static View CreateOrUse(View aV, int aID)
  {
    // The given view is reused only when it is already a citation row.
    if ((aV == null) || (!(aV instanceof ZXCitationItemView))) aV = new ZXCitationItemView();
    ((ZXCitationItemView)aV)._Data(aID);
    return aV;
  }
  
  public ZXCitationItemView()
  {
    super(true);
    iText = new ZXTextViewExt(ZXApp.Context);
    addView(iText, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    iInfo = new ZXTextViewExt(ZXApp.Context);
    iInfo.FixItalic();
    LinearLayout.LayoutParams prms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    // The info line is indented by an eighth of the DPI, for example 20 pixels at DPI 160.
    prms.leftMargin = ZXApp.System().DPI() / 8;
    addView(iInfo, prms);
  }
  
  private void _Data(int aID)
  {
    iID = aID;
    try
    {
      iData = ZXApp.LibraryDB().CitationE(aID);
      iText.setText(iData.Text.Val);
      String s = ZXCitationView.Join(iData.Author.Val, iData.BookTitle.Val);
      // Parentheses are added only when Join returned something, so a citation with neither author
      // nor title gets an empty info line.
      if (s.length() != 0) s = "(" + s + ")";
      iInfo.setText(s);
    } catch (Exception ee)
    {
      // iID was set before the load, so Data returns the requested id even when loading failed.
      iText.setText(ZXUtils.PrepareExceptionForMessage(ee));
      iInfo.setText("");
    }
  }
  
  public int Data()
  {
        // ID of the citation bound to this row.
        return iID;
  }
}
