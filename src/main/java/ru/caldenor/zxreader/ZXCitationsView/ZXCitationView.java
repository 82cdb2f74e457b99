/*
 * Editor dialog for a citation's text, author and book title. Show builds it around a record and a
 * listener, and OnShow stores the close listener that Apply, Cancel, Delete and Back use. Once the
 * dialog is closed, OnClose reports to the listener whether something was saved and whether the
 * citation was deleted. A record with ID -1 counts as new: it gets no share or delete buttons, and
 * Apply inserts it instead of updating it. Apply writes a clone to the database and copies the
 * edited values into the caller's record only after the write succeeds.
 */
package ru.caldenor.zxreader.ZXCitationsView;

import CaldeNor.ZXReader.R;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

import ru.caldenor.zxreader.CommonClasses.ZXTextViewExt;
import ru.caldenor.zxreader.ZXDialogsHelper.ZXDialogHelper;
import ru.caldenor.zxreader.ZXInterfaces.ZXIView2;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXReader2.ZXILibraryDBProvider;
import ru.caldenor.zxreader.ZXViewUtils;
import ru.caldenor.zxreader.ZXWindowTitleBar;

public class ZXCitationView extends LinearLayout implements ZXIView2
{
  // статические
  
  public static String Join(String aAuthor, String aTitle)
  {
    // Missing parts are skipped: ("A", "T") gives A, "T" with the title quoted; (null, "T") gives
    // just "T" quoted; ("A", "") gives A; and (null, null) gives an empty string.
    String s = aAuthor == null ? "" : aAuthor;
    if ((aTitle != null) && (aTitle.length() != 0))
    {
      if (s.length() != 0) s += ", ";
      s += "\"" + aTitle + "\"";
    }
    return s;
  }

  // "статические" переменные

  private final ZXCitationViewListener iListener;

  // переменные

  private EditText iText;
  private EditText iAuthor;
  private EditText iTitle;
  private ZXIView2.ZXIViewListener2 iViewListener;
  /**
   * Set by Apply: true when edits to an existing citation were saved or a new citation was added,
   * and reset to false if saving throws.
   */
  protected boolean iChanged;
  /**
   * Set only after the database delete succeeded.
   */
  protected boolean iDeleted;


  
  public static void Show(ZXILibraryDBProvider.ZXCitationData aData, ZXCitationViewListener aListener)
  {
    // The dialog is built here; OnShow later supplies the listener used for closing.
    ZXApp.Show(new ZXCitationView(aData, aListener), ZXApp.ShowView2_ByContent);
  }

  private ZXCitationView(final ZXILibraryDBProvider.ZXCitationData aData, ZXCitationViewListener aListener)
  {
    super(ZXApp.Context);
    iListener = aListener;
    setOrientation(LinearLayout.VERTICAL);
    // main
    LinearLayout llMain = new LinearLayout(ZXApp.Context);
    llMain.setOrientation(LinearLayout.VERTICAL);
    addView(llMain);
    // Same minimum width rule as the bookmark editor: the smaller of 2.5 × DPI and 80% of the
    // portrait width.
    llMain.setMinimumWidth((int)Math.min(ZXApp.System().DPI() * 2.5, ZXApp.System().PortraitScreenSize().Width * 0.8));  
    // title area
    ZXWindowTitleBar tb = new ZXWindowTitleBar(getContext(), ZXApp.Strings().Get(R.string.citation), false, null, null, null, null, null);
    LinearLayout.LayoutParams prms = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    prms.gravity = Gravity.CENTER_VERTICAL;
    llMain.addView(tb, prms);
    ScrollView sv = new ScrollView(ZXApp.Context);
    prms = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    prms.weight = 1;
    llMain.addView(sv, prms);
    LinearLayout ll = new LinearLayout(ZXApp.Context);
    sv.addView(ll);
    ll.setOrientation(LinearLayout.VERTICAL);
    iText = ZXViewUtils.CreateTextEdit(ZXApp.Context, "", null, 1500, true);
    prms = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    // Edit boxes are created empty and then filled from the record.
    iText.setText(aData.Text.Val);
    ll.addView(iText, prms);
    ZXTextViewExt tv = new ZXTextViewExt(ZXApp.Context);
    tv.setText(ZXApp.Strings().Get(R.string.author));
    prms = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    prms.topMargin = ZXApp.System().DPI() / 8;
    ll.addView(tv, prms);
    iAuthor = ZXViewUtils.CreateTextEdit(ZXApp.Context, "", null, 250, true);
    prms = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    prms.bottomMargin = ZXApp.System().DPI() / 8;
    iAuthor.setText(aData.Author.Val);
    ll.addView(iAuthor, prms);
    tv = new ZXTextViewExt(ZXApp.Context);
    tv.setText(ZXApp.Strings().Get(R.string.book_title));
    prms = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    prms.topMargin = ZXApp.System().DPI() / 8;
    ll.addView(tv, prms);
    iTitle = ZXViewUtils.CreateTextEdit(ZXApp.Context, "", null, 250, true);
    prms = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    prms.bottomMargin = ZXApp.System().DPI() / 8;
    iTitle.setText(aData.BookTitle.Val);
    ll.addView(iTitle, prms);
    // Existing citations (ID not -1) get Share and Delete buttons; a new one gets only Apply and
    // Cancel.
    if (aData.ID != -1)
    {
      LinearLayout llHor = ZXViewUtils.CreateLinearLayout(ZXApp.Context, false, false);
      llMain.addView(llHor, -1, -2);
      prms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      prms.weight = 1;
      Button btnShare = new Button(ZXApp.Context);
      btnShare.setText(ZXApp.Strings().Get(R.string.share));
      btnShare.setSingleLine();
      llHor.addView(btnShare, prms);
      btnShare.setOnClickListener(new OnClickListener()
      {
        @Override
        public void onClick(View aV)
        {
          // Share uses the current trimmed field contents, saved or not, and appends author and
          // title in parentheses on a new line when Join returns anything.
          String text = iText.getText().toString().trim();
          String author = iAuthor.getText().toString().trim();
          String title = iTitle.getText().toString().trim();
          String d = ZXCitationView.Join(author, title);
          if (d.length() != 0) text += "\r\n (" + d + ")";
          ZXApp.ShareManager().Share(text);
        }
      });
      Button btnDel = new Button(ZXApp.Context);
      btnDel.setText(ZXApp.Strings().Get(R.string.delete));
      btnDel.setSingleLine();
      llHor.addView(btnDel, prms);
      btnDel.setOnClickListener(new OnClickListener()
      {
        @Override
        public void onClick(View aV)
        {
          // Deletion runs only after a yes answer. On failure the error is shown, iDeleted stays
          // false and the dialog stays open.
          ZXDialogHelper.AskYesNo(ZXApp.Context, ZXApp.Strings().Get(R.string.ask_delete), new OnClickListener()
          {
            @Override
            public void onClick(View aV)
            {
              try
              {
                ZXApp.LibraryDB().DelCitationE(aData.ID);
                iDeleted = true;
                iViewListener.Close();
              } catch (Exception aExp)
              {
                ZXDialogHelper.Message(aExp);
              }
            }
          }, null);
        }
      });
    }
    LinearLayout llHor = ZXViewUtils.CreateLinearLayout(ZXApp.Context, false, false);
    llMain.addView(llHor, -1, -2);
    prms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    prms.weight = 1;
    Button btnApply = new Button(ZXApp.Context);
    btnApply.setText(ZXApp.Strings().Get(R.string.apply));
    btnApply.setSingleLine();
    llHor.addView(btnApply, prms);
    btnApply.setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View aV)
      {
        try
        {
          String text = iText.getText().toString().trim();
          // If the text is empty after trimming, Apply does nothing and the dialog stays open.
          if (text.length() != 0)
          {
            String author = iAuthor.getText().toString().trim();
            String title = iTitle.getText().toString().trim();
            // A difference in any of the three trimmed fields counts as a change; a null stored
            // value always compares unequal.
            final boolean changed = (!text.equals(aData.Text.Val)) || (!author.equals(aData.Author.Val)) || (!title.equals(aData.BookTitle.Val));
            // The clone is what gets written, so a failed write leaves the caller's record
            // unchanged.
            ZXILibraryDBProvider.ZXCitationData d = aData.Clone();
            if (changed)
            {
              d.Text.Val = text;
              d.Author.Val = author;
              d.BookTitle.Val = title;
            }
            // A new record (ID -1) is always added, even if unedited; an existing one is updated
            // only when something changed.
            if (d.ID == -1) ZXApp.LibraryDB().AddCitationE(d);
            else if (changed) ZXApp.LibraryDB().CitationE(d);
            if (changed)
            {
              aData.Text.Val = text;
              aData.Author.Val = author;
              aData.BookTitle.Val = title;
            }
            // An unedited existing citation closes with iChanged false and no write; an unedited
            // new one is added and closes with iChanged true.
            iChanged = changed || (d.ID == -1);
            iViewListener.Close();
          }
        } catch (Exception aExp)
        {
          ZXDialogHelper.Message(aExp);
          // After a failed save the dialog stays open, and this run of Apply reports no change.
          iChanged = false;
        }
      }
    });
    Button btnCancel = new Button(ZXApp.Context);
    llHor.addView(btnCancel, prms);
    btnCancel.setSingleLine();
    btnCancel.setText(ZXApp.Strings().Get(R.string.cancel));
    btnCancel.setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View aV)
      {
        iViewListener.Close();
      }
    });
    ZXApp.InterfaceSettingsApplier().Apply(llMain);
  }

  @Override
  public View OnShow(ZXIView2.ZXIViewListener2 aListener)
  {
    iViewListener = aListener;
    return ContainerView();
  }

  @Override
  public View ContainerView()
  {
    return this;
  }

  @Override
  public void ConfigChanged(ArrayList<Short> aKeys)
  {
  }

  @Override
  public void OnClose()
  {
    // Reports both flags each time the dialog closes, provided a listener was given.
    if (iListener != null) iListener.Finished(iChanged, iDeleted);
  }

  @Override
  public void OnAppActivated()
  {
  }

  @Override
  public void OnAppDeActivated()
  {
  }

  @Override
  public boolean OnKeyEvent(KeyEvent aEvent)
  {
    return false;
  }

  @Override
  public void OnBackPressed()
  {
    // Back closes the dialog like Cancel, with whatever flags are already set.
    iViewListener.Close();
  }

  /**
   * Receives the outcome when the editor closes.
   */
  public static interface ZXCitationViewListener
  {
    public void Finished(boolean aChanged, boolean aDeleted);
  }
}
