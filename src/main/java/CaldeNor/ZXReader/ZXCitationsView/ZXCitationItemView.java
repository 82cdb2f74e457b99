/*
 * A citation row: the citation text, and under it an indented italic line with the author and book
 * title. CreateOrUse reuses a view that already is a citation row, else makes one, and loads the
 * citation by ID from the library database. A failed load shows the error text in place of the
 * citation.
 */
package CaldeNor.ZXReader.ZXCitationsView;

import CaldeNor.ZXReader.CommonClasses.ZXTextViewExt;
import CaldeNor.ZXReader.ZXInterfaces.ZXIInterfaceConfigApplier;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXReader2.ZXILibraryDBProvider;
import CaldeNor.ZXReader.ZXUtils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ZXCitationItemView extends ZXIInterfaceConfigApplier.ZXListItemBase {
    public static View CreateOrUse(View v, int aID) {
        if (v == null || !(v instanceof ZXCitationItemView))
            v = new ZXCitationItemView();
        ((ZXCitationItemView)v)._Data(aID);
        return v;
    }


    public ZXCitationItemView() {
        super(true);
        // iText comes from its field initializer, which has already run by this point.
        addView(iText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        iInfo = new ZXTextViewExt(ZXApp.Context);
        iInfo.FixItalic();
        LinearLayout.LayoutParams prms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        prms.leftMargin = ZXApp.System().DPI() / 8;
        addView(iInfo, prms);
    }

    private void _Data(int aID) {
        // The ID is stored before loading, so Data returns it even when the load fails.
        iID = aID;
        try {
            iData = ZXApp.LibraryDB().CitationE(aID);
            iText.setText(iData.Text.Val);
            String info = ZXCitationView.Join(iData.Author.Val, iData.BookTitle.Val);
            // Author "A" and title "T" give (A, "T"); with neither, the line stays empty and has
            // no brackets.
            if (info.length() != 0)
                info = "(" + info + ")";
            iInfo.setText(info);
        } catch (Exception e) {
            String err = ZXUtils.PrepareExceptionForMessage(e);
            iText.setText(err);
            iInfo.setText("");
        }
    }



    private ZXILibraryDBProvider.ZXCitationData iData;
    private int iID;
    private ZXTextViewExt iText = new ZXTextViewExt(ZXApp.Context);
    private ZXTextViewExt iInfo;


    public int Data() {
        return iID;
    }
}
