/*
 * Builds the default style settings for one book element style, keyed by config keys, where the
 * style is chosen by a plain number. The constructor calls one helper per setting or group of
 * settings, and each helper stores a config item in Items. Style 0 marks every item that carries
 * an own-value flag as having its own value. Other styles set that flag only on the settings they
 * change from the common defaults. Clone gives an independent copy through a private constructor
 * that skips all the defaults.
 */
package ru.caldenor.zxreader.ZXConfigProvider2;

import java.util.Hashtable;

import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

class ZXBookElementStyleData {
    /**
     * Holds one config item per setting key; entries put later under the same key replace earlier
     * ones.
     */
    public Hashtable<Short, ZXCfgItemBase> Items = new Hashtable<Short, ZXCfgItemBase>();
    public ZXBookElementStyleData(byte aStyle) {
    	// Дефолтовые значения
    	_DefaultAlignment(aStyle);
    	_DefaultHyphen(aStyle);
    	_DefaultBold(aStyle);
    	_DefaultItalic(aStyle);
    	_DefaultUnderline(aStyle);
    	Items.put(ZXIConfigProvider.ZXCfgKey.StyleSup, new ZXCfgHOVBoolItem(false, aStyle == 0));
    	Items.put(ZXIConfigProvider.ZXCfgKey.StyleShadow, new ZXCfgHOVBoolItem(false, aStyle == 0));
    	_DefaultFontSize(aStyle);
    	Items.put(ZXIConfigProvider.ZXCfgKey.StyleFontName, new ZXCfgHOVStringItem("Droid Serif", aStyle == 0));
    	Items.put(ZXIConfigProvider.ZXCfgKey.StyleFontWidth, new ZXCfgHOVIntItem(100, aStyle == 0, 50, 200));
    	Items.put(ZXIConfigProvider.ZXCfgKey.StyleSpaceWidth, new ZXCfgHOVIntItem(100, aStyle == 0, 50, 200));
    	Items.put(ZXIConfigProvider.ZXCfgKey.StyleFontExtraWeight, new ZXCfgHOVIntItem(0, aStyle == 0, 0, 9));
    	_DefaultParapraphOffsets(aStyle);
    	Items.put(ZXIConfigProvider.ZXCfgKey.StyleParagraphBetweenLinesInterval, new ZXCfgHOVIntItem(0, aStyle == 0, -25, 25));
    }
    /**
     * Paragraph offsets are plain short items with no own-value flag, each clamped to 0..70. For
     * example, style 8 ends with left 70, top 8 and bottom 8, while style 3 keeps all four at 0.
     */
    private void _DefaultParapraphOffsets(byte aStyle) {
        short valLeft = 0;
        short valRight = 0;
        short valTop = 0;
        short valBottom = 0;
        short dpi = (short) ZXApp.System().DPI();
        if (aStyle == 1 || aStyle == 2 || aStyle == 9 || aStyle == 8 || aStyle == 11 || aStyle == 6 || aStyle == 5) {
        	valTop = 8; valBottom = valTop;
        }
        if (aStyle == 6) {
        	valLeft = 35;
        }
        if (aStyle == 5) {
        	valLeft = 50;
        }
        if (aStyle == 8) {
        	valLeft = 70;
        }
    	Items.put(ZXIConfigProvider.ZXCfgKey.StyleParagraphLeftOffset, new ZXCfgShortItem(valLeft, (short) 0, (short)70));
    	Items.put(ZXIConfigProvider.ZXCfgKey.StyleParagraphRightOffset,  new ZXCfgShortItem(valRight, (short) 0, (short)70));
    	Items.put(ZXIConfigProvider.ZXCfgKey.StyleParagraphTopOffset,  new ZXCfgShortItem(valTop, (short) 0, (short)70));
    	Items.put(ZXIConfigProvider.ZXCfgKey.StyleParagraphBottomOffset,  new ZXCfgShortItem(valBottom, (short) 0, (short)70));
    }
    /**
     * Only styles 3 and 4 turn underline on, and they also mark it as their own value.
     */
    private void _DefaultUnderline(byte aStyle) {
    	boolean val = false;
    	boolean hov = aStyle == 0;
    	if (aStyle == 3 || aStyle == 4) {
    		val = true;
    		hov = true;
    	}
    	Items.put(ZXIConfigProvider.ZXCfgKey.StyleUnderline, new ZXCfgHOVBoolItem(val, hov));
    }
    private void _DefaultItalic(byte aStyle) {
    	boolean val = false;
    	boolean hov = aStyle == 0;
    	// Styles 9, 8, 11 and 13 force italic on with their own value.
    	if (aStyle == 9 || aStyle == 8 || aStyle == 11 || aStyle == 13) {
    		val = true;
    		hov = true;
    	}
    	Items.put(ZXIConfigProvider.ZXCfgKey.StyleItalic, new ZXCfgHOVBoolItem(val, hov));
    }
    private void _DefaultBold(byte aStyle) {
    	boolean val = false;
    	boolean hov = aStyle == 0;
    	if (aStyle == 1 || aStyle == 2) {
    		val = true;
    		hov = true;
    	}
    	Items.put(ZXIConfigProvider.ZXCfgKey.StyleBold, new ZXCfgHOVBoolItem(val, hov));
    }
    /**
     * Hyphenation defaults to on, and styles 1 and 2 turn it off as their own value.
     */
    private void _DefaultHyphen(byte aStyle) {
    	boolean val = true;
    	boolean hov = aStyle == 0;
    	if (aStyle == 1 || aStyle == 2) {
    		val = false;
    		hov = true;
    	}
    	Items.put(ZXIConfigProvider.ZXCfgKey.StyleHyphen, new ZXCfgHOVBoolItem(val, hov));
    }
    private void _DefaultAlignment(byte aStyle) {
    	// Alignment is a byte item kept in 0..3; the default is 2, styles 1 and 2 use 1, and style
    	// 6 uses 0.
    	byte val = 2;
    	boolean hov = aStyle == 0;
    	if (aStyle == 1 || aStyle == 2) {
    		val = 1;
    		hov = true;
    	}
    	if (aStyle == 6) {
    		val = 0;
    		hov = true;
    	}
    	Items.put(ZXIConfigProvider.ZXCfgKey.StyleAlignment, new ZXCfgHOVByteItem(val, hov, (byte) 0, (byte) 3));
    }
    private void _DefaultFontSize(byte aStyle) {
    	if (ZXApp.System().PortraitScreenSize().Width < 300) {
    	}
    	// Most styles get size 100 in 60..150 without their own value. Styles 0 and 10 use a
    	// separate range with upper bound 55 and start at one and a half times the minimum,
    	// truncated: style 0 gets 6 * 1.5 = 9, and style 10 gets 5 * 1.5 = 7.5, stored as 7.
    	short min = 60;
    	short max = 150;
    	short val = 100;
    	boolean hov = false;
    	if (aStyle == 0 || aStyle == 10) {
    		if (aStyle == 10) {
    			min = 5;
    		} else {
    			min = 6;
    		}
    		max = 55;
    		hov = true;
    		val = (short)(min * 1.5);
    	}
    	if (aStyle == 1) {
    		val = 130;
    		hov = true;
    	}
    	if (aStyle == 2) {
    		val = 110;
    		hov = true;
    	}
    	if (aStyle == 12) {
    		val = 85;
    		hov = true;
    	}
    	Items.put(ZXIConfigProvider.ZXCfgKey.StyleFontSize, new ZXCfgHOVShortItem(val, hov, min, max));
    }
    /**
     * Leaves Items empty, so only Clone uses it and fills the table itself.
     */
    private ZXBookElementStyleData() {
    }
    public ZXBookElementStyleData Clone() {
    	ZXBookElementStyleData ret = new ZXBookElementStyleData();    	
        ret.Items = new Hashtable<Short, ZXCfgItemBase>();
        // Each item is copied with its own Clone, so changing the copy leaves this object's items
        // as they are.
        for (Short key : Items.keySet()) {
        	ret.Items.put(key, Items.get(key).Clone());
        }
        return ret;
    }
}
