/*
 * Gathers app-wide constants: marker characters for rewritten text buffers, size caps and
 * interface sizes scaled from the device DPI. The DPI-based fields are computed once, when the
 * class is initialized, so ZXApp.System() must already be usable then, for instance on the first
 * read of IconSize; later DPI changes are not reflected.
 */
package CaldeNor.ZXReader;

import CaldeNor.ZXReader.ZXCommon.ZXSize;
import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider;
import CaldeNor.ZXReader.ZXReader2.ZXApp;

public abstract class ZXConsts
{
  /**
   * The markers are the control values 1, 2 and 0; Tests.CheckBuffer writes SPEC_SYMBOL over
   * consumed entity characters and WRONG_SYMBOL over redundant spaces.
   */
  public static final char SPEC_SYMBOL = (char)1;         // bad symbol marker used to mark spec symbols
  public static final char GOOD_SYMBOL = (char)2;      // this character use for replace SPEC_SYMBOL when parse stored data and show it
  public static final char WRONG_SYMBOL = (char)0;        // un existing symbol
  
  public final static String DroidSansSerif = "Droid Serif";
  
  public static final int MAX_PARAGRAPHS_SIZE = 1200000;
  public static final int MAX_IMAGE_CACHE_SIZE = 11000000;

  public static final float LibraryCoverRatio = (float)1.5;
  /**
   * Height is the width times 1.5, truncated, so a width of 100 gives 150.
   */
  public static final ZXSize LibraryCoverSize = new ZXSize(ZXIConfigProvider.MinLibraryCoverWidth, (int)(ZXIConfigProvider.MinLibraryCoverWidth * LibraryCoverRatio));

  /**
   * Each size is the DPI times a fraction of an inch, truncated by the int cast: at 160 DPI, 0.2
   * gives 32, 0.25 gives 40 and 0.5 gives 80.
   */
  public static final ZXSize IconSize = new ZXSize((int)(ZXApp.System().DPI() * 0.2), (int)(ZXApp.System().DPI() * 0.2));
  public static final ZXSize DownloadeStateIconSize = new ZXSize((int)(ZXApp.System().DPI() * 0.25), (int)(ZXApp.System().DPI() * 0.25));
  public static final ZXSize IconButtonSize = new ZXSize((int)(ZXApp.System().DPI() * 0.25), (int)(ZXApp.System().DPI() * 0.25));
  
  public static final int OpenSaveDlg_ImageWidth = (int)(ZXApp.System().DPI() * 0.5);
  public static final int OpenSaveDlg_ImageHeight = (int)(ZXApp.System().DPI() * 0.5);
  
  /**
   * One fortieth of the DPI, for example 4 at 160 DPI.
   */
  public static final short InterfaceMargins = (short)(ZXApp.System().DPI() / 40);
  
  public static final int MAX_CONTENTS_NAME_LENGTH = 120;
  
  
  public static final ZXSize BookStatusIconSize =  new ZXSize(ZXApp.System().DPI() / 7, ZXApp.System().DPI() / 7);
  
  public static final short MaxSelectionLength = 3000;

  public static final byte MAX_AUTOSCROLLING_SPEED_PAGE_BASED = 30;
  public static final byte MAX_AUTOSCROLLING_SPEED = 25;

}
