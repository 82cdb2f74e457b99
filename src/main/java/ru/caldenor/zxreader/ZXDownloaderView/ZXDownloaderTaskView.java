/*
 * Shows one downloader task as a list row: a state icon, a column with name, file name, URL and
 * progress bar, and a column with start/stop and delete buttons. CreateOrUse builds the row once
 * and rebinds it through _Data on each call, so views and click listeners are reused from task to
 * task. The row, start and stop listeners read iData when they fire, so they act on whichever task
 * is bound at that moment. They pass actions to the adapter or to the outer listener.
 */
package ru.caldenor.zxreader.ZXDownloaderView;

import CaldeNor.ZXReader.R;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ru.caldenor.zxreader.CommonClasses.ZXLabel;
import ru.caldenor.zxreader.ZXConsts;
import ru.caldenor.zxreader.ZXDialogsHelper.ZXDialogHelper;
import ru.caldenor.zxreader.ZXFileUtils;
import ru.caldenor.zxreader.ZXInterfaces.ZXIDownloaderDB;
import ru.caldenor.zxreader.ZXInterfaces.ZXIDownloaderView;
import ru.caldenor.zxreader.ZXInterfaces.ZXIInterfaceConfigApplier;
import ru.caldenor.zxreader.ZXProgressBar;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXViewUtils;

public class ZXDownloaderTaskView extends ZXIInterfaceConfigApplier.ZXListItemBase {
	/**
	 * Builds a new row only when convertView is null; either way _Data rebinds it, so the returned
	 * row always shows aTaskData.
	 */
	public static View CreateOrUse(ZXDownloaderAdapter aAdapter, ZXIDownloaderView.ZXIDownloaderViewListener aListener, int position, ZXDownloaderTaskView convertView, ZXIDownloaderDB.ZXDownloaderTaskData aTaskData) {
		if (convertView == null) {
			convertView = new ZXDownloaderTaskView(aAdapter, aListener);
		}
		convertView._Data(position, aTaskData);
		return convertView;
	}

	public ZXIDownloaderDB.ZXDownloaderTaskData Data() {
		return iData;
	}

	private ZXDownloaderTaskView(ZXDownloaderAdapter aAdapter, ZXIDownloaderView.ZXIDownloaderViewListener aListener) {
		super(false);
		iListener = aListener;
		iAdapter = aAdapter;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
		params = new LinearLayout.LayoutParams(ZXConsts.DownloadeStateIconSize.Width, ZXConsts.DownloadeStateIconSize.Height);
		params.gravity = Gravity.CENTER_VERTICAL;
		params.setMargins(0, 0, 3, 0);
		iStateImg = new ImageView(ZXApp.Context);
		addView(iStateImg, params);

		// create, config & add controls' holder layout
		LinearLayout vertL = new LinearLayout(ZXApp.Context);
		vertL.setOrientation(LinearLayout.VERTICAL);
		// One weighted LayoutParams object is shared by the three labels, the progress bar and the
		// holder itself; weight 1 lets the holder fill the width left between the state icon and
		// the button column.
		params = new LinearLayout.LayoutParams(-1, -2);
		params.weight = 1;
		params.topMargin = 2;
		params.bottomMargin = 2;

		// add TextView to display name
		iTextViewName = new ZXLabel(ZXApp.Context);
		iTextViewName.Typeface(Typeface.DEFAULT, Typeface.BOLD);
		vertL.addView(iTextViewName, params);

		// add TextView to display filename
		iTextViewFilename = new ZXLabel(ZXApp.Context);
		vertL.addView(iTextViewFilename, params);

		// add TextView to display url
		iTextViewUrl = new ZXLabel(ZXApp.Context);
		vertL.addView(iTextViewUrl, params);

		// create, config & add ProgressBar to display progress
		iProgress1 = new ZXProgressBar(ZXApp.Context, 0, 100);
		vertL.addView(iProgress1, params);

		// add controls' holder layout
		addView(vertL, params);

		// create, config & add layout for buttons
		LinearLayout lButtons = ZXViewUtils.CreateLinearLayout(ZXApp.Context, false, true);
		params = new LinearLayout.LayoutParams(-2, -2);
		addView(lButtons, params);

		// create, config & add Button to start/pause
		params = new LinearLayout.LayoutParams(ZXConsts.IconButtonSize.Width, ZXConsts.IconButtonSize.Height);
		iBtnStartStop = new Button(ZXApp.Context);
		lButtons.addView(iBtnStartStop, params);

		// create, config & add Button to delete
		params = new LinearLayout.LayoutParams(ZXConsts.IconButtonSize.Width, ZXConsts.IconButtonSize.Height);
		params.topMargin = 15;
		iBtnRemove = new Button(ZXApp.Context);
		iBtnRemove.setBackgroundDrawable(new BitmapDrawable(ZXApp.Images().Get((short) 19, (byte) 2)));
		lButtons.addView(iBtnRemove, params);
		iBtnRemove.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				_Delete();
			}

		});

		// A tap shows the task's error if one is set; otherwise, only in state 3 with Type 0, it
		// passes Dest to BookActivatedE, and any Throwable from that call is shown in a dialog
		// instead of propagating.
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (iData.Error != null) {
					ZXDialogHelper.Message(iData.Error);
				} else {
					if (iData.State == 3) {
						try {
							if (iData.Type == 0) {
								iListener.BookActivatedE(iData.Dest);
							}
						} catch (Throwable e) {
							ZXDialogHelper.Message(e);
						}
					}
				}
			}
		});
		// Built once and reading iData on click, so after a rebind they start or stop the newly
		// bound task; _Data decides which one the button carries.
		iStartListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				iAdapter.Start(iData);
			}
		};
		iStopListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				iAdapter.Stop(iData);
			}
		};
	}

	private void _Data(int position, ZXIDownloaderDB.ZXDownloaderTaskData aTaskData) {
		iData = aTaskData;
		Bitmap bmpState = ZXApp.Downloader().GetStateBitmap(aTaskData);
		iStateImg.setImageBitmap(bmpState);
		// The name label collapses when Name is null or empty, so no blank line is left.
		iTextViewName.setVisibility((aTaskData.Name == null || aTaskData.Name.length() == 0) ? View.GONE : View.VISIBLE);
		iTextViewName.Text(aTaskData.Name);
		// State 0 shows the full Dest; every other state shows only its file name with extension.
		iTextViewFilename.Text((aTaskData.State == 0) ? aTaskData.Dest
				: ZXFileUtils.FileNameExt(aTaskData.Dest));
		iTextViewUrl.Text(aTaskData.URL);
		int percent = 0;
		String progress;
		// State 3 shows Length as the text and a full bar without querying the downloader.
		if (aTaskData.State == 3) {
			progress = ("" + aTaskData.Length);
			percent = 100;
		} else {
			int expectedSize = aTaskData.Length;
			int downloaded = -1;
			// The downloader is queried only outside state 0; if the query throws, downloaded
			// stays -1 and shows as "?" with 0 percent.
			if (aTaskData.State != 0) {
				try {
					downloaded = ZXApp.Downloader().DownloadedLengthE(aTaskData);
				} catch (Exception e) {
				}
			}
			// Example: 512 of 2048 gives (512*100.0f)/2048 = 25 and the text "512/2048"; a Length
			// of -1 gives 0 and "512/?". The 100.0f factor keeps the product in float, so large
			// byte counts do not overflow int.
			percent = (expectedSize == -1 || downloaded == -1) ? 0 : (int) ((downloaded * 100.0f) / expectedSize);
			progress = (downloaded == -1 ? "?" : downloaded) + "/" + (expectedSize == -1 ? "?" : expectedSize);
		}
		// Math.min caps the bar at 100 when more bytes arrive than Length announced.
		iProgress1.setProgressAndText(Math.min(100, percent), progress);
		// -1 means no button. An error or a pause gives icon 49 with the start listener, and
		// states 0 to 2 give icon 50 with the stop listener. Any other state, such as 3 without
		// error or pause, hides the button.
		short iconBtnStartStop = -1;
		if (aTaskData.Error != null) {
			iconBtnStartStop = 49;
		} else {
			if (aTaskData.IsPaused) {
				iconBtnStartStop = 49;
			} else {
				switch (aTaskData.State) {
					case 0:
					case 1:
					case 2:
						iconBtnStartStop = 50;
						break;
				}
			}
		}
		if (iconBtnStartStop != -1) {
			iBtnStartStop.setBackgroundDrawable(new BitmapDrawable(ZXApp.Images().Get(iconBtnStartStop, (byte) 2)));
			iBtnStartStop.setOnClickListener((iconBtnStartStop == 49 ? iStartListener : iStopListener));
		}
		// Set on every bind, so a recycled row hides a button that the previous task showed.
		iBtnStartStop.setVisibility((iconBtnStartStop != -1 ? View.VISIBLE : View.GONE));
	}

	/**
	 * The task is deleted only after the user answers yes. The deletion uses the task the row
	 * showed when delete was tapped.
	 */
	protected void _Delete() {
		final ZXIDownloaderDB.ZXDownloaderTaskData taskData = iData;
		ZXDialogHelper.AskYesNo(getContext(),
				ZXApp.Strings().Get(R.string.downloader_delete_task),
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						iAdapter.Delete(taskData);
					}
				},
				null);
	}

	private ZXIDownloaderDB.ZXDownloaderTaskData iData;
	private ZXIDownloaderView.ZXIDownloaderViewListener iListener;
	private ZXDownloaderAdapter iAdapter;
	private ImageView iStateImg;
	private ZXLabel iTextViewName;
	private ZXLabel iTextViewFilename;
	private ZXLabel iTextViewUrl;
	private ZXProgressBar iProgress1;
	private Button iBtnStartStop;
	private Button iBtnRemove;
	private OnClickListener iStartListener, iStopListener;
}
