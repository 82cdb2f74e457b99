package ru.caldenor.zxreader.ZXConfigProvider2;
import java.util.ArrayList;
import java.util.Hashtable;

import ru.caldenor.zxreader.ZXCommon.ZXBool;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXUtils;

/**
 * Configuration held in two layers: global items in iItems, and named light profiles and styles.
 * Getters without a profile name read the current light profile. Setters take a profile name and
 * report a key to the listener only when the item's Val(...) call returns true.
 */
public class ZXConfigProvider2 implements ZXIConfigProvider {
	private ZXLightProfile iCurrentLightProfile;
	private ZXStyleData iCurrentStyle;
	private boolean iDelayChangeNotification;
	private ZXIConfigProvider.ZXIConfigProviderListener iListener;
	private boolean iProfilesListChanged;
	private boolean iStylesListChanged;
	/**
	 * Keys queued while notifications are delayed, in arrival order; a key set twice appears
	 * twice.
	 */
	private ArrayList<Short> iDelayedChangeNotification = new ArrayList<Short>();
	private Hashtable<String, ZXLightProfile> iProfiles;
	private Hashtable<String, ZXStyleData> iAllStyles;
	private Hashtable<Short, ZXCfgItemBase> iItems;

	@Override
	public int StyleColor(byte[] aStyles) {
		int styleNum;
		int stylesNum;
		ZXCfgHOVIntItem styleColor;
		int ret = 0;
		stylesNum = (aStyles == null) ? 0 : aStyles.length; 
			// the first style with its own colour wins; the last pass falls back to style 0
			for (styleNum = 0; styleNum <= stylesNum; styleNum ++) {
				if (styleNum < stylesNum)
					styleColor = (ZXCfgHOVIntItem)iCurrentLightProfile.Items.get((short)(ZXIConfigProvider.ZXCfgKey.LightProfileStyleColorsBegin+aStyles[styleNum]));
				else
					styleColor = (ZXCfgHOVIntItem)iCurrentLightProfile.Items.get((short)(ZXIConfigProvider.ZXCfgKey.LightProfileStyleColorsBegin+0));
				if (styleColor.HasOwnVal()) {
					ret = styleColor.Val();
					break;
				}
			}
		return ret;
	}
	
	@Override
	public int StyleColor(String aLightProfileName, byte aStyle, ZXBool aOutHasOwnVal) {
		// aLightProfileName must be a key of iProfiles. Otherwise Hashtable.get returns null and
		// the call throws NullPointerException. The same holds for every getter and setter that
		// takes a profile name.
		ZXCfgHOVIntItem vStyleColor = (ZXCfgHOVIntItem)iProfiles.get(aLightProfileName).Items.get((short)(ZXIConfigProvider.ZXCfgKey.LightProfileStyleColorsBegin+aStyle));
		if (aOutHasOwnVal != null)
			aOutHasOwnVal.Val = vStyleColor.HasOwnVal();
		return vStyleColor.Val();
	}

	@Override
	public void StyleColor(String aLightProfileName, byte aStyle, int aVal, boolean aHasOwnVal) {
		ZXCfgHOVIntItem vStyleColor = (ZXCfgHOVIntItem)iProfiles.get(aLightProfileName).Items.get((short)(ZXIConfigProvider.ZXCfgKey.LightProfileStyleColorsBegin+aStyle));
		if (vStyleColor.Val(aVal,aHasOwnVal))
			_Changed((short)(ZXIConfigProvider.ZXCfgKey.LightProfileStyleColorsBegin+aStyle));
	}

	@Override
	public int InterfaceTextColor() {
		return (Integer)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceTextColor).Val();
	}

	@Override
	public int InterfaceTextColor(String aLightProfileName) {
		return (Integer)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceTextColor).Val();
	}

	@Override
	public void InterfaceTextColor(String aLightProfileName, int aVal) {
		if (iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceTextColor).Val(Integer.valueOf(aVal)))
			_Changed(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceTextColor);
	}

	@Override
	public int InterfaceBackgroundColor() {
		return (Integer)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceBackgroundColor).Val();
	}

	@Override
	public int InterfaceBackgroundColor(String aLightProfileName) {
		return (Integer)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceBackgroundColor).Val();
	}

	@Override
	public void InterfaceBackgroundColor(String aLightProfileName, int aVal) {
		if (iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceBackgroundColor).Val(Integer.valueOf(aVal)))
			_Changed(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceBackgroundColor);
	}

	@Override
	public int InterfaceTitleTextColor() {
		return (Integer)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceTitleTextColor).Val();
	}

	@Override
	public int InterfaceTitleTextColor(String aLightProfileName) {
		return (Integer)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceTitleTextColor).Val();
	}

	@Override
	public void InterfaceTitleTextColor(String aLightProfileName, int aVal) {
		if (iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceTitleTextColor).Val(Integer.valueOf(aVal)))
			_Changed(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceTitleTextColor);
	}

	@Override
	public int InterfaceTitleBackgroundColor() {
		return (Integer)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceTitleBackgroundColor).Val();
	}

	@Override
	public int InterfaceTitleBackgroundColor(String aLightProfileName) {
		return (Integer)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceTitleBackgroundColor).Val();
	}

	@Override
	public void InterfaceTitleBackgroundColor(String aLightProfileName, int aVal) {
		if (iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceTitleBackgroundColor).Val(Integer.valueOf(aVal)))
			_Changed(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceTitleBackgroundColor);
	}

	@Override
	public int InterfaceDockablePanelTextColor() {
		return (Integer)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceDockablePanelTextColor).Val();
	}

	@Override
	public int InterfaceDockablePanelTextColor(String aLightProfileName) {
		return (Integer)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceDockablePanelTextColor).Val();
	}

	@Override
	public void InterfaceDockablePanelTextColor(String aLightProfileName, int aVal) {
		if (iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceDockablePanelTextColor).Val(Integer.valueOf(aVal)))
			_Changed(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceDockablePanelTextColor);
	}

	@Override
	public int InterfaceDockablePanelBackgroundColor() {
		return (Integer)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceDockablePanelBackgroundColor).Val();
	}

	@Override
	public int InterfaceDockablePanelBackgroundColor(String aLightProfileName) {
		return (Integer)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceDockablePanelBackgroundColor).Val();
	}

	@Override
	public void InterfaceDockablePanelBackgroundColor(String aLightProfileName, int aVal) {
		if (iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceDockablePanelBackgroundColor).Val(Integer.valueOf(aVal)))
			_Changed(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceDockablePanelBackgroundColor);
	}

	@Override
	public int Brightness(ZXBool aOutHasOwnVal) {
		ZXCfgHOVIntItem vBrightness = (ZXCfgHOVIntItem)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileBrightness);
		if (aOutHasOwnVal != null)
			aOutHasOwnVal.Val = vBrightness.HasOwnVal();
		return vBrightness.Val();
	}

	@Override
	public int Brightness(String aLightProfileName, ZXBool aOutHasOwnVal) {
		ZXCfgHOVIntItem vBrightness = (ZXCfgHOVIntItem)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileBrightness);
		if (aOutHasOwnVal != null)
			aOutHasOwnVal.Val = vBrightness.HasOwnVal();
		return vBrightness.Val();
	}
	
	@Override
	public void Brightness(String aLightProfileName, int aVal, boolean aHasOwnVal) {
		ZXCfgHOVIntItem vBrightness = (ZXCfgHOVIntItem)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileBrightness);
		// The brightness check runs only when the value actually changed, and after the change has
		// been reported.
		if (vBrightness.Val(aVal,aHasOwnVal)) {
			_Changed(ZXIConfigProvider.ZXCfgKey.LightProfileBrightness);
			_CheckBrightness();
		}
	}

	@Override
	public String OpdsProxy(ZXBool aOutHasOwnVal) {
		// The proxy is a global item, not part of any light profile.
		ZXCfgHOVStringItem vProxy = (ZXCfgHOVStringItem)iItems.get(ZXIConfigProvider.ZXCfgKey.OPDSProxy);
		if (aOutHasOwnVal != null)
			aOutHasOwnVal.Val = vProxy.HasOwnVal();
		return vProxy.Val();
	}

	@Override
	public void OpdsProxy(String aVal, boolean aHasOwnVal) {
		ZXCfgHOVStringItem vProxy = (ZXCfgHOVStringItem)iItems.get(ZXIConfigProvider.ZXCfgKey.OPDSProxy);
		if (vProxy.Val(aVal,aHasOwnVal))
			_Changed(ZXIConfigProvider.ZXCfgKey.OPDSProxy);
	}
	
	@Override
	public boolean BookBackgroundImageRotate() {
		return (Boolean)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundImageRotate).Val();
	}

	@Override
	public boolean BookBackgroundImageRotate(String aLightProfileName) {
		return (Boolean)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundImageRotate).Val();
	}

	@Override
	public void BookBackgroundImageRotate(String aLightProfileName, boolean aVal) {
		if (iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundImageRotate).Val(Boolean.valueOf(aVal)))
			_Changed(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundImageRotate);
	}

	@Override
	public boolean BookBackgroundImageStretch() {
		return (Boolean)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundImageStretch).Val();
	}

	@Override
	public boolean BookBackgroundImageStretch(String aLightProfileName) {
		return (Boolean)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundImageStretch).Val();
	}

	@Override
	public void BookBackgroundImageStretch(String aLightProfileName, boolean aVal) {
		if (iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundImageStretch).Val(Boolean.valueOf(aVal)))
			_Changed(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundImageStretch);
	}

	@Override
	public boolean BookBackgroundImageDuplicate() {
		return (Boolean)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileDuplicateBackgroundImage).Val();
	}

	@Override
	public boolean BookBackgroundImageDuplicate(String aLightProfileName) {
		return (Boolean)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileDuplicateBackgroundImage).Val();
	}

	@Override
	public void BookBackgroundImageDuplicate(String aLightProfileName, boolean aVal) {
		if (iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileDuplicateBackgroundImage).Val(Boolean.valueOf(aVal)))
			_Changed(ZXIConfigProvider.ZXCfgKey.LightProfileDuplicateBackgroundImage);
	}
	
	@Override
	public String BookBackgroundImage() {
		ZXCfgHOVStringItem vImage = (ZXCfgHOVStringItem)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundImage);
		// The current-profile getter returns null when the profile has no own image. The
		// named-profile overload returns Val() either way and reports the flag separately.
		return vImage.HasOwnVal() ? vImage.Val() : null;
	}

	@Override
	public String BookBackgroundImage(String aLightProfileName, ZXBool aOutHasOwnVal) {
		ZXCfgHOVStringItem vImage = (ZXCfgHOVStringItem)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundImage);
		if (aOutHasOwnVal != null)
			aOutHasOwnVal.Val = vImage.HasOwnVal();
		return vImage.Val();
	}
	
	@Override
	public void BookBackgroundImage(String aLightProfileName, String aVal, boolean aHasOwnVal) {
		ZXCfgHOVStringItem vImage = (ZXCfgHOVStringItem)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundImage);
		if (vImage.Val(aVal,aHasOwnVal))
			_Changed(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundImage);
	}

	@Override
	public String LibraryBackgroundImage() {
		ZXCfgHOVStringItem vImage = (ZXCfgHOVStringItem)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileLibraryBackgroundImage);
		return vImage.HasOwnVal() ? vImage.Val() : null;
	}

	@Override
	public String LibraryBackgroundImage(String aLightProfileName, ZXBool aOutHasOwnVal) {
		ZXCfgHOVStringItem vImage = (ZXCfgHOVStringItem)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileLibraryBackgroundImage);
		if (aOutHasOwnVal != null)
			aOutHasOwnVal.Val = vImage.HasOwnVal();
		return vImage.Val();
	}
	
	@Override
	public void LibraryBackgroundImage(String aLightProfileName, String aVal, boolean aHasOwnVal) {
		ZXCfgHOVStringItem vImage = (ZXCfgHOVStringItem)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileLibraryBackgroundImage);
		if (vImage.Val(aVal,aHasOwnVal))
			_Changed(ZXIConfigProvider.ZXCfgKey.LightProfileLibraryBackgroundImage);
	}

	@Override
	public String LibraryShelfBackgroundImage() {
		ZXCfgHOVStringItem vImage = (ZXCfgHOVStringItem)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileLibraryItemBackgroundImage);
		return vImage.HasOwnVal() ? vImage.Val() : null;
	}

	@Override
	public String LibraryShelfBackgroundImage(String aLightProfileName, ZXBool aOutHasOwnVal) {
		ZXCfgHOVStringItem vImage = (ZXCfgHOVStringItem)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileLibraryItemBackgroundImage);
		if (aOutHasOwnVal != null)
			aOutHasOwnVal.Val = vImage.HasOwnVal();
		return vImage.Val();
	}
	
	@Override
	public void LibraryShelfBackgroundImage(String aLightProfileName, String aVal, boolean aHasOwnVal) {
		ZXCfgHOVStringItem vImage = (ZXCfgHOVStringItem)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileLibraryItemBackgroundImage);
		if (vImage.Val(aVal,aHasOwnVal))
			_Changed(ZXIConfigProvider.ZXCfgKey.LightProfileLibraryItemBackgroundImage);
	}

	@Override
	public ArrayList<String> StyleNames() {
		ArrayList<String> vRet;
		// Returns a sorted copy of the keys; changing it does not touch iAllStyles.
		vRet = new ArrayList<String>(iAllStyles.keySet());
		ZXUtils.Sort(vRet);
		return vRet;
	}
	
	@Override
	public void StyleName(String aOldName, String aNewName) {
		// aOldName must name an existing style. Renaming onto a name already in use replaces that
		// style in the map, and a null aNewName makes Hashtable.put throw.
		ZXStyleData vStyle = iAllStyles.get(aOldName);
		vStyle.Name.Val(aNewName);
		iAllStyles.remove(aOldName);
		iAllStyles.put(aNewName, vStyle);
		// The map already holds aNewName when the current style is switched to it.
		if (CurrentStyleName().equals(aOldName)) {
			CurrentStyleName(aNewName);
		}
		_Changed(ZXIConfigProvider.ZXCfgKey.StyleList);
		
		// Profiles that refer to the style by name are repointed after the list change is
		// reported, so each one reports its own change.
		for (String vLightProfileName : LightProfileNames()) {
			if (LightProfileStyleName(vLightProfileName).equals(aOldName)) {
				LightProfileStyleName(vLightProfileName, aNewName);
			}
		}
	}

	@Override
	public void AddStyle(String aName) {
		ZXStyleData vStyle;
		// The new style copies the current style, not a default one. An existing style with this
		// name is replaced.
		vStyle = iCurrentStyle.Clone();
		vStyle.Name.Val(aName);
		iAllStyles.put(aName, vStyle);
		_Changed(ZXIConfigProvider.ZXCfgKey.StyleList);
	}

	@Override
	public void DelStyle(String aName) {
		ZXStyleData vStyle = iAllStyles.get(aName);
		iAllStyles.remove(aName);
		// Another style is picked in Hashtable enumeration order, which is unspecified. Deleting
		// the last style makes nextElement throw NoSuchElementException.
		if (iCurrentStyle == vStyle)
			CurrentStyleName((String)iAllStyles.keys().nextElement());
		// Runs after the removal, so the check sees the style as gone.
		_CheckLightProfileStyle();
		_Changed(ZXIConfigProvider.ZXCfgKey.StyleList);
	}

	@Override
	public ArrayList<String> LightProfileNames() {
		ArrayList<String> vRet;
		vRet = new ArrayList<String>(iProfiles.keySet());
		ZXUtils.Sort(vRet);
		return vRet;
	}
	
	@Override
	public void LightProfileName(String aOldName, String aNewName) {
		// aOldName must name an existing profile. The name stored inside the profile and its key
		// in iProfiles are kept equal.
		ZXLightProfile vLightProfile = iProfiles.get(aOldName);
		vLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileName).Val(aNewName);
		iProfiles.remove(aOldName);
		iProfiles.put(aNewName, vLightProfile);
		if (CurrentLightProfileName().equals(aOldName)) {
			CurrentLightProfileName(aNewName);
		}
		_Changed(ZXIConfigProvider.ZXCfgKey.LightProfileList);
	}

	@Override
	public void AddLightProfile(String aName) {
		// The new profile copies the current profile. An existing profile with this name is
		// replaced.
		ZXLightProfile vLightProfile = iCurrentLightProfile.Clone();
		vLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileName).Val(aName);
		iProfiles.put(aName, vLightProfile);
		_Changed(ZXIConfigProvider.ZXCfgKey.LightProfileList);
	}

	@Override
	public void DelLightProfile(String aName) {
		ZXLightProfile vLightProfile = iProfiles.get(aName);
		iProfiles.remove(aName);
		// The replacement profile is whichever key the Hashtable enumerates first. Deleting the
		// last profile makes nextElement throw NoSuchElementException.
		if (iCurrentLightProfile == vLightProfile)
			CurrentLightProfileName((String)iProfiles.keys().nextElement());
		_Changed(ZXIConfigProvider.ZXCfgKey.LightProfileList);
	}

	/**
	 * Switching the delay on or off discards every queued key. Setting the mode it already has
	 * keeps them.
	 */
	@Override
	public void DelayChangeNotification(boolean aOn) {
		if (iDelayChangeNotification != aOn) {
			iDelayedChangeNotification.clear();
		}
		iDelayChangeNotification = aOn;
	}

	@Override
	public void SendDelayedChangeNotification(boolean aStopDelaying) {
		if (iDelayedChangeNotification.size() != 0 && iListener!=null) {
			if (ZXUtils.IsUIThread()) {
				// The listener gets a copy, so the clear just below cannot empty the list it
				// holds.
				iListener.Changed(new ArrayList<Short>(iDelayedChangeNotification));
			}
			// Off the UI thread the queue is still cleared, dropping the keys unsent.
			iDelayedChangeNotification.clear();
		}
		// With no listener the queue is kept, but it is still discarded if this call switches the
		// delay mode.
		DelayChangeNotification(!aStopDelaying);
	}

	@Override
	public void ClearDelayedNotifications() {
		// Leaves delaying off whatever the mode was before.
		iDelayedChangeNotification.clear();
		DelayChangeNotification(false);
	}

	/**
	 * The list flags are set even while notifications are delayed, so list changes are recorded
	 * whether or not the listener hears of them.
	 */
	private void _Changed(Short aKey) {
		if (aKey == ZXIConfigProvider.ZXCfgKey.LightProfileList)
			iProfilesListChanged = true;
		if (aKey == ZXIConfigProvider.ZXCfgKey.StyleList)
			iStylesListChanged = true;
		if (iDelayChangeNotification) {
			iDelayedChangeNotification.add(aKey);
		} else if (iListener != null) {
			// Off the UI thread the listener is not called and the key is not queued, so that
			// notification is lost.
			if (ZXUtils.IsUIThread()) {
				ArrayList<Short> changes = null;
				// A null key reaches the listener as a null list, not an empty one.
				if (aKey != null) {
					changes = new ArrayList<Short>(1);
					changes.add(aKey);
				}
				iListener.Changed(changes);
			}
		}
	}

	@Override
	public ZXIConfigProviderListener Listener() {
		return iListener;
	}

	@Override
	public void Listener(ZXIConfigProviderListener aListener) {
		iListener = aListener;
	}

}
