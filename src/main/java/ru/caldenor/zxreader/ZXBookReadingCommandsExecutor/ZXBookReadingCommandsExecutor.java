/*
 * Runs numbered book-reading commands. ExecuteReadingCommand maps each code to a reader, view,
 * config or app action, and ExecuteAutoturningCommand handles the three codes used while
 * auto-turning. Setting changes go through ZXApp.Config(), and on devices that are not e-ink most
 * of them show the resulting value in a toast. Init stores the listener that commands 33 and 34
 * call, so it must run before either of them.
 */
package ru.caldenor.zxreader.ZXBookReadingCommandsExecutor;

import java.util.ArrayList;

import ru.caldenor.zxreader.ZXCommon.ZXBool;
import ru.caldenor.zxreader.ZXDialogsHelper.ZXDialogHelper;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookReadingCommandsExecutor;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXReader2.ZXIBookReader;
import ru.caldenor.zxreader.ZXToast;
import ru.caldenor.zxreader.ZXViewUtils;

public class ZXBookReadingCommandsExecutor implements ZXIBookReadingCommandsExecutor {

	private ZXIBookReadingCommandsExecutorListener iListener;

	@Override
	public void ExecuteReadingCommand(byte aCmd) {
		ZXIBookReader reader = ZXApp.Reader();
		
		switch (aCmd) {
		case 26:
			ZXApp.ReaderView().ShowMenu();
			break;
		case 1:
			reader.NextPage();
			break;
		case 32:
			reader.NextPages();
			break;
		case 2:
			reader.PrevPage();
			break;
		case 31:
			reader.PrevPages();
			break;
		case 18:
			ZXApp.ReaderView().Find(true);
			break;
		case 3:
			_ChangeProfile(true);
			break;
		case 4:
			ZXApp.Config().ShowInfobar(!ZXApp.Config().ShowInfobar());
			break;
		case 20:
			ZXApp.Exit();
			break;
		case 17:
			ZXApp.Config().ShowAndroidBar(!ZXApp.Config().ShowAndroidBar());
			break;
		case 5:
			FontChange((short)-1);
			break;
		case 6:
			FontChange((short)1);
			break;
		case 7:
			{
				// The step shrinks at low brightness: 4 normally, 2 below 33, 1 below 25. From 30,
				// a decrease asks for 28, and BrightnessChange then snaps that to an allowed
				// value.
				int step = 4;
				int brightness = ZXApp.Config().Brightness(new ZXBool(true)); 
				if (brightness<33)
					step = 2; 
				if (brightness<25)
					step = 1;
				BrightnessChange(-step);
			}
			break;
		case 8:
			{
				int step = 4;
				int brightness = ZXApp.Config().Brightness(new ZXBool(true)); 
				if (brightness<33)
					step = 2; 
				if (brightness<25)
					step = 1;
				BrightnessChange(step);
			}
			break;
		case 9:
			ParagraphBetweenLinesIntervalChange((byte)-1);
			break;
		case 10:
			ParagraphBetweenLinesIntervalChange((byte)1);
			break;
		case 11:
			ZXApp.Reader().AddBookmark();
			break;
		case 12:
			ZXApp.ShowBookmarks();
			break;
		case 14:
			ZXApp.Reader().BookmarkNext();
			break;
		case 13:
			ZXApp.Reader().BookmarkPrev();
			break;
		case 15:
			ZXApp.Reader().Backward();
			break;
		case 16:
			ZXApp.Reader().Forward();
			break;
		case 19:
			ZXApp.ReaderView().SelectionMode(true);
			break;
		case 22:
			ZXApp.ShowLibrary();
			break;
		case 23:
			reader.ShowContents();
			break;
		case 25:
			ZXApp.ShowFastSettings();
			break;
		case 24:
			ZXApp.ShowGoto();
			break;
		case 35:
			_ChangeStyle(true);
			break;
		case 36:
			_ChangeStyle(false);
			break;
		case 30:
			_ChangeProfile(false);
			break;
		case 27:
			ZXApp.Reader().ToggleAutoTurning();
			break;
		case 28:
			// orientation: 0 - auto, 1 - portrait, 2 - landscape
			if (ZXApp.Config().ScreenOrientation() == 0) {
				// In auto mode (0), lock to the orientation the system reports, or change nothing
				// if it returns null; any locked orientation goes back to auto.
				Boolean isPortrait = ZXApp.System().IsPortrait();
				if (isPortrait == null)
					break;
				else
					ZXApp.Config().ScreenOrientation(isPortrait ? (byte)1 : (byte)2);
			} else 
				ZXApp.Config().ScreenOrientation((byte)0);
			break;
		case 29:
			// Switches to the opposite of the reader view's current orientation; with no view or a
			// null answer nothing changes.
			Boolean isPortrait = ZXApp.ReaderView() == null ? null :  ZXApp.ReaderView().IsPortrait();
			if (isPortrait != null) 
				ZXApp.Config().ScreenOrientation(isPortrait ? (byte)2 : (byte)1);
			break;
		case 34:
			// iListener is set only by Init.
			iListener.ShowDownloader();
			break;
		case 33:
			iListener.ShowCitations();
			break;
		case 21:
			ZXApp.Context.moveTaskToBack(true);
			break;
		// 0 is the empty command and does nothing; other unlisted codes reach default.
		case 0:
			return;
		default:
			ZXDialogHelper.Message("Not implement yet");
			return;
		}		
	}
	
	@Override
	public void ExecuteAutoturningCommand(byte aCmd) {
		ZXIBookReader reader = ZXApp.Reader();
		
		switch (aCmd) {
		// Here 0 stops auto-turning instead of doing nothing.
		case 0:
			reader.AutoTurning(false);
			break;
		case 1:
			reader.SpeedUpAutoTurning();
			break;
		case 2:
			reader.SpeedDownAutoTurning();
			break;
		default:
			ZXDialogHelper.Message("Not implement yet");
		}
	}
	
	private void _ChangeProfile(boolean aNext) {
		ZXIConfigProvider configProv = ZXApp.Config();
		ArrayList<String> names = configProv.LightProfileNames();
		String current = configProv.CurrentLightProfileName();
		// indexOf gives -1 for an unlisted name, so next picks the first profile and previous the
		// last; with three names, next from index 2 wraps to 0.
		int index = names.indexOf(current);
		
		if (aNext)
			index = (index + 1) % names.size();
		else {
			--index;
			if (index<0) 
				index = names.size()-1;
		}
		
		configProv.CurrentLightProfileName(names.get(index));
	}
	
	private void _ChangeStyle(boolean aNext) {
		ZXIConfigProvider configProv = ZXApp.Config();
		ArrayList<String> names = configProv.StyleNames();
		String current = configProv.CurrentStyleName();
		int index = names.indexOf(current);
		
		if (aNext)
			index = (index + 1) % names.size();
		else {
			--index;
			if (index<0) 
				index = names.size()-1;
		}
		
		configProv.CurrentStyleName(names.get(index));
	}

	@Override
	public void FontChange(short aDeltaValue) {
		ZXIConfigProvider configProv = ZXApp.Config();
		ZXBool hv = new ZXBool(false);
		String style = configProv.CurrentStyleName();
		// hv is filled by the getter for key 0 of the current style and passed back to the setter;
		// the toast rereads the stored size, not the computed sum.
		int oldVal = configProv.StyleFontSizeDPIOrPercent(style, (byte)0, hv);
		configProv.StyleFontSizeDPIOrPercent(style, (byte)0, (short)(oldVal + aDeltaValue), hv.Val);
		if (!ZXApp.System().IsEInk()) {
			oldVal = configProv.StyleFontSizeDPIOrPercent(style, (byte)0, hv);
			ZXToast.Message(ZXApp.Context, String.valueOf(oldVal));
		}
	}

	@Override
	public void BrightnessChange(int aDeltaValue) {
		ZXIConfigProvider config = ZXApp.Config();
		// vals is treated as ascending: vals[0] is the minimum and the last entry the maximum.
		int[] vals = ZXViewUtils.BrightnessValues(config);
		ZXBool hadOwnValue = new ZXBool(true);
		int val = config.Brightness(hadOwnValue);
		int count = vals.length;
		
		val += aDeltaValue;
		
		if (val>vals[count-1])
			val = vals[count-1];
		if (val<vals[0])
			val = vals[0];
		
		// The scan stops on an exact match; otherwise prev ends as the largest value below val and
		// nearest as the first value above it.
		int i = 0;
		int nearest = -100;
		int prev = -100;
		while (i<count) {
			if (vals[i]==val)
				break;
			else {
				if (nearest==-100 && vals[i]>val)
					nearest = vals[i];
				if (vals[i]<val)
					prev = vals[i];
			}
			
			++i;
		}
		
		// snap to the nearest allowed value in the direction of the change
		if (i==vals.length) {
			// For example, with vals {10,20,30} and current 20, +4 gives 24, which is not listed,
			// so it snaps up to 30; from 30, -4 gives 26, which snaps down to 20.
			if (aDeltaValue<0)
				val = prev;
			else 
				val = nearest;
		}
			
		// -100 is the unset marker of prev and nearest; the fallback is the minimum.
		if (val==-100)
			val = vals[0];
		
		config.Brightness(config.CurrentLightProfileName(), val, true);
		
		if (!ZXApp.System().IsEInk()) {
			ZXToast.Message(ZXApp.Context, String.valueOf(config.Brightness(hadOwnValue)) + "%");
		}
	}
	
	@Override
	public void ParagraphBetweenLinesIntervalChange(byte aDeltaCoeff) {
		ZXIConfigProvider config = ZXApp.Config();
		// The writes for keys 0 to 14, except 10, sit between DelayChangeNotification and
		// SendDelayedChangeNotification; further writes belong inside that pair.
		config.DelayChangeNotification(true);
		ZXBool hadOwn = new ZXBool(true);
		String style = config.CurrentStyleName();
		for (byte key=0; key<15; ++key)
			if (key!=10) {
				int value = config.StyleParagraphBetweenLinesIntervalDPI(style, key, hadOwn);
				// Each getter call refills hadOwn before the matching setter reads it.
				config.StyleParagraphBetweenLinesIntervalDPI(style, key, value + aDeltaCoeff, hadOwn.Val);
			}
		config.SendDelayedChangeNotification(true);
		if (!ZXApp.System().IsEInk()) {
			// Only key 0's interval is shown.
			int value = config.StyleParagraphBetweenLinesIntervalDPI(style, (byte)0, hadOwn);
			ZXToast.Message(ZXApp.Context, String.valueOf(value));
		}
	}

	@Override
	public void Init(ZXIBookReadingCommandsExecutorListener aListener) {
		iListener = aListener;
	}

}
