/*
 * Abstract base that adds nothing to the dockable panel view.
 */
package CaldeNor.ZXReader.ZXMultiModeViewBase;

import CaldeNor.ZXReader.ZXCommon.ZXDockablePanelView;

public abstract class ZXMultiModeViewBase extends ZXDockablePanelView
	{
	}
