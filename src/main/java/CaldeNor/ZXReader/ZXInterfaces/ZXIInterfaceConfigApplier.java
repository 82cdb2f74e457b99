/*
 * Applies interface config to Android views: the Apply overloads take a view, optionally a
 * background flag, or an explicit config provider with a config name base. The nested LinearLayout
 * subclasses give panels, title bars, list items and spinners distinct types, and the Fixing
 * interfaces let a view expose font size, bold, italic or background values.
 */
package CaldeNor.ZXReader.ZXInterfaces;

import CaldeNor.ZXReader.ZXReader2.ZXApp;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

public interface ZXIInterfaceConfigApplier {
    /**
     * Each base class here has the same body: it is built on ZXApp.Context, so that context must
     * be set first, and aVertical true gives VERTICAL orientation, false HORIZONTAL.
     */
    class ZXDockablePanelBase extends LinearLayout {
        public ZXDockablePanelBase(boolean aVertical) {
            super(ZXApp.Context);
            setOrientation(aVertical ? VERTICAL : HORIZONTAL);
        }
    }

    class ZXWindowTitleBarBase extends LinearLayout {
        public ZXWindowTitleBarBase(boolean aVertical) {
            super(ZXApp.Context);
            setOrientation(aVertical ? VERTICAL : HORIZONTAL);
        }
    }

    class ZXListItemBase extends LinearLayout {
        public ZXListItemBase(boolean aVertical) {
            super(ZXApp.Context);
            setOrientation(aVertical ? VERTICAL : HORIZONTAL);
        }
    }

    class ZXSpinnerCollapsedBase extends LinearLayout {
        public ZXSpinnerCollapsedBase(boolean aVertical) {
            super(ZXApp.Context);
            setOrientation(aVertical ? VERTICAL : HORIZONTAL);
        }
    }

    class ZXSpinnerExpandedBase extends LinearLayout {
        public ZXSpinnerExpandedBase(boolean aVertical) {
            super(ZXApp.Context);
            setOrientation(aVertical ? VERTICAL : HORIZONTAL);
        }
    }

    void Apply(View aView);
    void Apply(View aView, boolean aDrawBackground);
    void Apply(ZXIConfigProvider aConfigProvider, String aCfgNameBase, View aView, boolean aDrawBackground);

    interface ZXIInterfaceConfigApplierFontSizePercentFixing {
        /**
         * Returns a boxed Byte, so the value can be null, unlike the setter's primitive byte.
         */
        Byte FixFontSizePercent();
        void FixFontSizePercent(byte aPercent);
    }

    interface ZXIInterfaceConfigApplierFontSizeAbsFixing {
        Byte FixFontSizeAbs();
        void FixFontSizeAbs(byte aAbs);
    }

    interface ZXIInterfaceConfigApplierBoldFixing {
        boolean IsFixBold();
        void FixBold();
    }

    interface ZXIInterfaceConfigApplierItalicFixing {
        boolean IsFixItalic();
        void FixItalic();
    }

    interface ZXIInterfaceConfigApplierBackgroundDrawableFixing {
        boolean FixBackgroundDrawable();
        void FixBackgroundDrawable(Drawable aDrawable);
    }
}
