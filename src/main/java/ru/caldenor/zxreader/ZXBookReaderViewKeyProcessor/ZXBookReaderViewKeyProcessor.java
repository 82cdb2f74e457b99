/*
 * Turns key events from the book reading view into reader commands, telling a short press, a long
 * press and a double press of one key apart. Process reads the key's three configured commands
 * (short, long and double, chosen by whether auto-turning is on). It tracks the held key in
 * iKeyCode and its phase in iKeyStatus, and runs commands through _DoKeyCmd. A short press on a
 * key that also has a double-press command waits 300 ms in ZXDoubleKeyRunnable, which fires it
 * unless the same key is pressed again first.
 */
package ru.caldenor.zxreader.ZXBookReaderViewKeyProcessor;

import android.os.Handler;
import android.view.KeyEvent;

import ru.caldenor.zxreader.ZXDebugs;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookReaderViewKeyProcessor;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXToast;
import ru.caldenor.zxreader.ZXUtils;

public class ZXBookReaderViewKeyProcessor implements ZXIBookReaderViewKeyProcessor {

	private final boolean LOG = false;
	
	public ZXBookReaderViewKeyProcessor() {

	}

	@Override
	public boolean Process(KeyEvent aEvent) {
		boolean res = false;
		int code = ZXUtils.GetCode(aEvent);
		int action = aEvent.getAction();
		boolean autoTurning = ZXApp.Reader().IsAutoTurning();

		// Back goes to the reader first, with true on release; only if the reader declines does it
		// reach the command tables. While auto-turning, Back skips the reader.
		if (!autoTurning && code == KeyEvent.KEYCODE_BACK && ZXApp.Reader().ProcessKeyBack(action==KeyEvent.ACTION_UP)) {
			res = true;
		} else {

			ZXIConfigProvider cfgProv = ZXApp.Config();

			int repeatCount = aEvent.getRepeatCount();

			// Only the first ACTION_DOWN starts a gesture; auto-repeat downs have a repeatCount
			// above 0.
			boolean begin = action == KeyEvent.ACTION_DOWN && repeatCount==0;

			boolean ignoreKey = false;

			// Repeats and releases of a key other than the tracked one are dropped.
			if (!begin&&iKeyCode!=code)	ignoreKey = true;

			boolean multipleChar = false;

			// A flagless DPAD_CENTER is ignored, and multipleChar keeps it from stopping
			// auto-turning further down.
			if (aEvent.getFlags()==0 && code==KeyEvent.KEYCODE_DPAD_CENTER)
				ignoreKey = multipleChar = true;

			if (action == KeyEvent.ACTION_MULTIPLE)
				ignoreKey = true;

			// Menu arriving while Back is tracked is folded into the Back gesture as a non-initial
			// event.
			if (code==KeyEvent.KEYCODE_MENU && iKeyCode == KeyEvent.KEYCODE_BACK)  {
				code = iKeyCode;
				begin = false;
			}

			// A fresh press of another key, or of the same key with no double press pending, ends
			// the old gesture; a pending delayed short press is fired at once instead of being
			// lost.
			if (!ignoreKey && begin && iKeyCode!=-1 && (code != iKeyCode || iKeyStatus!=ZXKeyStatus.PossibleDouble)) {
				if (iKeyStatus==ZXKeyStatus.PossibleDouble) {
					iTimerDoubleKeyHandler.removeCallbacks(iDoubleKeyRunnable);
					iDoubleKeyRunnable.run();
				}
				iKeyCode = -1;
			}

			// commands for short press, long press and double press; 0 means none
			byte commands[] = {
					cfgProv.BookReadingOnKeyCmd(code, autoTurning ? (byte)1 : 0, (byte)0),
					cfgProv.BookReadingOnKeyCmd(code, autoTurning ? (byte)1 : 0, (byte)1),
					cfgProv.BookReadingOnKeyCmd(code, autoTurning ? (byte)1 : 0, (byte)2) };

			// special logic: search opens find, menu opens the main menu
			if (code==KeyEvent.KEYCODE_SEARCH && !autoTurning && commands[0]==0) 
				commands[0] = 18;

			if (code==KeyEvent.KEYCODE_MENU && !autoTurning && commands[0]==0) 
				commands[0] = 26;

			if (code==KeyEvent.KEYCODE_MENU && !autoTurning && commands[1]==0) 
				commands[1] = 26;

			// Back asks to exit on release when it has no short or double command and was not
			// consumed as a long press.
			if (!autoTurning && commands[0]==0 && commands[2]==0 && (commands[1]==0 || iKeyStatus!=ZXKeyStatus.LongPress) && action == KeyEvent.ACTION_UP && code==KeyEvent.KEYCODE_BACK) {
				ZXApp.AskExit();
				res = true;
			} else {

				boolean hasMainCommand = (commands[0]!=0 || commands[1]!=0 || commands[2]!=0);

				if (!ignoreKey&& hasMainCommand) {

					// On the first down the timer is cancelled; a new key starts with status None,
					// while the same key during a pending double keeps PossibleDouble so its
					// release fires the double command.
					if (begin) {
						iTimerDoubleKeyHandler.removeCallbacks(iDoubleKeyRunnable);
						if (iKeyCode!=code) {
							iKeyCode = code;
							iKeyStatus = ZXKeyStatus.None;
						}

						res = true;
					} else {

						if (action==KeyEvent.ACTION_DOWN && commands[1]!=0) {
							// Normally the long command fires once per hold; with 100 the short
							// command fires again on every auto-repeat down.
							if (iKeyStatus!=ZXKeyStatus.LongPress || commands[1]==100) {
								iKeyStatus = ZXKeyStatus.LongPress;
								
								// 100 means: use the short press command
								byte command =  commands[1]==100 ? commands[0] : commands[1];
								_DoKeyCmd(autoTurning ? (byte)1 : 0, command);
							}
							res = true;
						} else {
							if (action == KeyEvent.ACTION_UP) {
								if (iKeyStatus != ZXKeyStatus.LongPress) {
									iTimerDoubleKeyHandler.removeCallbacks(iDoubleKeyRunnable);

									// The first release parks the short command in the runnable
									// and returns early, leaving iKeyCode set so a second press
									// counts as the same key.
									if (iKeyStatus==ZXKeyStatus.None && commands[2]!=0) {
										// wait for a possible second press
										iKeyStatus = ZXKeyStatus.PossibleDouble;
										iDoubleKeyRunnable.Set(code, commands[0]);
										iTimerDoubleKeyHandler.postDelayed(iDoubleKeyRunnable, 300);

										return true;
									} else {
										// A release with PossibleDouble status is the second tap;
										// 100 again means reuse the short command.
										if (iKeyStatus == ZXKeyStatus.PossibleDouble) {
											byte command = commands[2] == 100 ? commands[0] : commands[2];
											_DoKeyCmd(autoTurning ? (byte)1 : 0, command);
										} else {
											_DoKeyCmd(autoTurning ? (byte)1 : 0, commands[0]);
										}
									}
								}
								// iKeyStatus is left as it is here and reset to None on the next
								// key's first press.
								iKeyCode = -1;
							}
							res = true;
						}

					}
				} else {
					// Any unmapped or ignored key stops auto-turning, except the flagless
					// DPAD_CENTER.
					if (autoTurning && !multipleChar) {
						ZXApp.Reader().AutoTurning(false);
						res = true;
					}
				}
			}
		}

		return res;
	}

	@Override
	public void DeActivate() {
		// With status None, a ZXDoubleKeyRunnable that is still posted does nothing when it runs.
		iKeyCode = -1;
		iKeyStatus = ZXKeyStatus.None;
	}

	private void _DoKeyCmd(byte aAuto, byte aCmd) {
		if (aAuto==1) {
			ZXApp.BookReadingCommandsExecutor().ExecuteAutoturningCommand(aCmd);
		} else
			ZXApp.BookReadingCommandsExecutor().ExecuteReadingCommand(aCmd);
	}
	
	/**
	 * None: no long press yet; LongPress: the long command has fired; PossibleDouble: between the
	 * first release and the 300 ms timeout.
	 */
	private abstract class ZXKeyStatus {
		public static final byte None = -1;
		public static final byte LongPress = 0;
		public static final byte PossibleDouble = 1;
	}
	
	/**
	 * Acts only if the same key is still tracked as PossibleDouble, and picks the executor by the
	 * auto-turning state when it runs, not when it was posted.
	 */
	private class ZXDoubleKeyRunnable implements Runnable {
		@Override
		public void run() {
			if (iKeyCode==iKey && iKeyStatus==ZXKeyStatus.PossibleDouble) {
				iKeyCode = -1;
				if (ZXApp.Reader().IsAutoTurning()) {
					ZXApp.BookReadingCommandsExecutor().ExecuteAutoturningCommand(iCmd);
				} else {
					ZXApp.BookReadingCommandsExecutor().ExecuteReadingCommand(iCmd);
				}
			}
		}

		public void Set(int aKey, byte aCmd) {
			iKey = aKey;
			iCmd = aCmd;
		}
		
		private int iKey;
		private byte iCmd;
		
		public ZXDoubleKeyRunnable() {}
	};
	
	private int iKeyCode = -1;
	private byte iKeyStatus = ZXKeyStatus.None;
	/**
	 * A no-argument Handler posts to the Looper of the thread that constructs this processor.
	 */
	private Handler iTimerDoubleKeyHandler = new Handler();
	private ZXDoubleKeyRunnable iDoubleKeyRunnable = new ZXDoubleKeyRunnable();

	private String iKeyLogs[] = new String[6];
	/**
	 * Keeps the last six event lines, shifting out the oldest when full, then logs the new line
	 * and shows all six joined by CRLF in a long toast.
	 */
	private void _LogKeyEvent(KeyEvent aEvent) {
		int code = ZXUtils.GetCode(aEvent);
		int action = aEvent.getAction();
		int repeatCount = aEvent.getRepeatCount();
		
		String saction = (action==KeyEvent.ACTION_DOWN) ? "down" : "";
		if (action==KeyEvent.ACTION_MULTIPLE)
			saction = "multi";
		if (action==KeyEvent.ACTION_UP)
			saction = "up";
		String keyResult = String.format("code:0x%x, action:%s, repeatCount:%d, meta:%d, flags:%d", code, saction, repeatCount, aEvent.getMetaState(), aEvent.getFlags());
		int index = 0;
		while (index<iKeyLogs.length && iKeyLogs[index]!=null)
			++index;
		if (index==iKeyLogs.length) {
			for (int i=1; i<iKeyLogs.length; ++i)
				iKeyLogs[i-1] = iKeyLogs[i];
			--index; 
		}
		iKeyLogs[index] = keyResult;
		ZXDebugs.Log(keyResult);

		keyResult = "";
		for (int i=0; i<iKeyLogs.length; ++i) {
			if (iKeyLogs[i]!=null) {
				if (keyResult.length()!=0) keyResult += "\r\n";
				keyResult += iKeyLogs[i];
			}
		}
		
		ZXToast.MessageLong(ZXApp.Context,keyResult);
	}
}
