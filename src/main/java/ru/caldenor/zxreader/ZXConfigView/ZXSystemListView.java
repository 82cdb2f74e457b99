/*
 * Builds the root settings level for system options as an anonymous ZXConfigLevel that creates one
 * row view on demand per leaf index. Each row reads its starting value from iConfig and gets a
 * listener that writes every change straight back to iConfig, so there is no separate save step.
 * Rows are matched to indexes by position in GetLeafView, so LeafCount and the order of the blocks
 * there must stay in step. Every built row goes through the interface settings applier before it
 * is returned.
 */
package ru.caldenor.zxreader.ZXConfigView;

import CaldeNor.ZXReader.R;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import ru.caldenor.zxreader.ZXCommon.ZXBool;
import ru.caldenor.zxreader.ZXDialogsHelper.ZXDialogHelper;
import ru.caldenor.zxreader.ZXDialogsHelper.ZXInputStringListener;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXInterfaces.ZXIDirectoryChooser;
import ru.caldenor.zxreader.ZXInterfaces.ZXIInterfaceConfigApplier;
import ru.caldenor.zxreader.ZXNumberComboBox;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXViewUtils;

public class ZXSystemListView extends ZXConfigListViewBase
{
	public ZXSystemListView(ZXIConfigProvider aConfig, ZXIConfigListViewListener aListener)
	{
		super(aConfig, aListener);
	}

	/**
	 * Returns a level with no parent, so it is a top level, captioned with the system string and
	 * with its leaves laid out at the bottom.
	 */
	@Override protected ZXConfigLevel _GetTopLevel()
	{
		ZXConfigLevel	ret = new ZXConfigLevel()
		{
			
			// Counts the fifteen fixed blocks in GetLeafView plus the e-ink block, which exists
			// only when the device reports e-ink; adding or removing a block there needs this
			// number changed too.
			@Override public int LeafCount()
			{
				int ret = 15;
				if (ZXApp.System().IsEInk())
					ret++;
				return ret;
			}
			
			// An index that matches no block leaves ret null, and that null is still passed to the
			// applier and returned.
			@Override public View GetLeafView(int aLeafIndex)
			{
				ZXIInterfaceConfigApplier.ZXListItemBase	ret = null;
				// Each block compares against leaf and then increments it, so the first block
				// answers index 0, the next index 1 and so on; moving a block moves its row.
				int	leaf = 0;
				if (aLeafIndex == leaf++)
				{
					// The position of each caption is the byte stored by ScreenOrientation, so
					// reordering this array would change the meaning of already stored values.
					String[] items =
					{   
						ZXApp.Strings().Get(R.string.auto),
						ZXApp.Strings().Get(R.string.portrait),
						ZXApp.Strings().Get(R.string.landscape),
						ZXApp.Strings().Get(R.string.startup)
					};
					ret = (ZXIInterfaceConfigApplier.ZXListItemBase)ZXViewUtils.CreateCaptionSpinner(getContext(), true, R.string.orientation, items, iConfig.ScreenOrientation(),
						new ZXViewUtils.ZXSpinnerChangedListener()
						{
							@Override public void SelectionChanged(boolean aOwnVal, int aSelected, String aStrSelected)
							{
								iConfig.ScreenOrientation((byte)aSelected);
							}
						});
				}

				if (aLeafIndex == leaf++)
				{
					String[]	items =
					{                                          
						ZXApp.Strings().Get(R.string.system),
						ZXApp.Strings().Get(R.string.one_minute),
						ZXApp.Strings().Get(R.string.three_minutes),
						ZXApp.Strings().Get(R.string.five_minutes),
						ZXApp.Strings().Get(R.string.ten_minutes),
						ZXApp.Strings().Get(R.string.always),
					};
					// As with orientation, the spinner index itself is stored as the backlight
					// byte.
					ret = (ZXIInterfaceConfigApplier.ZXListItemBase)ZXViewUtils.CreateCaptionSpinner(getContext(), true, R.string.backlight, items, iConfig.BacklightDuration(),
						new ZXViewUtils.ZXSpinnerChangedListener()
						{
							@Override public void SelectionChanged(boolean aOwnVal, int aSelected, String aStrSelected)
							{
								iConfig.BacklightDuration((byte)aSelected);
							}
						});
				}

				if (aLeafIndex == leaf++)
				{
					ret = (ZXIInterfaceConfigApplier.ZXListItemBase)ZXViewUtils.CreateCaptionCheckBox(getContext(), true, R.string.use_color_brightness, 1, "", 
						new CompoundButton.OnCheckedChangeListener()
						{
							@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
							{
								iConfig.UseColorBrightness(isChecked);
							}
						}, true);
					// The check box is child 1 of the returned row; setting it after the listener
					// is attached may fire the listener, which only writes back the value just
					// read.
					CheckBox	cb = (CheckBox)ret.getChildAt(1);
					cb.setChecked(iConfig.UseColorBrightness());
				}

				if (aLeafIndex == leaf++)
				{
					// The chosen number is narrowed to byte before it is stored.
					ret = (ZXIInterfaceConfigApplier.ZXListItemBase)ZXViewUtils.CreateCaptionNumberComboBox(getContext(), true, R.string.min_safe_brightness, 1, 1, 15, 1, iConfig.MinSafeBrightness(),
						new ZXNumberComboBox.ZXNumberComboBoxListener()
						{ @Override public void NumberChanged(int aVal) { iConfig.MinSafeBrightness((byte)aVal); } });
				}

				if (aLeafIndex == leaf++)
				{
					ret = (ZXIInterfaceConfigApplier.ZXListItemBase)ZXViewUtils.CreateCaptionCheckBox(getContext(), true, R.string.shutdown_keys, 1, "", 
						new CompoundButton.OnCheckedChangeListener()
						{
							@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
							{
								iConfig.ShutdownKeys(isChecked);
							}
						}, true);
					CheckBox	cb = (CheckBox)ret.getChildAt(1);
					cb.setChecked(iConfig.ShutdownKeys());
				}

				if (aLeafIndex == leaf++)
				{
					String[]	items =
					{                                          
						ZXApp.Strings().Get(R.string.off),
						ZXApp.Strings().Get(R.string.on),
						ZXApp.Strings().Get(R.string.only_wifi),
					};
					// The spinner index is stored directly: 0 for the first caption, 2 for the
					// last.
					ret = (ZXIInterfaceConfigApplier.ZXListItemBase)ZXViewUtils.CreateCaptionSpinner(getContext(), true, R.string.opds_load_covers_in_list, items, iConfig.DownloadCoversInOPDSList(),
						new ZXViewUtils.ZXSpinnerChangedListener()
						{
							@Override public void SelectionChanged(boolean aOwnVal, int aSelected, String aStrSelected)
							{
								iConfig.DownloadCoversInOPDSList((byte)aSelected);
							}
						});
				}

				if (aLeafIndex == leaf++)
				{
					// The proxy row is a vertical layout holding a caption check box and a
					// horizontal line with an edit field and a button; OpdsProxy fills hov with
					// the enabled flag and returns the address.
					ret = (ZXIInterfaceConfigApplier.ZXListItemBase)ZXViewUtils.CreateLinearLayout(getContext(), true, true);
					
					ZXBool	hov = new ZXBool(false);
					String	proxy = iConfig.OpdsProxy(hov);
					final LinearLayout	ll = ZXViewUtils.CreateLinearLayout(getContext(), false, false);
					
					LinearLayout caption = ZXViewUtils.CreateCaptionCheckBox(getContext(), false, R.string.opds_proxy, 1, "",
						new CompoundButton.OnCheckedChangeListener() {
							@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
							{
								// Re-reads the stored address so that toggling the box changes
								// only the enabled flag, then shows or hides the edit line to
								// match.
								ZXBool hov = new ZXBool(false);
								String val = iConfig.OpdsProxy(hov);
								iConfig.OpdsProxy(val, isChecked);
								ll.setVisibility(isChecked ? View.VISIBLE : View.GONE);
							}
						},
						true);
					
					ZXViewUtils.AddView(ret, caption, true, false, -1, Gravity.CENTER);
					
					final EditText et = ZXViewUtils.CreateTextEdit(getContext(), proxy, new ZXViewUtils.ZXTextEditChangedListener() {
						@Override public void TextChanged(EditText aView, String aVal)
						{
							// Reads the current flag first so that editing the text keeps it; the
							// text is trimmed, so " host:8080 " is stored as "host:8080".
							ZXBool hov = new ZXBool(false);
							iConfig.OpdsProxy(hov);
							iConfig.OpdsProxy(aVal.trim(), hov.Val);
						}
					}, 100, false);
					
					ZXViewUtils.AddView(ll, et, true, false, 1, Gravity.CENTER);
					
					final Button btn = ZXViewUtils.CreateButton(getContext(), "...", new View.OnClickListener() {
						@Override public void onClick(View v)
						{
							// The dialog result is put into the edit field, not into iConfig, so
							// saving depends on the edit field's change listener.
							ZXDialogHelper.InputString(getContext(), ZXApp.Strings().Get(R.string.opds_proxy), et.getText().toString(), 100, true, new ZXInputStringListener() {
								@Override public void InputStringEntered(String aVal) { et.setText(aVal); } });
						}
					});
					ZXViewUtils.AddView(ll, btn, false, false, -1, Gravity.CENTER);
					
					((CheckBox)caption.getChildAt(1)).setChecked(hov.Val);
					// The check box and the visibility of the edit line both start from the stored
					// enabled flag.
					ll.setVisibility(hov.Val ? View.VISIBLE : View.GONE);
					ZXViewUtils.AddView(ret, ll, true, false, -1, Gravity.CENTER);
				}				
				
				if (aLeafIndex == leaf++)
				{
					String[]	items =
					{                                          
						ZXApp.Strings().Get(R.string.always),
						ZXApp.Strings().Get(R.string.only_wifi),
					};
					// The boolean maps to index 1 when true and 0 when false, and only index 1 is
					// stored back as true.
					ret = (ZXIInterfaceConfigApplier.ZXListItemBase)ZXViewUtils.CreateCaptionSpinner(getContext(), true, R.string.downloading_network_type, items, iConfig.DownloaderOnlyWIFI() ? 1 : 0,
						new ZXViewUtils.ZXSpinnerChangedListener()
						{
							@Override public void SelectionChanged(boolean aOwnVal, int aSelected, String aStrSelected)
							{
								iConfig.DownloaderOnlyWIFI(aSelected == 1);
							}
						});
				}
				
				if (aLeafIndex == leaf++)
				{
					ret = (ZXIInterfaceConfigApplier.ZXListItemBase)ZXViewUtils.CreateCaptionCheckBox(getContext(), true, R.string.android_bar, 1, "", 
						new CompoundButton.OnCheckedChangeListener()
						{
							@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
							{
								iConfig.ShowAndroidBar(isChecked);
							}
						}, true);
					CheckBox	cb = (CheckBox)ret.getChildAt(1);
					cb.setChecked(iConfig.ShowAndroidBar());
				}
				
				if (aLeafIndex == leaf++)
				{
					ret = (ZXIInterfaceConfigApplier.ZXListItemBase)ZXViewUtils.CreateCaptionCheckBox(getContext(), true, R.string.vibro, 1, "", 
						new CompoundButton.OnCheckedChangeListener()
						{
							@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
							{
								iConfig.Vibro(isChecked);
							}
						}, true);
					CheckBox	cb = (CheckBox)ret.getChildAt(1);
					cb.setChecked(iConfig.Vibro());
				}
				
				if (aLeafIndex == leaf++)
				{
					String[]	items = ZXApp.TranslateManager().AllTranslators();
					int			index = -1;
					String		cur = iConfig.Dictionary();
					// Linear search for the stored dictionary name; when it is absent the loop
					// ends at items.length, which is turned into -1, e.g. with two translators and
					// an unknown name, index 2 becomes -1.
					for (index = 0; index < items.length; index++)
						if (items[index].equals(cur))
							break;
					if (index == items.length)
						index = -1;
											
					// Unlike the other spinners, this one stores the selected caption text rather
					// than its index.
					ret = (ZXIInterfaceConfigApplier.ZXListItemBase)ZXViewUtils.CreateCaptionSpinner(getContext(), true, R.string.dictionary, items, index,
						new ZXViewUtils.ZXSpinnerChangedListener()
					{ @Override public void SelectionChanged(boolean aOwnVal, int aSelected, String aStrSelected) { iConfig.Dictionary(aStrSelected); } });
				}

				if (aLeafIndex == leaf++)
				{
					String[]	items =
					{                                          
						ZXApp.Strings().Get(R.string.system),
						ZXApp.Strings().Get(R.string.english),
						ZXApp.Strings().Get(R.string.russian),
						ZXApp.Strings().Get(R.string.ukrainian),
					};
					// The index into these four captions is stored as the language byte.
					ret = (ZXIInterfaceConfigApplier.ZXListItemBase)ZXViewUtils.CreateCaptionSpinner(getContext(), true, R.string.interface_language, items, iConfig.InterfaceLanguage(),
						new ZXViewUtils.ZXSpinnerChangedListener()
						{
							@Override public void SelectionChanged(boolean aOwnVal, int aSelected, String aStrSelected)
							{
								iConfig.InterfaceLanguage((byte)aSelected);
							}
						});
				}
				
				if (aLeafIndex == leaf++)
				{
					String[]	items =
					{
						ZXApp.Strings().Get(R.string.none),
						ZXApp.Strings().Get(R.string.left),
						ZXApp.Strings().Get(R.string.right),
					};
					ret = (ZXIInterfaceConfigApplier.ZXListItemBase)ZXViewUtils.CreateCaptionSpinner(getContext(), true, R.string.sliding_menu_pos, items, iConfig.SlidingMenuPos(),
						new ZXViewUtils.ZXSpinnerChangedListener()
						{
							@Override public void SelectionChanged(boolean aOwnVal, int aSelected, String aStrSelected)
							{
								iConfig.SlidingMenuPos((byte)aSelected);
							}
						});
				}

				if (aLeafIndex == leaf++)
				{
					String[]	items =
					{
						ZXApp.Strings().Get(R.string.system),
						ZXApp.Strings().Get(R.string.toolbar),
						ZXApp.Strings().Get(R.string.grid),
					};
					ret = (ZXIInterfaceConfigApplier.ZXListItemBase)ZXViewUtils.CreateCaptionSpinner(getContext(), true, R.string.menu_type, items, iConfig.MenuType(),
						new ZXViewUtils.ZXSpinnerChangedListener()
						{
							@Override public void SelectionChanged(boolean aOwnVal, int aSelected, String aStrSelected)
							{
								// The dockable panel flag is written through ZXApp.Config(), not
								// through iConfig.
								iConfig.MenuType((byte)aSelected);
								if (aSelected != 1) // If main menu type is not a toolbar - hide dockable panel
									ZXApp.Config().DockablePanelVisible(false);
							}
						});
				}

				if (aLeafIndex == leaf++)
				{
					ret = (ZXIInterfaceConfigApplier.ZXListItemBase)ZXViewUtils.CreateCaption(getContext(), true, R.string.data_folder, 1);
					final Button btn = new Button(ZXApp.Context);
					// The button caption shows the current data folder and is updated only after a
					// confirmed, successful change.
					btn.setText(iConfig.RootDirParent());
					btn.setOnClickListener(new View.OnClickListener() {
						@Override public void onClick(View v)
						{
							String	parent = iConfig.RootDirParent();
							// Searching from length - 2 skips a trailing slash, so the chooser
							// opens one level up: "/sdcard/books/" finds the slash at 7 and yields
							// "/sdcard/"; with no earlier slash, or an empty string, the path is
							// left as is.
							int		p = parent.lastIndexOf("/", parent.length() - 2);
							if (p != -1)
								parent = parent.substring(0, p + 1);
							
							ZXApp.ChooseDirectory(false, parent, new ZXIDirectoryChooser.ZXDirectoryChooserListener() {
								@Override public boolean Choosed(String aDir)
								{
									// A null choice returns true with no change, and a choice
									// equal to the current folder, ignoring case, returns false
									// before any question is asked.
									if (aDir != null)
									{
										if (aDir.equalsIgnoreCase(iConfig.RootDirParent()))
											return false;
	
										// Copied into a final local so the nested confirmation
										// listener can capture it.
										final String dir = aDir; 
										ZXDialogHelper.AskYesNo(ZXApp.Context, ZXApp.Strings().Get(R.string.ask_change_data_folder),
												new View.OnClickListener() {
													@Override public void onClick(View v)
													{
														// The button caption changes only when ConfigRootDir
														// reports success.
														if (ZXApp.ConfigRootDir(dir))
															btn.setText(dir);
													}
												}, null);
									}
									return true;
								}
							});
						}
					});
					ZXViewUtils.AddView(ret, btn, true, false, 1, Gravity.CENTER);
				}
				
				// This block comes last, so on e-ink devices it answers index 15, matching the
				// extra count in LeafCount.
				if (ZXApp.System().IsEInk())
				{
					if (aLeafIndex == leaf++)
					{
						// Index 0 is shown with the off caption and every other value as its own
						// decimal number; a stored value missing from this list leaves the spinner
						// at index 0, while a stored 8 selects index 6.
						final byte[]	items = { 0, 1, 2, 3, 4, 5, 8, 11, 14, 17, 20, 23, 26, 29, 32, 35, 38, 41, 44, 47, 50 };
						String[]		itemStrs = new String[items.length];
						int				curVal = 0;
						for (int i = 0; i < items.length; i++)
						{
							if (i == 0)
								itemStrs[i] = ZXApp.Strings().Get(R.string.off);
							else
								itemStrs[i] = String.valueOf(items[i]); 
							
							if (items[i] == iConfig.EInkFastUpdateCnt())
								curVal = i;
						}
						ret = (ZXIInterfaceConfigApplier.ZXListItemBase)ZXViewUtils.CreateCaptionSpinner(getContext(), true, R.string.eink_fast_update_cnt, itemStrs, curVal,
								new ZXViewUtils.ZXSpinnerChangedListener()
								{
									@Override public void SelectionChanged(boolean aOwnVal, int aSelected, String aStrSelected)
									{
										// Stores the byte value at the chosen position, not the
										// position itself.
										iConfig.EInkFastUpdateCnt(items[aSelected]);
									}
								});
					}					
				}
				
				// Every row, whichever block built it, goes through the interface settings applier
				// before it is returned.
				ZXApp.InterfaceSettingsApplier().Apply(ret);
				return ret;
			}
		};
		ret.NameID = R.string.system;
		ret.LeafAtBottom = true;
		ret.Parent = null;
		
		return ret; 
	}
	
}
