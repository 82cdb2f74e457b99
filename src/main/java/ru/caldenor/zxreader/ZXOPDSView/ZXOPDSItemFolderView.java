/*
 * Builds or recycles the list row for one catalogue folder, with a fixed folder icon, a column for
 * title and description, and a checkbox. The child views are created once per row; each
 * CreateOrUse call then rebinds the item, checkable flag, callback and texts. The checkbox
 * listener reads the row's current fields, so a reused row reports for its present folder.
 */
package ru.caldenor.zxreader.ZXOPDSView;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.caldenor.zxreader.CommonClasses.ZXTextViewExt;
import ru.caldenor.zxreader.ZXConsts;
import ru.caldenor.zxreader.ZXInterfaces.ZXIInterfaceConfigApplier;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXUtils;
import ru.caldenor.zxreader.ZXViewUtils;

public class ZXOPDSItemFolderView
    extends ZXIInterfaceConfigApplier.ZXListItemBase {
  private ZXOPDSItemData iData;
  private CheckBox iCB;
  private TextView iDescription;
  private ZXTextViewExt iName;
  private ZXIOpdsItemCheckChanged iCheckChanged;
  private boolean iCheckable;

  public static ZXOPDSItemFolderView CreateOrUse(Context aCtx,
                                                 View aView,
                                                 ZXOPDSItemData folder,
                                                 boolean aCheckable,
                                                 boolean aChecked,
                                                 ZXIOpdsItemCheckChanged aFolderCheckChanged) {
    ZXOPDSItemFolderView ret;
    // A row of this type is reused as is, and only the binding below runs again.
    if ((aView != null) && (aView instanceof ZXOPDSItemFolderView)) {
      ret = (ZXOPDSItemFolderView) aView;
    } else {
      ret = new ZXOPDSItemFolderView();
      ImageView img = new ImageView(aCtx);
      try {
        // If the icon cannot be loaded, the row is still built with an empty image.
        img.setImageBitmap(ZXApp.Images().Get((short) 13, (byte) 1));
      } catch (Throwable ex) {
        ex.printStackTrace();
      }
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params = new LinearLayout.LayoutParams(ZXConsts.IconSize.Width, ZXConsts.IconSize.Height);
      params.gravity = Gravity.CENTER_VERTICAL;
      params.setMargins(0, 0, 3, 0);
      ret.addView(img, params);
      LinearLayout vertL = new LinearLayout(aCtx);
      vertL.setOrientation(LinearLayout.VERTICAL);
      ret.iName = new ZXTextViewExt(aCtx);
      ret.iName.setMaxLines(3);
      ret.iName.FixBold();
      ZXViewUtils.AddView(vertL, ret.iName, true, false, ViewGroup.LayoutParams.FILL_PARENT, 3);

      ret.iDescription = ZXViewUtils.CreateTextView(aCtx, "");
      ret.iDescription.setMaxLines(4);
      ZXViewUtils.AddView(vertL, ret.iDescription, true, false, ViewGroup.LayoutParams.FILL_PARENT, 3);
      ZXViewUtils.AddView(ret, vertL, true, false, 1, 16);
      ret.iCB = new CheckBox(aCtx);
      final ZXOPDSItemFolderView view = ret;
      ret.iCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          if (view.iCheckable) {
            view.iCheckChanged.Changed(isChecked, view.iData);
          }
        }
      });
      ZXViewUtils.AddView(ret, ret.iCB, false, false, ViewGroup.LayoutParams.FILL_PARENT, Gravity.TOP);
    }
    ret.iData = folder;
    // Set before setChecked, so a listener call caused by the state change reports this folder and
    // flag.
    ret.iCheckable = aCheckable;
    ret.iCheckChanged = aFolderCheckChanged;
    ret.iCB.setVisibility(aCheckable ? View.VISIBLE : View.GONE);
    ret.iCB.setChecked(aChecked);

    ret.iName.setText(folder.get(ZXOPDSItemData.Title));
    ret.iDescription.setText(ZXUtils.RemoveMultiEOL(folder.GetSafe(ZXOPDSItemData.Description)));
    // The description line is hidden when the text left after collapsing line breaks is empty.
    ret.iDescription.setVisibility((ret.iDescription.getText().length() == 0) ? View.GONE : View.VISIBLE);
    return ret;
  }

  private ZXOPDSItemFolderView() {
    super(false);
  }

  public ZXOPDSItemData Data() {
    return iData;
  }
}
