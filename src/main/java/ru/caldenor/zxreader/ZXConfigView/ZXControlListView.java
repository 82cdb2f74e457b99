/*
 * Builds the reading-controls settings screen as a tree of config levels: a top level with six
 * general rows and two child levels, one for tap actions and a grid of screen zones, and one for
 * per-key commands. Each leaf row reads its current value from iConfig and writes the new value
 * straight back from its widget listener. Structural changes (zone counts, added or removed keys,
 * edited commands) go through NotifyDataSetChanged so the leaf views are rebuilt from config. Key
 * capture and command selection run in dialogs whose callbacks save the edited list or array and
 * refresh the view.
 */
package ru.caldenor.zxreader.ZXConfigView;

import CaldeNor.ZXReader.R;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;

import ru.caldenor.zxreader.CommonClasses.ZXTextViewExt;
import ru.caldenor.zxreader.CommonClasses.ZXViewIView;
import ru.caldenor.zxreader.ZXCommon.ZXWrapper;
import ru.caldenor.zxreader.ZXDialogsHelper.ZXDialogHelper;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXInterfaces.ZXIImageProvider;
import ru.caldenor.zxreader.ZXInterfaces.ZXIInterfaceConfigApplier;
import ru.caldenor.zxreader.ZXNumberComboBox;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXUtils;
import ru.caldenor.zxreader.ZXViewUtils;

public class ZXControlListView extends ZXConfigListViewBase
{

	/**
	 * Zone grid of the most recently built zones leaf; reassigned each time that leaf is created,
	 * so _UpdateZones fills whichever table was created last.
	 */
	private TableLayout iZones;
	/**
	 * Static, so the navigation path recorded by one instance is handed to the next instance
	 * through _GetInitPath, which returns null until UpdatePath has run once.
	 */
	private static ArrayList<String> iPath;

	public ZXControlListView(ZXIConfigProvider aConfig, ZXIConfigListViewListener aListener)
	{
		super(aConfig, aListener);
	}

	@Override
	public ArrayList<String> UpdatePath(ZXConfigLevel aCurrentLevel)
	{
		// Keeps the base class's result and also records it in the shared static path.
		ArrayList<String> ret = super.UpdatePath(aCurrentLevel);
		iPath = ret;
		return ret;
	}

	@Override
	protected ArrayList<String> _GetInitPath()
	{
		return iPath;
	}

	@Override
	protected ZXConfigLevel _GetTopLevel()
	{
		// Top level: leaves are picked by comparing the index against a counter bumped on each
		// test, so the order of the blocks below fixes each row's index (0 left edge, 1 right
		// edge, 2 finger scroll, 3 full line, 4 link zone, 5 hide panel).
		ZXConfigLevel ret = new ZXConfigLevel()
		{
			@Override
			public int LeafCount()
			{
				// Must match the number of index blocks in GetLeafView.
				return 6;
			}

			@Override
			public View GetLeafView(int aLeafIndex)
			{
				ZXIInterfaceConfigApplier.ZXListItemBase ret = null;
				int id = 0;
				if (aLeafIndex == id++)
				{
					String[] items = new String[] { ZXApp.Strings().Get(R.string.none), ZXApp.Strings().Get(R.string.brightness), ZXApp.Strings().Get(R.string.font_size), ZXApp.Strings().Get(R.string.between_lines_interval) };
					// The spinner position is stored as the action value, so the item order (none,
					// brightness, font size, line interval) defines the stored codes 0 to 3.
					ret = (ZXIInterfaceConfigApplier.ZXListItemBase)ZXViewUtils.CreateCaptionSpinner(getContext(), true, R.string.left_edge, items, iConfig.BookControlLeftEdgeAction(), new ZXViewUtils.ZXSpinnerChangedListener()
					{
						@Override
						public void SelectionChanged(boolean aOwnVal, int aSelected, String aStrSelected)
						{
							iConfig.BookControlLeftEdgeAction((byte)aSelected);
						}
					});
				}
				if (aLeafIndex == id++)
				{
					String[] items = new String[] { ZXApp.Strings().Get(R.string.none), ZXApp.Strings().Get(R.string.brightness), ZXApp.Strings().Get(R.string.font_size), ZXApp.Strings().Get(R.string.between_lines_interval) };
					ret = (ZXIInterfaceConfigApplier.ZXListItemBase)ZXViewUtils.CreateCaptionSpinner(getContext(), true, R.string.right_edge, items, iConfig.BookControlRightEdgeAction(), new ZXViewUtils.ZXSpinnerChangedListener()
					{
						@Override
						public void SelectionChanged(boolean aOwnVal, int aSelected, String aStrSelected)
						{
							iConfig.BookControlRightEdgeAction((byte)aSelected);
						}
					});
				}
				if (aLeafIndex == id++)
				{
					ret = (ZXIInterfaceConfigApplier.ZXListItemBase)ZXViewUtils.CreateCaptionSpinner(getContext(), true, R.string.finger_scroll, ZXIConfigProvider.ZXBookFingerScrollType.Names(), iConfig.BookFingerScrollType(), new ZXViewUtils.ZXSpinnerChangedListener()
					{
						@Override
						public void SelectionChanged(boolean aOwnVal, int aSelected, String aStrSelected)
						{
							iConfig.BookFingerScrollType((byte)aSelected);
						}
					});
				}
				if (aLeafIndex == id++)
				{
					ret = (ZXIInterfaceConfigApplier.ZXListItemBase)ZXViewUtils.CreateCaptionCheckBox(getContext(), true, R.string.full_line_after_scroll, 1, "", new CompoundButton.OnCheckedChangeListener()
					{
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
						{
							iConfig.FullLineAfterScroll(isChecked);
						}
					}, true);
					// The check box is the row's second child; its state is loaded from config
					// here, after the change listener has been attached.
					CheckBox cb = (CheckBox)ret.getChildAt(1);
					cb.setChecked(iConfig.FullLineAfterScroll());
				}
				if (aLeafIndex == id++)
				{
					// Number picker limited to 0 through 20 in steps of 1; the picked value is
					// stored as a short.
					ret = (ZXIInterfaceConfigApplier.ZXListItemBase)ZXViewUtils.CreateCaptionNumberComboBox(getContext(), true, R.string.link_activation_zone, 1, 0, 20, 1, iConfig.LinkActivationZoneDPI(false), new ZXNumberComboBox.ZXNumberComboBoxListener()
					{
						@Override
						public void NumberChanged(int aVal)
						{
							iConfig.LinkActivationZoneDPI((short)aVal);
						}
					});
				}
				if (aLeafIndex == id++)
				{
					ret = (ZXIInterfaceConfigApplier.ZXListItemBase)ZXViewUtils.CreateCaptionSpinner(getContext(), true, R.string.hide_panel_after_action, ZXIConfigProvider.ZXHidePaneAfterAction.Names(), iConfig.HidePaneAfterAction(), new ZXViewUtils.ZXSpinnerChangedListener()
					{
						@Override
						public void SelectionChanged(boolean aOwnVal, int aSelected, String aStrSelected)
						{
							iConfig.HidePaneAfterAction((byte)aSelected);
						}
					});
				}
				ZXApp.InterfaceSettingsApplier().Apply(ret);
				return ret;
			}
		};
		ret.NameID = R.string.controls;
		ret.LeafAtBottom = true;
		ret.Parent = null;
		// Two children: index 0 is the zones level and index 1 is the keys level, as chosen in
		// _CreateChildren.
		ret.Children = new ZXConfigLevel[2];
		for (int i = 0; i < ret.Children.length; i++)
		{
			ret.Children[i] = _CreateChildren(ret, i);
		}

		return ret;
	}

	private ZXConfigLevel _CreateChildren(final ZXConfigLevel aParent, int aIndex)
	{
		ZXConfigLevel ret = null;
		int id = 0;
		// Same counter scheme as the top level: index 0 builds the zones level, index 1 the keys
		// level, and any other index returns null.
		if (aIndex == id++)
		{
			ret = new ZXConfigLevel()
			{
				@Override
				public int LeafCount()
				{
					// Three tap-action spinners, two zone-count pickers and the zone grid.
					return 6;
				}

				@Override
				public View GetLeafView(int aLeafIndex)
				{
					ZXIInterfaceConfigApplier.ZXListItemBase ret = null;
					int id = 0;
					if (aLeafIndex == id++)
					{
						// The spinner index is saved as the action code, so this item order
						// defines codes 0 to 7; the long-tap and double-tap spinners below use the
						// same list and must keep the same order.
						String[] items = new String[] { ZXApp.Strings().Get(R.string.none), ZXApp.Strings().Get(R.string.context_menu), ZXApp.Strings().Get(R.string.translate), ZXApp.Strings().Get(R.string.selection_mode), ZXApp.Strings().Get(R.string.activate), ZXApp.Strings().Get(R.string.activate_links_else_command), ZXApp.Strings().Get(R.string.command), ZXApp.Strings().Get(R.string.activate_all_else_command) };
						int current = iConfig.BookReadingActionByTap();
						ret = (ZXIInterfaceConfigApplier.ZXListItemBase)ZXViewUtils.CreateCaptionSpinner(getContext(), true, R.string.action_by_tap, items, current, new ZXViewUtils.ZXSpinnerChangedListener()
						{
							@Override
							public void SelectionChanged(boolean aOwnVal, int aSelected, String aStrSelected)
							{
								iConfig.BookReadingActionByTap((byte)aSelected);
							}
						});
					}
					else if (aLeafIndex == id++)
					{
						String[] items = new String[] { ZXApp.Strings().Get(R.string.none), ZXApp.Strings().Get(R.string.context_menu), ZXApp.Strings().Get(R.string.translate), ZXApp.Strings().Get(R.string.selection_mode), ZXApp.Strings().Get(R.string.activate), ZXApp.Strings().Get(R.string.activate_links_else_command), ZXApp.Strings().Get(R.string.command), ZXApp.Strings().Get(R.string.activate_all_else_command) };
						int current = iConfig.BookReadingActionByLongTap();
						ret = (ZXIInterfaceConfigApplier.ZXListItemBase)ZXViewUtils.CreateCaptionSpinner(getContext(), true, R.string.action_by_long_tap, items, current, new ZXViewUtils.ZXSpinnerChangedListener()
						{
							@Override
							public void SelectionChanged(boolean aOwnVal, int aSelected, String aStrSelected)
							{
								iConfig.BookReadingActionByLongTap((byte)aSelected);
							}
						});
					}
					else if (aLeafIndex == id++)
					{
						String[] items = new String[] { ZXApp.Strings().Get(R.string.none), ZXApp.Strings().Get(R.string.context_menu), ZXApp.Strings().Get(R.string.translate), ZXApp.Strings().Get(R.string.selection_mode), ZXApp.Strings().Get(R.string.activate), ZXApp.Strings().Get(R.string.activate_links_else_command), ZXApp.Strings().Get(R.string.command), ZXApp.Strings().Get(R.string.activate_all_else_command) };
						int current = iConfig.BookReadingActionByDoubleTap();
						ret = (ZXIInterfaceConfigApplier.ZXListItemBase)ZXViewUtils.CreateCaptionSpinner(getContext(), true, R.string.action_by_double_tap, items, current, new ZXViewUtils.ZXSpinnerChangedListener()
						{
							@Override
							public void SelectionChanged(boolean aOwnVal, int aSelected, String aStrSelected)
							{
								iConfig.BookReadingActionByDoubleTap((byte)aSelected);
							}
						});
					}
					else if (aLeafIndex == id++)
					{
						// Columns of the zone grid, from 1 to 5.
						ret = (ZXIInterfaceConfigApplier.ZXListItemBase)ZXViewUtils.CreateCaptionNumberComboBox(getContext(), true, R.string.active_zones_horizontal, 1, 1, 5, 1, iConfig.BookControlHorizontalZonesCount(), new ZXNumberComboBox.ZXNumberComboBoxListener()
						{
							@Override
							public void NumberChanged(int aVal)
							{
								// Skipping unchanged values avoids a needless rebuild; a real
								// change stores the count and rebuilds the leaves, so the grid
								// below is recreated with the new size.
								if (iConfig.BookControlHorizontalZonesCount() != aVal)
								{
									iConfig.BookControlHorizontalZonesCount((byte)aVal);
									NotifyDataSetChanged();
								}
							}
						});
					}
					else if (aLeafIndex == id++)
					{
						ret = (ZXIInterfaceConfigApplier.ZXListItemBase)ZXViewUtils.CreateCaptionNumberComboBox(getContext(), true, R.string.active_zones_vertical, 1, 1, 5, 1, iConfig.BookControlVerticalZonesCount(), new ZXNumberComboBox.ZXNumberComboBoxListener()
						{
							@Override
							public void NumberChanged(int aVal)
							{
								if (iConfig.BookControlVerticalZonesCount() != aVal)
								{
									iConfig.BookControlVerticalZonesCount((byte)aVal);
									NotifyDataSetChanged();
								}
							}
						});
					}
					else if (aLeafIndex == id++)
					{
						ret = (ZXIInterfaceConfigApplier.ZXListItemBase)ZXViewUtils.CreateLinearLayout(getContext(), true, false);
						// iZones must be assigned before _UpdateZones, which adds rows to it.
						iZones = new TableLayout(getContext());
						ZXViewUtils.AddView(ret, iZones, true, true, -1, Gravity.CENTER);
						_UpdateZones();
					}
					ZXApp.InterfaceSettingsApplier().Apply(ret);
					return ret;
				}
			};
			ret.NameID = R.string.zones;
			ret.Description = R.string.zones_desc;
			ret.LeafAtBottom = false;
			ret.Parent = aParent;
		}
		else if (aIndex == id++)
		{
			ret = new ZXConfigLevel()
			{
				@Override
				public View GetLeafView(int aLeafIndex)
				{
					ZXIInterfaceConfigApplier.ZXListItemBase ret;
					// The last leaf is always the "add" row; every earlier index maps to the entry
					// at that index in the key list.
					if (aLeafIndex != LeafCount() - 1)
					{
						// The list is fetched again for each view, and the delete and select
						// callbacks capture this list and entry.
						final ArrayList<ZXIConfigProvider.ZXBookReadingOnKeyActionData> keysCmds = iConfig.BookReadingOnKeyActionData();
						final ZXIConfigProvider.ZXBookReadingOnKeyActionData keyCmds = keysCmds.get(aLeafIndex);
						ret = new ZXKeysItemView(getContext(), keyCmds, new View.OnClickListener()
						{

							@Override
							public void onClick(View v)
							{
								// Removes this entry from the captured list, saves the list back
								// and rebuilds the rows, so the indices shift down by one.
								keysCmds.remove(keyCmds);
								iConfig.BookReadingOnKeyActionData(keysCmds);
								_UpdateKeys();
							}
						}, new View.OnClickListener()
						{

							@Override
							public void onClick(View v)
							{
								_SelectCmd(keysCmds, keyCmds);
							}
						});
					}
					else
					{
						ret = new ZXIInterfaceConfigApplier.ZXListItemBase(false);
						ZXTextViewExt tv = new ZXTextViewExt(getContext());
						tv.setText(R.string.add);
						tv.setGravity(Gravity.CENTER);
						ret.setOnClickListener(new View.OnClickListener()
						{

							@Override
							public void onClick(View v)
							{
								_AddKey();
							}
						});
						ZXViewUtils.AddView(ret, tv, true, false, -1, Gravity.CENTER);
					}
					ZXApp.InterfaceSettingsApplier().Apply(ret);
					return ret;
				}

				@Override
				public int LeafCount()
				{
					// One row per configured key plus the trailing "add" row, so an empty list
					// still shows one row.
					return iConfig.BookReadingOnKeyActionData().size() + 1;
				}
			};
			ret.NameID = R.string.keys;
			ret.LeafAtBottom = false;
			ret.Parent = aParent;
		}
		return ret;
	}

	private void _AddKey()
	{
		// The wrapper lets the cancel and key listeners refer to the dialog before it exists; Val
		// is filled in right after the content view is built.
		final ZXWrapper<ZXViewIView> dlg = new ZXWrapper<ZXViewIView>(null);
		ZXKeyConfigInputKeyView v = new ZXKeyConfigInputKeyView(getContext(), new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				dlg.Val.Close();
			}
		});
		dlg.Val = new ZXViewIView(v, null);
		dlg.Val.SetOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event)
			{
				// Only key releases are handled, but both branches return true, so every key event
				// is consumed while the dialog is open.
				if (event.getAction() == KeyEvent.ACTION_UP)
				{
					int code = ZXUtils.GetCode(event);
					final ArrayList<ZXIConfigProvider.ZXBookReadingOnKeyActionData> keysCmds = iConfig.BookReadingOnKeyActionData();
					boolean exists = false;
					for (ZXIConfigProvider.ZXBookReadingOnKeyActionData d : keysCmds)
					{
						// A key that already has an entry is ignored and the dialog stays open for
						// another key.
						if (d.Code() == code)
						{
							exists = true;
							break;
						}
					}
					if (!exists)
					{
						// For a new key the dialog closes, an entry with no command yet is
						// appended to the working list and the command chooser opens; the list is
						// only written to config from the chooser's Finished callback.
						dlg.Val.Close();
						ZXIConfigProvider.ZXBookReadingOnKeyActionData keyData = new ZXIConfigProvider.ZXBookReadingOnKeyActionData(code);
						keysCmds.add(keyData);
						_SelectCmd(keysCmds, keyData);
					}
					return true;
				}
				else
					return true;
			}
		});
		ZXApp.Show(dlg.Val, ZXApp.ShowView2_ByContent);
	}

	private void _SelectCmd(final ArrayList<ZXIConfigProvider.ZXBookReadingOnKeyActionData> aKeysCmds, ZXIConfigProvider.ZXBookReadingOnKeyActionData aKeyData)
	{
		ZXCommandsChooser.Show(getContext(), true, aKeyData, new ZXConfigCommandChooserListener()
		{

			@Override
			public void Finished()
			{
				// Saves the whole list that holds aKeyData and rebuilds the key rows.
				iConfig.BookReadingOnKeyActionData(aKeysCmds);
				_UpdateKeys();
			}
		});
	}

	private void _UpdateZones()
	{
		final int columns = iConfig.BookControlHorizontalZonesCount();
		final int rows = iConfig.BookControlVerticalZonesCount();
		// The array is indexed [column][row], matching zonesCmds[c][r] below.
		final ZXIConfigProvider.ZXBookReadingOnZoneActionData[][] zonesCmds = iConfig.BookReadingOnZoneActionData();
		TableRow tr = null;
		final int fillWidth = getWidth();
		// Row height is three times the height of image size 3, plus 6 and 20 pixels; for example
		// a height of 32 gives 96 + 6 + 20 = 122.
		final int rowHeight = (ZXIImageProvider.ZXImageUsingType.Sizes[3].Height * 3 + 6) + 20;
		for (byte r = 0; r < rows; r++)
		{
			tr = new TableRow(getContext());
			for (byte c = 0; c < columns; c++)
			{
				ImageButton b = new ImageButton(getContext());
				final ZXIConfigProvider.ZXBookReadingOnZoneActionData zoneData = zonesCmds[c][r];
				Drawable dr;
				try
				{
					// If the command drawable cannot be built the error is shown as a message and
					// the button stays without an image but remains clickable.
					dr = new ZXCommandsDrawable(getContext(), zoneData);
					b.setImageDrawable(dr);
				}
				catch (Throwable e)
				{
					ZXDialogHelper.Message(e);
				}
				b.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						// The chooser works on this zone's entry; on Finished the whole array is
						// saved back to config and the leaves are rebuilt.
						ZXCommandsChooser.Show(getContext(), false, zoneData, new ZXConfigCommandChooserListener()
						{

							@Override
							public void Finished()
							{
								iConfig.BookReadingOnZoneActionData(zonesCmds);
								NotifyDataSetChanged();
							}
						});
					}
				});
				// Buttons get zero width and share the row through the stretchable columns set
				// below.
				tr.addView(b, 0, rowHeight);
			}
			iZones.addView(tr, fillWidth, rowHeight);
		}
		// Marking every column stretchable spreads the buttons evenly across the table width.
		for (int c = 0; c < columns; c++)
			iZones.setColumnStretchable(c, true);
	}

	private void _UpdateKeys()
	{
		// Key rows are derived from config on each build, so a refresh of the whole list is
		// enough.
		NotifyDataSetChanged();
	}

}
