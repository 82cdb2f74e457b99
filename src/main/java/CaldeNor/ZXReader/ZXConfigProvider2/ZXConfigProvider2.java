/*
 * Declares the state of a configuration provider: directory paths that start as empty strings, a
 * listener with change flags and a list of short codes for delayed notifications, the current
 * style and light profile, and tables of profiles, styles and items keyed by name or short code.
 */
package CaldeNor.ZXReader.ZXConfigProvider2;
import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider;
import java.util.ArrayList;
import java.util.Hashtable;

public class ZXConfigProvider2 implements ZXIConfigProvider 
	{
	// Main folder and file system settings
	private String iSDCard = "";

	private String iRootDirParent = "";
	private String iGfxDir = "";
	private String iTempDir = "";
	private String iConfigDir = "";
	private String iDownloadCacheDir = "";
	private String iCrashDir = "";
	private String iDSL= "";
	private String iDSLIndexDir= "";
	
	private ZXIConfigProvider.ZXIConfigProviderListener iListener;
	private boolean iProfilesListChanged;
	/**
	 * Starts empty and keeps Short codes in insertion order; as an ArrayList it accepts the same
	 * code more than once.
	 */
	private ArrayList<Short>iDelayedChangeNotification = new ArrayList<Short>();
	private boolean iStylesListChanged;
	private ZXStyleData iCurrentStyle;
	private boolean iDelayChangeNotification;
	private ZXLightProfile iCurrentLightProfile;
	/**
	 * Boxed Integer with no initializer, so it starts as null rather than zero.
	 */
	private Integer iLastOpenedBook;

	private boolean iInited = false;	// Set to True then class is 
										// ready to be used
	private final short IE_Part_Profile = 1;
	private final short IE_Part_Style = 2;
	private final short IE_Part_Common = 3;
	private final short IE_Gfx = 4;
	private final short IE_Pseudo_All = 5;
	private final short IE_Item = 6;
	private final short IE_CfgKeys = 7;

	// Light profiles by name
	private Hashtable<String, ZXLightProfile> iProfiles;
	// Collection of all styles
	private Hashtable<String, ZXStyleData> iAllStyles;
	// Other configuration items
	private Hashtable<Short, ZXCfgItemBase> iItems;
	}
