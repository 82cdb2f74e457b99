/*
 * Shows the downloader window: a title bar, a red error banner and a task list driven by
 * ZXDownloaderAdapter, inside a dockable panel whose items close the window or start and pause the
 * whole downloader. Init must come before OnShow, because OnShow builds the adapter with the
 * listener Init stored. OnShow also stores the view listener that Close and OnBackPressed call.
 * While shown, the view is registered with the downloader so each TasksChanged runs _RefreshUI,
 * and OnClose removes that registration.
 */
package ru.caldenor.zxreader.ZXDownloaderView;

import CaldeNor.ZXReader.R;

import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import ru.caldenor.zxreader.CommonClasses.ZXListViewExt;
import ru.caldenor.zxreader.CommonClasses.ZXTextViewExt;
import ru.caldenor.zxreader.ZXCommon.ZXDockablePanelItemData;
import ru.caldenor.zxreader.ZXCommon.ZXDockablePanelView;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXInterfaces.ZXIDownloader;
import ru.caldenor.zxreader.ZXInterfaces.ZXIDownloaderView;
import ru.caldenor.zxreader.ZXInterfaces.ZXIView2;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXUtils;
import ru.caldenor.zxreader.ZXViewUtils;
import ru.caldenor.zxreader.ZXWindowTitleBar;

public class ZXDownloaderView extends ZXDockablePanelView implements ZXIDownloaderView {
	private ZXIDownloaderViewListener iOuterListener;
	private ZXListViewExt iLV;
	private ZXDownloaderAdapter iAdapter;
	private ZXIDownloader.ZXIDownloaderListener iListener;
	private ZXIView2.ZXIViewListener2 iViewListener;

	@Override
	public void Init(ZXIDownloaderView.ZXIDownloaderViewListener aListener) {
		iOuterListener = aListener;
	}

	@Override
	public void Close() {
		iViewListener.Close();

	}

	/**
	 * IDs of the start and pause panel items, assigned when GetPanelItems builds them; _RefreshUI
	 * toggles those items by these IDs.
	 */
	private byte iIDStart, iIDStop;
	private ZXTextViewExt iTVError;

	@Override
	public View OnShow(final ZXIView2.ZXIViewListener2 aListener) {
		iViewListener = aListener;
		LinearLayout ll = new LinearLayout(getContext());
		ll.setOrientation(LinearLayout.VERTICAL);
		ZXWindowTitleBar tb = new ZXWindowTitleBar(getContext(), ZXApp.Strings().Get(R.string.downloader), false, null, null, null,
				null, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
		params.gravity = Gravity.CENTER_VERTICAL;
		ll.addView(tb, params);

		iTVError = new ZXTextViewExt(ZXApp.Context);
		iTVError.setBackgroundColor(Color.RED);
		iTVError.TextColor(Color.BLACK);
		// Stays hidden until _RefreshUI finds a downloader error.
		iTVError.setVisibility(View.GONE);
		ZXViewUtils.AddView(ll, iTVError, true, false, -1, 3);

		params = new LinearLayout.LayoutParams(-1, -1);
		params.weight = 1;
		iLV = new ZXListViewExt(ZXApp.Context);
		iLV.setFastScrollEnabled(true);
		iAdapter = new ZXDownloaderAdapter(iLV, iOuterListener);
		iLV.setAdapter(iAdapter);
		iLV.setLayoutParams(params);
		ll.addView(iLV, params);

		Init(ll, false, new ZXIDockablePanelCallbacks() {

			@Override
			public boolean HidePaneAfterAction() {
				return ZXApp.HidePaneAfterAction(false);
			}

			@Override
			public boolean OnTouchEvent(MotionEvent event) {
				return false;
			}

			@Override
			public boolean OnTouchInPanel() {
				return false;
			}

			@Override
			public boolean OnKeyEvent(KeyEvent event) {
				return false;
			}

			@Override
			public ZXDockablePanelItemData[] GetPanelItems() {
				// Three items with IDs 1 to 3: close goes through the view listener, while start
				// and pause act on the downloader as a whole rather than on one task as the row
				// buttons do.
				ZXDockablePanelItemData[] pii = new ZXDockablePanelItemData[3];
				pii[0] = new ZXDockablePanelItemData((byte) 1, R.string.close, (short) 2,
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								aListener.Close();
							}
						});
				iIDStart = (byte) 2;
				pii[1] = new ZXDockablePanelItemData(iIDStart, R.string.start, (short) 49, new OnClickListener() {

					@Override
					public void onClick(View v) {
						ZXApp.Downloader().Start();
					}
				});
				iIDStop = (byte) 3;
				pii[2] = new ZXDockablePanelItemData(iIDStop, R.string.pause, (short) 50, new OnClickListener() {

					@Override
					public void onClick(View v) {
						ZXApp.Downloader().Stop();
					}
				});
				return pii;
			}

			@Override
			public Short PanelItemsCfgKey() {
				return ZXIConfigProvider.ZXCfgKey.DownloaderPanelItems;
			}

		});
		ZXApp.InterfaceSettingsApplier().Apply(this);
		// Registered only after the panel and adapter exist, since TasksChanged runs _RefreshUI,
		// which uses both; the direct call below fills the list without waiting for a change.
		iListener = new ZXIDownloader.ZXIDownloaderListener() {

			@Override
			public void TasksChanged() {
				_RefreshUI();
			}
		};
		ZXApp.Downloader().AddListener(iListener);
		_RefreshUI();
		return ContainerView();
	}

	@Override
	public View ContainerView() {
		return this;
	}

	@Override
	public void OnClose() {
		// Removes the listener added in OnShow so the downloader stops refreshing a closed view.
		ZXApp.Downloader().DelListener(iListener);

	}

	/**
	 * Reloads the adapter and sets the banner from the downloader's error. It passes isStopped for
	 * the start item and its negation for the pause item, so the two items follow the downloader's
	 * stopped state in opposite ways.
	 */
	private void _RefreshUI() {
		iAdapter.Refresh();
		Throwable error = ZXApp.Downloader().Error();
		iTVError.setVisibility(error == null ? View.GONE : View.VISIBLE);
		if (error != null) {
			iTVError.Text(ZXUtils.PrepareExceptionForMessage(error));
		}
		boolean isStopped = ZXApp.Downloader().IsStopped();
		_ShowByID(iIDStart, isStopped);
		_ShowByID(iIDStop, !isStopped);
	}

	@Override
	public void OnAppActivated() {
	}

	@Override
	public void OnAppDeActivated() {
	}

	@Override
	public void OnBackPressed() {
		// Back closes through the same view listener as Close.
		iViewListener.Close();
	}

}
