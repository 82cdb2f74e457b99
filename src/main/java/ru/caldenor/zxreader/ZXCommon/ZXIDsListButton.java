/*
 * A button that edits a list of named on/off entries. It keeps its own copy of the list and shows
 * the names of the entries that are on. A click opens a checkbox dialog whose boxes switch the
 * entries directly. On dismiss the text is refreshed and the listener gets the list.
 * Content(Data[]) must be called before the button is clicked or the text is built, because
 * iContent starts as null.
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

public class ZXIDsListButton extends Button
{
    /**
     * An inner, non-static class, so new entries can only be created from a ZXIDsListButton
     * instance, as _CloneData does.
     */
    public class Data
    {
        public int ID;
        public String Name;
        public boolean On;
    }

    public interface ZXIIDsListButtonListener
    {
        void Changed(Data[] aContent);
    }

    private ZXIIDsListButtonListener iIDsListener;
    private Data[] iContent;

    public ZXIDsListButton(ZXIIDsListButtonListener aListener)
    {
        super(ZXApp.Context);

        iIDsListener = aListener;

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZXApp.Show(new ZXViewIView(new ZXIDsListDlg(), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        _UpdateButton();
                        // Passes the internal array itself, not a copy, unlike Content().
                        iIDsListener.Changed(iContent);
                    }
                }), ZXApp.ShowView2_ByContent);
            }
        });
    }

    public Data[] Content()
    {
        // Returns copies, so callers cannot change the button's state through the result.
        return _CloneData(iContent);
    }

    public void Content(Data[] aContent)
    {
        // Stores copies, so later changes to the caller's array do not affect the button.
        iContent = _CloneData(aContent);
        _UpdateButton();
    }

    /**
     * Copies each entry field by field. aSrc and every element must be non-null.
     */
    private Data[] _CloneData(Data[] aSrc)
    {
        Data[] ret = new Data[aSrc.length];
        for (int i = 0; i < aSrc.length; ++i)
        {
            Data d = new Data();
            d.ID = aSrc[i].ID;
            d.Name = aSrc[i].Name;
            d.On = aSrc[i].On;
            ret[i] = d;
        }
        return ret;
    }

    private void _UpdateButton()
    {
        String txt = "";
        String delim = "\n";
        for (Data d : iContent)
        {
            if (d.On)
            {
                // Entries that are off are skipped. Names are joined with newlines.
                txt += d.Name + delim;
            }
        }
        // With no entry on, the localized "none" string is shown.
        if (txt.length() == 0)
            txt = ZXApp.Strings().Get(R.string.none);
        else
            txt = txt.substring(0, txt.length() - delim.length());
        setText(txt);
    }


    private class ZXIDsListDlg extends LinearLayout
    {
        public ZXIDsListDlg()
        {
            super(ZXApp.Context);

            setOrientation(LinearLayout.VERTICAL);
            ScrollView sv = new ScrollView(ZXApp.Context);
            ZXViewUtils.AddView(this, sv, true, true, -1, Gravity.CENTER);
            LinearLayout ll = ZXViewUtils.CreateLinearLayout(ZXApp.Context, false, true);
            sv.addView(ll);

            // One row per entry, in list order.
            for (Data d : iContent)
            {
                _Add(ll,d);
            }
            ZXApp.InterfaceSettingsApplier().Apply(sv);
        }

        private void _Add(LinearLayout aParentLL, final Data aData)
        {
            ZXIInterfaceConfigApplier.ZXListItemBase ll = new ZXIInterfaceConfigApplier.ZXListItemBase(false);
            final CheckBox cb = ZXViewUtils.CreateCheckBox(getContext(), aData.Name, new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Writes straight into the entry stored in iContent, so the change holds even
                    // before dismiss.
                    aData.On = isChecked;
                }
            });
            ZXViewUtils.AddView(ll, cb, true, false, -1, Gravity.CENTER);
            ZXViewUtils.AddView(aParentLL, ll, true, false, -1, Gravity.CENTER);
            LayoutParams params = (LayoutParams)cb.getLayoutParams();
            // The side margins are a tenth of the DPI. For example, 320 DPI gives 32 pixels.
            params.leftMargin = ZXApp.System().DPI() / 10;
            params.rightMargin = ZXApp.System().DPI() / 10;
            cb.setLayoutParams(params);
            // Runs after the listener is attached, so any callback only writes the same value
            // back.
            cb.setChecked(aData.On);
        }
    }
}
