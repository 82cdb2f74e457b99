/*
 * Builds one list row for a folder-like library entry: an icon centred in a vertical column, with
 * the title and book count either stacked under the icon (covers-only mode) or in a second column
 * beside it. The constructor fixes that layout once, and Data then rebinds the same row to each
 * new item, picking the title text, count visibility and icon. ScaleIconToCover switches the icon
 * box between the library cover size and the default enlarged icon size. iImageID remembers the
 * bitmap id last shown, so Data reloads the bitmap only when the id changes.
 */
package ru.caldenor.zxreader.ZXLibrary2;

import CaldeNor.ZXReader.R;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.caldenor.zxreader.CommonClasses.IZXTextViewCommon;
import ru.caldenor.zxreader.CommonClasses.ZXLabel;
import ru.caldenor.zxreader.CommonClasses.ZXTextViewExt;
import ru.caldenor.zxreader.ZXCommon.ZXSize;
import ru.caldenor.zxreader.ZXConsts;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXReader2.ZXILibraryDBProvider;
import ru.caldenor.zxreader.ZXUtils;

public class ZXLibraryItemViewFolder extends LinearLayout {
    /**
     * Last value passed to Data; the getter returns it unchanged so callers can tell which item
     * the row shows.
     */
    private Object iData;
    private ImageView iIcon;
    private IZXTextViewCommon iTitle;
    private TextView iBooksCnt;
    /**
     * Id of the bitmap currently in iIcon; Data compares against it and skips the reload when a
     * rebound row needs the same image.
     */
    private short iImageID = 101;

    public ZXLibraryItemViewFolder(boolean aIsOnlyCovers) {
        super(ZXApp.Context);
        setOrientation(HORIZONTAL);

        LinearLayout llVert = new LinearLayout(ZXApp.Context);
        llVert.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lParams;
        // In covers-only mode this column is the row's only child, so it spans the full width with
        // weight 1 and centres its content; otherwise it wraps the icon so the text column can sit
        // to its right.
        if (aIsOnlyCovers) {
            lParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lParams.weight = 1;
        } else
            lParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lParams.gravity = Gravity.CENTER;
        addView(llVert, lParams);

        iIcon = new ImageView(ZXApp.Context);
        // Icon box is 1.5 times ZXConsts.IconSize, truncated by the int cast, e.g. 32x32 becomes
        // 48x48; ScaleIconToCover uses the same formula to restore this size.
        lParams = new LayoutParams((int)(ZXConsts.IconSize.Width * 1.5), (int)(ZXConsts.IconSize.Height * 1.5));
        lParams.gravity = Gravity.CENTER;
        llVert.addView(iIcon, lParams);
        iIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Covers-only mode puts the title (up to 3 lines, bold) and the count under the icon, both
        // centred with 7-pixel side padding.
        if (aIsOnlyCovers) {
            iTitle = new ZXLabel(ZXApp.Context);
            iTitle.MaxLines(3);
            iTitle.FixBold();
            lParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lParams.gravity = Gravity.CENTER;
            llVert.addView((View)iTitle, lParams);
            iTitle.Padding(7, 0, 7, 0);

            iBooksCnt = new TextView(ZXApp.Context);
            iBooksCnt.setSingleLine(false);
            lParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lParams.gravity = Gravity.CENTER;
            iBooksCnt.setGravity(Gravity.CENTER);
            llVert.addView(iBooksCnt, lParams);
            iBooksCnt.setPadding(7, 0, 7, 0);

        }
        // List mode puts the title and count in a separate vertical column, vertically centred
        // next to the icon.
        if (!aIsOnlyCovers) {
            LinearLayout llText = new LinearLayout(ZXApp.Context);
            llText.setOrientation(LinearLayout.VERTICAL);
            lParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lParams.gravity = Gravity.CENTER_VERTICAL;
            addView(llText, lParams);

            // With scrollable library items enabled, title and count are each kept to one line.
            boolean useHorScroll = ZXApp.Config().ScrollableLibraryItems();

            iTitle = new ZXTextViewExt(ZXApp.Context);
            if (useHorScroll)
                iTitle.MaxLines(1);
            iTitle.FixBold();
            lParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            llText.addView((View)iTitle, lParams);

            iBooksCnt = new TextView(ZXApp.Context);
            if (useHorScroll)
                iBooksCnt.setSingleLine();
            lParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            llText.addView(iBooksCnt, lParams);
        }
    }

    /**
     * Picks either the configured cover size or the default 1.5x icon size, and writes the layout
     * params only when width or height differ, so repeated calls with the same flag do not request
     * a new layout. Relies on iIcon holding the LinearLayout params set in the constructor.
     */
    public void ScaleIconToCover(boolean aScale) {
        ZXSize iconSize;
        if (aScale)
            iconSize = ZXUtils.LibraryCoverSize();
        else
            iconSize = new ZXSize((int)(ZXConsts.IconSize.Width * 1.5), (int)(ZXConsts.IconSize.Height * 1.5));

        LayoutParams lp = (LayoutParams)iIcon.getLayoutParams();
        if (lp.width != iconSize.Width || lp.height != iconSize.Height) {
            lp.width = iconSize.Width;
            lp.height = iconSize.Height;
            iIcon.setLayoutParams(lp);
        }
    }

    /**
     * Rows are rebound to new data, so every branch sets the title and the count visibility. A
     * Byte must be a valid index into the grouping Names and Icons tables. An Exception shows its
     * message. Any other non-null value must be a ZXLibraryFolderData, or the cast throws.
     */
    public void Data(Object itemData) {
        iData = itemData;
        // 13 is the icon used by the null, Exception and folder branches; only the Byte branch
        // picks another id.
        short imageID = 13;
        // Null is shown as the ".." entry with no count.
        if (itemData == null) {
            iTitle.Text("..");
            iBooksCnt.setVisibility(GONE);
        } else if (itemData instanceof Byte) {
            iTitle.Text(ZXApp.Strings().Get(ZXILibraryDBProvider.ZXLibraryGroupingType.Names[(Byte)itemData]));
            imageID = ZXILibraryDBProvider.ZXLibraryGroupingType.Icons[(Byte)itemData];
            iBooksCnt.setVisibility(GONE);
        } else if (itemData instanceof Exception) {
            iTitle.Text(ZXUtils.PrepareExceptionForMessage((Exception)itemData));
            iBooksCnt.setVisibility(GONE);
        } else {
            ZXILibraryDBProvider.ZXLibraryFolderData li = (ZXILibraryDBProvider.ZXLibraryFolderData)itemData;
            // An empty folder name is shown as "???" so the row never has a blank title.
            iTitle.Text((li.Name.length() == 0)? "???" : li.Name);
            iBooksCnt.setText(ZXApp.Strings().Get(R.string.books) + ": " + li.BooksCnt);
            // The count text is always set, but a BooksCnt of -1 hides it, e.g. 12 shows "Books:
            // 12" while -1 shows nothing.
            iBooksCnt.setVisibility((li.BooksCnt != -1) ? VISIBLE : GONE);
        }
        if (imageID != iImageID) {
            iImageID = imageID;
            iIcon.setImageBitmap(ZXApp.Images().Get(iImageID, (byte) 1));
        }
    }

    public Object Data() {
        return iData;
    }
}
