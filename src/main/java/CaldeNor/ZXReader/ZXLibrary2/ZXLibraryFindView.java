/*
 * Builds a full-screen, cancelable find dialog with two ways to search. The first is one free-text
 * field with its own button. The second is five labelled fields (title, author, sequence, genre,
 * comment) with a second button. Show creates the view and hands it to the dialog helper, and the
 * constructor pre-fills the fields from the given parameters. Both buttons share one click handler
 * that copies every field into the parameter object and records which button was pressed. It
 * rejects empty input with a message; otherwise it passes the object to the listener and dismisses
 * the dialog.
 */
package CaldeNor.ZXReader.ZXLibrary2;

import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgPrms;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXViewForDialog;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXReader2.ZXILibraryDBProvider;
import CaldeNor.ZXReader.ZXViewUtils;
import CaldeNor.ZXReader.ZXWindowTitleBar;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class ZXLibraryFindView extends ZXViewForDialog {

    /**
     * The constructor is private, so this is the only way to open the dialog; full-screen and
     * cancelable are fixed here.
     */
    public static void Show(ZXILibraryDBProvider.ZXLibraryFindPrms aPrms, ZXLibraryFindListener aListener) {
        ZXLibraryFindView dlg = new ZXLibraryFindView(aPrms, aListener);
        ZXShowDlgPrms prms = new ZXShowDlgPrms();
        prms.IsFullScreen = true;
        prms.Cancelable = true;
        prms.View = dlg;
        ZXDialogHelper.ShowDialog(prms);
    }

    /**
     * Holds the caller's object, which the search handler overwrites in place, or a new one
     * created on the first click when null was passed.
     */
    private ZXILibraryDBProvider.ZXLibraryFindPrms iPrms;

    private ZXLibraryFindView(ZXILibraryDBProvider.ZXLibraryFindPrms aPrms, ZXLibraryFindListener aListener) {
        super(ZXApp.Context);
        iPrms = aPrms;

        setOrientation(LinearLayout.VERTICAL);

        ZXWindowTitleBar tb = new ZXWindowTitleBar(ZXApp.Context, ZXApp.Strings().Get(R.string.find),
                false, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title bar's close action dismisses without calling the listener, so
                // cancelling reports nothing.
                ParentDialog().dismiss();
            }
        }, null, null, null, null);

        ZXViewUtils.AddView(this, tb, true, false, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT);

        ScrollView sv = new ScrollView(ZXApp.Context);
        ZXViewUtils.AddView(this, sv, true, false, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        sv.setPadding(0, 5, 0, 0);

        LinearLayout ll = ZXViewUtils.CreateLinearLayout(ZXApp.Context, false, true);
        sv.addView(ll);

        EditText edEverywhere = ZXViewUtils.CreateTextEdit(ZXApp.Context, "", null, 50, true);
        ZXViewUtils.AddView(ll, edEverywhere, true, false, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        Button btnEverywhere = new Button(ZXApp.Context);
        btnEverywhere.setText(R.string.find_everywhere);
        ZXViewUtils.AddView(ll, btnEverywhere, true, false, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        // Gets no text, so it only adds vertical space between the free-text search and the
        // per-field search.
        TextView tv = new TextView(ZXApp.Context);
        tv.setPadding(0, 5, 0, 5);
        ZXViewUtils.AddView(ll, tv, true, false, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        EditText edName = _CreateEditField(R.string.book_title, ll);
        EditText edAuthor = _CreateEditField(R.string.author, ll);
        EditText edSequence = _CreateEditField(R.string.sequence, ll);
        EditText edGenre = _CreateEditField(R.string.genre, ll);
        EditText edComment = _CreateEditField(R.string.comment, ll);

        Button btn = new Button(ZXApp.Context);
        btn.setText(R.string.find);
        ZXViewUtils.AddView(ll, btn, true, false, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        // Pre-fills only when parameters were given, so a repeated search shows the previous
        // input.
        if (iPrms != null) {
            edEverywhere.setText(iPrms.Everywhere);
            edName.setText(iPrms.Title);
            edAuthor.setText(iPrms.Author);
            edSequence.setText(iPrms.Sequence);
            edGenre.setText(iPrms.Genre);
            edComment.setText(iPrms.Comment);
        }

        OnClickListener l = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iPrms == null) iPrms = new ZXILibraryDBProvider.ZXLibraryFindPrms();

                iPrms.Everywhere = edEverywhere.getText().toString();
                iPrms.Title = edName.getText().toString();
                iPrms.Author = edAuthor.getText().toString();
                iPrms.Sequence = edSequence.getText().toString();
                iPrms.Genre = edGenre.getText().toString();
                iPrms.Comment = edComment.getText().toString();
                // Records which button fired the shared handler; for example, pressing the bottom
                // find button sets false, so the five fields drive the search.
                iPrms.IsEverywhere = v == btnEverywhere;

                boolean isEmpty;
                // In free-text mode only that field counts; otherwise input is rejected only if
                // all five fields are empty, so an author alone is enough. Text is not trimmed, so
                // spaces count as input.
                if (iPrms.IsEverywhere) {
                    isEmpty = iPrms.Everywhere.length() == 0;
                } else {
                    isEmpty = iPrms.Title.length() == 0 && iPrms.Author.length() == 0 &&
                            iPrms.Sequence.length() == 0 && iPrms.Genre.length() == 0 &&
                            iPrms.Comment.length() == 0;
                }

                // The fields were already copied into iPrms, but the dialog stays open and the
                // listener is not called.
                if (isEmpty) {
                    ZXDialogHelper.Message(ZXApp.Strings().Get(R.string.find_prms_empty));
                    return;
                }

                // The listener gets the same object that was passed in, or the newly created one,
                // before the dialog closes.
                aListener.Finished(iPrms);
                ParentDialog().dismiss();
            }
        };

        btnEverywhere.setOnClickListener(l);
        btn.setOnClickListener(l);

        // Runs after all children are added, so the interface settings reach every field and
        // button.
        ZXApp.InterfaceSettingsApplier().Apply(this);
    }

    /**
     * Builds one row of a label from aLabelID followed by an edit field, appends the row to
     * aParentLL, and returns the edit field so the click handler can read it.
     */
    private EditText _CreateEditField(int aLabelID, LinearLayout aParentLL) {
        LinearLayout llItem = ZXViewUtils.CreateLinearLayout(getContext(), false, false);
        ZXViewUtils.AddView(aParentLL, llItem, true, false, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        TextView tv = ZXViewUtils.CreateTextView(getContext(), aLabelID);
        ZXViewUtils.AddView(llItem, tv, true, false, 2, Gravity.CENTER);
        EditText ed = ZXViewUtils.CreateTextEdit(getContext(), "", null, 50, true);
        ZXViewUtils.AddView(llItem, ed, true, false, 1, Gravity.CENTER);

        return ed;
    }
}
