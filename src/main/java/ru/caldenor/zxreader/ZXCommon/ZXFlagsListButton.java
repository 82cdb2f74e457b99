/*
 * A button that edits a short bitmask of flags. Its text lists the display names of the flags that
 * are set. A click opens a checkbox dialog with one row per named bit. The checkboxes change
 * iContent directly. On dismiss the text is refreshed and the listener gets the final mask. The
 * listener's DisplayName decides which bits exist: a null name hides a bit.
 */
package ru.caldenor.zxreader.ZXCommon;

import CaldeNor.ZXReader.R;

import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import ru.caldenor.zxreader.CommonClasses.ZXViewIView;
import ru.caldenor.zxreader.ZXInterfaces.ZXIInterfaceConfigApplier;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXViewUtils;

public class ZXFlagsListButton extends Button
{
    public interface ZXIFlagsListButtonListener
    {
        String DisplayName(short aFlag);
        void Changed(short aContent);
    }

    private boolean iCanOffAll;
    /**
     * The bitmask being edited. It is shared by the button text, the dialog checkboxes and the
     * listener.
     */
    private short iContent = 0;
    private ZXIFlagsListButtonListener iMultiListener;

    public ZXFlagsListButton(boolean aCanOffAll, ZXIFlagsListButtonListener aListener)
    {
        super(ZXApp.Context);

        iMultiListener = aListener;
        iCanOffAll = aCanOffAll;

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZXApp.Show(new ZXViewIView(new ZXMultiListDlg(), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        _UpdateButton();
                        iMultiListener.Changed(iContent);
                    }
                }), ZXApp.ShowView2_ByContent);
            }
        });
    }

    public short Content()
    {
        return iContent;
    }

    /**
     * Changing the mask from code refreshes the text but does not call Changed.
     */
    public void Content(short aContent)
    {
        iContent = aContent;

        _UpdateButton();
    }

    private void _UpdateButton()
    {
        String txt = "", delim = "\n";
        // Walks the bits 1, 2, 4 and so on up to 16384. Doubling 16384 in a short gives -32768,
        // which ends the loop, so bit 15 is never used.
        for (short v = 1; v > 0; v *= 2)
        {
            if ((iContent & v) != 0)
            {
                String name = iMultiListener.DisplayName(v);
                // A bit that is set but has a null name is left out of the text.
                if (name != null)
                    txt += name + delim;
            }
        }
        if (txt.length() == 0)
            txt = ZXApp.Strings().Get(R.string.none);
        else
            txt = txt.substring(0, txt.length() - delim.length());
        setText(txt);
    }


    private class ZXMultiListDlg extends LinearLayout
    {
        public ZXMultiListDlg()
        {
            super(ZXApp.Context);

            setOrientation(LinearLayout.VERTICAL);
            ScrollView sv = new ScrollView(ZXApp.Context);
            ZXViewUtils.AddView(this, sv, true, true, -1, Gravity.CENTER);
            LinearLayout ll = ZXViewUtils.CreateLinearLayout(ZXApp.Context, false, true);
            sv.addView(ll);

            // Uses the same 15-bit walk as _UpdateButton. Rows are created only for bits that
            // DisplayName names.
            for (short v=1; v > 0; v *= 2)
            {
                _Add(ll, iMultiListener.DisplayName(v), v);
            }
            ZXApp.InterfaceSettingsApplier().Apply(sv);
        }

        private void _Add(LinearLayout aParentLL, String aName, final short aVal)
        {
            if (aName != null)
            {
                ZXIInterfaceConfigApplier.ZXListItemBase ll = new ZXIInterfaceConfigApplier.ZXListItemBase(false);
                final CheckBox cb = ZXViewUtils.CreateCheckBox(getContext(), aName, new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Works on a copy first, so a change that is refused never reaches
                        // iContent.
                        short content = iContent;
                        if (isChecked)
                            content |= aVal;
                        else
                            content &= (~aVal);
                        // Clearing the last flag is refused when iCanOffAll is false. Re-checking
                        // the box calls this listener again with true, which sets the same bit
                        // back, so iContent stays unchanged.
                        if ((content == 0) && !iCanOffAll)
                            buttonView.setChecked(true);
                        else
                            iContent = content;
                    }
                });
                ZXViewUtils.AddView(ll, cb, true, false, -1, Gravity.CENTER);
                ZXViewUtils.AddView(aParentLL, ll, true, false, -1, Gravity.CENTER);
                LayoutParams params = (LayoutParams)cb.getLayoutParams();
                // The side margins are a tenth of the DPI. For example, 320 DPI gives 32 pixels.
                params.leftMargin = ZXApp.System().DPI() / 10;
                params.rightMargin = ZXApp.System().DPI() / 10;
                cb.setLayoutParams(params);
                // Runs after the listener is attached. Checking a bit that is already set only ORs
                // the same bit again.
                cb.setChecked((iContent & aVal) != 0);
            }
        }
    }
}
