/*
 * A folder row for the citations list: an icon followed by a name. CreateOrUse reuses the given
 * view when it already is a folder row, or makes a new one, then sets the folder and icon on it.
 * Data gives back the folder last set.
 */
package CaldeNor.ZXReader.ZXCitationsView;

import CaldeNor.ZXReader.CommonClasses.ZXTextViewExt;
import CaldeNor.ZXReader.ZXInterfaces.ZXIInterfaceConfigApplier;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXViewUtils;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ZXCitationFolderView extends ZXIInterfaceConfigApplier.ZXListItemBase {
    /**
     * Any other view type, such as a citation row, is replaced rather than reused.
     */
    public static View CreateOrUse(View v, String aFolder, short aImgID) {
        if (v == null || !(v instanceof ZXCitationFolderView))
            v = new ZXCitationFolderView();
        ((ZXCitationFolderView)v)._Data(aFolder, aImgID);
        return v;
    }


    private ZXCitationFolderView() {
        super(false);
        // iIcon is created by its field initializer, which runs before this constructor body, so
        // it is ready to add here.
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ll.gravity = Gravity.CENTER_VERTICAL;
        addView(iIcon, ll);
        iName = new ZXTextViewExt(ZXApp.Context);
        iName.setGravity(Gravity.CENTER_VERTICAL);
        iName.setPadding(ZXApp.System().DPI() / 10, 0, 0, 0);
        ZXViewUtils.AddView(this, iName, true, false, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL);
    }

    /**
     * A null folder shows "..", an empty one "???", and any other folder shows its own name.
     */
    private void _Data(String aFolder, short aImgID) {
        iFolder = aFolder;
        iIcon.setImageBitmap(ZXApp.Images().Get(aImgID, (byte) 1));
        String s;
        if (iFolder == null)
            s = "..";
        else if (iFolder.length() == 0)
            s = "???";
        else
            s = iFolder;
        iName.setText(s);
    }



    private String iFolder;
    private ImageView iIcon = new ImageView(ZXApp.Context);
    private ZXTextViewExt iName;


    public String Data() {
        return iFolder;
    }
}
