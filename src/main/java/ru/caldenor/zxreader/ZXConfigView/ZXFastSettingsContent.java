/*
 * Adapts one fast-settings config entry to the reorderable list: the name comes from the localized
 * string table and the on flag is read and written straight on the wrapped entry.
 */
package ru.caldenor.zxreader.ZXConfigView;

import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXReorderableListView;

class ZXFastSettingsContent implements ZXReorderableListView.ZXReorderableListViewBaseItemData
{
	public ZXIConfigProvider.ZXCfgReorderableListItemData Data;
	
	public ZXFastSettingsContent(ZXIConfigProvider.ZXCfgReorderableListItemData aData)
	{
		Data = aData;
	}

	@Override
	public String Name()
	{
		// Data.ID indexes the Names table of string resource IDs, which is then localized.
		return ZXApp.Strings().Get(ZXIConfigProvider.ZXFastSettingsItem.Names[Data.ID]);
	}

	@Override
	public boolean On()
	{
		return Data.On;
	}

	@Override
	public void On(boolean aOn)
	{
		// Writes into the shared config entry object, not a copy.
		Data.On = aOn;
	}
}
