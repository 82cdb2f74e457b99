/*
 * List row for a citation folder, showing an icon and a name label. CreateOrUse keeps a passed-in
 * view when it is already a folder row and otherwise builds a new one, then binds the folder name
 * and image id. Data returns the bound folder name.
 */
package ru.caldenor.zxreader.ZXCitationsView;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ru.caldenor.zxreader.CommonClasses.ZXTextViewExt;
import ru.caldenor.zxreader.ZXInterfaces.ZXIInterfaceConfigApplier;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXViewUtils;

public class ZXCitationFolderView extends ZXIInterfaceConfigApplier.ZXListItemBase
{
  private String iFolder;
  private ImageView iIcon;
  private ZXTextViewExt iName;
  
  public static View CreateOrUse(View aV, String aFolder, short aImgID)
  {
    // A null view or a view of any other type is replaced by a fresh folder row.
    if ((aV == null) || (!(aV instanceof ZXCitationFolderView))) aV = new ZXCitationFolderView();
    ((ZXCitationFolderView)aV)._Data(aFolder, aImgID);
    return aV;
  }

  private ZXCitationFolderView()
  {
    super(false);
    iIcon = new ImageView(ZXApp.Context);
    LinearLayout.LayoutParams prms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    prms.gravity = Gravity.CENTER_VERTICAL;
    addView(iIcon, prms);
    iName = new ZXTextViewExt(ZXApp.Context);
    iName.setGravity(Gravity.CENTER_VERTICAL);
    // Left padding is a tenth of the DPI, for example 16 pixels at DPI 160.
    iName.setPadding(ZXApp.System().DPI() / 10, 0, 0, 0);
    ZXViewUtils.AddView(this, iName, true, false, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL);
  }

  private void _Data(String aFolder, short aImgID)
  {
    iFolder = aFolder;
    iIcon.setImageBitmap(ZXApp.Images().Get(aImgID, (byte)1));
    // A null folder is shown as "..", an empty name as "???", and any other name as is.
    String s = iFolder == null ? ".." : (iFolder.length() == 0 ? "???" : iFolder);
    iName.setText(s);
  }
  
  public String Data()
  {
    // May be null, which is the case displayed as "..".
    return iFolder;
  }
}
