/*
 * Editing dialog for one citation's text, author and book title, with Apply and Cancel, plus Share
 * and Delete for a citation that already has a database ID. Show builds the view and opens it as a
 * dialog; on dismissal the listener gets iChanged, set by Apply, and iDeleted, set by a confirmed
 * Delete. Apply adds a new citation or updates a changed one in the library database, and copies
 * the new values into the passed data only after the database call returns. Join builds the author
 * and title line here and in the citation rows.
 */
package CaldeNor.ZXReader.ZXCitationsView;

import CaldeNor.ZXReader.CommonClasses.ZXTextViewExt;
import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgPrms;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXViewForDialog;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXReader2.ZXILibraryDBProvider;
import CaldeNor.ZXReader.ZXViewUtils;
import CaldeNor.ZXReader.ZXWindowTitleBar;

import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class ZXCitationView extends ZXViewForDialog {
    /**
     * Finished is the only way results reach the caller; it reports both flags as they stand when
     * the dialog closes.
     */
    public interface ZXCitationViewListener {
        void Finished(boolean aChanged, boolean aDeleted);
    }


    public static void Show(final ZXILibraryDBProvider.ZXCitationData aData, final ZXCitationViewListener aListener) {
        final ZXCitationView v = new ZXCitationView(aData);
        ZXShowDlgPrms prms = new ZXShowDlgPrms();
        prms.IsFullScreen = false;
        prms.Cancelable = true;
        prms.View = v;
        prms.DismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // A null listener is allowed. Cancel or back reports false, false unless Apply or
                // Delete set a flag first.
                if (aListener != null)
                    aListener.Finished(v.iChanged, v.iDeleted);
            }
        };
        ZXDialogHelper.ShowDialog(prms);
    }


    private EditText iText;
    private EditText iAuthor;
    private EditText iTitle;
    /**
     * Set by a successful Apply, reset to false if Apply throws; read when the dialog closes.
     */
    protected boolean iChanged;
    /**
     * Set only after a confirmed delete has succeeded in the database.
     */
    protected boolean iDeleted;


    private ZXCitationView(final ZXILibraryDBProvider.ZXCitationData aData) {
        super(ZXApp.Context);
        setOrientation(VERTICAL);
        // llMain holds the title bar, the scrolling fields and the button rows; the scroll view
        // gets weight 1, so it takes the height the rows leave over.
        LinearLayout llMain = new LinearLayout(ZXApp.Context);
        llMain.setOrientation(LinearLayout.VERTICAL);
        addView(llMain);
        // Same width rule as the bookmark dialog: DPI 320 gives 800, a 720-pixel-wide portrait
        // screen gives 576, so 576 is used.
        llMain.setMinimumWidth((int) Math.min(ZXApp.System().DPI() * 2.5, ZXApp.System().PortraitScreenSize().Width * 0.8));

        ZXWindowTitleBar tb = new ZXWindowTitleBar(getContext(), ZXApp.Strings().Get(R.string.citation), false, null, null, null, null, null);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        llMain.addView(tb, params);

        ScrollView sv = new ScrollView(ZXApp.Context);
        LayoutParams params1 = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params1.weight = 1;
        llMain.addView(sv, params1);

        LinearLayout ll = new LinearLayout(ZXApp.Context);
        sv.addView(ll);
        ll.setOrientation(LinearLayout.VERTICAL);

        // 1500 is passed as the text field's maximum length; the author and title fields below get
        // 250.
        int maxLength = 1500;
        iText = ZXViewUtils.CreateTextEdit(ZXApp.Context, "", null, maxLength, true);
        params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Fields start from the passed data; edits stay in the fields until Apply writes them.
        iText.setText(aData.Text.Val);
        ll.addView(iText, params);

        ZXTextViewExt tv = new ZXTextViewExt(ZXApp.Context);
        tv.setText(ZXApp.Strings().Get(R.string.author));
        params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = ZXApp.System().DPI() / 8;
        ll.addView(tv, params);
        maxLength = 250;
        iAuthor = ZXViewUtils.CreateTextEdit(ZXApp.Context, "", null, maxLength, true);
        params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = ZXApp.System().DPI() / 8;
        iAuthor.setText(aData.Author.Val);
        ll.addView(iAuthor, params);

        tv = new ZXTextViewExt(ZXApp.Context);
        tv.setText(ZXApp.Strings().Get(R.string.book_title));
        params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = ZXApp.System().DPI() / 8;
        ll.addView(tv, params);
        maxLength = 250;
        iTitle = ZXViewUtils.CreateTextEdit(ZXApp.Context, "", null, maxLength, true);
        params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = ZXApp.System().DPI() / 8;
        iTitle.setText(aData.BookTitle.Val);
        ll.addView(iTitle, params);

        // -1 marks a citation not yet stored in the library database
        if (aData.ID != -1) {
            LinearLayout llHor = ZXViewUtils.CreateLinearLayout(ZXApp.Context, false, false);
            llMain.addView(llHor, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.weight = 1;

            Button btnShare = new Button(ZXApp.Context);
            btnShare.setText(ZXApp.Strings().Get(R.string.share));
            btnShare.setSingleLine();
            llHor.addView(btnShare, params);
            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Share uses the current trimmed field contents, even if not yet applied: text
                    // "Hi", author "A" and an empty title give "Hi", a CRLF, then " (A)".
                    String text = iText.getText().toString().trim();
                    String author = iAuthor.getText().toString().trim();
                    String title = iTitle.getText().toString().trim();
                    String d = Join(author, title);
                    if (d.length() != 0)
                        text += "\r\n (" + d + ")";
                    ZXApp.ShareManager().Share(text);
                }
            });

            Button btnDel = new Button(ZXApp.Context);
            btnDel.setText(ZXApp.Strings().Get(R.string.delete));
            btnDel.setSingleLine();
            llHor.addView(btnDel, params);
            btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delete asks first; only the yes handler deletes, sets iDeleted and closes, and a
                // database error is shown with the dialog still open.
                ZXDialogHelper.AskYesNo(ZXApp.Context, "ZXReader", ZXApp.Strings().Get(R.string.ask_delete), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            ZXApp.LibraryDB().DelCitationE(aData.ID);
                            iDeleted = true;
                            ParentDialog().dismiss();
                        } catch (Exception ex) {
                            ZXDialogHelper.Message(ex);
                        }
                    }
                }, null);
            }
            });
        }
        
        // Apply and Cancel are shown for new and stored citations alike.
        LinearLayout llHor = ZXViewUtils.CreateLinearLayout(ZXApp.Context, false, false);
        llMain.addView(llHor, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight = 1;

        Button btnApply = new Button(ZXApp.Context);
        btnApply.setText(ZXApp.Strings().Get(R.string.apply));
        btnApply.setSingleLine();
        llHor.addView(btnApply, params);
        btnApply.setOnClickListener(new View.OnClickListener() {
        @Override
            public void onClick(View v) {
                try {
                    String newText = iText.getText().toString().trim();
                    // Empty or whitespace-only text makes Apply do nothing, and the dialog stays
                    // open.
                    if (newText.length() != 0) {
                        String newAuthor = iAuthor.getText().toString().trim();
                        String newTitle = iTitle.getText().toString().trim();
                        boolean changed = false;
                        // Values are compared after trimming, so only adding spaces around a
                        // stored value does not count as a change.
                        if (!newText.equals(aData.Text.Val) || !newAuthor.equals(aData.Author.Val) || !newTitle.equals(aData.BookTitle.Val))
                            changed = true;
                        // The database call receives d; aData itself is only updated below, after
                        // that call returns.
                        ZXILibraryDBProvider.ZXCitationData d = aData.Clone();
                        if (changed) {
                            d.Text.Val = newText;
                            d.Author.Val = newAuthor;
                            d.BookTitle.Val = newTitle;
                        }
                        // A citation with ID -1 is always added, changed or not; a stored one is
                        // written only when some field differs.
                        if (d.ID == -1)
                            ZXApp.LibraryDB().AddCitationE(d);
                        else if (changed)
                            ZXApp.LibraryDB().CitationE(d);
                        // Reached only if the database call did not throw, so aData keeps its old
                        // values on failure.
                        if (changed) {
                            aData.Text.Val = newText;
                            aData.Author.Val = newAuthor;
                            aData.BookTitle.Val = newTitle;
                        }
                        // True for an edit, or when d.ID reads -1 at this point; false for an
                        // unchanged stored citation.
                        iChanged = changed || d.ID == -1;

                        ParentDialog().dismiss();
                    }
                } catch (Exception th) {
                    // On error the message is shown, iChanged is cleared and the dialog is not
                    // dismissed.
                    ZXDialogHelper.Message(th);
                    iChanged = false;
                }
            }
        });

        Button btnCancel = new Button(ZXApp.Context);
        llHor.addView(btnCancel, params);
        btnCancel.setSingleLine();
        btnCancel.setText(ZXApp.Strings().Get(R.string.cancel));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ParentDialog().dismiss();
            }
        });

        ZXApp.InterfaceSettingsApplier().Apply(llMain);
    }


    /**
     * A null author counts as empty; a non-empty title is quoted and follows a comma only when
     * there is an author: ("A","T") gives A, "T"; (null,"T") gives "T"; ("A","") gives A.
     */
    public static String Join(String aAuthor, String aTitle) {
        String s = aAuthor == null ? "" : aAuthor;
        if (aTitle != null && aTitle.length() != 0) {
            if (s.length() != 0)
                s += ", ";
            s += "\"" + aTitle + "\"";
        }
        return s;
    }
}
