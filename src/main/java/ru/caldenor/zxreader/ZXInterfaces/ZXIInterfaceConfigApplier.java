/*
 * Declares how interface configuration is applied to Android views. Apply takes a view and an
 * aRecursively flag; its longest overload also names a ZXIConfigProvider and a path. Optional
 * nested interfaces let a view pin single properties, and five LinearLayout base classes serve as
 * distinct view types.
 */
package ru.caldenor.zxreader.ZXInterfaces;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import ru.caldenor.zxreader.ZXReader2.ZXApp;

public interface ZXIInterfaceConfigApplier
{
	public void Apply(View aView, boolean aRecursively);
	public void Apply(View aView);
	public void Apply(ZXIConfigProvider aConfig, String aPath, View aView, boolean aRecursively);

	/**
	 * Each Fixing interface pairs a query with a setter for one property. The font-size queries
	 * return a boxed Byte, so null is a possible value; the background, bold and italic queries
	 * return a plain boolean.
	 */
	public interface ZXIInterfaceConfigApplierBackgroundDrawableFixing
	{
		public boolean FixBackgroundDrawable();
		public void FixBackgroundDrawable(Drawable aBackgroundDrawable);
	}

	public interface ZXIInterfaceConfigApplierFontSizeAbsFixing
	{
		public Byte FixFontSizeAbs();
		public void FixFontSizeAbs(byte aFontSizeAbs);
	}

	public interface ZXIInterfaceConfigApplierFontSizePercentFixing
	{
		public Byte FixFontSizePercent();
		public void FixFontSizePercent(byte aFontSizePercent);
	}

	public interface ZXIInterfaceConfigApplierBoldFixing
	{
		public boolean IsFixBold();
		public void FixBold();
	}

	public interface ZXIInterfaceConfigApplierItalicFixing
	{
		public boolean IsFixItalic();
		public void FixItalic();
	}

	/**
	 * Every base class builds itself from the shared ZXApp.Context, so that context must be set
	 * before any of them is constructed. The boolean picks vertical or horizontal orientation. The
	 * five classes differ only by type, which lets code tell a title bar, list item, dockable
	 * panel or spinner state apart.
	 */
	class ZXWindowTitleBarBase extends LinearLayout
	{
		public ZXWindowTitleBarBase(boolean aVertical)
		{
			super(ZXApp.Context);
			setOrientation(aVertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		}
	}

	class ZXListItemBase extends LinearLayout
	{
		public ZXListItemBase(boolean aVertical)
		{
			super(ZXApp.Context);
			setOrientation(aVertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		}
	}

	class ZXDockablePanelBase extends LinearLayout
	{
		public ZXDockablePanelBase(boolean aVertical)
		{
			super(ZXApp.Context);
			setOrientation(aVertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		}
	}

	class ZXSpinnerCollapsedBase extends LinearLayout
	{
		public ZXSpinnerCollapsedBase(boolean aVertical)
		{
			super(ZXApp.Context);
			setOrientation(aVertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		}
	}

	class ZXSpinnerExpandedBase extends LinearLayout
	{
		public ZXSpinnerExpandedBase(boolean aVertical)
		{
			super(ZXApp.Context);
			setOrientation(aVertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		}
	}
}
