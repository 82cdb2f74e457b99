package ru.caldenor.zxreader.ZXConfigProvider2;

import java.util.ArrayList;
import java.util.Hashtable;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;

public class ZXConfigProvider2 implements ZXIConfigProvider
//--------------------------------------------------------------------------------------------------------------------
{
       
    private boolean iInited = false;
	private boolean iStylesListChanged;
	private boolean iProfilesListChanged;
	
    //Some Paths ---------------------------------------------------------
    private String iSDCard = "";
    /**
     * Paths start empty rather than null, so string calls on them before assignment do not throw.
     */
    private String iRootDirParent = "";
    private String iGfxDir = "";
    private String iTempDir = "";
	private String iConfigDir = "";
    private String iDownloadCacheDir = "";
    private String iCrashDir = "";
    private String iDSL = "";
    private String iDSLIndexDir = "";
    
    //ZXIParts
    private final short IE_Part_Profile;
    /**
     * Final, so every constructor must assign each of these exactly once, and they cannot change
     * afterwards.
     */
    private final short IE_Part_Style;
    private final short IE_Part_Common;
    //Other
    private final short IE_Gfx;
    private final short IE_Pseudo_All;
    private final short IE_Item;
    private final short IE_CfgKeys;
    
    //Configuration Items -----------------------------------------------
    private Hashtable<Short, ZXCfgItemBase> iItems;
    
    //Storages ----------------------------------------------------------
    private ZXLightProfile iCurrentLightProfile;
    private ZXStyleData iCurrentStyle;
	/**
	 * Hashtable rejects null keys and values, so no profile or style can be stored under a null
	 * name or as null.
	 */
	private Hashtable <String, ZXLightProfile> iProfiles;
	private Hashtable <String, ZXStyleData> iAllStyles;
    /**
     * Boxed and unassigned, so it stays null until set; unboxing it earlier throws
     * NullPointerException.
     */
    private Integer iLastOpenedBook;


    //interfaces -------------------------------------------------------------------------------------------------
    private ZXIConfigProvider.ZXIConfigProviderListener iListener;
    private ArrayList<Short> iDelayedChangeNotification = new ArrayList<>();
    private boolean iDelayChangeNotification;
    
        


}
