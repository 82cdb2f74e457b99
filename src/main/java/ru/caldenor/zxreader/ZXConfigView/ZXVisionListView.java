/*
 * Builds the appearance settings screen as a tree of ZXConfigLevel nodes. The root has seven
 * groups: light profiles, styles, interface, text formatting, infobar, page turning and
 * autoscroll. Each node's GetLeafView creates one editor row on demand, and the row's listener
 * writes every change straight back to iConfig. Profile and style levels are rebuilt from the
 * config's name lists whenever one is added or deleted. Each profile or style carries a mutable
 * ZXString name that all of its sub-levels read at call time, so a rename reaches them without a
 * rebuild. The current path is kept in a static field, so _GetInitPath can return it to a later
 * instance.
 */
package ru.caldenor.zxreader.ZXConfigView;

import CaldeNor.ZXReader.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;

import ru.caldenor.zxreader.CommonClasses.ZXTextViewExt;
import ru.caldenor.zxreader.CommonClasses.ZXViewIView;
import ru.caldenor.zxreader.ZXCommon.ZXBool;
import ru.caldenor.zxreader.ZXCommon.ZXFlagsListButton;
import ru.caldenor.zxreader.ZXCommon.ZXString;
import ru.caldenor.zxreader.ZXDialogsHelper.ZXDialogHelper;
import ru.caldenor.zxreader.ZXDialogsHelper.ZXInputStringListener;
import ru.caldenor.zxreader.ZXFileUtils;
import ru.caldenor.zxreader.ZXFoldersTreeItem;
import ru.caldenor.zxreader.ZXFontManager;
import ru.caldenor.zxreader.ZXFontSpinnerAdapter;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXInterfaces.ZXIInterfaceConfigApplier;
import ru.caldenor.zxreader.ZXNumberComboBox;
import ru.caldenor.zxreader.ZXOpenSaveFileDlg;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXReorderableListView;
import ru.caldenor.zxreader.ZXReorderableListViewDlg;
import ru.caldenor.zxreader.ZXTTFFamilyData;
import ru.caldenor.zxreader.ZXToast;
import ru.caldenor.zxreader.ZXUtils;
import ru.caldenor.zxreader.ZXViewUtils;

/**
 * Конфигурация внешнего вида
 */
public class ZXVisionListView extends ZXConfigListViewBase {

	/**
	 * Уровень "профили"
	 */
	private ZXConfigLevel iProfilesLevel;

	/**
	 * Уровень "стили"
	 */
	private ZXConfigLevel iStylesLevel;

	/**
	 * Текущий путь в дереве конфигурации
	 */
	private static ArrayList<String> iPath;

	/**
	 * Конструктор
	 * @param aConfig Конфиг
	 * @param aListener Слушатель конфигурации
	 */
	public ZXVisionListView(ZXIConfigProvider aConfig, ZXIConfigListViewListener aListener) {
		// Only hands the config and listener to the base class. The tree itself is built by
		// _GetTopLevel, which also fills the profile and style subtrees from that config through
		// _CreateChildren.
		super(aConfig, aListener);
	}

	/**
	 * Builds the root level. It shows no rows of its own: GetLeafView returns null and LeafCount
	 * is 0. All of its content sits in seven child groups, made in index order by _CreateChildren.
	 */
	@Override
	protected ZXConfigLevel _GetTopLevel() {
		ZXConfigLevel ret = new ZXConfigLevel() {

			public View GetLeafView(final int aLeafIndex) {
				return null;
			}

			@Override
			public int LeafCount() {
				return 0;
			}
		};
		ret.NameID = R.string.view;
		ret.LeafAtBottom = true;
		ret.Parent = null;
		// The length 7 must equal the number of branches in _CreateChildren. An index past the
		// last branch gets null from that method, so a longer array would hold null children.
		ret.Children = new ZXConfigLevel[7];
		for (int i = 0; i < ret.Children.length; i++) {
			ret.Children[i] = _CreateChildren(ret, i);
		}
		return ret;
	}

	/**
	 * Each branch tests aIndex == group++, so a group's index is its position in the chain: 0
	 * profiles, 1 styles, 2 interface, 3 text formatting, 4 infobar, 5 page turning, 6 autoscroll.
	 * Moving a branch renumbers every group after it. Inside each group, GetLeafView uses the same
	 * counter pattern with leaf++, and that group's LeafCount must equal the number of leaf tests.
	 */
	private ZXConfigLevel _CreateChildren(final ZXConfigLevel aParent, final int aIndex) {
		int group = 0;
		ZXConfigLevel ret = null;
		// Taken once and captured as final, so the anonymous level and listener classes below can
		// use it when rows are built later.
		final Context ctx = getContext();

		// The profiles group has one row of its own, the add button. Each existing profile is a
		// child level that _UpdateProfiles fills.
		if (aIndex == group++) { //Профили яркости
			ret = new ZXConfigLevel() {

				public View GetLeafView(final int aLeafIndex) {
					int leaf = 0;
					ZXIInterfaceConfigApplier.ZXListItemBase ret = null;

					// Builds a centred label row. Tapping it opens the name dialog in _AddProfile.
					// When that dialog succeeds, the profile list is rebuilt and the adapter is
					// notified.
					if (aLeafIndex == leaf++) { //Добавить профиль
						ret = (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateLinearLayout(ctx, true, false);
						ZXTextViewExt tv = new ZXTextViewExt(ctx);
						tv.setText(R.string.add_profile);
						tv.setGravity(Gravity.CENTER);
						ZXViewUtils.AddView(ret, tv, true, false, LinearLayout.LayoutParams.FILL_PARENT, Gravity.CENTER);
						ret.setOnClickListener(new OnClickListener() {

							public void onClick(View aView) {
								_AddProfile();
							}
						});
					}
					/////////////////
					ZXApp.InterfaceSettingsApplier().Apply(ret);
					return ret;
				}

				@Override
				public int LeafCount() {
					// One row, the add button. The profiles themselves are counted as children,
					// not leaves.
					return 1;
				}
			};
			ret.NameID = R.string.profiles;
			ret.Description = R.string.profiles_desc;
			ret.LeafAtBottom = false;
			ret.Parent = aParent;
			// The field must be set before _UpdateProfiles runs, because that method writes the
			// new child array into iProfilesLevel. _AddProfile and _DelProfile rebuild the
			// children through the same field later.
			iProfilesLevel = ret;
			_UpdateProfiles();
		}
		else if (aIndex == group++) { //Стили
			ret = new ZXConfigLevel() {

				public View GetLeafView(final int aLeafIndex) {
					int leaf = 0;
					ZXIInterfaceConfigApplier.ZXListItemBase ret = null;

					// Same shape as the add-profile row, but the tap goes to _AddStyle.
					if (aLeafIndex == leaf++) { //Добавить стиль
						ret = (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateLinearLayout(ctx, true, false);
						ZXTextViewExt tv = new ZXTextViewExt(ctx);
						tv.setText(R.string.add_style);
						tv.setGravity(Gravity.CENTER);
						ZXViewUtils.AddView(ret, tv, true, false, LinearLayout.LayoutParams.FILL_PARENT, Gravity.CENTER);
						ret.setOnClickListener(new OnClickListener() {

							public void onClick(View aView) {
								_AddStyle();
							}
						});
					}
					/////////////////
					ZXApp.InterfaceSettingsApplier().Apply(ret);
					return ret;
				}

				@Override
				public int LeafCount() {
					return 1;
				}
			};
			ret.NameID = R.string.styles;
			ret.Description = R.string.styles_desc;
			ret.LeafAtBottom = false;
			ret.Parent = aParent;
			// As with profiles, iStylesLevel must be assigned before _UpdateStyles fills its
			// children from iConfig.StyleNames().
			iStylesLevel = ret;
			_UpdateStyles();
		}
		else if (aIndex == group++) { //Настройки интерфейса
			ret = new ZXConfigLevel() {

				public View GetLeafView(final int aLeafIndex) {
					int leaf = 0;
					ZXIInterfaceConfigApplier.ZXListItemBase ret = null;

					// The row shows InterfaceMinItemHeightDPI(false) as its starting value. Every
					// pick is written back as a short with no range check here, so the bounds come
					// only from the values the combo box offers.
					if (aLeafIndex == leaf++) { //Минимальная высота элемента интерфейса
						ret = (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionNumberComboBox(getContext(),
								true,
								R.string.min_item_height,
								1, 30,
								80,
								3,
								iConfig.InterfaceMinItemHeightDPI(false),
								new ZXNumberComboBox.ZXNumberComboBoxListener() {

									public void NumberChanged(final int aVal) {
										iConfig.InterfaceMinItemHeightDPI((short) aVal);
									}
								});
					}
					// _CreateFontNameInterface returns a plain LinearLayout, so the result is cast
					// to the list item type that Apply expects.
					if (aLeafIndex == leaf++) { //Имя шрифта интерфейса
						ret = (ZXIInterfaceConfigApplier.ZXListItemBase) _CreateFontNameInterface();
					}
					if (aLeafIndex == leaf++) { //Размер шрифта интерфейса
						ret = _CreateFontSizeInterface();
					}
					if (aLeafIndex == leaf++) { //ЖирныйШрифт
						ret = (ZXIInterfaceConfigApplier.ZXListItemBase) _CreateBoldInterface();
					}
					if (aLeafIndex == leaf++) { //КурсивныйШрифт
						ret = (ZXIInterfaceConfigApplier.ZXListItemBase) _CreateItalicInterface();
					}
					// The fast settings row is a caption plus a button. The button's text lists
					// the enabled entries, and tapping it opens a reorder dialog.
					if (aLeafIndex == leaf++) { //Быстрые настройки
						ret = _CreateFastSettingsContent();
					}
					/////////////////
					ZXApp.InterfaceSettingsApplier().Apply(ret);
					return ret;
				}

				@Override
				public int LeafCount() {
					// Six rows, one for each leaf test above: minimum height, font name, font
					// size, bold, italic and fast settings. Adding a row means raising this count
					// as well.
					return 6;
				}
			};
			ret.NameID = R.string.interface_settings;
			ret.Description = R.string.interface_settings_desc;
			ret.LeafAtBottom = true;
			ret.Parent = aParent;
		}
		else if (aIndex == group++) { //Форматирование текста
			ret = new ZXConfigLevel() {

				public View GetLeafView(final int aLeafIndex) {
					int leaf = 0;
					ZXIInterfaceConfigApplier.ZXListItemBase ret = null;

					// The current paragraph offset is read with NewParagraphOffsetDPI(false) and
					// shown as the starting value in the combo box.
					if (aLeafIndex == leaf++) { //Отступ строки
						ret = (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionNumberComboBox(getContext(),
								true,
								R.string.new_paragraph_offset,
								1, 0,
								40,
								2,
								iConfig.NewParagraphOffsetDPI(false),
								new ZXNumberComboBox.ZXNumberComboBoxListener() {

									public void NumberChanged(final int aVal) {
										// The (short)(byte) cast keeps only the low 8 bits before
										// widening, so only -128 to 127 pass through unchanged.
										// For example, 200 would be stored as -56.
										iConfig.NewParagraphOffsetDPI((short) (byte) aVal);
									}
								});
					}
					// The code after this call relies on child 1 of the returned layout being the
					// CheckBox. The box is then set from the current ChapterPageBreak value.
					if (aLeafIndex == leaf++) { //Глава со страницы
						ret = (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionCheckBox(getContext(),
								true,
								R.string.chapter_from_new_page,
								1,
								"",
								new CompoundButton.OnCheckedChangeListener() {

									public void onCheckedChanged(final CompoundButton aCompoundButton, final boolean aChecked) {
										iConfig.ChapterPageBreak(aChecked);
									}
								},
								true);
						CheckBox cb = (CheckBox) ret.getChildAt(1);
						cb.setChecked(iConfig.ChapterPageBreak());
					}
					if (aLeafIndex == leaf++) { //Картинку не резать
						ret = (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionCheckBox(getContext(),
								true,
								R.string.dont_cut_images,
								1,
								"",
								new CompoundButton.OnCheckedChangeListener() {

									public void onCheckedChanged(final CompoundButton aCompoundButton, final boolean aChecked) {
										iConfig.DontCutImages(aChecked);
									}
								},
								true);
						CheckBox cb = (CheckBox) ret.getChildAt(1);
						cb.setChecked(iConfig.DontCutImages());
					}
					if (aLeafIndex == leaf++) { //Примечания внизу
						ret = (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionCheckBox(getContext(),
								true,
								R.string.bottom_notes,
								1,
								"",
								new CompoundButton.OnCheckedChangeListener() {

									public void onCheckedChanged(final CompoundButton aCompoundButton, final boolean aChecked) {
										iConfig.ShowNotes(aChecked);
									}
								},
								true);
						CheckBox cb = (CheckBox) ret.getChildAt(1);
						cb.setChecked(iConfig.ShowNotes());
					}
					// The label states the opposite of the stored flag, so both directions invert.
					// Ticking the box stores TurnFullPage(false), and the box starts ticked when
					// TurnFullPage() is false.
					if (aLeafIndex == leaf++) { //Переворачивать не на полную страницу
						ret = (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionCheckBox(getContext(),
								true,
								R.string.turn_not_full_page,
								1,
								"",
								new CompoundButton.OnCheckedChangeListener() {

									public void onCheckedChanged(final CompoundButton aCompoundButton, final boolean aChecked) {
										iConfig.TurnFullPage(!aChecked);
									}
								},
								true);
						CheckBox cb = (CheckBox) ret.getChildAt(1);
						cb.setChecked(!iConfig.TurnFullPage());
					}
					if (aLeafIndex == leaf++) { //Аннотацию внутри текста
						ret = (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionCheckBox(getContext(),
								true,
								R.string.annotation_in_book_body,
								1,
								"",
								new CompoundButton.OnCheckedChangeListener() {

									public void onCheckedChanged(final CompoundButton aCompoundButton, final boolean aChecked) {
										iConfig.ShowAnnotationFromMetaInBookBody(aChecked);
									}
								},
								true);
						CheckBox cb = (CheckBox) ret.getChildAt(1);
						cb.setChecked(iConfig.ShowAnnotationFromMetaInBookBody());
					}
					if (aLeafIndex == leaf++) { //Символов на страницу
						ret = (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionNumberComboBox(getContext(),
								true,
								R.string.symbols_on_page,
								1, 200,
								2500,
								50,
								iConfig.SymbolsOnPage(),
								new ZXNumberComboBox.ZXNumberComboBoxListener() {

									public void NumberChanged(final int aVal) {
										iConfig.SymbolsOnPage((short) aVal);
									}
								});
					}
					// A flags button, not a checkbox. It reads and writes through ZXApp.Config()
					// rather than iConfig, and the stored value is cast to a byte.
					if (aLeafIndex == leaf++) { //Подсветка текста
						ret = (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaption(getContext(),
								true,
								R.string.hilight,
								2);
						ZXFlagsListButton btn = new ZXFlagsListButton(true, new ZXFlagsListButton.ZXIFlagsListButtonListener() {

							// DisplayName gives a label to value 1 (citation) and value 2
							// (bookmarks) only.
							public String DisplayName(final short aVal) {
								int resID = 0;
								if (aVal == 1) {
									resID = R.string.citation;
								}
								if (aVal == 2) {
									resID = R.string.bookmarks;
								}
								// Any other value leaves resID at 0 and gets null instead of a
								// label.
								return resID == 0 ? null : ZXApp.Strings().Get(resID);
							}

							public void Changed(final short aContent) {
								ZXApp.Config().TextHilight((byte) aContent);
							}
						});
						// The button starts from the current highlight value, widened from byte to
						// short.
						btn.Content((short) ZXApp.Config().TextHilight());
						ZXViewUtils.AddView(ret, btn, true, false, 1, Gravity.CENTER_VERTICAL);
					}
					if (aLeafIndex == leaf++) { //Склеивать линии
						ret = (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionCheckBox(getContext(),
								true,
								R.string.join_lines_txt,
								1,
								"",
								new CompoundButton.OnCheckedChangeListener() {

									public void onCheckedChanged(final CompoundButton aCompoundButton, final boolean aChecked) {
										iConfig.IsTXTJoinLines(aChecked);
									}
								},
								true);
						CheckBox cb = (CheckBox) ret.getChildAt(1);
						cb.setChecked(iConfig.IsTXTJoinLines());
					}
					/////////////////
					ZXApp.InterfaceSettingsApplier().Apply(ret);
					return ret;
				}

				@Override
				public int LeafCount() {
					// Nine rows, from paragraph offset through line joining. This count must match
					// the leaf tests above, or rows would be cut off or come back null.
					return 9;
				}
			};
			ret.NameID = R.string.text_params;
			ret.Description = R.string.text_params_desc;
			ret.LeafAtBottom = true;
			ret.Parent = aParent;
		}
		else if (aIndex == group++) { //Инфобар
			ret = new ZXConfigLevel() {

				public View GetLeafView(final int aLeafIndex) {
					int leaf = 0;
					ZXIInterfaceConfigApplier.ZXListItemBase ret = null;

					// The infobar's on/off switch. Like the other checkboxes, it is set from the
					// config after creation through child 1 of the layout.
					if (aLeafIndex == leaf++) { //ПоказыватьИнформационнуюПанель
						ret = (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionCheckBox(getContext(),
								true,
								R.string.show_infobar,
								1,
								"",
								new CompoundButton.OnCheckedChangeListener() {

									public void onCheckedChanged(final CompoundButton aCompoundButton, final boolean aChecked) {
										iConfig.ShowInfobar(aChecked);
									}
								},
								true);
						CheckBox cb = (CheckBox) ret.getChildAt(1);
						cb.setChecked(iConfig.ShowInfobar());
					}
					if (aLeafIndex == leaf++) { //ИнфобарМета
						ret = (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaption(getContext(),
								true,
								R.string.infobar_book_meta,
								2);
						ZXFlagsListButton btn = new ZXFlagsListButton(true, new ZXFlagsListButton.ZXIFlagsListButtonListener() {

							// The meta flags button labels three values: 1 title, 2 author, 4
							// chapter. Any other value gets null.
							public String DisplayName(final short aVal) {
								int resID = 0;
								if (aVal == 1) {
									resID = R.string.title;
								}
								if (aVal == 2) {
									resID = R.string.author;
								}
								if (aVal == 4) {
									resID = R.string.chapter;
								}
								return resID == 0 ? null : ZXApp.Strings().Get(resID);
							}

							public void Changed(final short aContent) {
								ZXApp.Config().InfobarBookMeta((byte) aContent);
							}
						});
						btn.Content((short) ZXApp.Config().InfobarBookMeta());
						ZXViewUtils.AddView(ret, btn, true, false, 1, Gravity.CENTER_VERTICAL);
					}
					if (aLeafIndex == leaf++) { //ИнфобарСменаМета
						// The spinner index is stored as the value: 0 none, 1 by timer, 2 by
						// turning. Reordering these labels would change what the stored numbers
						// mean.
						String[] items = {
								ZXApp.Strings().Get(R.string.none),
								ZXApp.Strings().Get(R.string.by_timer),
								ZXApp.Strings().Get(R.string.by_turning)};
						ret = (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionSpinner(getContext(),
								true,
								R.string.infobar_book_meta_changing,
								items,
								iConfig.InfobarBookMetaChanging(),
								new ZXViewUtils.ZXSpinnerChangedListener() {

									public void SelectionChanged(boolean aOwnVal,
											final int aSelected,
											final String aStrSelected) {
										iConfig.InfobarBookMetaChanging((byte) aSelected);
									}
								});
					}
					if (aLeafIndex == leaf++) { //Расположение
						// The six positions are also stored by index, 0 top through 5 top-left.
						// The config value must stay in 0 to 5 to pick a label.
						String[] items = {
								ZXApp.Strings().Get(R.string.top),
								ZXApp.Strings().Get(R.string.bottom),
								ZXApp.Strings().Get(R.string.left),
								ZXApp.Strings().Get(R.string.right),
								ZXApp.Strings().Get(R.string.bottom_right),
								ZXApp.Strings().Get(R.string.top_left)};
						ret = (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionSpinner(getContext(),
								true,
								R.string.position,
								items,
								iConfig.InfobarPos(),
								new ZXViewUtils.ZXSpinnerChangedListener() {

									public void SelectionChanged(boolean aOwnVal,
											final int aSelected,
											final String aStrSelected) {
										// Writes only when the selection differs from the stored
										// position, so choosing the current position again causes
										// no write.
										if (iConfig.InfobarPos() != aSelected) {
											iConfig.InfobarPos((byte) aSelected);
										}
									}
								});
					}
					if (aLeafIndex == leaf++) { //ИнфобарСодержание
						ret = (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaption(getContext(),
								true,
								R.string.infobar_content,
								2);
						// The content flags go up to 256, which does not fit in a byte. That is
						// why this button's value goes to and from InfobarContent as a short with
						// no cast, unlike the highlight and meta buttons.
						ZXFlagsListButton btn = new ZXFlagsListButton(true, new ZXFlagsListButton.ZXIFlagsListButtonListener() {

							// Labels exist only for 1, 2, 4, 8, 16, 32, 64, 128 and 256. Each if
							// is tested in turn, and for these values at most one of them matches.
							public String DisplayName(final short aVal) {
								int resID = 0;
								if (aVal == 2) {
									resID = R.string.infobar_percent;
								}
								if (aVal == 1) {
									resID = R.string.infobar_pages;
								}
								if (aVal == 4) {
									resID = R.string.infobar_book_info;
								}
								if (aVal == 8) {
									resID = R.string.infobar_clock;
								}
								if (aVal == 64) {
									resID = R.string.infobar_battery_percent;
								}
								if (aVal == 16) {
									resID = R.string.infobar_battery;
								}
								if (aVal == 32) {
									resID = R.string.infobar_progress;
								}
								if (aVal == 128) {
									resID = R.string.infobar_chapters;
								}
								if (aVal == 256) {
									resID = R.string.chapter_pages;
								}
								return resID == 0 ? null : ZXApp.Strings().Get(resID);
							}

							public void Changed(final short aContent) {
								ZXApp.Config().InfobarContent(aContent);
							}
						});
						btn.Content(ZXApp.Config().InfobarContent());
						ZXViewUtils.AddView(ret, btn, true, false, 1, Gravity.CENTER_VERTICAL);
					}
					if (aLeafIndex == leaf++) { //ПрогрессСтраницы_КакРазделитель
						ret = (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionCheckBox(getContext(),
								true,
								R.string.progress_as_delimiter,
								1,
								"",
								new CompoundButton.OnCheckedChangeListener() {

									public void onCheckedChanged(final CompoundButton aCompoundButton, final boolean aChecked) {
										iConfig.InfobarProgressAsDelimiter(aChecked);
									}
								},
								true);
						CheckBox cb = (CheckBox) ret.getChildAt(1);
						cb.setChecked(iConfig.InfobarProgressAsDelimiter());
					}
					// With 50 as the maximum, _CreateMarginComboBox offers 28 values: 0, 1, 2, 3,
					// then 4, 6, … up to 50.
					if (aLeafIndex == leaf++) { //Отступ_длиннейСтороны
						ret = _CreateMarginComboBox(R.string.margin_long_side,
								iConfig.InfobarLongSideMarginDPI(false),
								(short) 50,
								new ZXNumberComboBox.ZXNumberComboBoxListener() {

									public void NumberChanged(final int aVal) {
										// Narrowing to byte leaves every value from the 0 to 50
										// margin list unchanged before it is widened back to
										// short.
										iConfig.InfobarLongSideMarginDPI((short) (byte) aVal);
									}
								});
					}
					if (aLeafIndex == leaf++) { //Отступ_левый
						ret = _CreateMarginComboBox(R.string.margin_left,
								iConfig.InfobarLeftMarginDPI(false),
								(short) 50,
								new ZXNumberComboBox.ZXNumberComboBoxListener() {

									public void NumberChanged(final int aVal) {
										iConfig.InfobarLeftMarginDPI((short) (byte) aVal);
									}
								});
					}
					if (aLeafIndex == leaf++) { //Отступ_правый
						ret = _CreateMarginComboBox(R.string.margin_right,
								iConfig.InfobarRightMarginDPI(false),
								(short) 50,
								new ZXNumberComboBox.ZXNumberComboBoxListener() {

									public void NumberChanged(final int aVal) {
										iConfig.InfobarRightMarginDPI((short) (byte) aVal);
									}
								});
					}
					// This combo box and the next one use ctx captured in _CreateChildren, while
					// the other rows in this group call getContext().
					if (aLeafIndex == leaf++) { //ВысотаПрогресса
						ret = (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionNumberComboBox(ctx,
								true,
								R.string.progress_height,
								2, 3,
								10,
								1,
								iConfig.InfobarProgressHeightDPI(false),
								new ZXNumberComboBox.ZXNumberComboBoxListener() {

									public void NumberChanged(final int aVal) {
										iConfig.InfobarProgressHeightDPI((byte) aVal);
									}
								});
					}
					if (aLeafIndex == leaf++) { //ИнфобарШиринаПрогрессаГлав
						ret = (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionNumberComboBox(ctx,
								true,
								R.string.progress_chapters_width,
								2, 1,
								10,
								1,
								iConfig.InfobarProgressChaptersWidth(),
								new ZXNumberComboBox.ZXNumberComboBoxListener() {

									public void NumberChanged(final int aVal) {
										iConfig.InfobarProgressChaptersWidth((byte) aVal);
									}
								});
					}
					/////////////////
					ZXApp.InterfaceSettingsApplier().Apply(ret);
					return ret;
				}

				@Override
				public int LeafCount() {
					// Eleven rows: show, meta, meta changing, position, content, progress as
					// delimiter, three margins, progress height and chapter progress width.
					return 11;
				}
			};
			ret.NameID = R.string.infobar;
			ret.Description = R.string.infobar_desc;
			ret.LeafAtBottom = true;
			ret.Parent = aParent;
			ret.Children = null;
		}
		else if (aIndex == group++) { //Эффекты переворачивания страниц
			ret = new ZXConfigLevel() {

				public View GetLeafView(final int aLeafIndex) {
					int leaf = 0;
					ZXIInterfaceConfigApplier.ZXListItemBase ret = null;

					// The index is stored as the effect: 0 none, 1 shift, 2 twist. As with
					// position, the value is written only when it differs from the stored one.
					if (aLeafIndex == leaf++) { //Эффект переворачивания
						String[] items = {
								ZXApp.Strings().Get(R.string.none),
								ZXApp.Strings().Get(R.string.shift),
								ZXApp.Strings().Get(R.string.twist)};
						ret = (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionSpinner(getContext(),
								true,
								R.string.turning_effect,
								items,
								iConfig.BookPageTurningEffect(),
								new ZXViewUtils.ZXSpinnerChangedListener() {

									public void SelectionChanged(boolean aOwnVal,
											final int aSelected,
											final String aStrSelected) {
										if (iConfig.BookPageTurningEffect() != aSelected) {
											iConfig.BookPageTurningEffect((byte) aSelected);
										}
									}
								});
					}
					if (aLeafIndex == leaf++) { //Скорость переворачивания страниц
						ret = (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionNumberComboBox(getContext(),
								true,
								R.string.speed_turning_effect,
								1, 150,
								750,
								100,
								iConfig.SpeedBookPageTurningEffect(),
								new ZXNumberComboBox.ZXNumberComboBoxListener() {

									// The speed chosen in the combo box is stored as a short with
									// no further change.
									public void NumberChanged(final int aVal) {
										iConfig.SpeedBookPageTurningEffect((short) aVal);
									}
								});
					}
					/////////////////
					ZXApp.InterfaceSettingsApplier().Apply(ret);
					return ret;
				}

				@Override
				public int LeafCount() {
					return 2;
				}
			};
			ret.NameID = R.string.turning_effect;
			ret.Description = R.string.turning_effect_desc;
			ret.LeafAtBottom = true;
			ret.Parent = aParent;
			ret.Children = null;
		}
		else if (aIndex == group++) { //Режим автопрокрутки
			ret = new ZXConfigLevel() {

				public View GetLeafView(final int aLeafIndex) {
					int leaf = 0;
					ZXIInterfaceConfigApplier.ZXListItemBase ret = null;

					// The labels come from ZXBookAutoScrollType.Names(), and the selected index is
					// stored as a byte. The stored value therefore follows the order of that
					// array.
					if (aLeafIndex == leaf++) { //РежимАвтопрокрутки
						ret = (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionSpinner(getContext(),
								true,
								R.string.autoscrolling_type,
								ZXIConfigProvider.ZXBookAutoScrollType.Names(),
								iConfig.BookAutoScrollType(),
								new ZXViewUtils.ZXSpinnerChangedListener() {

									public void SelectionChanged(boolean aOwnVal,
											final int aSelected,
											final String aStrSelected) {
										iConfig.BookAutoScrollType((byte) aSelected);
									}
								});
					}
					if (aLeafIndex == leaf++) { //Режим волновой прокрутки - ВысотаРазделителя
						ret = (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionNumberComboBox(getContext(),
								true,
								R.string.wave_height,
								1, 1,
								10,
								1,
								iConfig.WaveAutoscrollDelimiterHeight(),
								new ZXNumberComboBox.ZXNumberComboBoxListener() {

									public void NumberChanged(final int aVal) {
										iConfig.WaveAutoscrollDelimiterHeight((byte) aVal);
									}
								});
					}
					/////////////////
					ZXApp.InterfaceSettingsApplier().Apply(ret);
					return ret;
				}

				@Override
				public int LeafCount() {
					// Two rows: the scroll type and the wave divider height.
					return 2;
				}
			};
			ret.NameID = R.string.autoscroll_mode;
			ret.LeafAtBottom = true;
			ret.Parent = aParent;
			ret.Children = null;
		}

		// Returns null when aIndex is past the seventh branch.
		return ret;
	}

	/**
	 * Создать вид Текстового Отступа
	 * @param aProfile Профиль, для которого создаётся
	 * @param aParent Родитель
	 * @return Уровень конфигурации
	 */
	private ZXConfigLevel _CreateTextMargins(final ZXString aProfile, final ZXConfigLevel aParent) {
		// Margins belong to one profile. Each getter and setter reads aProfile.Val when it runs,
		// not when the level is built, so a later rename of the profile still reaches these rows.
		ZXConfigLevel ret = new ZXConfigLevel() { //Текстовый Отступ

			public View GetLeafView(final int aLeafIndex) {
				int leaf = 0;
				ZXIInterfaceConfigApplier.ZXListItemBase ret = null;

				if (aLeafIndex == leaf++) { //Отступ_левый
					// The maximum of 70 gives 38 values: 0, 1, 2, 3, 4, 6, … 70. The setters below
					// store the value as a plain short, with no byte narrowing.
					ret = _CreateMarginComboBox(R.string.left,
							iConfig.BookLeftMarginDPI(aProfile.Val),
							(short) 70,
							new ZXNumberComboBox.ZXNumberComboBoxListener() {

								public void NumberChanged(final int aVal) {
									iConfig.BookLeftMarginDPI(aProfile.Val, (short) aVal);
								}
							});
				}
				if (aLeafIndex == leaf++) { //Отступ_правый
					ret = _CreateMarginComboBox(R.string.right,
							iConfig.BookRightMarginDPI(aProfile.Val),
							(short) 70,
							new ZXNumberComboBox.ZXNumberComboBoxListener() {

								public void NumberChanged(final int aVal) {
									iConfig.BookRightMarginDPI(aProfile.Val, (short) aVal);
								}
							});
				}
				if (aLeafIndex == leaf++) { //Отступ_верхний
					ret = _CreateMarginComboBox(R.string.top,
							iConfig.BookTopMarginDPI(aProfile.Val),
							(short) 70,
							new ZXNumberComboBox.ZXNumberComboBoxListener() {

								public void NumberChanged(final int aVal) {
									iConfig.BookTopMarginDPI(aProfile.Val, (short) aVal);
								}
							});
				}
				if (aLeafIndex == leaf++) { //Отступ_нижний
					ret = _CreateMarginComboBox(R.string.bottom,
							iConfig.BookBottomMarginDPI(aProfile.Val),
							(short) 70,
							new ZXNumberComboBox.ZXNumberComboBoxListener() {

								public void NumberChanged(final int aVal) {
									iConfig.BookBottomMarginDPI(aProfile.Val, (short) aVal);
								}
							});
				}
				/////////////////
				ZXApp.InterfaceSettingsApplier().Apply(ret);
				return ret;
			}

			@Override
			public int LeafCount() {
				return 4;
			}
		};
		ret.NameID = R.string.margins;
		ret.Description = R.string.margins_desc;
		ret.LeafAtBottom = true;
		ret.Parent = aParent;
		ret.Children = null;
		return ret;
	}

	/**
	 * Создать вид Отступа итема библиотеки
	 * @param aParent Родитель
	 * @param aProfileName Профиль, для которого создаётся
	 * @return Уровень конфигурации
	 */
	private ZXConfigLevel _CreateLibraryItemMargins(final ZXConfigLevel aParent, final ZXString aProfileName) {
		// Same four margins as the text margins, but for library items with a maximum of 80. Each
		// setter also refreshes the list when the value actually changes.
		ZXConfigLevel ret = new ZXConfigLevel() { //Отступ итема библиотеки

			public View GetLeafView(final int aLeafIndex) {
				int leaf = 0;
				ZXIInterfaceConfigApplier.ZXListItemBase ret = null;

				if (aLeafIndex == leaf++) { //Отступ_левый
					ret = _CreateMarginComboBox(R.string.left,
							iConfig.LibraryItemLeftMarginDPI(aProfileName.Val),
							(short) 80,
							new ZXNumberComboBox.ZXNumberComboBoxListener() {

								public void NumberChanged(final int aVal) {
									// changed must be worked out before the write. Afterwards the
									// getter would return the new value, the comparison would
									// always be false, and NotifyDataSetChanged would never run.
									boolean changed = iConfig.LibraryItemLeftMarginDPI(aProfileName.Val) != aVal;
									// The narrowing cast leaves every listed value unchanged,
									// because the largest, 80, fits in a byte.
									iConfig.LibraryItemLeftMarginDPI(aProfileName.Val, (short) (byte) aVal);
									if (changed) {
										NotifyDataSetChanged();
									}
								}
							});
				}
				if (aLeafIndex == leaf++) { //Отступ_правый
					ret = _CreateMarginComboBox(R.string.right,
							iConfig.LibraryItemRightMarginDPI(aProfileName.Val),
							(short) 80,
							new ZXNumberComboBox.ZXNumberComboBoxListener() {

								public void NumberChanged(final int aVal) {
									boolean changed = iConfig.LibraryItemRightMarginDPI(aProfileName.Val) != aVal;
									iConfig.LibraryItemRightMarginDPI(aProfileName.Val, (short) (byte) aVal);
									if (changed) {
										NotifyDataSetChanged();
									}
								}
							});
				}
				if (aLeafIndex == leaf++) { //Отступ_верхний
					ret = _CreateMarginComboBox(R.string.top,
							iConfig.LibraryItemTopMarginDPI(aProfileName.Val),
							(short) 80,
							new ZXNumberComboBox.ZXNumberComboBoxListener() {

								public void NumberChanged(final int aVal) {
									boolean changed = iConfig.LibraryItemTopMarginDPI(aProfileName.Val) != aVal;
									iConfig.LibraryItemTopMarginDPI(aProfileName.Val, (short) (byte) aVal);
									if (changed) {
										NotifyDataSetChanged();
									}
								}
							});
				}
				if (aLeafIndex == leaf++) { //Отступ_нижний
					ret = _CreateMarginComboBox(R.string.bottom,
							iConfig.LibraryItemBottomMarginDPI(aProfileName.Val),
							(short) 80,
							new ZXNumberComboBox.ZXNumberComboBoxListener() {

								public void NumberChanged(final int aVal) {
									boolean changed = iConfig.LibraryItemBottomMarginDPI(aProfileName.Val) != aVal;
									iConfig.LibraryItemBottomMarginDPI(aProfileName.Val, (short) (byte) aVal);
									if (changed) {
										NotifyDataSetChanged();
									}
								}
							});
				}
				/////////////////
				ZXApp.InterfaceSettingsApplier().Apply(ret);
				return ret;
			}

			@Override
			public int LeafCount() {
				return 4;
			}
		};
		ret.NameID = R.string.library_item_margins;
		ret.LeafAtBottom = true;
		ret.Parent = aParent;
		ret.Children = null;
		return ret;
	}

	/**
	 * Обновить профили
	 */
	private void _UpdateProfiles() {
		// Replaces the whole child array with freshly built levels, so the old profile levels and
		// their captured name lists are dropped. aAlone is true only when exactly one profile
		// exists, which hides its delete row so the last profile can't be removed. For example,
		// with profiles [A, B], both get a delete row; after deleting B, A is rebuilt without one.
		ArrayList<String> profileNames = iConfig.LightProfileNames();
		iProfilesLevel.Children = new ZXConfigLevel[profileNames.size()];
		for (int i = 0; i < iProfilesLevel.Children.length; i++) {
			iProfilesLevel.Children[i] = _CreateProfile(iProfilesLevel, profileNames, i, iProfilesLevel.Children.length == 1);
		}
	}

	/**
	 * Обновить стили
	 */
	private void _UpdateStyles() {
		// Same rebuild as _UpdateProfiles, for styles. A sole style gets aAlone, so it has no
		// delete row.
		ArrayList<String> names = iConfig.StyleNames();
		iStylesLevel.Children = new ZXConfigLevel[names.size()];
		for (int i = 0; i < iStylesLevel.Children.length; i++) {
			iStylesLevel.Children[i] = _CreateStyle(iStylesLevel, names, i, iStylesLevel.Children.length == 1);
		}
	}

	/**
	 * Создать вид Стиля
	 * @param aParent Родитель
	 * @param aNames Все имена стилей
	 * @param aIndex Индекс стиля
	 * @param aAlone Является ли стиль единственным
	 * @return Уровень конфигурации
	 */
	private ZXConfigLevel _CreateStyle(final ZXConfigLevel aParent,
			final ArrayList<String> aNames,
			final int aIndex,
			final boolean aAlone) {
		// A mutable holder rather than a String. A rename updates the delete handler, the edit
		// field and all 15 element-style children through one assignment.
		final ZXString styleName = new ZXString(aNames.get(aIndex));
		final Context ctx = getContext();
		ZXConfigLevel cfgret = new ZXConfigLevel() {

			public View GetLeafView(final int aLeafIndex) {
				int leaf = 0;
				ZXIInterfaceConfigApplier.ZXListItemBase ret = null;

				// When the delete row is shown it takes index 0 and moves the name row to index 1,
				// which is why LeafCount adds one in that case.
				if (!aAlone) {
					if (aLeafIndex == leaf++) { //Удалить стиль
						ret = (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateLinearLayout(ctx, true, false);
						ZXTextViewExt tv = new ZXTextViewExt(ctx);
						tv.setText(R.string.delete);
						tv.setGravity(Gravity.CENTER);
						ZXViewUtils.AddView(ret, tv, true, false, LinearLayout.LayoutParams.FILL_PARENT, Gravity.CENTER);
						ret.setOnClickListener(new OnClickListener() {

							public void onClick(final View aView) {
								_DelStyle(styleName.Val);
							}
						});
					}
				}
				if (aLeafIndex == leaf++) { //Имя стиля
					ret = (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionTextEdit(ctx,
							true,
							R.string.name,
							styleName.Val,
							new ZXViewUtils.ZXTextEditChangedListener() {

								public void TextChanged(EditText aView, final String aVal) {
									// An empty name is refused with a toast, and nothing in the
									// config changes.
									if (aVal.length() != 0) {
										// The check runs against the name list passed in at build
										// time, kept current on rename, and skips this style's own
										// index.
										for (int i = 0; i < aNames.size(); i++) {
											if (i != aIndex && aNames.get(i).equals(aVal)) {
												ZXToast.Message(ctx, aVal + " " + ZXApp.Strings().Get(R.string.already_exists));
												return;
											}
										}
										// The config rename and the local updates are bracketed
										// between DelayChangeNotification(true) and
										// ClearDelayedNotifications(). Between them the level
										// caption, the path, the holder and the name list are
										// brought in line.
										iConfig.DelayChangeNotification(true);
										iConfig.StyleName(styleName.Val, aVal);
										// NameStr is updated before UpdatePath, so the path stored
										// in the static field is built from the new caption.
										aParent.Children[aIndex].NameStr = aVal;
										UpdatePath(aParent.Children[aIndex]);
										styleName.Val = aVal;
										// The captured list is updated as well, so later duplicate
										// checks from any sibling's field compare against the new
										// name.
										aNames.set(aIndex, aVal);
										iConfig.ClearDelayedNotifications();
									}
									else {
										ZXToast.Message(ctx, R.string.empty_name_not_allowed);
									}
								}
							},
							50,
							false);
					// Child 1 is the edit field. The "..." button opens a dialog prefilled with
					// the current name and limited to 50 characters, the same limit the edit field
					// is given. The result is written into the field, not into the config.
					final EditText et = (EditText) ret.getChildAt(1);
					Button btn = new Button(getContext());
					btn.setText("...");
					ZXViewUtils.AddView(ret, btn, false, false, LinearLayout.LayoutParams.FILL_PARENT, Gravity.CENTER);
					btn.setOnClickListener(new OnClickListener() {

						public void onClick(final View aView) {
							ZXDialogHelper.InputString(getContext(), ZXApp.Strings().Get(R.string.input_name), styleName.Val, 50, true, new ZXInputStringListener() {

								public void InputStringEntered(final String aVal) {
									et.setText(aVal);
								}
							});
						}
					});
				}
				///////////////
				ZXApp.InterfaceSettingsApplier().Apply(ret);
				return ret;
			}

			@Override
			public int LeafCount() {
				// One row for the name, plus one for delete when this is not the only style.
				int ret = 1;
				if (!aAlone) {
					ret++;
				}
				return ret;
			}
		};
		cfgret.NameStr = styleName.Val;
		cfgret.LeafAtBottom = false;
		cfgret.Parent = aParent;
		// One child for each element style code, 0 to 14. The loop variable is a byte, so the call
		// resolves to the overload that takes a byte style.
		cfgret.Children = new ZXConfigLevel[15];
		for (byte i = 0; i < cfgret.Children.length; i++) {
			cfgret.Children[i] = _CreateStyle(cfgret, i, styleName);
		}
		return cfgret;
	}

	/**
	 * Создать вид Стиля
	 * @param aParent Родитель
	 * @param aStyle Стиль
	 * @param aStyleName Имя стиля
	 * @return Уровень конфигурации
	 */
	private ZXConfigLevel _CreateStyle(final ZXConfigLevel aParent, final byte aStyle, final ZXString aStyleName) {
		// The rows shown depend on the element style code, so different codes list different rows.
		// Each row reads and writes the value for this style name and code.
		ZXConfigLevel ret = new ZXConfigLevel() { //Стиль

			public View GetLeafView(final int aLeafIndex) {
				int leaf = 0;
				ZXIInterfaceConfigApplier.ZXListItemBase ret = null;

				// Each test compares aLeafIndex with leaf++ and counts up through the rows.
				// Because of the else-if chain, the first match wins and the rest are skipped.
				if (aLeafIndex == leaf++) { //Шрифт
					ret = _CreateFontName(aStyle, aStyleName);
				}
				else if (aLeafIndex == leaf++) { //РазмерШрифта
					ret = _CreateFontSize(aStyle, aStyleName);
				}
				else if (aLeafIndex == leaf++) { //ШиринаШрифта
					ret = _CreateFontWidth(aStyle, aStyleName);
				}
				else if (aLeafIndex == leaf++) { //ДопВесШрифта
					ret = _CreateFontExtraWeight(aStyle, aStyleName);
				}
				else if (aStyle != 10 && aStyle != 7 && aLeafIndex == leaf++) { //Ширина пробела
					ret = _CreateFontSpaceWidth(aStyle, aStyleName);
				}
				else if (_IsParagraphStyle(aStyle, false) && aLeafIndex == leaf++) { //Интервал между строками
					ret = _CreateParagraphBetweenLineInterval(aStyle, aStyleName);
				}
				else if (aStyle != 7 && aStyle != 3 && aStyle != 4 && aStyle != 10 && aStyle != 13 && aStyle != 14 && aLeafIndex == leaf++) { //Выравнивание
					ret = _CreateAlignment(aStyle, aStyleName);
				}
				else if (aStyle != 7 && aStyle != 3 && aStyle != 4 && aStyle != 10 && aStyle != 13 && aStyle != 14 && aLeafIndex == leaf++) { //Деление слов переносом
					ret = _CreateHyphen(aStyle, aStyleName);
				}
				else if (aLeafIndex == leaf++) { //Жирный шрифт
					ret = _CreateBold(aStyle, aStyleName);
				}
				else if (aLeafIndex == leaf++) { //Курсивный шрифт
					ret = _CreateItalic(aStyle, aStyleName);
				}
				else if (aStyle != 10 && aLeafIndex == leaf++) { //Подчеркнутый шрифт
					ret = _CreateUnderline(aStyle, aStyleName);
				}
				else if (aStyle != 10 && aLeafIndex == leaf++) { //Тень шрифта
					ret = _CreateShadow(aStyle, aStyleName);
				}
				else if (aStyle == 4 && aLeafIndex == leaf++) { //Верхний/Нижний индекс
					ret = _CreateSup(aStyle, aStyleName);
				}
				else if (_IsParagraphStyle(aStyle, true) || aStyle == 0) { //Отступ параграфа
					boolean isText = aStyle == 0;
					// У основного текста только верхний и нижний отступы
					int side = aLeafIndex - leaf + (isText ? 2 : 0);
					int lblID = 0;
					short val = 0;
					// If side falls outside 0 to 3, lblID and val stay 0 and the combo box is
					// built with no label resource.
					switch (side) {
						case 0: {
							val = iConfig.StyleParagraphLeftOffsetDPI(aStyleName.Val, aStyle);
							lblID = R.string.left_paragraph_offset;
							break;
						}
						case 1: {
							val = iConfig.StyleParagraphRightOffsetDPI(aStyleName.Val, aStyle);
							lblID = R.string.right_paragraph_offset;
							break;
						}
						case 2: {
							val = iConfig.StyleParagraphTopOffsetDPI(aStyleName.Val, aStyle);
							lblID = R.string.top_paragraph_offset;
							break;
						}
						case 3: {
							val = iConfig.StyleParagraphBottomOffsetDPI(aStyleName.Val, aStyle);
							lblID = R.string.bottom_paragraph_offset;
							break;
						}
					}
					// This combo box gets ZXApp.Context, while the other rows get getContext().
					ret = (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionNumberComboBox(ZXApp.Context,
							true,
							lblID,
							1, 0,
							70,
							2,
							val,
							new ZXNumberComboBox.ZXNumberComboBoxListener() {

								public void NumberChanged(final int aVal) {
									// side is captured from the build, so the listener calls the
									// setter for the same side whose getter filled the row.
									switch (side) {
										case 0: {
											iConfig.StyleParagraphLeftOffsetDPI(aStyleName.Val, aStyle, (short) aVal);
											break;
										}
										case 1: {
											iConfig.StyleParagraphRightOffsetDPI(aStyleName.Val, aStyle, (short) aVal);
											break;
										}
										case 2: {
											iConfig.StyleParagraphTopOffsetDPI(aStyleName.Val, aStyle, (short) aVal);
											break;
										}
										case 3: {
											iConfig.StyleParagraphBottomOffsetDPI(aStyleName.Val, aStyle, (short) aVal);
											break;
										}
									}
								}
							});
				}
				////////////
				ZXApp.InterfaceSettingsApplier().Apply(ret);
				return ret;
			}

			@Override
			public int LeafCount() {
				// Must mirror the tests in GetLeafView exactly. Style 0 counts 6 + 2 + 1 + 2 + 2 +
				// 1 = 14, style 1 counts 6 + 2 + 1 + 2 + 4 + 1 = 16, and style 10 counts only the
				// base 6.
				int ret = 6; //Шрифт, РазмерШрифта, ШиринаШрифта, ДопВесШрифта, Жирный, Курсивный
				if (aStyle != 10) {
					ret += 2; //Подчеркнутый шрифт, Тень шрифта
				}
				if (aStyle != 10 && aStyle != 7) {
					ret++; //Ширина пробела
				}
				if (aStyle != 7 &&
						aStyle != 3 &&
						aStyle != 4 &&
						aStyle != 10 &&
						aStyle != 13 &&
						aStyle != 13 &&
						aStyle != 14) {
					ret += 2; //Выравнивание, Деление слов переносом
				}
				if (_IsParagraphStyle(aStyle, true)) {
					ret += 4; //Левый, Правый, Верхний, Нижний отступы параграфа
				}
				if (aStyle == 0) {
					ret += 2; //Верхний, Нижний отступы параграфа
				}
				if (_IsParagraphStyle(aStyle, false)) {
					ret++; //Интервал между строками
				}
				if (aStyle == 4) {
					ret++; //Верхний/Нижний индекс
				}
				return ret;
			}
		};
		// The caption is the resource the style code maps to, not the style's user-given name.
		// That name shows on the parent level.
		ret.NameID = ZXIConfigProvider.ZXBookElementStyle.Name(aStyle);
		ret.LeafAtBottom = true;
		ret.Parent = aParent;
		ret.Children = null;
		return ret;
	}

	/**
	 * Создать вид Профиля
	 * @param aParent Родитель
	 * @param aProfileNames Все профили
	 * @param aProfileIndex Индекс профиля
	 * @param aAlone Является ли профиль единственным
	 * @return Уровень конфигурации
	 */
	private ZXConfigLevel _CreateProfile(final ZXConfigLevel aParent,
			final ArrayList<String> aProfileNames,
			final int aProfileIndex,
			final boolean aAlone) {
		// Shared by the delete handler, the rename logic and all four child levels, so one
		// assignment on rename updates every one of them.
		final ZXString profileName = new ZXString(aProfileNames.get(aProfileIndex));
		final Context ctx = getContext();
		ZXConfigLevel cfgret = new ZXConfigLevel() { //Профиль

			public View GetLeafView(final int aLeafIndex) {
				int leaf = 0;
				ZXIInterfaceConfigApplier.ZXListItemBase ret = null;

				// Present only when more than one profile exists. It takes index 0 and shifts
				// every other row down by one.
				if (!aAlone) {
					if (aLeafIndex == leaf++) { //Удалить профиль
						ret = (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateLinearLayout(ctx, true, false);
						ZXTextViewExt tv = new ZXTextViewExt(ctx);
						tv.setText(R.string.del_profile);
						tv.setGravity(Gravity.CENTER);
						ZXViewUtils.AddView(ret, tv, true, false, LinearLayout.LayoutParams.FILL_PARENT, Gravity.CENTER);
						ret.setOnClickListener(new OnClickListener() {

							public void onClick(final View aView) {
								_DelProfile(profileName.Val);
							}
						});
					}
				}
				// The name row starts an if/else-if chain. The rows after it are tested only when
				// the name row did not match.
				if (aLeafIndex == leaf++) { //Имя профиля
					ret = (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionTextEdit(ctx,
							true,
							R.string.name,
							profileName.Val,
							new ZXViewUtils.ZXTextEditChangedListener() {

								public void TextChanged(EditText aView, final String aVal) {
									if (aVal.length() != 0) {
										// Duplicates are checked against the list captured when
										// the levels were built and kept current on rename. The
										// entry's own index is skipped,
										// so saving the current name again is accepted.
										for (int i = 0; i < aProfileNames.size(); i++) {
											if (i != aProfileIndex && aProfileNames.get(i).equals(aVal)) {
												ZXToast.Message(ctx, aVal + " " + ZXApp.Strings().Get(R.string.already_exists));
												return;
											}
										}
										iConfig.DelayChangeNotification(true);
										iConfig.LightProfileName(profileName.Val, aVal);
										aParent.Children[aProfileIndex].NameStr = aVal;
										UpdatePath(aParent.Children[aProfileIndex]);
										profileName.Val = aVal;
										aProfileNames.set(aProfileIndex, aVal);
										iConfig.ClearDelayedNotifications();
									}
									else {
										ZXToast.Message(ctx, R.string.empty_name_not_allowed);
									}
								}
							},
							50,
							false);
					final EditText et = (EditText) ret.getChildAt(1);
					Button btn = new Button(getContext());
					btn.setText("...");
					ZXViewUtils.AddView(ret, btn, false, false, LinearLayout.LayoutParams.FILL_PARENT, Gravity.CENTER);
					btn.setOnClickListener(new OnClickListener() {

						public void onClick(final View aView) {
							ZXDialogHelper.InputString(getContext(), ZXApp.Strings().Get(R.string.input_name), profileName.Val, 50, true, new ZXInputStringListener() {

								public void InputStringEntered(final String aVal) {
									et.setText(aVal);
								}
							});
						}
					});
				}
				else if (aLeafIndex == leaf++) { //Яркость
					// hasOwnVal is filled by the getter and starts the checkbox. The listener
					// passes the checkbox state back, so the own/inherited choice is stored
					// together with the value.
					ZXBool hasOwnVal = new ZXBool(true);
					int val = iConfig.Brightness(profileName.Val, hasOwnVal);
					ret = (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionCheckBoxNumberComboBox(getContext(),
							true,
							R.string.brightness,
							true,
							hasOwnVal.Val,
							ZXViewUtils.BrightnessValues(iConfig),
							val,
							new ZXViewUtils.ZXCheckBoxNumberComboBoxListener() {

								public void ValChanged(final boolean aOwnVal, final int aVal) {
									iConfig.Brightness(profileName.Val, aVal, aOwnVal);
								}
							});
				}
				else if (aLeafIndex == leaf++) { //Цвет фона книги
					// InitialColor asks the config when the helper wants the starting colour, and
					// ColorChanged ignores aOwnVal, so the background colour is always stored.
					ret = (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionCheckBoxColor(getContext(),
							true,
							ZXApp.Strings().Get(R.string.background_color),
							false,
							true,
							new ZXViewUtils.ZXColorChangedListener() {

								public int InitialColor() {
									return iConfig.BookBackgroundColor(profileName.Val);
								}

								public void ColorChanged(boolean aOwnVal, final int aColor) {
									iConfig.BookBackgroundColor(profileName.Val, aColor);
								}
							});
				}
				else if (aLeafIndex == leaf++) { //Картинка фона книги
					// Only the use flag is needed here. The filename the getter returns is
					// dropped, and the flag starts the row's checkbox.
					ZXBool use = new ZXBool(false);
					iConfig.BookBackgroundImage(profileName.Val, use);
					ret = _CreateBackgroundImage(ctx,
							R.string.background_image,
							use.Val,
							new ZXConfigCreateBackgroundImageListener() {

								public void UseChanged(final boolean aUse) {
									// Toggling use re-reads the current filename and writes it
									// back, so switching the image off keeps the chosen file for
									// later.
									ZXBool dummy = new ZXBool(false);
									String filename = iConfig.BookBackgroundImage(profileName.Val, dummy);
									iConfig.BookBackgroundImage(profileName.Val, filename, aUse);
								}

								public void ShowPreview() {
									// Shows the profile's book background drawable full screen.
									// Tapping anywhere on it closes the view.
									Drawable bkg = (Drawable) ZXApp.BookBackgroundDrawable(iConfig, profileName.Val);
									View iv = new View(ctx);
									iv.setBackgroundDrawable(bkg);
									final ZXViewIView vv = new ZXViewIView(iv, null);
									iv.setOnClickListener(new OnClickListener() {

										public void onClick(View aView) {
											vv.Close();
										}
									});
									ZXApp.Show(vv, ZXApp.ShowView2_FullScreen);
								}

								public void ImgChoosed(String aFilename, final ImageView aBtnPreview) {
									try {
										ZXBool aOutUse = new ZXBool(false);
										iConfig.BookBackgroundImage(profileName.Val, aOutUse); //Нужен лишь флаг
										// The file changes but the use flag stays as it was. If
										// the config throws, the error is shown and the image is
										// reset to an empty name with use switched on.
										iConfig.BookBackgroundImage(profileName.Val, aFilename, aOutUse.Val);
									}
									catch (Exception ex) {
										ZXDialogHelper.Message(ex);
										iConfig.BookBackgroundImage(profileName.Val, "", true);
									}
								}

								public Bitmap GetImage() {
									return ZXApp.Images().GetByFilename(GetImageFilename(), null);
								}

								public String GetImageFilename() {
									// Only the returned filename is used. The ZXBool is there
									// because the getter needs a flag holder, and its new value is
									// ignored.
									ZXBool t = new ZXBool(true);
									String ret = iConfig.BookBackgroundImage(profileName.Val, t);
									return ret;
								}
							});
				}
				else if (aLeafIndex == leaf++) { //Повернуть фоновую картинку
					ret = (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionCheckBox(getContext(),
							true,
							R.string.rotate_background_image,
							1,
							"",
							new CompoundButton.OnCheckedChangeListener() {

								public void onCheckedChanged(final CompoundButton aCompoundButton, final boolean aChecked) {
									iConfig.BookBackgroundImageRotate(profileName.Val, aChecked);
								}
							},
							true);
					CheckBox cb = (CheckBox) ret.getChildAt(1);
					cb.setChecked(iConfig.BookBackgroundImageRotate(profileName.Val));
				}
				else if (aLeafIndex == leaf++) { //Растягивать фоновую картинку
					ret = (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionCheckBox(getContext(),
							true,
							R.string.stretch_background_image,
							1,
							"",
							new CompoundButton.OnCheckedChangeListener() {

								public void onCheckedChanged(final CompoundButton aCompoundButton, final boolean aChecked) {
									iConfig.BookBackgroundImageStretch(profileName.Val, aChecked);
								}
							},
							true);
					CheckBox cb = (CheckBox) ret.getChildAt(1);
					cb.setChecked(iConfig.BookBackgroundImageStretch(profileName.Val));
				}
				else if (aLeafIndex == leaf++) { //Дублировать фоновую картинку
					ret = (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionCheckBox(getContext(),
							true,
							R.string.duplicate_background_image,
							1,
							"",
							new CompoundButton.OnCheckedChangeListener() {

								public void onCheckedChanged(final CompoundButton aCompoundButton, final boolean aChecked) {
									iConfig.BookBackgroundImageDuplicate(profileName.Val, aChecked);
								}
							},
							true);
					CheckBox cb = (CheckBox) ret.getChildAt(1);
					cb.setChecked(iConfig.BookBackgroundImageDuplicate(profileName.Val));
				}
				else if (aLeafIndex == leaf++) { //Цвет текста
					// The text colour is element style 0's colour for this profile and is always
					// stored as its own value. _CreateStyleColors therefore lists only codes 1 to
					// 14.
					ret = (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionCheckBoxColor(getContext(),
							true,
							ZXApp.Strings().Get(R.string.text_color),
							false,
							true,
							new ZXViewUtils.ZXColorChangedListener() {

								public int InitialColor() {
									// null is passed where other calls pass a ZXBool flag holder,
									// because only the colour is wanted here.
									return iConfig.StyleColor(profileName.Val, (byte) 0, null);
								}

								public void ColorChanged(final boolean aOwnVal, final int aColor) {
									iConfig.StyleColor(profileName.Val, (byte) 0, aColor, true);
								}
							});
				}
				else if (aLeafIndex == leaf++) { //Цвет выделения
					ret = (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionCheckBoxColor(getContext(),
							true,
							ZXApp.Strings().Get(R.string.selection_color),
							false,
							true,
							new ZXViewUtils.ZXColorChangedListener() {

								public int InitialColor() {
									return iConfig.BookSelectionColor(profileName.Val);
								}

								public void ColorChanged(final boolean aOwnVal, final int aColor) {
									iConfig.BookSelectionColor(profileName.Val, aColor);
								}
							});
				}
				else if (aLeafIndex == leaf++) { //Цвет подсветки
					ret = (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionCheckBoxColor(getContext(),
							true,
							ZXApp.Strings().Get(R.string.hilight_color),
							false,
							true,
							new ZXViewUtils.ZXColorChangedListener() {

								public int InitialColor() {
									return iConfig.TextHilightColor(profileName.Val);
								}

								public void ColorChanged(final boolean aOwnVal, final int aColor) {
									iConfig.TextHilightColor(profileName.Val, aColor);
								}
							});
				}
				else if (aLeafIndex == leaf++) { //Картинка фона библиотеки
					// Same scheme as the book background, with the library image getters and
					// setters: the flag starts the checkbox, a toggle keeps the file, and a pick
					// keeps the flag.
					ZXBool use = new ZXBool(false);
					iConfig.LibraryBackgroundImage(profileName.Val, use);
					ret = _CreateBackgroundImage(ctx,
							R.string.library_background_image,
							use.Val,
							new ZXConfigCreateBackgroundImageListener() {

								public void UseChanged(final boolean aUse) {
									ZXBool aOutUse = new ZXBool(false);
									String filename = iConfig.LibraryBackgroundImage(profileName.Val, aOutUse);
									iConfig.LibraryBackgroundImage(profileName.Val, filename, aUse);
								}

								public void ShowPreview() {
									Drawable bkg = (Drawable) ZXApp.LibraryBackgroundDrawable(iConfig, profileName.Val);
									View iv = new View(ctx);
									iv.setBackgroundDrawable(bkg);
									final ZXViewIView vv = new ZXViewIView(iv, null);
									ZXApp.Show(vv, ZXApp.ShowView2_FullScreen);
									iv.setOnClickListener(new OnClickListener() {

										public void onClick(View aView) {
											vv.Close();
										}
									});
								}

								public void ImgChoosed(String aFilename, final ImageView aBtnPreview) {
									try {
										ZXBool aOutUse = new ZXBool(false);
										iConfig.LibraryBackgroundImage(profileName.Val, aOutUse); //Нужен лишь флаг
										iConfig.LibraryBackgroundImage(profileName.Val, aFilename, aOutUse.Val);
									}
									catch (Exception ex) {
										ZXDialogHelper.Message(ex);
										iConfig.LibraryBackgroundImage(profileName.Val, "", true);
									}
								}

								public Bitmap GetImage() {
									return ZXApp.Images().GetByFilename(GetImageFilename(), null);
								}

								public String GetImageFilename() {
									ZXBool t = new ZXBool(true);
									String ret = iConfig.LibraryBackgroundImage(profileName.Val, t);
									return ret;
								}
							});
				}
				else if (aLeafIndex == leaf++) { //Картинка фона полки в библиотеке
					// The shelf image follows the same read-flag, keep-file pattern. Its
					// ShowPreview is empty, so tapping its thumbnail opens nothing.
					ZXBool use = new ZXBool(false);
					iConfig.LibraryShelfBackgroundImage(profileName.Val, use);
					ret = _CreateBackgroundImage(ctx,
							R.string.library_item_background_image,
							use.Val,
							new ZXConfigCreateBackgroundImageListener() {

								public void UseChanged(final boolean aUse) {
									ZXBool aOutUse = new ZXBool(false);
									String filename = iConfig.LibraryShelfBackgroundImage(profileName.Val, aOutUse);
									iConfig.LibraryShelfBackgroundImage(profileName.Val, filename, aUse);
								}

								public void ShowPreview() {
								}

								public void ImgChoosed(String aFilename, final ImageView aBtnPreview) {
									try {
										ZXBool aOutUse = new ZXBool(false);
										iConfig.LibraryShelfBackgroundImage(profileName.Val, aOutUse); //Нужен лишь флаг
										iConfig.LibraryShelfBackgroundImage(profileName.Val, aFilename, aOutUse.Val);
									}
									catch (Exception ex) {
										ZXDialogHelper.Message(ex);
										iConfig.LibraryShelfBackgroundImage(profileName.Val, "", true);
									}
								}

								public Bitmap GetImage() {
									return ZXApp.Images().GetByFilename(GetImageFilename(), null);
								}

								public String GetImageFilename() {
									ZXBool t = new ZXBool(true);
									String ret = iConfig.LibraryShelfBackgroundImage(profileName.Val, t);
									return ret;
								}
							});
				}
				else if (aLeafIndex == leaf++) { //Стиль текста
					// Entry 0 is "none" and the style names follow from index 1. indexOf returns
					// -1 for a missing or empty style, and +1 turns that into 0, selecting "none".
					// For example, styles [Day, Night] with current "Night" give index 2.
					ArrayList<String> styles = iConfig.StyleNames();
					String[] items = new String[styles.size() + 1];
					items[0] = ZXApp.Strings().Get(R.string.none);
					for (int i = 1; i < items.length; i++) {
						items[i] = styles.get(i - 1);
					}
					String curStyle = iConfig.LightProfileStyleName(profileName.Val);
					int indexCur = styles.indexOf(curStyle) + 1;
					ret = (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionSpinner(getContext(),
							true,
							R.string.styles,
							items,
							indexCur,
							new ZXViewUtils.ZXSpinnerChangedListener() {

								public void SelectionChanged(boolean aOwnVal,
										final int aSelected,
										final String aStrSelected) {
									// Choosing "none" stores an empty string, never the translated
									// "none" label.
									iConfig.LightProfileStyleName(profileName.Val, aSelected == 0 ? "" : aStrSelected);
								}
							});
				}
				else if (aLeafIndex == leaf++) { //Две страницы в горизонтальной ориентации
					ret = (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionCheckBox(getContext(),
							true,
							R.string.two_pages_in_landscape,
							1,
							"",
							new CompoundButton.OnCheckedChangeListener() {

								public void onCheckedChanged(final CompoundButton aCompoundButton, final boolean aChecked) {
									// Ticked stores 2 pages and unticked stores 1. Only a stored
									// value of exactly 2 shows the box as ticked.
									iConfig.LandscapePageCnt(profileName.Val, (byte) (aChecked ? 2 : 1));
								}
							},
							true);
					CheckBox cb = (CheckBox) ret.getChildAt(1);
					cb.setChecked(iConfig.LandscapePageCnt(profileName.Val) == 2);
				}
				else if (aLeafIndex == leaf++) { //Ширина переплёта
					ret = (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionNumberComboBox(getContext(),
							true,
							R.string.pages_binding_width,
							1, 0,
							100,
							2,
							iConfig.PagesBindingWidthDPI(profileName.Val),
							new ZXNumberComboBox.ZXNumberComboBoxListener() {

								public void NumberChanged(final int aVal) {
									iConfig.PagesBindingWidthDPI(profileName.Val, (short) aVal);
								}
							});
				}
				/////////////
				ZXApp.InterfaceSettingsApplier().Apply(ret);
				return ret;
			}

			@Override
			public int LeafCount() {
				// Fifteen fixed rows: name, brightness, three colours, four image settings, two
				// more images, style, two pages and binding width. One more is added when the
				// delete row is shown, giving 16.
				int ret = 9;
				ret += 3;
				if (!aAlone) {
					ret++;
				}
				ret++;
				boolean showPagesCnt = true;
				if (showPagesCnt) {
					ret += 2;
				}
				return ret;
			}
		};
		cfgret.NameStr = profileName.Val;
		cfgret.LeafAtBottom = false;
		cfgret.Parent = aParent;
		// Four fixed sub-levels: text margins, style colours, interface colours and library item
		// margins. All four share the profileName holder.
		cfgret.Children = new ZXConfigLevel[4];
		cfgret.Children[0] = _CreateTextMargins(profileName, cfgret);
		cfgret.Children[1] = _CreateStyleColors(cfgret, profileName);
		cfgret.Children[2] = _CreateInterfaceColors(cfgret, profileName);
		cfgret.Children[3] = _CreateLibraryItemMargins(cfgret, profileName);
		return cfgret;
	}

	/**
	 * Keeps the base class's result and also stores it in the static iPath, so it outlives this
	 * view instance.
	 */
	public ArrayList<String> UpdatePath(final ZXConfigLevel aCurrentLevel) {
		ArrayList<String> ret = super.UpdatePath(aCurrentLevel);
		iPath = ret;
		return ret;
	}

	/**
	 * Returns the path most recently stored by UpdatePath in any instance, or null if none has
	 * been stored yet.
	 */
	protected ArrayList<String> _GetInitPath() {
		return iPath;
	}

	/**
	 * Создать вид Фона
	 * @param aCtx Контекст
	 * @param aCaptionID Идентификатор надписи
	 * @param aUse Начальное значение состояния возможности использования
	 * @param aListener Слушатель. Не должен быть пустым
	 * @return Созданный элемент
	 */
	private ZXIInterfaceConfigApplier.ZXListItemBase _CreateBackgroundImage(final Context aCtx,
			final int aCaptionID,
			final boolean aUse,
			final ZXConfigCreateBackgroundImageListener aListener) {
		// Lays out a "..." button pinned to the right with a preview image to its left, inside a
		// RelativeLayout. That layout becomes the value part of a caption-and-checkbox row.
		RelativeLayout ll = new RelativeLayout(aCtx);
		final ImageView btnPreview = new ImageView(aCtx);
		Button btnSet = new Button(aCtx);
		btnSet.setText("...");
		// RelativeLayout rules refer to views by id, so the button needs an id for LEFT_OF to
		// work.
		btnSet.setId(1);
		btnSet.setOnClickListener(new OnClickListener() {

			public void onClick(final View aView) {
				// The picker is filtered to png, jpg and bmp, and starts in the folder and on the
				// file name of the current image.
				ZXOpenSaveFileDlg.Open(aCtx, new String[]{"png", "jpg", "bmp"}, false, ZXFileUtils.FilePath(aListener.GetImageFilename()), ZXFileUtils.FileNameExt(aListener.GetImageFilename()), new ZXOpenSaveFileDlg.ZXOpenSaveFileListener() {

					public void Do(final ZXFoldersTreeItem aFI) {
						// The choice is stored first and the preview redrawn second, so
						// UpdatePreview sees the new file.
						aListener.ImgChoosed(aFI.AbsolutePath(), btnPreview);
						aListener.UpdatePreview(btnPreview);
					}
				});
			}
		});
		RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		rparams.leftMargin = 3;
		ll.addView(btnSet, rparams);
		// The preview is filled once at build, before any user action.
		aListener.UpdatePreview(btnPreview);
		btnPreview.setOnClickListener(new OnClickListener() {

			public void onClick(final View aView) {
				aListener.ShowPreview();
			}
		});
		RelativeLayout.LayoutParams previewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		previewParams.addRule(RelativeLayout.LEFT_OF, btnSet.getId());
		previewParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		previewParams.leftMargin = 3;
		ll.addView(btnPreview, previewParams);
		// The checkbox is visible and starts at aUse. Each toggle first stores the flag through
		// UseChanged, then refreshes the preview.
		return (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionCheckBoxView(getContext(),
				true,
				aCaptionID,
				true,
				aUse,
				ll,
				new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton aCompoundButton, boolean aChecked) {
						aListener.UseChanged(aChecked);
						aListener.UpdatePreview(btnPreview);
					}
				});
	}

	/**
	 * Создать вид РедакторЦветовИнтерфейса
	 * @param aParent Родитель
	 * @param aProfile Профиль, для которого создаётся
	 * @return Уровень конфигурации
	 */
	private ZXConfigLevel _CreateInterfaceColors(final ZXConfigLevel aParent, final ZXString aProfile) {
		// Six colour rows chosen by leaf index. Each row's starting colour is read once when the
		// row is built, and the matching setter is used on change.
		ZXConfigLevel cfgret = new ZXConfigLevel() {

			public View GetLeafView(final int aLeafIndex) {
				int nameID = -1;
				int initColor = 0;
				switch (aLeafIndex) {
					case 0:
						nameID = R.string.item_text_color;
						initColor = iConfig.InterfaceTextColor(aProfile.Val);
						break;
					case 1:
						nameID = R.string.item_text_background_color;
						initColor = iConfig.InterfaceBackgroundColor(aProfile.Val);
						break;
					case 2:
						nameID = R.string.caption_text_color;
						initColor = iConfig.InterfaceTitleTextColor(aProfile.Val);
						break;
					case 3:
						nameID = R.string.caption_background_color;
						initColor = iConfig.InterfaceTitleBackgroundColor(aProfile.Val);
						break;
					case 4:
						nameID = R.string.dockable_panel_text_color;
						initColor = iConfig.InterfaceDockablePanelTextColor(aProfile.Val);
						break;
					case 5:
						nameID = R.string.dockable_panel_background_color;
						initColor = iConfig.InterfaceDockablePanelBackgroundColor(aProfile.Val);
						break;
				}
				// Any index outside 0 to 5 leaves nameID at -1 and gets an empty caption instead
				// of a resource lookup.
				String s = nameID == -1 ? "" : ZXApp.Strings().Get(nameID);
				final int initColorF = initColor;
				ZXIInterfaceConfigApplier.ZXListItemBase ret = (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionCheckBoxColor(getContext(),
						true,
						s,
						false,
						true,
						new ZXViewUtils.ZXColorChangedListener() {

							public int InitialColor() {
								return initColorF;
							}

							public void ColorChanged(boolean aOwnVal, final int aColor) {
								// Dispatches on the same aLeafIndex as the switch above, so each
								// row writes the property it displayed.
								switch (aLeafIndex) {
									case 0:
										iConfig.InterfaceTextColor(aProfile.Val, aColor);
										break;
									case 1:
										iConfig.InterfaceBackgroundColor(aProfile.Val, aColor);
										break;
									case 2:
										iConfig.InterfaceTitleTextColor(aProfile.Val, aColor);
										break;
									case 3:
										iConfig.InterfaceTitleBackgroundColor(aProfile.Val, aColor);
										break;
									case 4:
										iConfig.InterfaceDockablePanelTextColor(aProfile.Val, aColor);
										break;
									case 5:
										iConfig.InterfaceDockablePanelBackgroundColor(aProfile.Val, aColor);
										break;
								}
							}
						});
				//////////
				ZXApp.InterfaceSettingsApplier().Apply(ret);
				return ret;
			}

			@Override
			public int LeafCount() {
				return 6;
			}
		};
		cfgret.NameID = R.string.interface_colors;
		cfgret.LeafAtBottom = false;
		cfgret.Parent = aParent;
		cfgret.Children = null;
		return cfgret;
	}

	/**
	 * Создать вид РедакторЦветовСтилей
	 * @param aParent Родитель
	 * @param aProfile Профиль, для которого создаётся
	 * @return Уровень конфигурации
	 */
	private ZXConfigLevel _CreateStyleColors(final ZXConfigLevel aParent, final ZXString aProfile) {
		// The fourteen rows cover element style codes 1 to 14 in a fixed display order. Code 0 is
		// missing because the profile's own text colour row edits it.
		ZXConfigLevel cfgret = new ZXConfigLevel() {

			public View GetLeafView(final int aLeafIndex) {
				ZXIInterfaceConfigApplier.ZXListItemBase ret = null;
				int leaf = 0;
				if (aLeafIndex == leaf++) {
					ret = _CreateStyleColor(aProfile, (byte) 1);
				}
				if (aLeafIndex == leaf++) {
					ret = _CreateStyleColor(aProfile, (byte) 2);
				}
				if (aLeafIndex == leaf++) {
					ret = _CreateStyleColor(aProfile, (byte) 5);
				}
				if (aLeafIndex == leaf++) {
					ret = _CreateStyleColor(aProfile, (byte) 6);
				}
				if (aLeafIndex == leaf++) {
					ret = _CreateStyleColor(aProfile, (byte) 11);
				}
				if (aLeafIndex == leaf++) {
					ret = _CreateStyleColor(aProfile, (byte) 9);
				}
				if (aLeafIndex == leaf++) {
					ret = _CreateStyleColor(aProfile, (byte) 8);
				}
				if (aLeafIndex == leaf++) {
					ret = _CreateStyleColor(aProfile, (byte) 3);
				}
				if (aLeafIndex == leaf++) {
					ret = _CreateStyleColor(aProfile, (byte) 4);
				}
				if (aLeafIndex == leaf++) {
					ret = _CreateStyleColor(aProfile, (byte) 7);
				}
				if (aLeafIndex == leaf++) {
					ret = _CreateStyleColor(aProfile, (byte) 10);
				}
				if (aLeafIndex == leaf++) {
					ret = _CreateStyleColor(aProfile, (byte) 12);
				}
				if (aLeafIndex == leaf++) {
					ret = _CreateStyleColor(aProfile, (byte) 13);
				}
				if (aLeafIndex == leaf++) {
					ret = _CreateStyleColor(aProfile, (byte) 14);
				}
				//////////
				ZXApp.InterfaceSettingsApplier().Apply(ret);
				return ret;
			}

			@Override
			public int LeafCount() {
				// Must equal the number of leaf tests above, one for each of the 14 style codes.
				return 14;
			}
		};
		cfgret.NameID = R.string.style_colors;
		cfgret.LeafAtBottom = false;
		cfgret.Parent = aParent;
		cfgret.Children = null;
		return cfgret;
	}

	/**
	 * Получить представление цвета стиля
	 * @param aProfile Профиль
	 * @param aStyle Стиль
	 * @return Представление
	 */
	private ZXIInterfaceConfigApplier.ZXListItemBase _CreateStyleColor(final ZXString aProfile, final byte aStyle) {
		// The caption is the style's resource name. hasOwnVal starts the checkbox, so an inherited
		// colour shows unticked.
		String caption = ZXApp.Strings().Get(ZXIConfigProvider.ZXBookElementStyle.Name(aStyle));
		ZXBool hasOwnVal = new ZXBool(true);
		iConfig.StyleColor(aProfile.Val, aStyle, hasOwnVal);
		return (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionCheckBoxColor(getContext(),
				true,
				caption,
				true,
				hasOwnVal.Val,
				new ZXViewUtils.ZXColorChangedListener() {

					public int InitialColor() {
						return iConfig.StyleColor(aProfile.Val, aStyle, null);
					}

					public void ColorChanged(final boolean aOwnVal, final int aColor) {
						// aOwnVal from the checkbox is passed through, so the colour is stored as
						// either this style's own value or an inherited one.
						iConfig.StyleColor(aProfile.Val, aStyle, aColor, aOwnVal);
					}
				});
	}

	/**
	 * Удалить профиль
	 * @param aProfile Профиль, который нужно удалить
	 */
	private void _DelProfile(final String aProfile) {
		// Runs only after the user confirms. The delete, the rebuild of the children and Up() then
		// run in that order, and Up() moves the view off the level that was just removed.
		ZXDialogHelper.AskYesNo(getContext(), ZXApp.Strings().Get(R.string.ask_delete_profile) + " \n" + aProfile, new OnClickListener() {

			public void onClick(View aView) {
				iConfig.DelLightProfile(aProfile);
				_UpdateProfiles();
				Up();
			}
		}, null);
	}

	/**
	 * Удалить стиль
	 * @param aName Имя стиля, который нужно удалить
	 */
	private void _DelStyle(final String aName) {
		// Same confirm, delete, rebuild and Up sequence as _DelProfile, for a style.
		ZXDialogHelper.AskYesNo(getContext(), ZXApp.Strings().Get(R.string.ask_delete) + "\n" + aName, new OnClickListener() {

			public void onClick(View aView) {
				iConfig.DelStyle(aName);
				_UpdateStyles();
				Up();
			}
		}, null);
	}

	/**
	 * Добавить профиль
	 */
	private void _AddProfile() {
		// The duplicate check uses a fresh list from the config, not a captured one. The new level
		// appears after the rebuild and the NotifyDataSetChanged call.
		final Context ctx = getContext();
		ZXDialogHelper.InputString(ctx, ZXApp.Strings().Get(R.string.add_profile), "", 50, true, new ZXInputStringListener() {

			public void InputStringEntered(final String aVal) {
				if (aVal.length() != 0) {
					ArrayList<String> profileNames = iConfig.LightProfileNames();
					for (int i = 0; i < profileNames.size(); i++) {
						if (profileNames.get(i).equals(aVal)) {
							ZXDialogHelper.Message(ZXApp.Strings().Get(R.string.already_exists));
							return;
						}
					}
					iConfig.AddLightProfile(aVal);
					_UpdateProfiles();
					NotifyDataSetChanged();
				}
				else {
					ZXDialogHelper.Message(ZXApp.Strings().Get(R.string.empty_name_not_allowed));
				}
			}
		});
	}

	/**
	 * Добавить стиль
	 */
	private void _AddStyle() {
		// Same flow as _AddProfile, checked against iConfig.StyleNames().
		final Context ctx = getContext();
		ZXDialogHelper.InputString(ctx, ZXApp.Strings().Get(R.string.add_style), "", 50, true, new ZXInputStringListener() {

			public void InputStringEntered(final String aVal) {
				if (aVal.length() != 0) {
					ArrayList<String> names = iConfig.StyleNames();
					for (int i = 0; i < names.size(); i++) {
						if (names.get(i).equals(aVal)) {
							ZXDialogHelper.Message(ZXApp.Strings().Get(R.string.already_exists));
							return;
						}
					}
					iConfig.AddStyle(aVal);
					_UpdateStyles();
					NotifyDataSetChanged();
				}
				else {
					ZXDialogHelper.Message(ZXApp.Strings().Get(R.string.empty_name_not_allowed));
				}
			}
		});
	}

	/**
	 * Создать ComboBoxVal для отступа поля
	 * @param aLabelID Идентификатор надписи
	 * @param aCurVal Текущее значение
	 * @param aMaxVal Максимальная величина поля
	 * @param aListener Слушатель. Не должен быть пустым
	 * @return Вид
	 */
	private ZXIInterfaceConfigApplier.ZXListItemBase _CreateMarginComboBox(final int aLabelID,
			final short aCurVal,
			final short aMaxVal,
			final ZXNumberComboBox.ZXNumberComboBoxListener aListener) {
		// Builds aMaxVal / 2 + 3 values: 0, 1, 2 and 3, then even numbers from 4 up to aMaxVal.
		// For 70 that is 38 entries, with the last at index 37 equal to 35 × 2 = 70.
		int[] vals = new int[(aMaxVal / 2) + 3];
		// Значения 0..3 с шагом 1, далее с шагом 2
		for (int i = 0, index = 0, value = 0; i < 4; i++, value++) {
			vals[index++] = value;
		}
		// Index 4 starts at 2 × 2 = 4, and each later index adds 2, so vals[i] is (i − 2) × 2.
		for (int i = 4, value = 2; i < vals.length; i++, value++) {
			vals[i] = value * 2;
		}
		ZXIInterfaceConfigApplier.ZXListItemBase ret = (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionNumberComboBox(getContext(),
				true,
				aLabelID,
				vals,
				aCurVal,
				aListener);
		return ret;
	}

	/**
	 * Создать вид Межстрочного интервала
	 * @param aStyle Стиль
	 * @param aStyleName Имя стиля
	 * @return Вид
	 */
	private ZXIInterfaceConfigApplier.ZXListItemBase _CreateParagraphBetweenLineInterval(final byte aStyle,
			final ZXString aStyleName) {
		// The checkbox is shown for every style except 0. -25, 25 and 1 fill the minimum, maximum
		// and step positions, the same ones _CreateFontSize fills with named values.
		ZXBool hasOwnVal = new ZXBool(true);
		int val = iConfig.StyleParagraphBetweenLinesIntervalDPI(aStyleName.Val, aStyle, hasOwnVal);
		return (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionCheckBoxNumberComboBox(getContext(),
				true,
				R.string.between_lines_interval,
				aStyle != 0,
				hasOwnVal.Val,
				-25, 25,
				1,
				val,
				new ZXViewUtils.ZXCheckBoxNumberComboBoxListener() {

					public void ValChanged(final boolean aOwnVal, final int aVal) {
						iConfig.StyleParagraphBetweenLinesIntervalDPI(aStyleName.Val, aStyle, aVal, aOwnVal);
					}
				});
	}

	/**
	 * Является ли стиль параграфом
	 * @param aStyle Стиль
	 * @param aForOffset Если false, параграфами считаются также стили 0 и 12
	 * @return Является ли параграфом
	 */
	private boolean _IsParagraphStyle(final byte aStyle, final boolean aForOffset) {
		// Codes 1, 2, 5, 6, 8, 9 and 11 are paragraphs in both modes. With aForOffset false, 0 and
		// 12 are added, which lets them have line spacing but not the left/right/top/bottom offset
		// rows.
		boolean ret = aStyle == 1 ||
				aStyle == 2 ||
				aStyle == 11 ||
				aStyle == 8 ||
				aStyle == 9 ||
				aStyle == 5 ||
				aStyle == 6;
		if (!aForOffset) {
			ret = ret || aStyle == 0 || aStyle == 12;
		}
		return ret;
	}

	/**
	 * Создать видимый элемент конфигурации Тень
	 * @param aStyle Стиль
	 * @param aStyleName Имя стиля
	 * @return Видимый элемент
	 */
	private ZXIInterfaceConfigApplier.ZXListItemBase _CreateShadow(final byte aStyle, final ZXString aStyleName) {
		// Style 0 shows off/on at index 0/1. The other styles put "like parent" first, so their
		// own value moves up one and an inherited value shows as 0. For example, an own true value
		// shows index 2.
		ZXBool hasOwnVal = new ZXBool(true);
		boolean val = iConfig.StyleShadow(aStyleName.Val, aStyle, hasOwnVal);
		int vali = val ? 1 : 0;
		String[] items;
		if (aStyle == 0) {
			items = new String[] {ZXApp.Strings().Get(R.string.off), ZXApp.Strings().Get(R.string.on)};
		}
		else {
			items = new String[] {ZXApp.Strings().Get(R.string.like_parent), ZXApp.Strings().Get(R.string.off), ZXApp.Strings().Get(R.string.on)};
			if (hasOwnVal.Val) {
				vali++;
			}
			else {
				vali = 0;
			}
		}
		return (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionSpinner(getContext(),
				true,
				R.string.shadow,
				items,
				vali,
				new ZXViewUtils.ZXSpinnerChangedListener() {

					public void SelectionChanged(boolean aOwnVal, int aSelected, final String aStrSelected) {
						// Reverses that mapping: index 0 means inherited, and the stored flag is
						// false. Otherwise the index drops by one, so 2 becomes 1, which stores
						// true as the style's own value.
						boolean ownVal = true;
						if (aStyle != 0) {
							if (aSelected == 0) {
								ownVal = false;
							}
							else {
								aSelected--;
							}
						}

						iConfig.StyleShadow(aStyleName.Val, aStyle, aSelected == 1, ownVal);
					}
				});
	}

	/**
	 * Создать видимый элемент конфигурации Верхний/Нижний индекс
	 * @param aStyle Стиль
	 * @param aStyleName Имя стиля
	 * @return Видимый элемент
	 */
	private ZXIInterfaceConfigApplier.ZXListItemBase _CreateSup(final byte aStyle, final ZXString aStyleName) {
		// Only code 4 reaches this row. Its spinner has no "like parent" entry, and every choice
		// is stored as the style's own value.
		ZXBool hasOwnVal = new ZXBool(true);
		boolean val = iConfig.StyleSup(aStyleName.Val, aStyle, hasOwnVal);
		int vali = val ? 1 : 0;
		String[] items = new String[] {ZXApp.Strings().Get(R.string.off), ZXApp.Strings().Get(R.string.on)};
		return (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionSpinner(getContext(),
				true,
				R.string.sup,
				items,
				vali,
				new ZXViewUtils.ZXSpinnerChangedListener() {

					public void SelectionChanged(boolean aOwnVal, int aSelected, final String aStrSelected) {
						iConfig.StyleSup(aStyleName.Val, aStyle, aSelected == 1, true);
					}
				});
	}

	/**
	 * Создать видимый элемент конфигурации Жирный
	 * @param aStyle Стиль
	 * @param aStyleName Имя стиля
	 * @return Видимый элемент
	 */
	private ZXIInterfaceConfigApplier.ZXListItemBase _CreateBold(final byte aStyle, final ZXString aStyleName) {
		// Same index shift as the shadow spinner: "like parent" first for every style except 0.
		ZXBool hasOwnVal = new ZXBool(true);
		boolean val = iConfig.StyleBold(aStyleName.Val, aStyle, hasOwnVal);
		int vali = val ? 1 : 0;
		String[] items;
		if (aStyle == 0) {
			items = new String[] {ZXApp.Strings().Get(R.string.off), ZXApp.Strings().Get(R.string.on)};
		}
		else {
			items = new String[] {ZXApp.Strings().Get(R.string.like_parent), ZXApp.Strings().Get(R.string.off), ZXApp.Strings().Get(R.string.on)};
			if (hasOwnVal.Val) {
				vali++;
			}
			else {
				vali = 0;
			}
		}
		return (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionSpinner(getContext(),
				true,
				R.string.bold,
				items,
				vali,
				new ZXViewUtils.ZXSpinnerChangedListener() {

					public void SelectionChanged(boolean aOwnVal, int aSelected, final String aStrSelected) {
						boolean ownVal = true;
						if (aStyle != 0) {
							if (aSelected == 0) {
								ownVal = false;
							}
							else {
								aSelected--;
							}
						}

						iConfig.StyleBold(aStyleName.Val, aStyle, aSelected == 1, ownVal);
					}
				});
	}

	/**
	 * Создать видимый элемент конфигурации Жирный
	 * @return Видимый элемент
	 */
	private LinearLayout _CreateBoldInterface() {
		// Interface bold is a plain checkbox with no inheritance. It starts from InterfaceBold(),
		// which is read before the row is built.
		final boolean val = iConfig.InterfaceBold();
		LinearLayout ret = ZXViewUtils.CreateCaptionCheckBox(getContext(),
				true,
				R.string.bold,
				1,
				"",
				new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(final CompoundButton aCompoundButton, final boolean aChecked) {
						iConfig.InterfaceBold(aChecked);
					}
				},
				true);
		CheckBox cb = (CheckBox) ret.getChildAt(1);
		cb.setChecked(val);
		return ret;
	}

	/**
	 * Создать видимый элемент конфигурации Курсив
	 * @return Видимый элемент
	 */
	private LinearLayout _CreateItalicInterface() {
		// Same as the bold row, for InterfaceItalic.
		final boolean val = iConfig.InterfaceItalic();
		LinearLayout ret = ZXViewUtils.CreateCaptionCheckBox(getContext(),
				true,
				R.string.italic,
				1,
				"",
				new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(final CompoundButton aCompoundButton, final boolean aChecked) {
						iConfig.InterfaceItalic(aChecked);
					}
				},
				true);
		CheckBox cb = (CheckBox) ret.getChildAt(1);
		cb.setChecked(val);
		return ret;
	}

	/**
	 * Создать видимый элемент конфигурации Курсив
	 * @param aStyle Стиль
	 * @param aStyleName Имя стиля
	 * @return Видимый элемент
	 */
	private ZXIInterfaceConfigApplier.ZXListItemBase _CreateItalic(final byte aStyle, final ZXString aStyleName) {
		// Same index shift as bold and shadow.
		ZXBool hasOwnVal = new ZXBool(true);
		boolean val = iConfig.StyleItalic(aStyleName.Val, aStyle, hasOwnVal);
		int vali = val ? 1 : 0;
		String[] items;
		if (aStyle == 0) {
			items = new String[] {ZXApp.Strings().Get(R.string.off), ZXApp.Strings().Get(R.string.on)};
		}
		else {
			items = new String[] {ZXApp.Strings().Get(R.string.like_parent), ZXApp.Strings().Get(R.string.off), ZXApp.Strings().Get(R.string.on)};
			if (hasOwnVal.Val) {
				vali++;
			}
			else {
				vali = 0;
			}
		}
		return (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionSpinner(getContext(),
				true,
				R.string.italic,
				items,
				vali,
				new ZXViewUtils.ZXSpinnerChangedListener() {

					public void SelectionChanged(boolean aOwnVal, int aSelected, final String aStrSelected) {
						boolean ownVal = true;
						if (aStyle != 0) {
							if (aSelected == 0) {
								ownVal = false;
							}
							else {
								aSelected--;
							}
						}

						iConfig.StyleItalic(aStyleName.Val, aStyle, aSelected == 1, ownVal);
					}
				});
	}

	/**
	 * Создать видимый элемент конфигурации Подчёркнутый
	 * @param aStyle Стиль
	 * @param aStyleName Имя стиля
	 * @return Видимый элемент
	 */
	private ZXIInterfaceConfigApplier.ZXListItemBase _CreateUnderline(final byte aStyle, final ZXString aStyleName) {
		// Same index shift as bold and shadow, for underline.
		ZXBool hasOwnVal = new ZXBool(true);
		boolean val = iConfig.StyleUnderline(aStyleName.Val, aStyle, hasOwnVal);
		int vali = val ? 1 : 0;
		String[] items;
		if (aStyle == 0) {
			items = new String[] {ZXApp.Strings().Get(R.string.off), ZXApp.Strings().Get(R.string.on)};
		}
		else {
			items = new String[] {ZXApp.Strings().Get(R.string.like_parent), ZXApp.Strings().Get(R.string.off), ZXApp.Strings().Get(R.string.on)};
			if (hasOwnVal.Val) {
				vali++;
			}
			else {
				vali = 0;
			}
		}
		return (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionSpinner(getContext(),
				true,
				R.string.underline,
				items,
				vali,
				new ZXViewUtils.ZXSpinnerChangedListener() {

					public void SelectionChanged(boolean aOwnVal, int aSelected, final String aStrSelected) {
						boolean ownVal = true;
						if (aStyle != 0) {
							if (aSelected == 0) {
								ownVal = false;
							}
							else {
								aSelected--;
							}
						}

						iConfig.StyleUnderline(aStyleName.Val, aStyle, aSelected == 1, ownVal);
					}
				});
	}

	/**
	 * Создать интерфейс для настроек быстрого доступа
	 * @return Созданный интерфейс
	 */
	private ZXIInterfaceConfigApplier.ZXListItemBase _CreateFastSettingsContent() {
		// The button's text is set by _UpdateReorderableItemsBtn, both at build time and after
		// each dialog closes.
		ZXIInterfaceConfigApplier.ZXListItemBase ret = (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaption(getContext(), true, R.string.fast_settings, 2);
		final Button btn = new Button(getContext());
		ZXViewUtils.AddView(ret, btn, true, false, 1, Gravity.CENTER);
		btn.setOnClickListener(new OnClickListener() {

			public void onClick(View aView) {
				ZXReorderableListViewDlg.Show(FastSettingsItems(), new ZXReorderableListViewDlg.ZXReorderableListViewDlgFinishedListener() {

					// Saves the reordered items first, then updates the button's text from the
					// same array.
					public void Finished(ZXReorderableListView.ZXReorderableListViewBaseItemData[] aItems) {
						FastSettingsItems(aItems);
						_UpdateReorderableItemsBtn(btn, aItems);
					}
				});
			}
		});
		_UpdateReorderableItemsBtn(btn, FastSettingsItems());
		return ret;
	}

	/**
	 * Получить Содержимое быстрых настроек
	 * @return Содержимое быстрых настроек
	 */
	private ZXReorderableListView.ZXReorderableListViewBaseItemData[] FastSettingsItems() {
		// Wraps each config entry in a ZXFastSettingsContent for the reorder dialog, keeping the
		// config's order.
		ZXIConfigProvider.ZXCfgReorderableListItemData[] cfg = iConfig.FastSettingsItems();
		ZXReorderableListView.ZXReorderableListViewBaseItemData[] ret = new ZXFastSettingsContent[cfg.length];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = new ZXFastSettingsContent(cfg[i]);
		}
		return ret;
	}

	/**
	 * Установить Содержимое быстрых настроек
	 * @param aItems Содержимое быстрых настроек
	 */
	private void FastSettingsItems(ZXReorderableListView.ZXReorderableListViewBaseItemData[] aItems) {
		// Each item must be a ZXFastSettingsContent, as made by the getter above, because the cast
		// unwraps Data from it.
		ZXIConfigProvider.ZXCfgReorderableListItemData[] cfg = new ZXIConfigProvider.ZXCfgReorderableListItemData[aItems.length];
		for (int i = 0; i < cfg.length; i++) {
			cfg[i] = ((ZXFastSettingsContent) aItems[i]).Data;
		}
		iConfig.FastSettingsItems(cfg);
	}

	/**
	 * Обновить надпись кнопки списком включённых элементов
	 * @param aBtn Кнопка
	 * @param aItems Содержимое
	 */
	private void _UpdateReorderableItemsBtn(Button aBtn, ZXReorderableListView.ZXReorderableListViewBaseItemData[] aItems) {
		// Joins the names of enabled items with commas and skips the others. For example, A on, B
		// off and C on give "A,C". With none enabled the button shows an empty text.
		String str = "";
		for (ZXReorderableListView.ZXReorderableListViewBaseItemData item : aItems) {
			if (item.On()) {
				if (str.length() != 0) {
					str += ",";
				}
				str += item.Name();
			}
		}
		aBtn.setText(str);
	}

	/**
	 * Создать видимый элемент конфигурации Переносы
	 * @param aStyle Стиль
	 * @param aStyleName Имя стиля
	 * @return Видимый элемент
	 */
	private ZXIInterfaceConfigApplier.ZXListItemBase _CreateHyphen(final byte aStyle, final ZXString aStyleName) {
		// Same index shift as bold and shadow.
		ZXBool hasOwnVal = new ZXBool(true);
		boolean val = iConfig.StyleHyphen(aStyleName.Val, aStyle, hasOwnVal);
		int vali = val ? 1 : 0;
		String[] items;
		if (aStyle == 0) {
			items = new String[] {ZXApp.Strings().Get(R.string.off), ZXApp.Strings().Get(R.string.on)};
		}
		else {
			items = new String[] {ZXApp.Strings().Get(R.string.like_parent), ZXApp.Strings().Get(R.string.off), ZXApp.Strings().Get(R.string.on)};
			if (hasOwnVal.Val) {
				vali++;
			}
			else {
				vali = 0;
			}
		}
		return (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionSpinner(getContext(),
				true,
				R.string.hyphen,
				items,
				vali,
				new ZXViewUtils.ZXSpinnerChangedListener() {

					public void SelectionChanged(boolean aOwnVal, int aSelected, final String aStrSelected) {
						boolean ownVal = true;
						if (aStyle != 0) {
							if (aSelected == 0) {
								ownVal = false;
							}
							else {
								aSelected--;
							}
						}

						iConfig.StyleHyphen(aStyleName.Val, aStyle, aSelected == 1, ownVal);
					}
				});
	}

	/**
	 * Создать видимый элемент конфигурации Выравнивание
	 * @param aStyle Стиль
	 * @param aStyleName Имя стиля
	 * @return Видимый элемент
	 */
	private ZXIInterfaceConfigApplier.ZXListItemBase _CreateAlignment(final byte aStyle, final ZXString aStyleName) {
		// Style 0 lists four alignments. The other styles put "like parent" first, so a stored
		// value v shows at index v + 1. For example, own value 2 shows index 3, the third
		// alignment label.
		ZXBool hasOwnVal = new ZXBool(true);
		int val = iConfig.StyleAlignment(aStyleName.Val, aStyle, hasOwnVal);
		String[] items;
		if (aStyle == 0) {
			items = new String[] {ZXApp.Strings().Get(R.string.left_align), ZXApp.Strings().Get(R.string.center_align), ZXApp.Strings().Get(R.string.width_align), ZXApp.Strings().Get(R.string.right_align)};
		}
		else {
			items = new String[] {ZXApp.Strings().Get(R.string.like_parent), ZXApp.Strings().Get(R.string.left_align), ZXApp.Strings().Get(R.string.center_align), ZXApp.Strings().Get(R.string.width_align), ZXApp.Strings().Get(R.string.right_align)};
			if (hasOwnVal.Val) {
				val++;
			}
			else {
				val = 0;
			}
		}
		return (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionSpinner(getContext(),
				true,
				R.string.alignment,
				items,
				val,
				new ZXViewUtils.ZXSpinnerChangedListener() {

					public void SelectionChanged(boolean aOwnVal, int aSelected, final String aStrSelected) {
						boolean ownVal = true;
						if (aStyle != 0) {
							if (aSelected == 0) {
								ownVal = false;
							}
							else {
								aSelected--;
							}
						}

						// Choosing "like parent" stores 0 with ownVal false, and any other index
						// is stored one lower as the style's own value.
						iConfig.StyleAlignment(aStyleName.Val, aStyle, (byte) aSelected, ownVal);
					}
				});
	}

	/**
	 * Имена шрифтов
	 */
	private String[] iFontNames;

	/**
	 * Создать видимый элемент конфигурации ШрифтИнтерфейса
	 * @return Видимый элемент
	 */
	private LinearLayout _CreateFontNameInterface() {
		// No "like parent" entry here. When the stored name is not in the font list, the selection
		// falls back to "Droid Serif", and to index 0 if that font is missing too.
		String val = iConfig.InterfaceFontName();
		_UpdateFontNames();
		int sansSerif = 0;
		int select = -1;
		for (int i = 0; i < iFontNames.length; i++) {
			if (iFontNames[i].equals("Droid Serif")) {
				sansSerif = i;
			}
			if (iFontNames[i].equals(val)) {
				select = i;
			}
		}
		if (select == -1) {
			select = sansSerif;
		}
		final String[] items = iFontNames;
		final String[] itemsF = items;
		return ZXViewUtils.CreateCaptionSpinner(getContext(),
				true,
				R.string.font_name,
				new ZXFontSpinnerAdapter(getContext(), items, null),
				select,
				new ZXViewUtils.ZXSpinnerChangedListener() {

					public void SelectionChanged(boolean aOwnVal, int aSelected, final String aStrSelected) {
						// Stores the chosen font name itself, not its index.
						iConfig.InterfaceFontName(itemsF[aSelected]);
					}
				});
	}

	/**
	 * Создать видимый элемент конфигурации ШрифтСтиля
	 * @param aStyle Стиль
	 * @param aStyleName Имя стиля
	 * @return Видимый элемент
	 */
	private ZXIInterfaceConfigApplier.ZXListItemBase _CreateFontName(final byte aStyle, final ZXString aStyleName) {
		// The same fallback to "Droid Serif", then to index 0, applies before the index is shifted
		// for the "like parent" entry.
		ZXBool hasOwnVal = new ZXBool(true);
		String val = iConfig.StyleFontName(aStyleName.Val, aStyle, hasOwnVal);
		_UpdateFontNames();
		int sansSerif = 0;
		int select = -1;
		for (int i = 0; i < iFontNames.length; i++) {
			if (iFontNames[i].equals("Droid Serif")) {
				sansSerif = i;
			}
			if (iFontNames[i].equals(val)) {
				select = i;
			}
		}
		if (select == -1) {
			select = sansSerif;
		}
		final String[] items;
		if (aStyle == 0) {
			items = iFontNames;
		}
		else {
			// The sorted font list is copied one position down behind the "like parent" label. An
			// inherited font selects 0, and an own font moves up by one.
			items = new String[iFontNames.length + 1];
			items[0] = ZXApp.Strings().Get(R.string.like_parent);
			System.arraycopy(iFontNames, 0, items, 1, iFontNames.length);
			if (hasOwnVal.Val) {
				select++;
			}
			else {
				select = 0;
			}
		}
		final String[] itemsF = items;
		// The third adapter argument is the first font name for style 0, and style 0's font name
		// for every other style.
		String s = aStyle == 0 ? iFontNames[0] : iConfig.StyleFontName(aStyleName.Val, (byte) 0, hasOwnVal);
		return (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionSpinner(getContext(),
				true,
				R.string.font_name,
				new ZXFontSpinnerAdapter(getContext(), items, s),
				select,
				new ZXViewUtils.ZXSpinnerChangedListener() {

					public void SelectionChanged(boolean aOwnVal, int aSelected, final String aStrSelected) {
						boolean ownVal = true;
						if (aStyle != 0 && aSelected == 0) {
							ownVal = false;
						}
						// For "like parent", itemsF[0] is the label string itself. It is stored as
						// the name with ownVal false.
						iConfig.StyleFontName(aStyleName.Val, aStyle, itemsF[aSelected], ownVal);
					}
				});
	}

	/**
	 * Обновить имена шрифтов
	 */
	private void _UpdateFontNames() {
		// Filled once per instance from ZXFontManager.GetAllFamilies(true, iConfig) and sorted.
		// Fonts that appear later are not seen until a new instance is made.
		if (iFontNames == null) {
			Hashtable<String, ZXTTFFamilyData> families = ZXFontManager.GetAllFamilies(true, iConfig);
			Set<String> keySet = families.keySet();
			iFontNames = new String[keySet.size()];
			keySet.toArray(iFontNames);
			ZXUtils.Sort(iFontNames);
		}
	}

	/**
	 * Создать видимый элемент конфигурации РазмерШрифта
	 * @param aStyle Стиль
	 * @param aStyleName Имя стиля
	 * @return Видимый элемент
	 */
	private ZXIInterfaceConfigApplier.ZXListItemBase _CreateFontSize(final byte aStyle, final ZXString aStyleName) {
		ZXBool hasOwnVal = new ZXBool(true);
		int val = iConfig.StyleFontSizeDPIOrPercent(aStyleName.Val, aStyle, hasOwnVal);
		String caption = ZXApp.Strings().Get(R.string.font_size);
		final int minFontSize;
		final int maxFontSize;
		boolean cbVisible;
		int step;
		// Codes 0 and 10 use an absolute size with a hidden checkbox: 6 to 55 for code 0, and 5 to
		// 55 for code 10, step 1. Every other code uses a percentage from 60 to 150 in steps of 5,
		// with "(%)" added to the caption.
		if (aStyle == 0 || aStyle == 10) {
			minFontSize = aStyle == 10 ? 5 : 6;
			maxFontSize = 55;
			cbVisible = false;
			step = 1;
		}
		else {
			caption += "(%)";
			minFontSize = 60;
			maxFontSize = 150;
			cbVisible = true;
			step = 5;
		}
		return (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionCheckBoxNumberComboBox(getContext(),
				true,
				caption,
				cbVisible,
				hasOwnVal.Val,
				minFontSize,
				maxFontSize,
				step,
				val,
				new ZXViewUtils.ZXCheckBoxNumberComboBoxListener() {

					public void ValChanged(final boolean aOwnVal, final int aVal) {
						iConfig.StyleFontSizeDPIOrPercent(aStyleName.Val, aStyle, (short) aVal, aOwnVal);
					}
				});
	}

	/**
	 * Создать видимый элемент конфигурации ДополнительныйВесШрифта
	 * @param aStyle Стиль
	 * @param aStyleName Имя стиля
	 * @return Видимый элемент
	 */
	private ZXIInterfaceConfigApplier.ZXListItemBase _CreateFontExtraWeight(final byte aStyle, final ZXString aStyleName) {
		// The checkbox is hidden for style 0. Extra weight ranges from 0 to 9 in steps of 1.
		ZXBool hasOwnVal = new ZXBool(true);
		int val = iConfig.StyleFontExtraWeight(aStyleName.Val, aStyle, hasOwnVal);
		return (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionCheckBoxNumberComboBox(getContext(),
				true,
				R.string.font_extra_weight,
				aStyle != 0,
				hasOwnVal.Val,
				0, 9,
				1,
				val,
				new ZXViewUtils.ZXCheckBoxNumberComboBoxListener() {

					public void ValChanged(final boolean aOwnVal, final int aVal) {
						iConfig.StyleFontExtraWeight(aStyleName.Val, aStyle, aVal, aOwnVal);
					}
				});
	}

	/**
	 * Создать видимый элемент конфигурации ШиринаШрифта
	 * @param aStyle Стиль
	 * @param aStyleName Имя стиля
	 * @return Видимый элемент
	 */
	private ZXIInterfaceConfigApplier.ZXListItemBase _CreateFontWidth(final byte aStyle, final ZXString aStyleName) {
		// Width ranges from 50 to 200 in steps of 5. The checkbox is shown for every style but 0.
		ZXBool hasOwnVal = new ZXBool(true);
		int val = iConfig.StyleFontWidth(aStyleName.Val, aStyle, hasOwnVal);
		return (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionCheckBoxNumberComboBox(getContext(),
				true,
				R.string.font_width,
				aStyle != 0,
				hasOwnVal.Val,
				50, 200,
				5,
				val,
				new ZXViewUtils.ZXCheckBoxNumberComboBoxListener() {

					public void ValChanged(final boolean aOwnVal, final int aVal) {
						iConfig.StyleFontWidth(aStyleName.Val, aStyle, aVal, aOwnVal);
					}
				});
	}

	/**
	 * Создать видимый элемент конфигурации ШиринаПробела
	 * @param aStyle Стиль
	 * @param aStyleName Имя стиля
	 * @return Видимый элемент
	 */
	private ZXIInterfaceConfigApplier.ZXListItemBase _CreateFontSpaceWidth(final byte aStyle, final ZXString aStyleName) {
		// Same 50 to 200 range and step of 5 as font width. Codes 7 and 10 never reach this row.
		ZXBool hasOwnVal = new ZXBool(true);
		int val = iConfig.StyleSpaceWidth(aStyleName.Val, aStyle, hasOwnVal);
		return (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionCheckBoxNumberComboBox(getContext(),
				true,
				R.string.space_width,
				aStyle != 0,
				hasOwnVal.Val,
				50, 200,
				5,
				val,
				new ZXViewUtils.ZXCheckBoxNumberComboBoxListener() {

					public void ValChanged(final boolean aOwnVal, final int aVal) {
						iConfig.StyleSpaceWidth(aStyleName.Val, aStyle, aVal, aOwnVal);
					}
				});
	}

	/**
	 * Создать видимый элемент конфигурации РазмерШрифтаИнтерфейса
	 * @return Видимый элемент
	 */
	private ZXIInterfaceConfigApplier.ZXListItemBase _CreateFontSizeInterface() {
		// The value shown comes from InterfaceFontSizeDPI(false). The setter gets the value
		// narrowed to a byte, so sizes from -128 to 127 pass through unchanged.
		int val = iConfig.InterfaceFontSizeDPI(false);
		return (ZXIInterfaceConfigApplier.ZXListItemBase) ZXViewUtils.CreateCaptionNumberComboBox(getContext(),
				true,
				R.string.font_size,
				1, 6,
				55,
				1,
				val,
				new ZXNumberComboBox.ZXNumberComboBoxListener() {

					public void NumberChanged(final int aVal) {
						iConfig.InterfaceFontSizeDPI((short) (byte) aVal);
					}
				});
	}
}
