/*
 * Builds a full-screen library search form. It has a title bar, a free-text "everywhere" field
 * with its own button, and five per-field inputs (title, author, sequence, genre, comment) with a
 * shared find button. Given parameters prefill every field, and that same object is updated in
 * place on submit. Both buttons share one click handler. It copies all six fields into the
 * parameters, sets IsEverywhere from the button that was pressed, and rejects an empty query with
 * a message. Otherwise it passes the parameters to the listener and closes. Every close goes
 * through the view listener that OnShow stores, so the form must be shown through ZXApp before any
 * close can happen.
 */
package ru.caldenor.zxreader.ZXLibrary2;

import CaldeNor.ZXReader.R;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.caldenor.zxreader.ZXDialogsHelper.ZXDialogHelper;
import ru.caldenor.zxreader.ZXInterfaces.ZXIView2;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXReader2.ZXILibraryDBProvider;
import ru.caldenor.zxreader.ZXViewUtils;
import ru.caldenor.zxreader.ZXWindowTitleBar;

public class ZXLibraryFindView extends LinearLayout implements ZXIView2 {
	/**
	 * Set in OnShow; the title bar, the back key and a successful search all close through it.
	 */
	private ZXIViewListener2 iViewListener;
	/**
	 * The parameters being edited: the caller's object when one was given, otherwise created on
	 * the first submit, and updated in place either way.
	 */
	private ZXILibraryDBProvider.ZXLibraryFindPrms iPrms;

	/**
	 * Creates the form and hands it to ZXApp for full-screen display; aPrms may be null for an
	 * empty form, and aListener is called only after a non-empty submit.
	 */
	public static void Show(ZXILibraryDBProvider.ZXLibraryFindPrms aPrms, final ZXLibraryFindListener aListener) {
		ZXApp.Show(new ZXLibraryFindView(aPrms, aListener), ZXApp.ShowView2_FullScreen);
	}
		
	private ZXLibraryFindView(ZXILibraryDBProvider.ZXLibraryFindPrms aPrms, final ZXLibraryFindListener aListener) {
		super(ZXApp.Context);
		iPrms = aPrms;
		setOrientation(VERTICAL);
		final ZXWindowTitleBar tb = new ZXWindowTitleBar(ZXApp.Context, ZXApp.Strings().Get(R.string.find), false, new OnClickListener() {
			@Override
			public void onClick(View v) {
				iViewListener.Close();
			}
		}, null, null, null, null);
		ZXViewUtils.AddView(this, tb, true, false, LinearLayout.LayoutParams.FILL_PARENT, Gravity.LEFT);
		ScrollView sv = new ScrollView(ZXApp.Context);
		ZXViewUtils.AddView(this, sv, true, false, LinearLayout.LayoutParams.FILL_PARENT, Gravity.CENTER);
		sv.setPadding(0, 5, 0, 0);
		LinearLayout ll = ZXViewUtils.CreateLinearLayout(ZXApp.Context, false, true);
		sv.addView(ll);
		// The free-text field sits above its own button, and an empty padded TextView separates it
		// from the per-field inputs below.
		EditText edEverywhere = ZXViewUtils.CreateTextEdit(ZXApp.Context, "", null, 50, true);
		ZXViewUtils.AddView(ll, edEverywhere, true, false, LinearLayout.LayoutParams.FILL_PARENT, Gravity.CENTER);
		Button btnEverywhere = new Button(ZXApp.Context);
		btnEverywhere.setText(R.string.find_everywhere);
		ZXViewUtils.AddView(ll, btnEverywhere, true, false, LinearLayout.LayoutParams.FILL_PARENT, Gravity.CENTER);
		TextView tv = new TextView(ZXApp.Context);
		tv.setPadding(0, 5, 0, 5);
		ZXViewUtils.AddView(ll, tv, true, false, LinearLayout.LayoutParams.FILL_PARENT, Gravity.CENTER);
		EditText edName = _CreateEditField(R.string.book_title, ll);
		EditText edAuthor = _CreateEditField(R.string.author, ll);
		EditText edSequence = _CreateEditField(R.string.sequence, ll);
		EditText edGenre = _CreateEditField(R.string.genre, ll);
		EditText edComment = _CreateEditField(R.string.comment, ll);
		Button btn = new Button(ZXApp.Context);
		btn.setText(R.string.find);
		ZXViewUtils.AddView(ll, btn, true, false, LinearLayout.LayoutParams.FILL_PARENT, Gravity.CENTER);
		// Prefill all six fields from the supplied parameters; without them every field starts
		// empty.
		if (iPrms != null) {
			edEverywhere.setText(iPrms.Everywhere);
			edName.setText(iPrms.Title);
			edAuthor.setText(iPrms.Author);
			edSequence.setText(iPrms.Sequence);
			edGenre.setText(iPrms.Genre);
			edComment.setText(iPrms.Comment);
		}
		// One handler for both buttons; the clicked view decides which mode the query uses.
		OnClickListener l = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (iPrms == null) {
					iPrms = new ZXILibraryDBProvider.ZXLibraryFindPrms();
				}
				// All six fields are copied whatever the mode, so the unused group is also stored
				// in the parameters handed on.
				iPrms.Everywhere = edEverywhere.getText().toString();
				iPrms.Title = edName.getText().toString();
				iPrms.Author = edAuthor.getText().toString();
				iPrms.Sequence = edSequence.getText().toString();
				iPrms.Genre = edGenre.getText().toString();
				iPrms.Comment = edComment.getText().toString();
				iPrms.IsEverywhere = v == btnEverywhere;
				boolean isEmpty;
				// Emptiness is judged only on the group the pressed button uses: "everywhere"
				// needs its one field, while the field search needs at least one of five. For
				// example, only Author filled with the everywhere button pressed gives the
				// empty-query message.
				if (iPrms.IsEverywhere) {
					isEmpty = iPrms.Everywhere.length() == 0;
				} else {
					isEmpty = (iPrms.Title.length() == 0 && iPrms.Author.length() == 0 && iPrms.Sequence.length() == 0 && iPrms.Genre.length() == 0 && iPrms.Comment.length() == 0);
				}
				if (isEmpty) {
					ZXDialogHelper.Message(ZXApp.Strings().Get(R.string.find_prms_empty));
				} else {
					// The listener receives the very object held in iPrms, after which the form
					// closes.
					aListener.Finished(iPrms);
					iViewListener.Close();
				}
			}
		};
		btnEverywhere.setOnClickListener(l);
		btn.setOnClickListener(l);
		ZXApp.InterfaceSettingsApplier().Apply(this);
	}
		
	/**
	 * Adds a horizontal row holding a label and an edit box to aParentLL and returns the edit box;
	 * the label is added with size argument 2 and the box with 1.
	 */
	private EditText _CreateEditField(int aLabelID, LinearLayout aParentLL) {
		LinearLayout llItem = ZXViewUtils.CreateLinearLayout(getContext(), false, false);
		ZXViewUtils.AddView(aParentLL, llItem, true, false, LinearLayout.LayoutParams.FILL_PARENT, Gravity.CENTER);
		TextView tv = ZXViewUtils.CreateTextView(getContext(), aLabelID);
		ZXViewUtils.AddView(llItem, tv, true, false, 2, Gravity.CENTER);
		EditText ed = ZXViewUtils.CreateTextEdit(getContext(), "", null, 50, true);
		ZXViewUtils.AddView(llItem, ed, true, false, 1, Gravity.CENTER);
		return ed;
	}
	
	/**
	 * Stores the listener that every close path needs and returns this view as its own container.
	 */
	@Override
	public View OnShow(ZXIViewListener2 aListener) {
		iViewListener = aListener;
		return ContainerView();
	}

	@Override
	public View ContainerView() {
		return this;
	}

	@Override
	public void OnClose() {
	}

	@Override
	public boolean OnKeyEvent(KeyEvent ev) {
		// Key events are never consumed here.
		return false;
	}

	/**
	 * Back closes without calling the search listener, and text typed since the last submit is not
	 * copied into iPrms.
	 */
	@Override
	public void OnBackPressed() {
		iViewListener.Close();
	}

	@Override
	public void OnAppActivated() {
	}

	@Override
	public void OnAppDeActivated() {
	}

	@Override
	public void ConfigChanged(ArrayList<Short> aKeys) {
	}
}
