package CaldeNor.ZXReader.ZXBookReaderViewKeyProcessor;

import CaldeNor.ZXReader.ZXInterfaces.ZXIBookReaderViewKeyProcessor;
import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXToast;
import CaldeNor.ZXReader.ZXUtils;

import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

/**
 * Tracks one key at a time through iKeyCode and iKeyStatus, so a short, long or double press can
 * be told apart across separate down, repeat and up events.
 */
public class ZXBookReaderViewKeyProcessor implements ZXIBookReaderViewKeyProcessor {
	
	private final boolean LOG = false;
	private int iKeyCode = -1;
	private byte iKeyStatus = -1;
	private Handler iTimerDoubleKeyHandler = new Handler();
	private ZXDoubleKeyRunnable iDoubleKeyRunnable = new ZXDoubleKeyRunnable();
	
	// for logging keys
	private String[] iKeyLogs = new String[6];
	
	@Override
	public boolean Process(KeyEvent aEvent) {
		
		int ccode = ZXUtils.GetCode(aEvent);
		int action = aEvent.getAction();

		// commands differ while autoturning is active
		boolean autoTurning = ZXApp.Reader().IsAutoTurning();
		
		// let the reader process the back key first
		// TODO: need refactor
		if (!autoTurning && ccode == KeyEvent.KEYCODE_BACK && 
			ZXApp.Reader().ProcessKeyBack(action == KeyEvent.ACTION_UP))
			return true;
		
		ZXIConfigProvider config = ZXApp.Config();
		
		// check actions
		int repeatCount = aEvent.getRepeatCount();
		// Only the first down of a press counts as a new press. Auto-repeated downs (repeatCount >
		// 0) are treated as holding the key for a long press.
		boolean actionDown = action == KeyEvent.ACTION_DOWN && repeatCount == 0;
		boolean dpadCenter = aEvent.getFlags() == 0 && ccode == KeyEvent.KEYCODE_DPAD_CENTER;
		boolean processed = false; 
		boolean skip = false;
		// Repeats and ups of a key whose first down was not seen are skipped, but such events are
		// still consumed when the key has a command.
		if (!actionDown && iKeyCode != ccode)
			skip = true;

		// skip dpad center without flags
		if (dpadCenter) skip = true;

		// skip multiple actions
		if (action == KeyEvent.ACTION_MULTIPLE) skip = true; 
		
		// reset status on start processing different key
		if (!skip && actionDown && iKeyCode != -1 && 
			(ccode != iKeyCode || iKeyStatus != ZXKeyStatus.PossibleDouble)) {
			if (iKeyStatus == ZXKeyStatus.PossibleDouble) {
				iTimerDoubleKeyHandler.removeCallbacks(iDoubleKeyRunnable);
				iDoubleKeyRunnable.run();
			}
			iKeyCode = -1;
		}

		// 1: autoturning commands, 0: reading commands
		byte mode = (byte) (autoTurning ? 1 : 0);
		// commands for short press, long press and double press
		byte cmdShort = config.BookReadingOnKeyCmd(ccode, mode, (byte) 0);
		byte cmdLong = config.BookReadingOnKeyCmd(ccode, mode, (byte) 1);
		byte cmdDouble = config.BookReadingOnKeyCmd(ccode, mode, (byte) 2);
		// Slot 0 is short, 1 long and 2 double. The fallbacks below use find (18) and menu (26)
		// from ExecuteReadingCommand.
		byte[] cmds = { cmdShort, cmdLong, cmdDouble};
		
		// show find dialog if KEYCODE_SEARCH has no command
		if (ccode == KeyEvent.KEYCODE_SEARCH && !autoTurning && cmds[0] == 0) 
			cmds[0] = 18;

		// menu key shows the menu if it has no command
		if (ccode == KeyEvent.KEYCODE_MENU && !autoTurning && cmds[0] == 0) 
			cmds[0] = 26;

		if (ccode == KeyEvent.KEYCODE_MENU && !autoTurning && cmds[1] == 0) 
			cmds[1] = 26;
		
		// back key without a command asks to close the app
		if (mode == 0 && cmds[0] == 0 && cmds[2] == 0 && (cmds[1] == 0 || iKeyStatus != ZXKeyStatus.LongPress) && action == KeyEvent.ACTION_UP && ccode == KeyEvent.KEYCODE_BACK) {
			// Reached only when ProcessKeyBack declined the back key.
			ZXApp.AskExit();
			processed = true;
		}
		else {
			// is any command available
			processed = cmds[0] != 0 || cmds[1] != 0 || cmds[2] != 0;
			
			if (!skip && processed) {

				// if new key pressed
				if (actionDown) {
					iTimerDoubleKeyHandler.removeCallbacks(iDoubleKeyRunnable);
					if (iKeyCode != ccode) {
						iKeyCode = ccode;
						iKeyStatus = ZXKeyStatus.None;
					}
				}
				else
				// is long action available
				if (action == KeyEvent.ACTION_DOWN && cmds[1] != 0) {
					// set key status; command 100 stands for the short press command
					if (iKeyStatus != ZXKeyStatus.LongPress || cmds[1] == 100) {
						iKeyStatus = ZXKeyStatus.LongPress;
						_DoKeyCmd(mode, cmds[1] == 100 ? cmds[0] : cmds[1]);
					}
				}
				else
				// last handling - postpone command if double command available and it's not long press
				if (action == KeyEvent.ACTION_UP) {
					// After a long press the release runs nothing.
					if (iKeyStatus != ZXKeyStatus.LongPress) {
						// stop double timer if it's run for checking double key
						iTimerDoubleKeyHandler.removeCallbacks(iDoubleKeyRunnable);
						// key potentially double, first key press
						if (iKeyStatus == ZXKeyStatus.None && cmds[2] != 0) {
							iKeyStatus = ZXKeyStatus.PossibleDouble;
							iDoubleKeyRunnable.Set(ccode, cmds[0]);
							iTimerDoubleKeyHandler.postDelayed(iDoubleKeyRunnable, 300);
							// Returns before iKeyCode is reset, so the next down of the same key
							// keeps PossibleDouble. If no second press comes within 300 ms the
							// runnable runs the short command.
							return true;
						}
						else
						// second press of a possible double key
						if (iKeyStatus == ZXKeyStatus.PossibleDouble) {
							_DoKeyCmd(mode, cmds[2] == 100 ? cmds[0] : cmds[2]);
						}
						else {
							_DoKeyCmd(mode, cmds[0]);
						}
					}
					// reset last key code on key up
					iKeyCode = -1;
				}
				
			}
			// key is not used - switch off auto turning on key press 
			else if (autoTurning && !dpadCenter) {
				// Reached when the event is skipped or the key has no command in any slot. In
				// autoturning either case stops autoturning and consumes the event.
				ZXApp.Reader().AutoTurning(false);
				processed = true;
			}
		}
		
		return processed;
	}
	
	@Override
	public void DeActivate() {
		// Clearing iKeyCode also makes a pending double-key runnable do nothing when it fires.
		iKeyCode = -1;
		iKeyStatus = ZXKeyStatus.None;
	}
	
	private void _DoKeyCmd(byte aMode, byte aCommand) {
		if (aMode == 1) 
			ZXApp.BookReadingCommandsExecutor().ExecuteAutoturningCommand(aCommand);
		else
			ZXApp.BookReadingCommandsExecutor().ExecuteReadingCommand(aCommand);
	}
	
	// this functions need only for debugging
	private void _LogKeyEvent(KeyEvent aEvent) {
		int ccode = ZXUtils.GetCode(aEvent);
		int action = aEvent.getAction();
		int repeatCount = aEvent.getRepeatCount();
		String sAction = "";
		// Codes 0, 1 and 2 are KeyEvent ACTION_DOWN, ACTION_UP and ACTION_MULTIPLE.
		sAction = action == 0 ? "down" : sAction; 
		sAction = action == 2 ? "multi" : sAction; 
		sAction = action == 1 ? "up" : sAction; 
		String sLog = String.format("code:0x%x, action:%s, repeatCount:%d, meta:%d, flags:%d", ccode, sAction, repeatCount, aEvent.getMetaState(), aEvent.getFlags());
		int i;
		// Keeps the last six entries: empty slots are filled first, then the oldest is shifted
		// out.
		for (i=0;i<iKeyLogs.length;i++) {
			if (iKeyLogs[i] == null) break;
		}
		if (i == iKeyLogs.length) {
			for (i=1;i<iKeyLogs.length;i++) {
				iKeyLogs[i-1] = iKeyLogs[i];
			}
			i = iKeyLogs.length-1;
		}
		iKeyLogs[i] = sLog;
		Log.d("ZX", sLog);
		sLog = "";
		for (i=0;i<iKeyLogs.length;i++) {
			if (iKeyLogs[i] != null) {
				if (sLog.length() != 0) sLog += "\r\n";
				sLog += iKeyLogs[i];
			}
		}
		ZXToast.MessageLong(ZXApp.Context, sLog);
	}
		
	private abstract class ZXKeyStatus {
		public static final byte None = -1;
		public static final byte LongPress = 0;
		public static final byte PossibleDouble = 1;
	}
	
	/**
	 * One instance is reused. Set overwrites the pending key and command, and the callback is
	 * removed before each repost.
	 */
	private class ZXDoubleKeyRunnable implements Runnable {
		private int iKey;
		private byte iCmd;
		public void Set(int aKey, byte aCmd) {
			iKey = aKey;
			iCmd = aCmd;
		}
		@Override
		public void run() {
			// If the second press is still held when the delay ends, the short command runs here
			// and the rest of that press is skipped because iKeyCode is cleared. The mode is read
			// at firing time.
			if (iKeyCode == iKey && iKeyStatus == ZXKeyStatus.PossibleDouble) {
				iKeyCode = -1;
				if (ZXApp.Reader().IsAutoTurning())
					ZXApp.BookReadingCommandsExecutor().ExecuteAutoturningCommand(iCmd);
				else
					ZXApp.BookReadingCommandsExecutor().ExecuteReadingCommand(iCmd);
			}
		}
	}

	
}
