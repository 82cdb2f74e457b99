/*
 * Hosts the library browser as a dockable panel: OnShow builds a title bar above a list, attaches
 * a ZXLibraryAdapter, and returns this view as the container. Adapter callbacks open books through
 * the library listener, put the current path in the title bar and close the view at the top level.
 * The panel callbacks supply the toolbar items for navigation, grouping, multi-select, syncing and
 * search, and a two-finger pinch handler that changes the configured cover width. Init must run
 * before any adapter callback or the OPDS and add buttons fire, and most public methods forward to
 * iAdapter, which exists only after OnShow.
 */
package ru.caldenor.zxreader.ZXLibrary2;

import CaldeNor.ZXReader.R;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import ru.caldenor.zxreader.CommonClasses.ZXListViewExt;
import ru.caldenor.zxreader.ZXCommon.ZXAsyncTask.ZXCancelableAsyncTask;
import ru.caldenor.zxreader.ZXCommon.ZXDockablePanelItemData;
import ru.caldenor.zxreader.ZXCommon.ZXDockablePanelView;
import ru.caldenor.zxreader.ZXDialogsHelper.ZXDialogHelper;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookFilesProcessor;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXInterfaces.ZXILibraryView;
import ru.caldenor.zxreader.ZXInterfaces.ZXIView2;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXReader2.ZXILibraryDBProvider;
import ru.caldenor.zxreader.ZXUtils;
import ru.caldenor.zxreader.ZXWindowTitleBar;

public class ZXLibraryView extends ZXDockablePanelView implements ZXILibraryView {
    private ZXLibraryAdapter iAdapter;
    private ZXILibraryView.ZXILibraryViewListener iLibraryListener;
    private ZXWindowTitleBar iTB;
    private ZXListViewExt iLV;
    private ZXIView2.ZXIViewListener2 iViewListener;
    /**
     * Distance in pixels between the two tracked pointers at the last pinch step; each move adds
     * only the change since this baseline.
     */
    private int iDist0;
    /**
     * Counts pointers pressed beyond the first; non-zero means a multi-touch gesture is in
     * progress, which blocks long taps and makes the touch handler consume events.
     */
    private int iIsSecondPressed;

    /**
     * Panel item that can carry a grouping index; the grouping constructor takes the title and
     * icon from the grouping tables at that index, so it must be a valid index into both.
     */
    private class ZXLibraryPanelItemData extends ZXDockablePanelItemData {
        public byte LibraryGrouping = 10;

        public ZXLibraryPanelItemData(byte aID, int aTitleID, short aImgID, View.OnClickListener aListener) {
            super(aID, aTitleID, aImgID, aListener);
        }

        public ZXLibraryPanelItemData(byte aID, byte aLibraryGrouping, View.OnClickListener aListener) {
            super(aID, ZXILibraryDBProvider.ZXLibraryGroupingType.Names[aLibraryGrouping], ZXILibraryDBProvider.ZXLibraryGroupingType.Icons[aLibraryGrouping], aListener);
            LibraryGrouping = aLibraryGrouping;
        }
    }

    /**
     * Stores the listener used to open books, show OPDS and show add-books; it must be set before
     * any of those actions can fire.
     */
    @Override
    public void Init(ZXILibraryView.ZXILibraryViewListener aLibListener) {
        iLibraryListener = aLibListener;
    }

    /**
     * Keeps aListener for Close and for the close buttons, then builds the title bar and the list,
     * which takes all remaining height through weight 1.
     */
    @Override
    public View OnShow(final ZXIView2.ZXIViewListener2 aListener) {
        iViewListener = aListener;
        LinearLayout ll = new LinearLayout(getContext());
        ll.setOrientation(LinearLayout.VERTICAL);
        iTB = new ZXWindowTitleBar(getContext(), "", true, null, null, null, null, null); 
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        ll.addView(iTB, lp);
        lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.weight = 1;
        iLV = new ZXListViewExt(getContext());
        ll.addView(iLV, lp);
        // CanLongTap returns false while a second finger is down, so a pinch does not also start a
        // long tap on a row.
        iAdapter = new ZXLibraryAdapter(iLV, (byte) 10, new ZXIAdapterListener() {
            @Override
            public void OpenBook(int aID) {
                iLibraryListener.BookActivated(aID);
            }

            @Override
            public void PathChanged(String aPath) {
                iTB.Title(aPath);
            }

            @Override
            public void UpOnTopLevel() {
                aListener.Close();
            }

            @Override
            public boolean CanLongTap() {
                return (iIsSecondPressed == 0);
            }
        });

        iLV.setAdapter(iAdapter);

        Init(ll, false, new ZXIDockablePanelCallbacks() {
            public boolean OnKeyEvent(KeyEvent event) {
                return false;
            }

            public boolean OnTouchEvent(MotionEvent event) {
                try {
                    // Masking strips the pointer index bits so secondary pointer down and up
                    // events compare equal to their plain action codes.
                    int actionMasked = event.getAction() & MotionEvent.ACTION_MASK;
                    // A further finger landing sets the pinch baseline from pointers 0 and 1, e.g.
                    // points (100,200) and (400,600) give dx -300, dy -400 and distance 500.
                    if (actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
                        int distx = (int) (event.getX(0) - event.getX(1));
                        int disty = (int) (event.getY(0) - event.getY(1));
                        iDist0 = (int) Math.sqrt(distx * distx + disty * disty);
                        iIsSecondPressed++;
                    }
                    // Lifting the last finger or a cancel ends any gesture, whatever the count
                    // was.
                    if (actionMasked == MotionEvent.ACTION_CANCEL || actionMasked == MotionEvent.ACTION_UP)
                        iIsSecondPressed = 0;
                    // After a finger lifts, the baseline is recomputed from two pointers other
                    // than the lifted one: up 0 uses 1 and 2, up 1 uses 0 and 2, a higher index
                    // uses 0 and 1. Without this the next move would jump by the distance to the
                    // lifted finger.
                    if (actionMasked == MotionEvent.ACTION_POINTER_UP) {
                        iIsSecondPressed = Math.max(0, iIsSecondPressed - 1);
                        if (iIsSecondPressed != 0) {
                            int up = event.getActionIndex();
                            int p0 = (up == 0) ? 1 : 0;
                            int p1 = (up <= 1) ? 2 : 1;
                            int distx = (int) (event.getX(p0) - event.getX(p1));
                            int disty = (int) (event.getY(p0) - event.getY(p1));
                            iDist0 = (int) Math.sqrt(distx * distx + disty * disty);
                        }
                    }
                    // The width changes by the distance change, e.g. baseline 500 and now 560
                    // turns width 200 into 260; the result is cast to short. ConfigChanged(null)
                    // makes the adapter redraw with the new cover width.
                    if (actionMasked == MotionEvent.ACTION_MOVE && iIsSecondPressed != 0) {
                        int distx = (int) (event.getX(0) - event.getX(1));
                        int disty = (int) (event.getY(0) - event.getY(1));
                        int dist = (int) Math.sqrt(distx * distx + disty * disty);
                        // Pinch gesture resizes the library covers
                        ZXIConfigProvider cfg = ZXApp.Config();
                        cfg.LibraryCoverWidth((short) (cfg.LibraryCoverWidth() + dist - iDist0));
                        iDist0 = dist;
                        iAdapter.ConfigChanged(null);
                    }
                    // Returning true while fingers are counted keeps the panel from handling pinch
                    // moves; any exception, such as a missing pointer index, falls back to false.
                    if (iIsSecondPressed != 0)
                        return true;
                    return false;
                } catch (Throwable e) {
                    return false;
                }
            }

            public ZXDockablePanelItemData[] GetPanelItems() {
                // Select-all checkbox: checking it first turns on checkable mode if it is off,
                // then checks or unchecks every item.
                final CheckBox cb = new CheckBox(ZXApp.Context);
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked && !iAdapter.IsCheckable())
                            iAdapter.ToggleCheckable();
                        iAdapter.CheckAll(isChecked);
                    }
                });
                cb.setGravity(Gravity.BOTTOM);
                cb.setText("");
                RelativeLayout rl = new RelativeLayout(ZXApp.Context);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                rl.addView(cb, lp);

                // Each item pairs a byte id with a title, an icon or view and a click action; ids
                // 1 and 21 both close the view, and ids 10 to 19 map to groupings 0, 1, 4, 3, 5,
                // 6, 7, 2 and 8.
                return new ZXDockablePanelItemData[]{new ZXLibraryPanelItemData((byte) 1, R.string.close, (short) 2, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        aListener.Close();
                    }
                }), new ZXDockablePanelItemData((byte) 2, R.string.to_parent, (short) 34, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        iAdapter.Up();
                    }
                }), new ZXDockablePanelItemData((byte) 25, R.string.to_root, (short) 100, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        iAdapter.ToRoot();
                    }
                }), new ZXLibraryPanelItemData((byte) 3, R.string.opds, (short) 8, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        iLibraryListener.ShowOPDS();
                    }
                }), new ZXLibraryPanelItemData((byte) 4, R.string.add, (short) 7, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _ShowAddBooks();
                    }
                }), new ZXLibraryPanelItemData((byte) 5, R.string.update, (short) 9, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _Sync();
                    }
                }), new ZXLibraryPanelItemData((byte) 6, R.string.find, (short) 12, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _Find();
                    }
                }), new ZXLibraryPanelItemData((byte) 7, R.string.toggle_multi_select, (short) 11, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Leaving checkable mode also clears the checkbox; if it was checked, its
                        // listener then runs CheckAll(false).
                        iAdapter.ToggleCheckable();
                        if (!iAdapter.IsCheckable())
                            cb.setChecked(false);
                    }
                }), new ZXLibraryPanelItemData((byte) 8, R.string.to_current_book, (short) 10, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // -1 means no book is open in the reader, so a message is shown instead of
                        // navigating.
                        int id = ZXApp.Reader().IDBook();
                        if (id == -1)
                            ZXDialogHelper.Message(ZXApp.Strings().Get(R.string.no_current_book));
                        else
                            iAdapter.ToBook(id);
                    }
                }), new ZXLibraryPanelItemData((byte) 10, (byte) 0, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _ChangeGrouping((byte) 0);
                    }
                }), new ZXLibraryPanelItemData((byte) 11, (byte) 1, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _ChangeGrouping((byte) 1);
                    }
                }), new ZXLibraryPanelItemData((byte) 12, (byte) 4, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _ChangeGrouping((byte) 4);
                    }
                }), new ZXLibraryPanelItemData((byte) 13, (byte) 3, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _ChangeGrouping((byte) 3);
                    }
                }), new ZXLibraryPanelItemData((byte) 15, (byte) 5, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _ChangeGrouping((byte) 5);
                    }
                }), new ZXLibraryPanelItemData((byte) 16, (byte) 6, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _ChangeGrouping((byte) 6);
                    }
                }), new ZXLibraryPanelItemData((byte) 17, (byte) 7, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _ChangeGrouping((byte) 7);
                    }
                }), new ZXLibraryPanelItemData((byte) 18, (byte) 2, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _ChangeGrouping((byte) 2);
                    }
                }), new ZXLibraryPanelItemData((byte) 19, (byte) 8, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _ChangeGrouping((byte) 8);
                    }
                }), new ZXLibraryPanelItemData((byte) 21, R.string.close, (short) 2, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        aListener.Close();
                    }
                }), new ZXDockablePanelItemData((byte) 23, R.string.select_all, rl, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cb.setChecked(!cb.isChecked());
                    }
                }), new ZXDockablePanelItemData((byte) 24, R.string.settings, (short) 30, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ZXApp.ShowLibrarySettings();
                    }
                })};
            }

            public Short PanelItemsCfgKey() {
                return ZXIConfigProvider.ZXCfgKey.LibraryViewPanelItems;
            }

            @Override
            public boolean OnTouchInPanel() {
                return false;
            }

            @Override
            public boolean HidePaneAfterAction() {
                return ZXApp.HidePaneAfterAction(false);
            }
        });

        iLV.setBackgroundDrawable((Drawable) ZXApp.LibraryBackgroundDrawable());
        // An empty library opens the add-books screen through a 1 ms post, so it runs on a later
        // message-loop pass after OnShow has returned its view.
        if (ZXApp.LibraryDB().IsEmpty()) {
            postDelayed(new Runnable() {
                public void run() {
                    _ShowAddBooks();
                }
            }, 1L);
        }
        return ContainerView();
    }

    /**
     * These four methods forward to the adapter and need OnShow to have created it.
     */
    public void ShowBookInSequence(final int aID, final String aSequence) {
        iAdapter.ShowBookInSequence(aID, aSequence);
    }

    public void ShowBookInGenre(final int aID, final String aGenre) {
        iAdapter.ShowBookInGenre(aID, aGenre);
    }

    public void ShowBookInFolder(final int aID) {
        iAdapter.ShowBookInFolder(aID);
    }

    public void ShowBookInAuthor(final int aID, final String aAuthor) {
        iAdapter.ShowBookInAuthor(aID, aAuthor);
    }

    @Override
    public View ContainerView() {
        return this;
    }

    @Override
    protected boolean _IsApplyInterfaceMargins() {
        return false;
    }

    public void OnAppActivated() {

    }

    public void OnAppDeActivated() {

    }

    public void OnClose() {

    }

    private void _Find() {
        iAdapter.ShowFind();
    }

    private void _Sync() {
        // Syncs the library files on a cancelable background task; SyncE receives the task itself.
        ZXCancelableAsyncTask task = new ZXCancelableAsyncTask(ZXApp.Strings().Get(R.string.updating)) {
            private ZXIBookFilesProcessor.ZXSyncResult iRes;

            @Override
            protected void _DoInBackgroundE() throws Throwable {
                iRes = ZXApp.BookFilesProcessor().SyncE(this);
            }

            @Override
            protected void _OnPostExecute(Throwable aTh) {
                // The message lists added and deleted counts, adds error count and error list file
                // only when errors are non-zero, and appends any exception; with no result it
                // holds only the exception text. The adapter is reread even after a failure.
                String msg = "";
                if (iRes != null) {
                    msg += ZXApp.Strings().Get(R.string.added) + ": " + iRes.Added;
                    msg += "\r\n" + ZXApp.Strings().Get(R.string.deleted) + ": " + iRes.Removed;
                    if (iRes.NotAddedByError != 0) {
                        msg += "\r\n" + ZXApp.Strings().Get(R.string.errors) + ": " + iRes.NotAddedByError;
                        msg += "\r\n" + ZXApp.Strings().Get(R.string.not_added_info) + "\r\n" + iRes.ErrorListFilename;
                    }
                }
                if (aTh != null)
                    msg += "\r\n" + ZXUtils.PrepareExceptionForMessage(aTh);
                ZXDialogHelper.Message(msg);
                iAdapter.ReRead();
            }

            @Override
            protected void _NeedStop() {

            }
        };
        task.execute();
    }

    /**
     * Back goes one level up through the adapter.
     */
    public void OnBackPressed() {
        iAdapter.Up();
    }

    /**
     * The base panel gets the key first; only a released Search key is handled here, opening find
     * and returning true, while every other key and action returns false.
     */
    public boolean OnKeyEvent(KeyEvent event) {
        if (super.OnKeyEvent(event))
            return true;
        int key = ZXUtils.GetCode(event);
        int a = event.getAction();
        if (a == KeyEvent.ACTION_UP) {
            switch (key) {
                case KeyEvent.KEYCODE_SEARCH:
                    _Find();
                    break;
                default:
                    return false;
            }
        } else
            return false;
        return true;
    }

    protected void _ShowAddBooks() {
        iLibraryListener.ShowAddBooks();
    }

    private void _ChangeGrouping(byte aGrouping) {
        iAdapter.Grouping(aGrouping);
    }

    /**
     * Rereading is done by navigating the adapter to the given book id.
     */
    @Override
    public void ReRead(int aScrollToID) {
        iAdapter.ToBook(aScrollToID);
    }

    /**
     * Closes through the listener stored by OnShow, so it needs OnShow to have run.
     */
    @Override
    public void Close() {
        iViewListener.Close();
    }

    /**
     * The adapter always gets the keys, null included, as the pinch handler sends; panel items and
     * the background are refreshed only when their keys appear, so a null list skips both.
     */
    @Override
    public void ConfigChanged(ArrayList<Short> aKeys) {
        super.ConfigChanged(aKeys);
        iAdapter.ConfigChanged(aKeys);
        if (aKeys != null && aKeys.contains(ZXIConfigProvider.ZXCfgKey.LibraryViewPanelItems))
            _ReFillPanelItems();
        if (aKeys != null && aKeys.contains(ZXIConfigProvider.ZXCfgKey.LightProfileLibraryBackgroundImage))
            iLV.setBackgroundDrawable((Drawable) ZXApp.LibraryBackgroundDrawable());
    }
}
