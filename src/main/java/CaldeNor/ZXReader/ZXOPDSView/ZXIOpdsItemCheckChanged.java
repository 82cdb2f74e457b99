/*
 * Callback reporting a new checked state and its catalog item.
 */
package CaldeNor.ZXReader.ZXOPDSView;

interface ZXIOpdsItemCheckChanged
	{
	public void Changed(boolean aIsChecked, ZXOPDSItemData aData);
	}
