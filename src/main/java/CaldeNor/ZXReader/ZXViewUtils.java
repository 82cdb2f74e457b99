/*
 * Static helpers that build settings-style Android widgets in code and derive paint and font
 * settings from the app configuration. SetPaint and BrightnessValues share one brightness scale:
 * negative values dim colours through a colour matrix, and positive values run from the configured
 * minimum up to 100. The Create* methods build on each other: CreateLinearLayout gives the row,
 * CreateCaption puts a weighted caption in it, and the caption-plus-control helpers add their
 * control after it. The checkbox variants find their checkbox with getChildAt(1), so they depend
 * on CreateCaptionCheckBox adding it right after the caption. Overloads that take an int resolve
 * the text through ZXApp.Strings().Get and then call the String overload.
 */
package CaldeNor.ZXReader;

import CaldeNor.ZXReader.CommonClasses.NoTitleSpinner;
import CaldeNor.ZXReader.CommonClasses.ZXSpinnerStringAdapter;
import CaldeNor.ZXReader.CommonClasses.ZXTextViewExt;
import CaldeNor.ZXReader.ZXCommon.ZXBool;
import CaldeNor.ZXReader.ZXCommon.ZXSize;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider;
import CaldeNor.ZXReader.ZXInterfaces.ZXIInterfaceConfigApplier;
import CaldeNor.ZXReader.ZXReader2.ZXApp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

public abstract class ZXViewUtils {

    /**
     * Returns a new Paint that already has the current brightness filter applied by SetPaint.
     */
    public static Paint CreatePaint() {
        Paint ret = new Paint();
        SetPaint(ret);
        return ret;
    }

    /**
     * Reads brightness from the global config each call, so repainting with a reused Paint needs
     * SetPaint again after the setting changes.
     */
    public static void SetPaint(Paint aPaint) {
        ZXBool hasOwnVal = new ZXBool(false);
        int val = ZXApp.Config().Brightness(hasOwnVal);
        // Dimming applies only when the flag passed to Brightness comes back set and the value is
        // zero or negative; any other case clears the filter, so positive brightness never changes
        // paint colours.
        if (hasOwnVal.Val && (val <= 0)) {
            int colBrightnessRegion = ColorBrightnessRegion(ZXApp.Config());
            ColorMatrix cm = new ColorMatrix();
            // Maps the negative range onto a multiplier in (0, 1]: with a region of 25, val -10
            // gives (25+1-10)/26 = 16/26 ≈ 0.615, val -25 gives 1/26, and val 0 gives exactly 1.
            float scale = (float) (colBrightnessRegion + 1 + val) / (float) (colBrightnessRegion + 1);
            // Multiplies red, green and blue by scale with no offsets; the alpha row keeps 1, so
            // transparency is untouched.
            cm.set(new float[]{
                    scale, 0, 0, 0, 0,
                    0, scale, 0, 0, 0,
                    0, 0, scale, 0, 0,
                    0, 0, 0, 1, 0
            });
            aPaint.setColorFilter(new ColorMatrixColorFilter(cm));
        }
        else
            aPaint.setColorFilter(null);
    }

    /**
     * Number of negative brightness steps offered: 25 when colour brightness is enabled, otherwise
     * none.
     */
    public static int ColorBrightnessRegion(ZXIConfigProvider aConfig) {
        return aConfig.UseColorBrightness() ? 25 : 0;
    }

    /**
     * Builds the ordered list of selectable brightness values, negative colour-dimming steps first
     * and then the normal range.
     */
    public static int[] BrightnessValues(ZXIConfigProvider aCfg) {
        int minSafe = aCfg.MinSafeBrightness();
        int colBrightnessRegion = ColorBrightnessRegion(aCfg);
        // Length is the negative steps plus the values minSafe..100 inclusive; with minSafe 20 and
        // region 25 that is 25 + 81 = 106 entries (-25..-1, then 20..100).
        int[] ret = new int[100-minSafe+1+colBrightnessRegion];
        int p = 0;
        for (int i=-colBrightnessRegion; i<0; i++)
            ret[p++] = i;
        for (int i=minSafe; i<=100; i++)
            ret[p++] = i;
        return ret;
    }

    /**
     * Wraps the single style in a one-element array and uses the array overload.
     */
    public static ZXFont Font(ZXIConfigProvider aCfg, byte aStyle, boolean aBold, boolean aItalic, boolean aUnderline,
                              boolean aSub, boolean aSup, boolean aStrikethrough) {
        return Font(aCfg, new byte[] {aStyle}, aBold, aItalic, aUnderline, aSub, aSup, aStrikethrough);
    }

    /**
     * Builds a font for a set of styles, letting explicit flags from the caller win over the style
     * configuration.
     */
    public static ZXFont Font(ZXIConfigProvider aCfg, byte[] aStyles, boolean aBold, boolean aItalic, boolean aUnderline,
                              boolean aSub, boolean aSup, boolean aStrikethrough) {
        // A flag passed as true is kept; only false flags fall back to the style config. Sub and
        // strikethrough come only from the caller and are never looked up.
        if (!aBold)
            aBold = aCfg.StyleBold(aStyles);
        if (!aItalic)
            aItalic = aCfg.StyleItalic(aStyles);
        if (!aUnderline)
            aUnderline = aCfg.StyleUnderline(aStyles);
        if (!aSup)
            aSup = aCfg.StyleSup(aStyles);
        String fontName = aCfg.StyleFontName(aStyles);
        // Size is converted from DPI units to pixels through the config before any scaling.
        int fontSize = aCfg.DpiUnitsToPixels(aCfg.StyleFontSizeDPI(aStyles));
        // Superscript and subscript text is shrunk to 60% and truncated, so 20 px becomes 12 px.
        if (aSub || aSup)
            fontSize = (int) (fontSize * 0.6f);
        int fontWidth = aCfg.StyleFontWidth(aStyles);
        int fontExtraWeight = aCfg.StyleFontExtraWeight(aStyles);
        boolean shadow = aCfg.StyleShadow(aStyles);
        ZXFont ret = ZXFontManager.Font(fontName, fontSize, aBold, aItalic, aUnderline, shadow, aStrikethrough, aSup, aSub, fontWidth, fontExtraWeight);
        return ret;
    }

    /**
     * List items use ZXListItemBase, which gets only the orientation flag and not the context.
     * Other rows are plain LinearLayouts with the requested orientation.
     */
    public static LinearLayout CreateLinearLayout(Context aCtx, boolean aListItem, boolean aVertical) {
        LinearLayout ll;
        if (aListItem)
            ll = new ZXIInterfaceConfigApplier.ZXListItemBase(aVertical);
        else {
            ll = new LinearLayout(aCtx);
            ll.setOrientation(aVertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        }
        return ll;
    }

    /**
     * Maps each fill flag to MATCH_PARENT when true and WRAP_CONTENT when false, then delegates.
     */
    public static void AddView(LinearLayout aLayout, View aAddView, boolean aHorFillParent, boolean aVertFillParent, int aWeight, int aGravity) {
        AddView(aLayout, aAddView, aHorFillParent ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT,
                aVertFillParent ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT, aWeight, aGravity);
    }

    public static void AddView(LinearLayout aLayout, View aAddView, int aWidth, int aHeight, int aWeight, int aGravity) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(aWidth, aHeight);
        // -1 means no weight is set, leaving the LayoutParams default.
        if (aWeight != -1)
            params.weight = aWeight;
        params.gravity = aGravity;
        aLayout.addView(aAddView, params);
    }

    public static ZXTextViewExt CreateTextView(Context aCtx, int aTextID) {
        return CreateTextView(aCtx, ZXApp.Strings().Get(aTextID));
    }

    public static ZXTextViewExt CreateTextView(Context aCtx, String aTextStr) {
        ZXTextViewExt tv = new ZXTextViewExt(aCtx);
        tv.Text(aTextStr);
        return tv;
    }

    public static LinearLayout CreateCaption(Context aCtx, boolean aListItem, int aCaption, int aWeight) {
        return CreateCaption(aCtx, aListItem, ZXApp.Strings().Get(aCaption), aWeight);
    }

    /**
     * Produces a horizontal row whose first child is the caption at full width. The weight passed
     * here is set against the control's weight added later by the callers.
     */
    public static LinearLayout CreateCaption(Context aCtx, boolean aListItem, String aCaption, int aWeight) {
        LinearLayout ll = CreateLinearLayout(aCtx, aListItem, false);
        TextView caption = CreateTextView(aCtx, aCaption);
        AddView(ll, caption, true, false, aWeight, Gravity.CENTER_VERTICAL);
        return ll;
    }

    public static CheckBox CreateCheckBox(Context aCtx, int aText, CompoundButton.OnCheckedChangeListener aListener) {
        return CreateCheckBox(aCtx, ZXApp.Strings().Get(aText), aListener);
    }

    /**
     * aText must not be null because its length is read. An empty string leaves the checkbox
     * without a label, and a null listener is simply not attached.
     */
    public static CheckBox CreateCheckBox(Context aCtx, String aText, CompoundButton.OnCheckedChangeListener aListener) {
        CheckBox cb = new CheckBox(aCtx);
        if (aText.length() != 0)
            cb.setText(aText);
        if (aListener != null)
            cb.setOnCheckedChangeListener(aListener);
        return cb;
    }

    public static ImageView CreateImageView(Context aCtx, int aResId) {
        ImageView img = new ImageView(aCtx);
        // -1 means no image resource, giving an empty ImageView.
        if (aResId != -1)
            img.setImageResource(aResId);
        return img;
    }

    public static Button CreateButton(Context aCtx, int aText, View.OnClickListener aListener) {
        return CreateButton(aCtx, ZXApp.Strings().Get(aText), aListener);
    }

    public static Button CreateButton(Context aCtx, String aText, View.OnClickListener aListener) {
        Button btn = new Button(aCtx);
        btn.setText(aText);
        if (aListener != null)
            btn.setOnClickListener(aListener);
        return btn;
    }

    /**
     * Called with the editor and its whole current text after every change.
     */
    public interface ZXTextEditChangedListener {
        void TextChanged(EditText aEdit, String aText);
    }

    public static LinearLayout CreateCaptionTextEdit(Context aCtx, boolean aListItem, int aCaption, String aCurVal, ZXTextEditChangedListener aListener, int aMaxLength, boolean aMultiLine) {
        return CreateCaptionTextEdit(aCtx, aListItem, ZXApp.Strings().Get(aCaption), aCurVal, aListener, aMaxLength, aMultiLine);
    }

    /**
     * Caption gets weight 2 and the editor weight 1 in the same row.
     */
    public static LinearLayout CreateCaptionTextEdit(Context aCtx, boolean aListItem, String aCaption, String aCurVal, ZXTextEditChangedListener aListener, int aMaxLength, boolean aMultiLine) {
        LinearLayout ll = CreateCaption(aCtx, aListItem, aCaption, 2);
        EditText te = CreateTextEdit(aCtx, aCurVal, aListener, aMaxLength, aMultiLine);
        AddView(ll, te, true, false, 1, Gravity.CENTER_VERTICAL);
        return ll;
    }

    /**
     * Builds an EditText that reports every edit through the optional listener.
     */
    public static EditText CreateTextEdit(Context aCtx, String aCurVal, final ZXTextEditChangedListener aListener, int aMaxLength, boolean aMultiLine) {
        final EditText te = new EditText(aCtx);
        if (!aMultiLine)
            te.setSingleLine();
        if (aMaxLength != -1)
            te.setFilters(new InputFilter[]{new InputFilter.LengthFilter(aMaxLength)});
        TextWatcher tw = new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Reports the full text after each change rather than the changed range passed to the
            // other callbacks.
            public void afterTextChanged(Editable s) {
                if (aListener != null)
                    aListener.TextChanged(te, te.getText().toString());
            }
        };
        // The initial text is set before the watcher is added, so loading aCurVal does not fire
        // the listener.
        te.setText(aCurVal);
        te.addTextChangedListener(tw);
        return te;
    }

    public static LinearLayout CreateCaptionNumberEdit(Context aCtx, boolean aIsListItem, String aCaption, int aMinVal, int aMaxVal,
                                                       Integer aCurVal, boolean aAllowNoVal, ZXNumbersEditText.ZXNumbersEditTextListener aListener) {
        // Unlike the text edit, the caption here has weight 1, equal to the number editor.
        LinearLayout ll = CreateCaption(aCtx, aIsListItem, aCaption, 1);
        ZXNumbersEditText te = new ZXNumbersEditText(aCtx, false, aMinVal, aMaxVal, aCurVal, aAllowNoVal, null);
        AddView(ll, te, true, false, 1, Gravity.CENTER_VERTICAL);
        // The listener is attached after construction, since the constructor received null for it.
        te.setOnValChangedListener(aListener);
        return ll;
    }

    public static LinearLayout CreateCaptionCheckBox(Context aCtx, boolean aIsListItem, int aCaptionID, int aWeight, String aCheckBoxText, CompoundButton.OnCheckedChangeListener aListener, boolean aVisible) {
        return CreateCaptionCheckBox(aCtx, aIsListItem, ZXApp.Strings().Get(aCaptionID), aWeight, aCheckBoxText, aListener, aVisible);
    }

    /**
     * The checkbox becomes the row's second child, at index 1, which the other checkbox helpers
     * rely on.
     */
    public static LinearLayout CreateCaptionCheckBox(Context aCtx, boolean aIsListItem, String aCaptionStr, int aWeight, String aCheckBoxText, CompoundButton.OnCheckedChangeListener aListener, boolean aVisible) {
        LinearLayout ll = CreateCaption(aCtx, aIsListItem, aCaptionStr, aWeight);
        CheckBox cb = CreateCheckBox(aCtx, aCheckBoxText, aListener);
        // GONE, unlike the INVISIBLE used elsewhere, so a hidden checkbox takes no space in the
        // row.
        cb.setVisibility(aVisible ? View.VISIBLE : View.GONE);
        AddView(ll, cb, false, false, -1, Gravity.CENTER_VERTICAL);
        return ll;
    }

    public static View CreateCaptionCheckBoxView(Context aCtx, boolean aIsListItem, int aCaption, boolean aCBVisible, boolean aCBChecked, final View aView, final CompoundButton.OnCheckedChangeListener aListener) {
        return CreateCaptionCheckBoxView(aCtx, aIsListItem, ZXApp.Strings().Get(aCaption), aCBVisible, aCBChecked, aView, aListener);
    }

    /**
     * Row of caption, checkbox and a caller view that is shown only while the checkbox is checked.
     */
    public static View CreateCaptionCheckBoxView(Context aCtx, boolean aIsListItem, String aCaption, boolean aCBVisible, boolean aCBChecked, final View aView, final CompoundButton.OnCheckedChangeListener aListener) {
        // With no visible checkbox the user could never turn it on, so the view is forced to be
        // shown.
        if (!aCBVisible)
            aCBChecked = true;
        LinearLayout ll = CreateCaptionCheckBox(aCtx, aIsListItem, aCaption, 1, "", null, aCBVisible);
        // Relies on CreateCaptionCheckBox having added the checkbox directly after the caption.
        CheckBox cb = (CheckBox) ll.getChildAt(1);
        cb.setChecked(aCBChecked);
        AddView(ll, aView, true, false, 1, Gravity.CENTER_VERTICAL);
        // INVISIBLE rather than GONE keeps the view's space, so the row layout stays the same when
        // it is toggled.
        aView.setVisibility(aCBChecked ? View.VISIBLE : View.INVISIBLE);
        // Attached after setChecked, so the initial state does not call aListener; later toggles
        // call it first and then update visibility.
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (aListener != null)
                    aListener.onCheckedChanged(buttonView, isChecked);
                aView.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
            }
        });
        return ll;
    }

    /**
     * Reports a new selection with its position and item text; aSelected is always true in the
     * calls made here.
     */
    public interface ZXSpinnerChangedListener {
        void SelectionChanged(boolean aSelected, int aPos, String aItem);
    }

    /**
     * Without icons, items go into a ZXSpinnerStringAdapter. With icons, a ZXIconSpinnerAdapter
     * uses the platform's simple dropdown item layout; aItems and aIcons are handed over together,
     * so they are expected to match in length.
     */
    public static Spinner CreateSpinner(Context aCtx, String aCaption, String[] aItems, Bitmap[] aIcons, ZXSize aIconSize, AdapterView.OnItemSelectedListener aListener) {
        BaseAdapter adapter;
        if (aIcons == null) {
            ZXSpinnerStringAdapter strAdapter = new ZXSpinnerStringAdapter(aCtx, aItems, 5);
            adapter = strAdapter;
        }
        else {
            ZXIconSpinnerAdapter imgAdapter = new ZXIconSpinnerAdapter(aCtx, aItems, aIcons, aIconSize);
            imgAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            adapter = imgAdapter;
        }
        return CreateSpinner(aCtx, aCaption, adapter, aListener);
    }

    public static Spinner CreateSpinner(Context aCtx, String aCaption, BaseAdapter aAdapter, AdapterView.OnItemSelectedListener aListener) {
        // Uses NoTitleSpinner; the prompt is set only for a non-empty caption, so aCaption must
        // not be null.
        NoTitleSpinner spinner = new NoTitleSpinner(aCtx);
        spinner.setAdapter(aAdapter);
        if (aCaption.length() != 0)
            spinner.setPrompt(aCaption);
        spinner.setOnItemSelectedListener(aListener);
        return spinner;
    }

    public static LinearLayout CreateCaptionSpinner(Context aCtx, boolean aIsListItem, int aCaption, String[] aItems, int aCurVal, ZXSpinnerChangedListener aListener) {
        return CreateCaptionSpinner(aCtx, aIsListItem, ZXApp.Strings().Get(aCaption), aItems, null, null, aCurVal, aListener);
    }

    public static LinearLayout CreateCaptionSpinner(Context aCtx, boolean aIsListItem, int aCaption, String[] aItems, final Bitmap[] aIcons, ZXSize aIconSize, int aCurVal, ZXSpinnerChangedListener aListener) {
        return CreateCaptionSpinner(aCtx, aIsListItem, ZXApp.Strings().Get(aCaption), aItems, aIcons, aIconSize, aCurVal, aListener);
    }

    /**
     * Caption-and-spinner row for a string list that reports a position only when it differs from
     * the last known one.
     */
    public static LinearLayout CreateCaptionSpinner(Context aCtx, boolean aIsListItem, String aCaption, final String[] aItems, final Bitmap[] aIcons, ZXSize aIconSize, final int aCurVal, final ZXSpinnerChangedListener aListener) {
        LinearLayout ll = CreateCaption(aCtx, aIsListItem, aCaption, 2);
        Spinner spinner = CreateSpinner(aCtx, aCaption, aItems, aIcons, aIconSize, null);
        AddView(ll, spinner, true, false, 1, Gravity.CENTER_VERTICAL);
        // -1 keeps the spinner's default selection instead of selecting a position.
        if (aCurVal != -1)
            spinner.setSelection(aCurVal);
        // The listener keeps its own copy of the selection, starting from aCurVal, and ignores
        // callbacks that repeat it. So the callback Android sends for the preset position is
        // dropped: with aCurVal 2, a first callback at 2 is ignored and a later pick of 4 reports
        // (true, 4, aItems[4]). With aCurVal -1, the first callback at 0 differs and is reported.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            private int iSel;
            {
                iSel = aCurVal;
            }

            public void onItemSelected(AdapterView<?> arg0, View arg1, int aPos, long arg3) {
                if (iSel == aPos)
                    return;
                iSel = aPos;
                if (aListener != null)
                    aListener.SelectionChanged(true, aPos, aItems[aPos]);
            }

            public void onNothingSelected(AdapterView<?> arg0) {}
        });
        return ll;
    }

    public static LinearLayout CreateCaptionSpinner(Context aCtx, boolean aIsListItem, int aCaption, BaseAdapter aAdapter, int aCurVal, ZXSpinnerChangedListener aListener) {
        return CreateCaptionSpinner(aCtx, aIsListItem, ZXApp.Strings().Get(aCaption), aAdapter, aCurVal, aListener);
    }

    /**
     * Adapter variant with no duplicate filtering: every selection callback is forwarded with a
     * null item, and aListener must not be null.
     */
    public static LinearLayout CreateCaptionSpinner(Context aCtx, boolean aIsListItem, String aCaption, BaseAdapter aAdapter, int aCurVal, final ZXSpinnerChangedListener aListener) {
        LinearLayout ll = CreateCaption(aCtx, aIsListItem, aCaption, 2);
        Spinner spinner = CreateSpinner(aCtx, aCaption, aAdapter, null);
        AddView(ll, spinner, true, false, 1, Gravity.CENTER_VERTICAL);

        // The listener is attached before setSelection, unlike the string-list variant, and
        // aCurVal is applied without a -1 check.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int aPos, long arg3) {
                aListener.SelectionChanged(true, aPos, null);
            }

            public void onNothingSelected(AdapterView<?> arg0) {}
        });
        spinner.setSelection(aCurVal);
        return ll;
    }

    public static LinearLayout CreateCaptionNumberComboBox(Context aCtx, boolean aIsListItem, int aCaption, int aCaptionWeight, int aMinVal, int aMaxVal, int aStep, int aCurVal, ZXNumberComboBox.ZXNumberComboBoxListener aListener) {
        return CreateCaptionNumberComboBox(aCtx, aIsListItem, ZXApp.Strings().Get(aCaption), aCaptionWeight, aMinVal, aMaxVal, aStep, aCurVal, aListener);
    }

    /**
     * The caller chooses the caption weight; the combo box always gets weight 1.
     */
    public static LinearLayout CreateCaptionNumberComboBox(Context aCtx, boolean aIsListItem, String aCaption, int aCaptionWeight, int aMinVal, int aMaxVal, int aStep, int aCurVal, ZXNumberComboBox.ZXNumberComboBoxListener aListener) {
        LinearLayout ll = CreateCaption(aCtx, aIsListItem, aCaption, aCaptionWeight);
        ZXNumberComboBox cb = new ZXNumberComboBox(aCtx, aCaption, aMinVal, aMaxVal, aStep, aCurVal, aListener);
        AddView(ll, cb, true, false, 1, Gravity.CENTER_VERTICAL);
        return ll;
    }

    public static LinearLayout CreateCaptionNumberComboBox(Context aCtx, boolean aIsListItem, int aCaption, final int[] aVals, int aCurVal, final ZXNumberComboBox.ZXNumberComboBoxListener aListener) {
        return CreateCaptionNumberComboBox(aCtx, aIsListItem, ZXApp.Strings().Get(aCaption), aVals, aCurVal, aListener);
    }

    /**
     * Variant with an explicit list of values; the caption weight is fixed at 2.
     */
    public static LinearLayout CreateCaptionNumberComboBox(Context aCtx, boolean aIsListItem, String aCaption, final int[] aVals, int aCurVal, final ZXNumberComboBox.ZXNumberComboBoxListener aListener) {
        LinearLayout ll = CreateCaption(aCtx, aIsListItem, aCaption, 2);
        ZXNumberComboBox cb = new ZXNumberComboBox(aCtx, aCaption, aVals, aCurVal, aListener);
        AddView(ll, cb, true, false, 1, Gravity.CENTER_VERTICAL);
        return ll;
    }

    /**
     * Carries the checkbox state together with the current number, so one callback covers both
     * enabling and value changes.
     */
    public static interface ZXCheckBoxNumberComboBoxListener {
        void ValChanged(boolean aChecked, int aVal);
    }

    public static LinearLayout CreateCaptionCheckBoxNumberComboBox(Context aCtx, boolean aIsListItem, int aCaption, boolean aCBVisible, boolean aCBChecked, int aMinVal, int aMaxVal, int aStep, int aCurVal,
                                                                   final ZXCheckBoxNumberComboBoxListener aListener) {
        return CreateCaptionCheckBoxNumberComboBox(aCtx, aIsListItem, ZXApp.Strings().Get(aCaption), aCBVisible, aCBChecked, aMinVal, aMaxVal, aStep, aCurVal, aListener);
    }

    /**
     * Number changes are forwarded only while the checkbox is checked. Toggling the checkbox
     * reports the new state along with the combo box's current value.
     */
    public static LinearLayout CreateCaptionCheckBoxNumberComboBox(Context aCtx, boolean aIsListItem, String aCaption, boolean aCBVisible, boolean aCBChecked, int aMinVal, int aMaxVal, int aStep, int aCurVal,
                                                                   final ZXCheckBoxNumberComboBoxListener aListener) {
        // A hidden checkbox could never be ticked, so the number box is forced on and visible.
        if (!aCBVisible)
            aCBChecked = true;
        LinearLayout ll = CreateCaptionCheckBox(aCtx, aIsListItem, aCaption, 1, "", null, aCBVisible);
        final CheckBox cb = (CheckBox) ll.getChildAt(1);
        // The inner listener reads cb when it runs, so it checks the checkbox state at the time of
        // each change.
        final ZXNumberComboBox ncb = new ZXNumberComboBox(aCtx, aCaption, aMinVal, aMaxVal, aStep, aCurVal, new ZXNumberComboBox.ZXNumberComboBoxListener() {
            public void NumberChanged(int aVal) {
                if (cb.isChecked())
                    aListener.ValChanged(true, aVal);
            }
        });
        AddView(ll, ncb, true, false, 1, Gravity.CENTER_VERTICAL);
        // Set before the checkbox listener below is attached, so the initial state does not call
        // aListener.
        cb.setChecked(aCBChecked);
        ncb.setVisibility(aCBChecked ? View.VISIBLE : View.INVISIBLE);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                aListener.ValChanged(isChecked, ncb.Val());
                ncb.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
            }
        });
        return ll;
    }

    public static LinearLayout CreateCaptionCheckBoxNumberComboBox(Context aCtx, boolean aIsListItem, int aCaption, boolean aCBVisible, boolean aCBChecked, int[] aVals, int aCurVal,
                                                                   final ZXCheckBoxNumberComboBoxListener aListener) {
        return CreateCaptionCheckBoxNumberComboBox(aCtx, aIsListItem, ZXApp.Strings().Get(aCaption), aCBVisible, aCBChecked, aVals, aCurVal, aListener);
    }

    /**
     * Same wiring as the min/max/step variant, but the combo box offers only the given values.
     */
    public static LinearLayout CreateCaptionCheckBoxNumberComboBox(Context aCtx, boolean aIsListItem, String aCaption, boolean aCBVisible, boolean aCBChecked, int[] aVals, int aCurVal,
                                                                   final ZXCheckBoxNumberComboBoxListener aListener) {
        if (!aCBVisible)
            aCBChecked = true;
        LinearLayout ll = CreateCaptionCheckBox(aCtx, aIsListItem, aCaption, 1, "", null, aCBVisible);
        final CheckBox cb = (CheckBox) ll.getChildAt(1);
        final ZXNumberComboBox ncb = new ZXNumberComboBox(aCtx, aCaption, aVals, aCurVal, new ZXNumberComboBox.ZXNumberComboBoxListener() {
            public void NumberChanged(int aVal) {
                if (cb.isChecked())
                    aListener.ValChanged(true, aVal);
            }
        });
        AddView(ll, ncb, true, false, 1, Gravity.CENTER_VERTICAL);
        cb.setChecked(aCBChecked);
        ncb.setVisibility(aCBChecked ? View.VISIBLE : View.INVISIBLE);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                aListener.ValChanged(isChecked, ncb.Val());
                ncb.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
            }
        });
        return ll;
    }

    /**
     * InitialColor is asked for the colour to show at first and again each time the picker opens.
     */
    public interface ZXColorChangedListener {
        void ColorChanged(boolean aChecked, int aColor);
        int InitialColor();
    }

    /**
     * Row of caption, checkbox, hex colour text and a colour swatch button; while checked,
     * clicking the row or the swatch opens a colour picker.
     */
    public static LinearLayout CreateCaptionCheckBoxColor(final Context aCtx, boolean aIsListItem, String aCaptionStr, boolean aCBVisible, boolean aCBChecked, final ZXColorChangedListener aListener) {
        if (!aCBVisible)
            aCBChecked = true;
        LinearLayout ll = CreateCaptionCheckBox(aCtx, aIsListItem, aCaptionStr, 1, "", null, aCBVisible);
        final CheckBox cb = (CheckBox) ll.getChildAt(1);
        final TextView tv = CreateTextView(aCtx, "");
        tv.setGravity(Gravity.RIGHT);
        AddView(ll, tv, true, false, 2, Gravity.CENTER_VERTICAL);
        // Swatch width is a quarter of the reported DPI, about a quarter inch: DPI 320 gives 80
        // px, with a fixed 3 px margin on each side.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ZXApp.System().DPI()/4, LinearLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        params.leftMargin = params.topMargin = params.rightMargin = params.bottomMargin = 3;
        final ImageButton btn = new ImageButton(aCtx);
        ll.addView(btn, params);
        cb.setChecked(aCBChecked);
        btn.setVisibility(aCBChecked ? View.VISIBLE : View.INVISIBLE);
        tv.setVisibility(aCBChecked ? View.VISIBLE : View.INVISIBLE);
        // Shows only the low 24 bits as six lowercase hex digits, dropping alpha: 0xFF3366CC is
        // shown as "3366cc".
        tv.setText(String.format("%06x", aListener.InitialColor() & 0x00FFFFFF));
        btn.setBackgroundColor(aListener.InitialColor());
        // Shared by the row and the swatch. It does nothing while the swatch is hidden, that is
        // while unchecked; otherwise each colour picked updates the listener, the hex text and the
        // swatch together.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (btn.getVisibility() == View.VISIBLE)
                    ZXDialogHelper.ShowDialog(new ZXColorPickerDlg(aCtx, new ZXColorPickerListener() {
                        public int InitialColor() {
                            return aListener.InitialColor();
                        }

                        public void ColorChanged(int aColor) {
                            aListener.ColorChanged(true, aColor);
                            tv.setText(String.format("%06x", aColor & 0x00FFFFFF));
                            btn.setBackgroundColor(aColor);
                        }
                    }), null);
            }
        };
        ll.setOnClickListener(onClickListener);
        btn.setOnClickListener(onClickListener);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Rebuilds the colour from the displayed hex text, so the text holds the current
                // colour. With six digits parseColor returns an opaque colour, whatever alpha
                // InitialColor had.
                aListener.ColorChanged(isChecked, Color.parseColor("#" + (String) tv.getText()));
                btn.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
                tv.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
            }
        });
        return ll;
    }
}
