/*
 * Holds application-wide constants: layout sizes derived from the screen DPI, limits for the image
 * cache, selection, autoscroll speed, paragraph data and contents names, three marker characters
 * and a font family name. The DPI-based values are computed once, when the class first loads.
 */
package ru.caldenor.zxreader;

import ru.caldenor.zxreader.ZXCommon.ZXSize;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

public abstract class ZXConsts
  {
  public static final float LibraryCoverRatio = 1.5f;
  /**
   * Cover height is the minimum width times 1.5, e.g. a width of 100 gives 150.
   */
  public static final ZXSize LibraryCoverSize = new ZXSize(ZXIConfigProvider.MinLibraryCoverWidth,(int)((float)ZXIConfigProvider.MinLibraryCoverWidth*LibraryCoverRatio));
  public static final ZXSize IconSize = new ZXSize((int)(ZXApp.System().DPI()*0.2),(int)(ZXApp.System().DPI()*0.2));
  public static final ZXSize DownloadeStateIconSize = new ZXSize((int)(ZXApp.System().DPI()*0.25),(int)(ZXApp.System().DPI()*0.25));
  public static final int MAX_IMAGE_CACHE_SIZE = 11000000;
  public static final short MaxSelectionLength = 3000;
  public static final ZXSize IconButtonSize = new ZXSize((int)(ZXApp.System().DPI()*0.25),(int)(ZXApp.System().DPI()*0.25));
  public static final int OpenSaveDlg_ImageWidth = (int)(ZXApp.System().DPI()*0.5);
  public static final int OpenSaveDlg_ImageHeight = (int)(ZXApp.System().DPI()*0.5);
  /**
   * Integer division before the cast, e.g. 160 DPI gives 4.
   */
  public static final short InterfaceMargins = (short)(ZXApp.System().DPI()/40);
  public static final ZXSize BookStatusIconSize = new ZXSize(ZXApp.System().DPI()/7,ZXApp.System().DPI()/7);
  public static final byte MAX_AUTOSCROLLING_SPEED = 25;
  public static final byte MAX_AUTOSCROLLING_SPEED_PAGE_BASED = 30;  
  public static final char GOOD_SYMBOL = (char)0x2;
  public static final char WRONG_SYMBOL = (char)0x0;
  public static final char SPEC_SYMBOL = (char)0x1;

  public static final int MAX_PARAGRAPHS_SIZE = 1200000;

  public static final int MAX_CONTENTS_NAME_LENGTH = 120;

  public static final String DroidSansSerif = "Droid Serif";
  }
