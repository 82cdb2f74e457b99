/*
 * Full-screen dialog listing one book's bookmarks. Init stores the book ID, and Show then loads
 * that book's bookmarks, builds a title bar and a list view wired to a ZXBookmarksAdapter, and
 * opens the dialog. The caller's OnClosed runs when the dialog is dismissed, or at once when the
 * book has no bookmarks. From Show until dismissal the view listens for reader fatal errors and
 * closes itself when one arrives.
 */
package CaldeNor.ZXReader.ZXBookmarksView;

import CaldeNor.ZXReader.CommonClasses.ZXListViewExt;
import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgPrms;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXViewForDialog;
import CaldeNor.ZXReader.ZXInterfaces.ZXIBookmarksView;
import CaldeNor.ZXReader.ZXInterfaces.ZXIView;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXReader2.ZXIBookReader;
import CaldeNor.ZXReader.ZXReader2.ZXILibraryDBProvider;
import CaldeNor.ZXReader.ZXWindowTitleBar;

import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ZXBookmarksView extends ZXViewForDialog implements ZXIBookmarksView, ZXIBookReader.ZXIBookReaderOnFatalErrorListener {
    /**
     * Book ID set by Init; Show reads it, so Init must be called first.
     */
    private int iBook;


    public ZXBookmarksView() {
        super(ZXApp.Context);
    }


    @Override
    public void Init(int aIDBook) {
        iBook = aIDBook;
    }


    @Override
    public void Show(final ZXIView.ZXIViewListener aListener) {
        // Registered before the dialog exists. It is removed again in the dismiss listener, or on the empty-list return.
        ZXApp.Reader().AddOnFatalErrorListener(this);
        // The list is handed to the adapter, which renames and deletes entries in it in place.
        ArrayList<ZXILibraryDBProvider.ZXBookmarkData> data = ZXApp.LibraryDB().BookmarksE(iBook);

        // With no bookmarks no dialog is built; the listener is removed again and the caller is
        // told the view closed.
        if (data.size() == 0) {
            ZXApp.Reader().RemoveOnFatalErrorListener(this);
            aListener.OnClosed();
            return;
        }

        setOrientation(VERTICAL);

        // The title bar's close button dismisses the dialog, which leads to the dismiss listener
        // below.
        ZXWindowTitleBar tb = new ZXWindowTitleBar(getContext(), ZXApp.Strings().Get(R.string.bookmarks), false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ParentDialog().dismiss();
            }
        }, null, null, null, null);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        addView(tb, params);

        params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Weight 1 lets the list fill the height under the title bar.
        params.weight = 1;
        ZXListViewExt lv = new ZXListViewExt(getContext());
        addView(lv, params);

        ZXBookmarksAdapter adapter = new ZXBookmarksAdapter(iBook, data, this);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(adapter);
        lv.setOnItemLongClickListener(adapter);

        ZXApp.InterfaceSettingsApplier().Apply(this);
        ZXShowDlgPrms prms = new ZXShowDlgPrms();
        prms.IsFullScreen = true;
        prms.View = this;
        prms.Cancelable = true;
        // Inside the anonymous listener "this" would mean the listener, so the view is kept here
        // for the removal call.
        final ZXBookmarksView view = this;
        // Dismissal from the title bar, an item tap, Close or a fatal error ends here,
        // unregistering the view and reporting OnClosed.
        prms.DismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ZXApp.Reader().RemoveOnFatalErrorListener(view);
                aListener.OnClosed();
            }
        };
        ZXDialogHelper.ShowDialog(prms);
    }


    //! ZXIBookReader.ZXIBookReaderOnFatalErrorListener
    @Override
    public void OnFatalError() {
        // Can fire when no dialog is attached.
        if (ParentDialog() != null)
            ParentDialog().dismiss();
    }


    //! ZXIBookmarksView
    @Override
    public void ConfigChanged(ArrayList<Short> aKeys) {}

    @Override
    public void OnAppActivated() {}

    @Override
    public void OnAppDeActivated() {}

    @Override
    public void Close() {
        // Call only after Show has opened the dialog; unlike OnFatalError, there is no null check
        // here.
        ParentDialog().dismiss();
    }
}
