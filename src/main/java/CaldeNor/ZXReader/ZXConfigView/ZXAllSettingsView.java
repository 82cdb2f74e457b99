/*
 * Full-screen settings dialog that holds four list views, vision, controls, system and a chooser
 * of those three, and shows one at a time. The title bar shows the path of the visible list. The
 * chooser and the panel buttons switch lists through _SetMode, while back and the to-parent button
 * call Up on the visible list, and the listener's OverUp returns to the chooser or closes.
 * Configuration changes refresh every list and reapply interface styling, and any dismissal of the
 * dialog reports OnClosed to the caller's listener.
 */
package CaldeNor.ZXReader.ZXConfigView;

import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXCommon.ZXDockablePanelItemData;
import CaldeNor.ZXReader.ZXCommon.ZXDockablePanelView;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgPrms;
import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider;
import CaldeNor.ZXReader.ZXInterfaces.ZXIView;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXUtils;
import CaldeNor.ZXReader.ZXWindowTitleBar;

import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class ZXAllSettingsView extends ZXDockablePanelView
{
	/**
	 * Index of the visible list in iLVs: 0 vision, 1 controls, 2 system, 3 chooser. Being static,
	 * it outlives each view, so the next settings view opens on the list last shown; it starts at
	 * the chooser.
	 */
	private static byte iPartition = 3;

	private ZXIConfigProvider iConfig;
	private ZXWindowTitleBar iTB;
	/**
	 * Indexed like iPartition, so its fill order must match the leaf indexes of ZXChooseTypeView,
	 * whose clicks pass their index straight to _SetMode.
	 */
	private ZXConfigListViewBase[] iLVs;
	public ZXAllSettingsView(ZXIConfigProvider aConfig, final ZXIView.ZXIViewListener aListener)
	{
		iConfig = aConfig;
		LinearLayout ll = new LinearLayout(getContext());
		ll.setOrientation(LinearLayout.VERTICAL);
		iTB = new ZXWindowTitleBar(getContext(), "", true, null, null, null, null, null);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		ll.addView(iTB, params);
		ZXConfigListViewBase.ZXIConfigListViewListener listener = new ZXConfigListViewBase.ZXIConfigListViewListener()
		{
			public void Path(String aPath)
			{
				iTB.Title(aPath);
			}

			public void Activate(byte aMode)
			{
				_SetMode(aMode);
			}

			public void OverUp()
			{
				// from the type chooser going up closes the view, otherwise return to the chooser
				if (iPartition == 3)
					_UserClose();
				else
					_SetMode((byte)3);
			}
		};

		iLVs = new ZXConfigListViewBase[4];

		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params1.weight = (float)1.0;
		// Every list is laid out full size with weight 1, but _SetMode marks all but one GONE, so
		// the visible list fills the space under the title bar.
		iLVs[0] = new ZXVisionListView(iConfig, listener);
		ll.addView(iLVs[0], params1);

		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params2.weight = (float)1.0;
		iLVs[1] = new ZXControlListView(iConfig, listener);
		ll.addView(iLVs[1], params2);

		LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params3.weight = (float)1.0;
		iLVs[2] = new ZXSystemListView(iConfig, listener);
		ll.addView(iLVs[2], params3);

		LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params4.weight = (float)1.0;
		iLVs[3] = new ZXChooseTypeView(listener);
		ll.addView(iLVs[3], params4);

		ZXApp.InterfaceSettingsApplier().Apply(ll);	
		// Must run after all four lists and iTB exist, since it indexes iLVs and sets the title.
		_SetMode(iPartition);
		Init(ll, false, new ZXDockablePanelView.ZXIDockablePanelCallbacks()
			{
				public boolean OnTouchEvent(MotionEvent event)
				{ 
					return false;
				}

				public boolean OnKeyEvent(KeyEvent event)
				{
					return false;
				}

				public boolean HidePaneAfterAction()
				{
					return ZXApp.HidePaneAfterAction(false);
				}

				public ZXDockablePanelItemData[] GetPanelItems()
				{
					// Close appears twice, ids 1 and 6, both through _UserClose. The view,
					// controls and system buttons use the numbers 31 to 33 and partitions 0 to 2,
					// matching the chooser's rows.
					return new ZXDockablePanelItemData[]
					{
						new ZXDockablePanelItemData(
							(byte)1,
							R.string.close,
							(short)2, 
							new View.OnClickListener()
							{
								public void onClick(View v)
								{ 
									_UserClose();
								}
							}
						), //ZXDockablePanelItemData
						new ZXDockablePanelItemData(
							(byte)2,
							R.string.to_parent,
							(short)34, 
							new View.OnClickListener()
							{ 
								public void onClick(View v)
								{ 
									_Up();
								}
							}
						), //ZXDockablePanelItemData

						new ZXDockablePanelItemData(
							(byte)3,
							R.string.view,
							(short)31, 
							new View.OnClickListener()
							{ 
								public void onClick(View v)
								{ 
									_SetMode((byte)0);
								}
							}
						), //ZXDockablePanelItemData

						new ZXDockablePanelItemData(
							(byte)4,
							R.string.controls,
							(short)32, 
							new View.OnClickListener()
							{ 
								public void onClick(View v)
								{ 
									_SetMode((byte)1);
								}
							}
						), //ZXDockablePanelItemData

						new ZXDockablePanelItemData(
							(byte)5,
							R.string.system,
							(short)33, 
							new View.OnClickListener()
							{ 
								public void onClick(View v)
								{ 
									_SetMode((byte)2);
								}
							}
						), //ZXDockablePanelItemData

						new ZXDockablePanelItemData(
							(byte)6,
							R.string.close,
							(short)2, 
							new View.OnClickListener()
							{
								public void onClick(View v)
								{ 
									_UserClose();
								}
							}
						), //ZXDockablePanelItemData

						new ZXDockablePanelItemData(
							(byte)7,
							R.string.export,
							(short)92,
							new View.OnClickListener()
							{
								public void onClick(View v)
								{ 
									ZXApp.ExportConfig();
								}
							}
						), //ZXDockablePanelItemData

						new ZXDockablePanelItemData(
							(byte)8,
							R.string.import_,
							(short)41,
							new View.OnClickListener()
							{
								public void onClick(View v)
								{
									ZXApp.ImportConfig();
								}
							}
						) //ZXDockablePanelItemData
					}; //return
				} //GetPanelItems()

				public boolean OnTouchInPanel()
				{
					return false;
				} //OnTouchInPanel()

				public Short PanelItemsCfgKey()
				{
					return ZXIConfigProvider.ZXCfgKey.ConfigViewPanelItems;
				}
			}
		); //Init()

		// prms is final so the key listener can reach it. Key presses in the dialog go to this
		// view's OnKeyEvent, and any dismissal, Close included, reaches aListener.OnClosed.
		final ZXShowDlgPrms prms = new ZXShowDlgPrms();
		prms.IsFullScreen = true;
		prms.View = this;
		prms.KeyListener = new DialogInterface.OnKeyListener()
		{ 
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{ 
				return ((ZXAllSettingsView)prms.View).OnKeyEvent(event);
			}
		}; //KeyListener
		prms.DismissListener = new DialogInterface.OnDismissListener()
			{ 
				public void onDismiss(DialogInterface dialog)
				{ 
					aListener.OnClosed();
				}
			}; //DismissListener

		ZXDialogHelper.ShowDialog(prms); 
	} //Constructor

	@Override
	public void ConfigChanged(ArrayList<Short> aKeys)
	{
		super.ConfigChanged(aKeys);

		// Each list reloads its data and is restyled, then the title bar is restyled on its own.
		for (ZXConfigListViewBase lv: iLVs)
		{ 
			lv.NotifyDataSetChanged();
			ZXApp.InterfaceSettingsApplier().Apply(lv);
		} //for (ZXConfigListViewBase lv: iLVs)

		ZXApp.InterfaceSettingsApplier().Apply(iTB);
	}  //ConfigChanged(ArrayList<Short> aKeys)

	protected void _UserClose()
	{
		// When the provider says the menu cannot be reached, closing is refused with a message and
		// the view stays open; Close itself skips this check.
		if (!iConfig.IsMenuPossible(false))
			ZXDialogHelper.Message(ZXApp.Strings().Get(R.string.menu_impossible));
		else
			Close();
	} //_UserClose()

	public void Close()
	{
		ParentDialog().dismiss();
	} //Close()

	private void _SetMode(byte aPartition)
	{
		iPartition = aPartition; 
		// Exactly one list is VISIBLE and the rest are GONE, so they take no space. A value
		// outside 0 to 3 hides all four and then throws when the title is read.
		for (int i = 0; i < 4; ++i)
		{
			iLVs[i].setVisibility(i == aPartition ? View.VISIBLE : View.GONE);
		} // for (int i = 0; i < 4; ++i)
		iTB.Title(iLVs[iPartition].Path());
	} //_SetMode(byte aPartition)

	@Override
	public boolean OnKeyEvent(KeyEvent event)
	{
		// The dockable panel base sees the key first. Otherwise only the release of back is
		// handled, so one press moves up one level, and the press itself is not consumed here.
		if (super.OnKeyEvent(event))
			return true;

		int key = ZXUtils.GetCode(event);

		int action = event.getAction();
		if (action == KeyEvent.ACTION_UP && key == KeyEvent.KEYCODE_BACK)
		{
			_Up();
			return true;
		}
		return false;
	} //OnKeyEvent(KeyEvent event)

	private void _Up()
	{
		// Always acts on the list currently shown, as chosen by iPartition.
		iLVs[iPartition].Up();
	} //_Up()

} //class ZXAllSettingsView
