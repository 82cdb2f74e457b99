/*
 * Feeds one book's bookmark list into a list view and handles taps on it. getView fills a
 * ZXBookmarkItemView from the shared list. A short tap closes the bookmarks dialog and moves the
 * reader to that bookmark, and a long tap opens a small dialog to rename or delete it. Rename and
 * delete write to the library database first and change the in-memory list only if that succeeds,
 * then call notifyDataSetChanged so the rows redraw.
 */
package CaldeNor.ZXReader.ZXBookmarksView;

import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXCommon.ZXWrapper;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgPrms;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgRet;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXReader2.ZXILibraryDBProvider;
import CaldeNor.ZXReader.ZXViewUtils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

public class ZXBookmarksAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * The list is kept by reference, so deleting here removes the bookmark from the caller's list
     * too.
     */
    public ZXBookmarksAdapter(int aIDBook, ArrayList<ZXILibraryDBProvider.ZXBookmarkData> aData, ZXBookmarksView aView) {
        iData = aData;
        iIDBook = aIDBook;
        iView = aView;
    }


    private ArrayList<ZXILibraryDBProvider.ZXBookmarkData> iData;
    private int iIDBook;
    private ZXBookmarksView iView;


    @Override
    public int getCount() {
        return iData.size();
    }

    /**
     * Returns the position, not the bookmark; the click handlers look bookmarks up in iData by
     * position.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is cast without a check, so the list view must hold only rows made here.
        ZXBookmarkItemView v = (ZXBookmarkItemView)(convertView == null ?
                new ZXBookmarkItemView() : convertView);
        v.Data(iData.get(position));
        // Settings are applied on every bind, so a recycled row also picks up the current look.
        ZXApp.InterfaceSettingsApplier().Apply(v);
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> aParent, View aView, int aPos, long aID) {
        // The bookmarks dialog is closed before the reader jumps to the bookmark.
        iView.ParentDialog().dismiss();
        ZXApp.Reader().ToBookmark(iData.get(aPos));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> aParent, View aView, final int aPos, long aID) {
        final ZXILibraryDBProvider.ZXBookmarkData val = iData.get(aPos);

        ScrollView sv = new ScrollView(ZXApp.Context);
        final LinearLayout ll = new LinearLayout(ZXApp.Context);
        sv.addView(ll);
        ll.setOrientation(LinearLayout.VERTICAL);
        // The minimum width is the smaller of DPI times 2.5 and 80% of the portrait width: DPI 320
        // gives 800, a 720-pixel-wide screen gives 576, so 576 is used.
        ll.setMinimumWidth((int) Math.min(ZXApp.System().DPI() * 2.5, ZXApp.System().PortraitScreenSize().Width * 0.8));

        // The buttons must close a dialog that exists only after ShowDialog returns, so its handle
        // goes into this wrapper; clicks can only come after dlg.Val is set.
        final ZXWrapper<ZXShowDlgRet> dlg = new ZXWrapper<>(null);

        final EditText et = ZXViewUtils.CreateTextEdit(ZXApp.Context, val.Name.Val, null, val.Name.MaxLength, false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ll.addView(et, params);

        Button btn = new Button(ZXApp.Context);
        btn.setText(ZXApp.Strings().Get(R.string.rename));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newVal = et.getText().toString();
                // An unchanged name does nothing and leaves the dialog open.
                if (!newVal.equals(val.Name.Val)) {
                    try {
                        // The database is written first: if it throws, the name and list stay as
                        // they were and the error is shown with the dialog still open.
                        ZXApp.LibraryDB().BookmarkNameE(val.ID, newVal);
                        val.Name.Val = newVal;
                        dlg.Val.Dlg.dismiss();
                        notifyDataSetChanged();
                    } catch (Exception e) {
                        ZXDialogHelper.Message(e);
                    }
                }
            }
        });
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ll.addView(btn, params);

        btn = new Button(ZXApp.Context);
        btn.setText(ZXApp.Strings().Get(R.string.delete));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The row leaves iData only after the database delete succeeds; aPos is the
                    // position that was long-pressed.
                    ZXApp.LibraryDB().DelBookmarkE(val.ID);
                    iData.remove(aPos);
                    dlg.Val.Dlg.dismiss();
                    notifyDataSetChanged();
                } catch (Exception e) {
                    ZXDialogHelper.Message(e);
                }
            }
        });
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ll.addView(btn, params);

        ZXApp.InterfaceSettingsApplier().Apply(sv);
        ZXShowDlgPrms prms = new ZXShowDlgPrms();
        prms.Cancelable = true;
        prms.NeedCancelInTitle = true;
        prms.View = sv;
        dlg.Val = ZXDialogHelper.ShowDialog(prms);

        // Returning true marks the long press as handled, so no short click follows it.
        return true;
    }
}
