/*
 * Abstract dockable panel base that declares no members of its own.
 */
package ru.caldenor.zxreader.ZXMultiModeViewBase;

import ru.caldenor.zxreader.ZXCommon.ZXDockablePanelView;

public abstract class ZXMultiModeViewBase extends ZXDockablePanelView
{
}
