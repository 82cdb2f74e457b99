/*
 * Supplies the reader's settings: colors, brightness, background images and flags for each light
 * profile, a proxy setting held outside the profiles, and the lists of named styles and light
 * profiles. Getters without a profile name read from iCurrentLightProfile, while getters and
 * setters that take a name look the profile up in iProfiles. Each setter writes into the item for
 * its key and passes that key to _Changed only when the item's setter returns true. Style and
 * profile add, rename and delete keep the current selection pointing at a table entry. Change keys
 * can be held in iDelayedChangeNotification and handed to iListener in one batch by
 * SendDelayedChangeNotification.
 */
package CaldeNor.ZXReader.ZXConfigProvider2;

import CaldeNor.ZXReader.ZXCommon.ZXBool;
import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider;
import CaldeNor.ZXReader.ZXUtils;
import java.util.ArrayList;
import java.util.Hashtable;

public class ZXConfigProvider2 implements ZXIConfigProvider
{
    /**
     * Profile read by the getters that take no profile name. DelLightProfile detects deletion of
     * it by reference equality with the removed entry, so a copy of an entry would not be
     * recognised.
     */
    private ZXLightProfile iCurrentLightProfile;
    /**
     * Style used as the template in AddStyle and compared by reference in DelStyle.
     */
    private ZXStyleData iCurrentStyle;
    /**
     * Toggled only through DelayChangeNotification, which empties the pending list whenever this
     * flag actually changes.
     */
    private boolean iDelayChangeNotification;

    private ZXIConfigProvider.ZXIConfigProviderListener iListener;
    /**
     * Created together with the object, so size and clear work before any key has been queued.
     */
    private ArrayList<Short> iDelayedChangeNotification = new ArrayList<Short>();

    /**
     * Profiles keyed by name. The same name is also stored in each profile's LightProfileName
     * item, and LightProfileName(old, new) updates both.
     */
    private Hashtable<String,ZXLightProfile> iProfiles;
    /**
     * Styles keyed by name, with the name also held in each style's Name item.
     */
    private Hashtable<String,ZXStyleData> iAllStyles;
    /**
     * Settings not tied to a light profile, keyed by config key, such as OPDSProxy.
     */
    private Hashtable<Short,ZXCfgItemBase> iItems;

    @Override
    public int BookSelectionColor()
    {
        // Item Val returns an Object that is cast and unboxed. A key absent from the profile makes
        // get return null, so the Val call throws NullPointerException.
        return (Integer)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileSelectionColor).Val();
    }

    @Override
    public int BookSelectionColor(String aLightProfileName)
    {
        // An unknown profile name makes iProfiles.get return null and the call fails. A null name
        // throws in Hashtable.get itself.
        return (Integer)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileSelectionColor).Val();
    }

    @Override
    public void BookSelectionColor(String aLightProfileName, int aVal)
    {
        // The same key is reported whichever profile was edited, including one that is not
        // current. A false result from the item setter sends nothing.
        if (iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileSelectionColor).Val(aVal))
            _Changed(ZXIConfigProvider.ZXCfgKey.LightProfileSelectionColor);
    }

    @Override
    public int TextHilightColor()
    {
        return (Integer)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileTextHilightColor).Val();
    }

    @Override
    public int TextHilightColor(String aLightProfileName)
    {
        return (Integer)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileTextHilightColor).Val();
    }

    @Override
    public void TextHilightColor(String aLightProfileName, int aVal)
    {
        if (iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileTextHilightColor).Val(aVal))
            _Changed(ZXIConfigProvider.ZXCfgKey.LightProfileTextHilightColor);
    }

    @Override
    public int StyleColor(byte aStyle)
    {
        // Wraps the single style in an array so that both overloads share the fallback lookup
        // below.
        return StyleColor(new byte[]{aStyle});
    }

    @Override
    public int StyleColor(byte[] aStyles)
    {
        int ret = 0;
        // A null array counts as empty, so only the style 0 fallback is checked.
        int cnt = aStyles == null ? 0 : aStyles.length;
        // the first style with its own color wins; style 0 is the last fallback
        for(int i = 0; i <= cnt; i++)
        {
            // The loop runs cnt + 1 times, and the extra last pass uses style 0. For {3, 5} it
            // checks keys Begin+3, Begin+5 and then Begin+0, and stops at the first item that has
            // its own value.
            byte style = 0;
            if (i < cnt)
                style = aStyles[i];
            // The key is the base key plus the signed byte, so a negative style gives a key below
            // LightProfileStyleColorsBegin. An item that is not a ZXCfgHOVIntItem throws
            // ClassCastException.
            ZXCfgHOVIntItem val = (ZXCfgHOVIntItem)iCurrentLightProfile.Items.get((short)(ZXIConfigProvider.ZXCfgKey.LightProfileStyleColorsBegin + style));
            if (val.HasOwnVal())
            {
                ret = (Integer)val.Val();
                break;
            }
        }
        // When no checked item has its own value, not even style 0, the result stays 0 rather than
        // any item's Val.
        return ret;
    }

    @Override
    public int StyleColor(String aLightProfileName, byte aStyle, ZXBool aOutHasOwnVal)
    {
        // No fallback here. The item's Val is returned even when it has no own value, and the out
        // flag tells the caller which case applies.
        ZXCfgHOVIntItem val = (ZXCfgHOVIntItem)iProfiles.get(aLightProfileName).Items.get((short)(ZXIConfigProvider.ZXCfgKey.LightProfileStyleColorsBegin + aStyle));
        // The out parameter is optional. Passing null only skips reporting the flag.
        if (aOutHasOwnVal != null)
            aOutHasOwnVal.Val = val.HasOwnVal();
        return (Integer)val.Val();
    }

    @Override
    public void StyleColor(String aLightProfileName, byte aStyle, int aVal, boolean aHasOwnVal)
    {
        ZXCfgHOVIntItem val = (ZXCfgHOVIntItem)iProfiles.get(aLightProfileName).Items.get((short)(ZXIConfigProvider.ZXCfgKey.LightProfileStyleColorsBegin + aStyle));
        // The key reported is the computed per-style key, so listeners see which style color
        // changed.
        if (val.Val(aVal, aHasOwnVal))
            _Changed((short)(ZXIConfigProvider.ZXCfgKey.LightProfileStyleColorsBegin + aStyle));
    }

    @Override
    public int InterfaceTextColor()
    {
        return (Integer)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceTextColor).Val();
    }

    @Override
    public int InterfaceTextColor(String aLightProfileName)
    {
        return (Integer)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceTextColor).Val();
    }

    @Override
    public void InterfaceTextColor(String aLightProfileName, int aVal)
    {
        if (iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceTextColor).Val(aVal))
            _Changed(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceTextColor);
    }

    @Override
    public int InterfaceBackgroundColor()
    {
        return (Integer)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceBackgroundColor).Val();
    }

    @Override
    public int InterfaceBackgroundColor(String aLightProfileName)
    {
        return (Integer)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceBackgroundColor).Val();
    }

    @Override
    public void InterfaceBackgroundColor(String aLightProfileName, int aVal)
    {
        if (iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceBackgroundColor).Val(aVal))
            _Changed(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceBackgroundColor);
    }

    @Override
    public int InterfaceTitleTextColor()
    {
        return (Integer)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceTitleTextColor).Val();
    }

    @Override
    public int InterfaceTitleTextColor(String aLightProfileName)
    {
        return (Integer)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceTitleTextColor).Val();
    }

    @Override
    public void InterfaceTitleTextColor(String aLightProfileName, int aVal)
    {
        if (iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceTitleTextColor).Val(aVal))
            _Changed(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceTitleTextColor);
    }

    @Override
    public int InterfaceTitleBackgroundColor()
    {
        return (Integer)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceTitleBackgroundColor).Val();
    }

    @Override
    public int InterfaceTitleBackgroundColor(String aLightProfileName)
    {
        return (Integer)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceTitleBackgroundColor).Val();
    }

    @Override
    public void InterfaceTitleBackgroundColor(String aLightProfileName, int aVal)
    {
        if (iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceTitleBackgroundColor).Val(aVal))
            _Changed(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceTitleBackgroundColor);
    }

    @Override
    public int InterfaceDockablePanelTextColor()
    {
        return (Integer)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceDockablePanelTextColor).Val();
    }

    @Override
    public int InterfaceDockablePanelTextColor(String aLightProfileName)
    {
        return (Integer)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceDockablePanelTextColor).Val();
    }

    @Override
    public void InterfaceDockablePanelTextColor(String aLightProfileName, int aVal)
    {
        if (iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceDockablePanelTextColor).Val(aVal))
            _Changed(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceDockablePanelTextColor);
    }

    @Override
    public int InterfaceDockablePanelBackgroundColor()
    {
        return (Integer)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceDockablePanelBackgroundColor).Val();
    }

    @Override
    public int InterfaceDockablePanelBackgroundColor(String aLightProfileName)
    {
        return (Integer)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceDockablePanelBackgroundColor).Val();
    }

    @Override
    public void InterfaceDockablePanelBackgroundColor(String aLightProfileName, int aVal)
    {
        if (iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceDockablePanelBackgroundColor).Val(aVal))
            _Changed(ZXIConfigProvider.ZXCfgKey.LightProfileInterfaceDockablePanelBackgroundColor);
    }

    @Override
    public int Brightness(ZXBool aOutHasOwnVal)
    {
        // Reads brightness from the current profile and, when asked, reports whether the profile
        // sets it itself.
        ZXCfgHOVIntItem val = (ZXCfgHOVIntItem)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileBrightness);
        if (aOutHasOwnVal != null)
            aOutHasOwnVal.Val = val.HasOwnVal();
        return (Integer)val.Val();
    }

    @Override
    public int Brightness(String aLightProfileName, ZXBool aOutHasOwnVal)
    {
        ZXCfgHOVIntItem val = (ZXCfgHOVIntItem)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileBrightness);
        if (aOutHasOwnVal != null)
            aOutHasOwnVal.Val = val.HasOwnVal();
        return (Integer)val.Val();
    }

    @Override
    public void Brightness(String aLightProfileName, int aVal, boolean aHasOwnVal)
    {
        ZXCfgHOVIntItem val = (ZXCfgHOVIntItem)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileBrightness);
        // The two calls below run only when the item setter returns true, with the key passed to
        // _Changed before _CheckBrightness runs.
        if (val.Val(aVal, aHasOwnVal))
        {
            _Changed(ZXIConfigProvider.ZXCfgKey.LightProfileBrightness);
            _CheckBrightness();
        }
    }

    @Override
    public String OpdsProxy(ZXBool aOutHasOwnVal)
    {
        // Read from iItems rather than a profile, so the same value applies whichever profile is
        // current.
        ZXCfgHOVStringItem val = (ZXCfgHOVStringItem)iItems.get(ZXIConfigProvider.ZXCfgKey.OPDSProxy);
        if (aOutHasOwnVal != null)
            aOutHasOwnVal.Val = val.HasOwnVal();
        return (String)val.Val();
    }

    @Override
    public void OpdsProxy(String aVal, boolean aHasOwnVal)
    {
        ZXCfgHOVStringItem val = (ZXCfgHOVStringItem)iItems.get(ZXIConfigProvider.ZXCfgKey.OPDSProxy);
        if (val.Val(aVal, aHasOwnVal))
            _Changed(ZXIConfigProvider.ZXCfgKey.OPDSProxy);
    }

    @Override
    public boolean BookBackgroundImageRotate()
    {
        // Boolean items are cast and unboxed in the same way as the integer colors.
        return (Boolean)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundImageRotate).Val();
    }

    @Override
    public boolean BookBackgroundImageRotate(String aLightProfileName)
    {
        return (Boolean)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundImageRotate).Val();
    }

    @Override
    public void BookBackgroundImageRotate(String aLightProfileName, boolean aVal)
    {
        if (iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundImageRotate).Val(aVal))
            _Changed(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundImageRotate);
    }

    @Override
    public boolean BookBackgroundImageStretch()
    {
        return (Boolean)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundImageStretch).Val();
    }

    @Override
    public boolean BookBackgroundImageStretch(String aLightProfileName)
    {
        return (Boolean)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundImageStretch).Val();
    }

    @Override
    public void BookBackgroundImageStretch(String aLightProfileName, boolean aVal)
    {
        if (iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundImageStretch).Val(aVal))
            _Changed(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundImageStretch);
    }

    @Override
    public boolean BookBackgroundImageDuplicate()
    {
        return (Boolean)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileDuplicateBackgroundImage).Val();
    }

    @Override
    public boolean BookBackgroundImageDuplicate(String aLightProfileName)
    {
        return (Boolean)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileDuplicateBackgroundImage).Val();
    }

    @Override
    public void BookBackgroundImageDuplicate(String aLightProfileName, boolean aVal)
    {
        if (iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileDuplicateBackgroundImage).Val(aVal))
            _Changed(ZXIConfigProvider.ZXCfgKey.LightProfileDuplicateBackgroundImage);
    }

    @Override
    public String BookBackgroundImage()
    {
        ZXCfgHOVStringItem val = (ZXCfgHOVStringItem)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundImage);
        // Returns null when the current profile has no own image, so callers never receive the
        // item's fallback value here.
        return val.HasOwnVal() ? val.Val() : null;
    }

    @Override
    public String BookBackgroundImage(String aLightProfileName, ZXBool aOutHasOwnVal)
    {
        ZXCfgHOVStringItem val = (ZXCfgHOVStringItem)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundImage);
        if (aOutHasOwnVal != null)
            aOutHasOwnVal.Val = val.HasOwnVal();
        // Unlike the no-name getter, this returns Val even without an own value. The out flag
        // carries the distinction.
        return (String)val.Val();
    }

    @Override
    public void BookBackgroundImage(String aLightProfileName, String aVal, boolean aHasOwnVal)
    {
        ZXCfgHOVStringItem val = (ZXCfgHOVStringItem)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundImage);
        if (val.Val(aVal, aHasOwnVal))
            _Changed(ZXIConfigProvider.ZXCfgKey.LightProfileBackgroundImage);
    }

    @Override
    public String LibraryBackgroundImage()
    {
        ZXCfgHOVStringItem val = (ZXCfgHOVStringItem)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileLibraryBackgroundImage);
        return val.HasOwnVal() ? val.Val() : null;
    }

    @Override
    public String LibraryBackgroundImage(String aLightProfileName, ZXBool aOutHasOwnVal)
    {
        ZXCfgHOVStringItem val = (ZXCfgHOVStringItem)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileLibraryBackgroundImage);
        if (aOutHasOwnVal != null)
            aOutHasOwnVal.Val = val.HasOwnVal();
        return (String)val.Val();
    }

    @Override
    public void LibraryBackgroundImage(String aLightProfileName, String aVal, boolean aHasOwnVal)
    {
        ZXCfgHOVStringItem val = (ZXCfgHOVStringItem)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileLibraryBackgroundImage);
        if (val.Val(aVal, aHasOwnVal))
            _Changed(ZXIConfigProvider.ZXCfgKey.LightProfileLibraryBackgroundImage);
    }

    @Override
    public String LibraryShelfBackgroundImage()
    {
        ZXCfgHOVStringItem val = (ZXCfgHOVStringItem)iCurrentLightProfile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileLibraryItemBackgroundImage);
        return val.HasOwnVal() ? val.Val() : null;
    }

    @Override
    public String LibraryShelfBackgroundImage(String aLightProfileName, ZXBool aOutHasOwnVal)
    {
        ZXCfgHOVStringItem val = (ZXCfgHOVStringItem)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileLibraryItemBackgroundImage);
        if (aOutHasOwnVal != null)
            aOutHasOwnVal.Val = val.HasOwnVal();
        return (String)val.Val();
    }

    @Override
    public void LibraryShelfBackgroundImage(String aLightProfileName, String aVal, boolean aHasOwnVal)
    {
        ZXCfgHOVStringItem val = (ZXCfgHOVStringItem)iProfiles.get(aLightProfileName).Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileLibraryItemBackgroundImage);
        if (val.Val(aVal, aHasOwnVal))
            _Changed(ZXIConfigProvider.ZXCfgKey.LightProfileLibraryItemBackgroundImage);
    }

    @Override
    public ArrayList<String> StyleNames()
    {
        // The keys are copied into a new list, so sorting with ZXUtils.Sort leaves the table
        // untouched and the caller owns the result.
        ArrayList<String> ret = new ArrayList<String>(iAllStyles.keySet());
        ZXUtils.Sort(ret);
        return ret;
    }

    @Override
    public void StyleName(String aOldName, String aNewName)
    {
        // An unknown aOldName gives null here, and the Name update below then throws.
        ZXStyleData sd = iAllStyles.get(aOldName);
        sd.Name.Val(aNewName);
        iAllStyles.remove(aOldName);
        // If aNewName already names a style, put replaces that entry with the renamed one.
        iAllStyles.put(aNewName, sd);
        if (CurrentStyleName().equals(aOldName))
            CurrentStyleName(aNewName);
        _Changed(ZXIConfigProvider.ZXCfgKey.StyleList);
        // After the StyleList change is reported, every profile whose style name was aOldName is
        // pointed to aNewName, so no profile keeps the stale name.
        for (String profileName : LightProfileNames())
        {
            if (LightProfileStyleName(profileName).equals(aOldName))
                LightProfileStyleName(profileName, aNewName);
        }
    }

    @Override
    public void AddStyle(String aName)
    {
        // The new style copies the current style's settings rather than defaults. Reusing an
        // existing name replaces that style in the table.
        ZXStyleData sd = iCurrentStyle.Clone();
        sd.Name.Val(aName);
        iAllStyles.put(aName, sd);
        _Changed(ZXIConfigProvider.ZXCfgKey.StyleList);
    }

    @Override
    public void DelStyle(String aName)
    {
        ZXStyleData sd = iAllStyles.get(aName);
        iAllStyles.remove(aName);
        // When the current style is deleted, the replacement is whatever the Hashtable enumerates
        // first, not the first name in sorted order. An empty table makes nextElement throw
        // NoSuchElementException.
        if (iCurrentStyle == sd)
            CurrentStyleName((String)iAllStyles.keys().nextElement());
        // Runs on every deletion, whether or not the deleted style was the current one.
        _CheckLightProfileStyle();
        _Changed(ZXIConfigProvider.ZXCfgKey.StyleList);
    }

    @Override
    public ArrayList<String> LightProfileNames()
    {
        ArrayList<String> ret = new ArrayList<String>(iProfiles.keySet());
        ZXUtils.Sort(ret);
        return ret;
    }

    @Override
    public void LightProfileName(String aOldName, String aNewName)
    {
        // Unlike StyleName, this updates no other setting that refers to the old name. It only
        // re-keys the table and the current selection.
        ZXLightProfile profile = iProfiles.get(aOldName);
        profile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileName).Val(aNewName);
        iProfiles.remove(aOldName);
        iProfiles.put(aNewName, profile);
        if (CurrentLightProfileName().equals(aOldName))
            CurrentLightProfileName(aNewName);
        _Changed(ZXIConfigProvider.ZXCfgKey.LightProfileList);
    }

    @Override
    public void AddLightProfile(String aName)
    {
        // The new profile starts as a copy of the current profile, and an existing profile of the
        // same name is replaced.
        ZXLightProfile profile = iCurrentLightProfile.Clone();
        profile.Items.get(ZXIConfigProvider.ZXCfgKey.LightProfileName).Val(aName);
        iProfiles.put(aName, profile);
        _Changed(ZXIConfigProvider.ZXCfgKey.LightProfileList);
    }

    @Override
    public void DelLightProfile(String aName)
    {
        ZXLightProfile profile = iProfiles.get(aName);
        iProfiles.remove(aName);
        // As in DelStyle, the fallback is the Hashtable's first enumerated name, and an empty
        // table throws NoSuchElementException.
        if (iCurrentLightProfile == profile)
            CurrentLightProfileName((String)iProfiles.keys().nextElement());
        _Changed(ZXIConfigProvider.ZXCfgKey.LightProfileList);
    }

    @Override
    public void DelayChangeNotification(boolean aOn)
    {
        // The pending list is cleared on any real switch, on or off. Turning delay off therefore
        // drops queued keys without delivering them, and turning it on starts from an empty list.
        if (iDelayChangeNotification != aOn)
            iDelayedChangeNotification.clear();
        iDelayChangeNotification = aOn;
    }

    @Override
    public void SendDelayedChangeNotification(boolean aStopDelaying)
    {
        // Nothing is delivered or cleared when no keys are queued or no listener is set.
        if (iDelayedChangeNotification.size() != 0 && iListener != null)
        {
            // Off the UI thread the listener is not called, yet the list is still cleared below,
            // so those keys are dropped. The listener gets a copy, so the clear does not empty the
            // list it was handed.
            if (ZXUtils.IsUIThread())
                iListener.Changed(new ArrayList<Short>(iDelayedChangeNotification));
            iDelayedChangeNotification.clear();
        }
        // For aStopDelaying true, delay turns off and the list is cleared again if delay was on.
        // For false, delay stays or becomes on, and switching it on clears any keys still queued.
        DelayChangeNotification(!aStopDelaying);
    }

    @Override
    public void ClearDelayedNotifications()
    {
        // Clears first, then turns delaying off, which clears a second time only when delay had
        // been on.
        iDelayedChangeNotification.clear();
        DelayChangeNotification(false);
    }
}
