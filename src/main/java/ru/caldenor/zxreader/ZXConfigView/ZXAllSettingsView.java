/*
 * Hosts the settings screen as a dockable panel: a title bar above four stacked list views, of
 * which only the one for the current partition is visible. Init must supply the config provider
 * before OnShow, because OnShow passes it to the vision, controls and system lists as it builds
 * them. All lists report back through one shared listener that renames the title, switches
 * partition or climbs out. The panel buttons drive the same mode switch and up navigation, plus
 * close, export and import. The selected partition is static, so a later instance opens on
 * whichever partition was last shown.
 */
package ru.caldenor.zxreader.ZXConfigView;

import CaldeNor.ZXReader.R;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import ru.caldenor.zxreader.ZXCommon.ZXDockablePanelItemData;
import ru.caldenor.zxreader.ZXCommon.ZXDockablePanelView;
import ru.caldenor.zxreader.ZXDialogsHelper.ZXDialogHelper;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigView;
import ru.caldenor.zxreader.ZXInterfaces.ZXIView2;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXWindowTitleBar;

public class ZXAllSettingsView extends ZXDockablePanelView implements ZXIConfigView
{
    // Partitions: 0 - vision, 1 - controls, 2 - system, 3 - type chooser
    private static byte iPartition=3;
    /**
     * Must be set through Init before OnShow. _UserClose also asks it whether closing is allowed.
     */
    private ZXIConfigProvider iConfig;
    /**
     * Captured in OnShow. Close forwards to it, so OnShow must have run first.
     */
    private ZXIView2.ZXIViewListener2 iViewListener;
    /**
     * Built in OnShow, with each list stored at the index of its partition number, which _SetMode
     * uses for visibility and the title.
     */
    private ZXConfigListViewBase []iLVs;
    /**
     * Its title is rewritten on every mode switch and on every Path callback from a list.
     */
    private ZXWindowTitleBar iTB;

    @Override
    public View OnShow( final ZXIView2.ZXIViewListener2 aListener )
    {
        this.iViewListener=aListener;

        LinearLayout ll = new LinearLayout( this.getContext() );
        ll.setOrientation( LinearLayout.VERTICAL );

        // Created with an empty title. _SetMode sets the real one once the lists exist.
        this.iTB =  new ZXWindowTitleBar(this.getContext(), "", true, null, null, null, null, null );

        LinearLayout.LayoutParams	lpt=new LinearLayout.LayoutParams(  ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.WRAP_CONTENT );
        lpt.gravity=Gravity.CENTER_VERTICAL;
        ll.addView( this.iTB, lpt );
        // One listener object is shared by all four lists, so any of them can rename the title,
        // switch partition or trigger the climb-out logic.
        ZXConfigListViewBase.ZXIConfigListViewListener listener=new ZXConfigListViewBase.ZXIConfigListViewListener()
        {
            @Override
            public void Path( final String aPath )
            {
                iTB.Title( aPath );
            }

            @Override
            public void Activate( final byte aMode )
            {
                _SetMode( aMode );
            }

            @Override
            public void OverUp()
            {
                // At the chooser, going above the top closes the view, subject to the check in
                // _UserClose. From any other partition it returns to the chooser first, so leaving
                // from a settings list takes two steps.
                if( iPartition==3 )
                    _UserClose();
                else
                    _SetMode( (byte)3 );
            }
        };
        // Each list gets weight 1 in a vertical column. Because _SetMode marks the others GONE,
        // the visible one takes all the space below the title.
        iLVs=new ZXConfigListViewBase[  4 ];
        LinearLayout.LayoutParams lp;

        lp=new LinearLayout.LayoutParams(  ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT );
        lp.weight=1;
        iLVs[  0  ]=new ZXVisionListView( this.iConfig, listener );
        ll.addView( iLVs[  0  ], lp );

        lp=new LinearLayout.LayoutParams(  ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT );
        lp.weight=1;
        iLVs[  1  ]=new ZXControlListView( this.iConfig, listener );
        ll.addView( iLVs[  1  ], lp );

        lp=new LinearLayout.LayoutParams(  ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT );
        lp.weight=1;
        iLVs[  2  ]=new ZXSystemListView( this.iConfig, listener );
        ll.addView( iLVs[  2  ], lp );

        lp=new LinearLayout.LayoutParams(  ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT );
        lp.weight=1;
        // The chooser needs no config. Its leaf index is passed straight to Activate as the
        // partition number.
        iLVs[  3  ]=new ZXChooseTypeView(listener);
        ll.addView( iLVs[  3  ], lp );

        // Interface colors are applied to the whole tree before the mode is set and before the
        // panel is initialised.
        ZXApp.InterfaceSettingsApplier().Apply(ll);
        // Restores the partition left by any earlier instance, or 3 on first use.
        this._SetMode(iPartition);
        this.Init( ll, false, new ZXDockablePanelView.ZXIDockablePanelCallbacks()
        {
            @Override
            public boolean OnTouchEvent(MotionEvent aevent)
            {
                return false;
            }

            @Override
            public boolean OnKeyEvent(KeyEvent event)
            {
                return false;
            }

            @Override
            public boolean HidePaneAfterAction()
            {
                return ZXApp.HidePaneAfterAction( false );
            }

            @Override
            public ZXDockablePanelItemData []GetPanelItems()
            {
                // Item ids run from 1 to 8. Ids 1 and 6 both close through _UserClose. Ids 3 to 5
                // select partitions 0 to 2 and use the same image numbers that ZXChooseTypeView
                // shows for those entries.
                return new ZXDockablePanelItemData[]
                {
                        new ZXDockablePanelItemData
                        (
                                (byte)1,
                                R.string.close,
                                (short)2,
                                new android.view.View.OnClickListener()
                                {
                                    @Override
                                    public void onClick( View arg0 )
                                    {
                                        _UserClose();
                                    }
                                }
                        ),
                        new ZXDockablePanelItemData
                        (
                                (byte)2,
                                R.string.to_parent,
                                (short)34,
                                new android.view.View.OnClickListener()
                                {
                                    @Override
                                    public void onClick( View arg0 )
                                    {
                                        _Up();
                                    }
                                }
                        ),
                        new ZXDockablePanelItemData
                        (
                                (byte)3,
                                R.string.view,
                                (short)31,
                                new android.view.View.OnClickListener()
                                {
                                    @Override
                                    public void onClick( View arg0 )
                                    {
                                        _SetMode( (byte)0 );
                                    }
                                }
                        ),
                        new ZXDockablePanelItemData
                        (
                                (byte)4,
                                R.string.controls,
                                (short)32,
                                new android.view.View.OnClickListener()
                                {
                                    @Override
                                    public void onClick( View arg0 )
                                    {
                                        _SetMode( (byte)1 );
                                    }
                                }
                        ),
                        new ZXDockablePanelItemData
                        (
                                (byte)5,
                                R.string.system,
                                (short)33,
                                new android.view.View.OnClickListener()
                                {
                                    @Override
                                    public void onClick( View arg0 )
                                    {
                                        _SetMode( (byte)2 );
                                    }
                                }
                        ),
                        new ZXDockablePanelItemData
                        (
                                (byte)6,
                                R.string.close,
                                (short)2,
                                new android.view.View.OnClickListener()
                                {
                                    @Override
                                    public void onClick( View arg0 )
                                    {
                                        _UserClose();
                                    }
                                }
                        ),
                        new ZXDockablePanelItemData
                        (
                                (byte)7,
                                R.string.export,
                                (short)92,
                                new android.view.View.OnClickListener()
                                {
                                    @Override
                                    public void onClick( View arg0 )
                                    {
                                        ZXApp.ExportConfig();
                                    }
                                }
                        ),
                        new ZXDockablePanelItemData
                        (
                                (byte)8,
                                R.string.import_,
                                (short)41,
                                new android.view.View.OnClickListener()
                                {
                                    @Override
                                    public void onClick( View arg0 )
                                    {
                                        ZXApp.ImportConfig();
                                    }
                                }
                        ),
                };
            }

            @Override
            public boolean OnTouchInPanel()
            {
                return false;
            }

            @Override
            public Short PanelItemsCfgKey()
            {
                return ZXIConfigProvider.ZXCfgKey.ConfigViewPanelItems;
            }
        } );

        return this.ContainerView();
    }

    @Override
    public View ContainerView()
    {
        return this;
    }

    @Override
    public void Init( final ZXIConfigProvider aConfig )
    {
        this.iConfig=aConfig;
    }

    @Override
    public void ConfigChanged(  ArrayList <Short> aKeys )
    {
        // Base handling runs first. Then each list refreshes its data, and the lists and title bar
        // get the current interface colors again. This relies on OnShow having filled iLVs.
        super.ConfigChanged(aKeys);

        for( ZXConfigListViewBase lv : this.iLVs )
        {
            lv.NotifyDataSetChanged();
            ZXApp.InterfaceSettingsApplier().Apply( lv );
        }

        ZXApp.InterfaceSettingsApplier().Apply( this.iTB );
    }

    @Override
    public void OnClose()
    {
    }

    @Override
    public void OnAppActivated()
    {
    }

    @Override
    public void OnAppDeActivated()
    {
    }

    protected void _UserClose()
    {
        // Closing is refused with a message when the config reports that the menu is not possible.
        // Climbing out above the chooser goes through this check too.
        if( !this.iConfig.IsMenuPossible(false) )
            ZXDialogHelper.Message(  ZXApp.Strings().Get( R.string.menu_impossible ) );
        else
            Close();
    }

    public void Close()
    {
        this.iViewListener.Close();
    }

    private void _SetMode( final byte aPartition )
    {
        // The static is assigned before the loop, so the choice also carries over to the next
        // instance. For aPartition 2, the loop shows list 2 and sets lists 0, 1 and 3 to GONE.
        // Only 0 to 3 are valid: any other value hides every list and then throws
        // ArrayIndexOutOfBoundsException at the title lookup.
        iPartition=aPartition;

        for( int i=0; i<4; i++ )
            iLVs[  i  ].setVisibility( ( i==aPartition )?VISIBLE:GONE );

        // The title shows the path of the newly visible list.
        this.iTB.Title( iLVs[  iPartition  ].Path() );
    }

    @Override
    public boolean OnKeyEvent( final KeyEvent aEv )
    {
        return super.OnKeyEvent( aEv );
    }

    @Override
    public void OnBackPressed()
    {
        // The back key behaves like the to-parent panel button.
        this._Up();
    }

    private void _Up()
    {
        // Only the currently visible list is asked to go up.
        this.iLVs[iPartition].Up();
    }
}
