package CaldeNor.ZXReader.ZXBookReadingCommandsExecutor;

import CaldeNor.ZXReader.ZXCommon.ZXBool;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXInterfaces.ZXIBookReadingCommandsExecutor;
import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXReader2.ZXIBookReader;
import CaldeNor.ZXReader.ZXToast;
import CaldeNor.ZXReader.ZXViewUtils;

import java.util.ArrayList;

public class ZXBookReadingCommandsExecutor implements ZXIBookReadingCommandsExecutor {

	private ZXIBookReadingCommandsExecutorListener iListener;

	// TODO: implement other autoturning commands
	@Override
	public void ExecuteAutoturningCommand(byte aCmd) {
		ZXIBookReader reader = ZXApp.Reader();
		switch (aCmd) {
		
		case 0: 
			// stop autoturning
			reader.AutoTurning(false);
			break;

		case 1: // speed up
			reader.SpeedUpAutoTurning();
			break;

		case 2: // speed down
			reader.SpeedDownAutoTurning();
			break;

		
		default: 
			ZXDialogHelper.Message("Not implement yet");
		}
	}

	@Override
	public void ExecuteReadingCommand(byte aCmd) {
		ZXIBookReader reader = ZXApp.Reader();
		switch (aCmd) {
		
		case 0: // no command
			break;

		case 1: // page down
			reader.NextPage();
			break;
			
		case 2: // page up
			reader.PrevPage();
			break;
			
		case 3: // next light profile
			_ChangeProfile(true);
			break;

		case 4: // toggle info bar
			ZXApp.Config().ShowInfobar(!ZXApp.Config().ShowInfobar());
			break;

		case 5: // font size down
			FontChange((short)-1);
			break;

		case 6: // font size up
			FontChange((short)1);
			break;

		case 7: // backlight down
		{
			ZXBool hov = new ZXBool(true);
			int val = ZXApp.Config().Brightness(hov);
			int step = 4;
			// Steps are smaller at low brightness: below 25 the step is 1, from 25 to 32 it is 2,
			// otherwise 4. For example, at 30 the change is 2.
			if (val < 33) step = 2;
			if (val < 25) step = 1;
			BrightnessChange(-step);
		}
		break;
			
		case 8: // backlight up
		{
			ZXBool hov = new ZXBool(true);
			int val = ZXApp.Config().Brightness(hov);
			int step = 4;
			// Same step rule as backlight down.
			if (val < 33) step = 2;
			if (val < 25) step = 1;
			BrightnessChange(step);
		}
		break;
			
		case 9: // line space down
			ParagraphBetweenLinesIntervalChange((byte)-1);
			break;
			
		case 10: // line space up
			ParagraphBetweenLinesIntervalChange((byte)1);
			break;
			
		case 11: // add bookmark
			ZXApp.Reader().AddBookmark();
			break;
			
		case 12: // bookmarks
			ZXApp.ShowBookmarks();
			break;
			
		case 13: // previous bookmark
			ZXApp.Reader().BookmarkPrev();
			break;
			
		case 14: // next bookmark
			ZXApp.Reader().BookmarkNext();
			break;
			
		case 15: // history back
			ZXApp.Reader().Backward();
			break;
			
		case 16: // history forward
			ZXApp.Reader().Forward();
			break;
			
		case 17: // toggle system bar
			ZXApp.Config().ShowAndroidBar(!ZXApp.Config().ShowAndroidBar());
			break;
			
		case 18: // find
			ZXApp.ReaderView().Find(true);
			break;
			
		case 19: // select text
			ZXApp.ReaderView().SelectionMode(true);
			break;
			
		case 20: // exit
			ZXApp.Exit();
			break;
			
		case 21: // minimize
			ZXApp.Context.moveTaskToBack(true);
			break;
			
		case 22: // library
			ZXApp.ShowLibrary();
			break;
			
		case 23: // contents
			reader.ShowContents();
			break;
			
		case 24: // goto
			ZXApp.ShowGoto();
			break;
			
		case 25: // fast settings
			ZXApp.ShowFastSettings();
			break;
			
		case 26: // menu
			ZXApp.ReaderView().ShowMenu();
			break;
			
		case 27: // toggle autoturning
			ZXApp.Reader().ToggleAutoTurning();
			break;

		case 28: // toggle screen rotation
			byte orientation;
			// orientation 0, so fix the current system orientation (1: portrait, 2: landscape)
			if (ZXApp.Config().ScreenOrientation() == 0) {
				Boolean curPortrait = ZXApp.System().IsPortrait();
				// Without a known current orientation the setting stays unchanged.
				if (curPortrait == null) break;
				orientation = (byte) (curPortrait ? 1 : 2); 
			}
			// otherwise switch back to orientation 0
			else
				orientation = 0; 
			ZXApp.Config().ScreenOrientation(orientation);
			break;

		case 29: // rotate screen
		{
			// Uses the view's orientation; with no reader view or an unknown orientation nothing
			// changes.
			Boolean curPortrait = ZXApp.ReaderView() == null ? null : ZXApp.ReaderView().IsPortrait();
			// switch to the other orientation
			if (curPortrait != null) { 
				orientation = (byte) (curPortrait ? 2 : 1); 
				ZXApp.Config().ScreenOrientation(orientation);
			}
		}
		break;

		case 31: // previous pages
			reader.PrevPages();
			break;

		case 32: // next pages
			reader.NextPages();
			break;

		// show citations dialog
		case 33:
			// iListener is null until Init is called.
			iListener.ShowCitations();
			break;

		// show downloader dialog
		case 34:
			iListener.ShowDownloader();
			break;

		case 30: // previous light profile
			_ChangeProfile(false);
			break;

		case 35: // next style
			_ChangeStyle(true);
			break;

		case 36: // previous style
			_ChangeStyle(false);
			break;

		default: 
			ZXDialogHelper.Message("Not implement yet");
		}
	}
	
	private void _ChangeProfile(boolean aNext) {
		ZXIConfigProvider config = ZXApp.Config();
		ArrayList<String> profiles = config.LightProfileNames();
		String currentProfile = config.CurrentLightProfileName();
		// If the current name isn't in the list, indexOf gives -1, so next picks the first entry
		// and previous the last. Example: with 3 names at index 2, next gives (2+1)%3 = 0. An
		// empty list throws.
		int p = profiles.indexOf(currentProfile);
		if (aNext) {
			p = (p+1) % profiles.size();
		}
		else
		{
			p--;
			if (p < 0) p = profiles.size()-1;
		}
		config.CurrentLightProfileName(profiles.get(p));
	}
	
	private void _ChangeStyle(boolean aNext) {
		ZXIConfigProvider config = ZXApp.Config();
		ArrayList<String> styles = config.StyleNames();
		String currentStyle = config.CurrentStyleName();
		// Same wrap-around rule as _ChangeProfile.
		int p = styles.indexOf(currentStyle);
		if (aNext) {
			p = (p+1) % styles.size();
		}
		else
		{
			p--;
			if (p < 0) p = styles.size()-1;
		}
		config.CurrentStyleName(styles.get(p));
	}

	@Override
	public void FontChange(short deltaVal) {
		ZXIConfigProvider config = ZXApp.Config();
		String currentStyle = config.CurrentStyleName();
		ZXBool hov = new ZXBool(false);
		int val = config.StyleFontSizeDPIOrPercent(currentStyle, (byte) 0, hov);
		// Writes back with the flag read alongside the size, so only the number changes; the sum
		// is cast to short.
		config.StyleFontSizeDPIOrPercent(currentStyle, (byte) 0, (short) (val+deltaVal), hov.Val);
		if (!ZXApp.System().IsEInk()) {
			// Re-reads so the toast shows the stored value.
			val = config.StyleFontSizeDPIOrPercent(currentStyle, (byte) 0, hov);
			ZXToast.Message(ZXApp.Context, String.valueOf(val));
		}
	}
	
	@Override
	public void BrightnessChange(int deltaVal) {
		// snap the changed brightness to the available values
		ZXIConfigProvider config = ZXApp.Config();
		// vals is treated as ascending and non-empty: the first and last entries are the min and
		// max.
		int[] vals = ZXViewUtils.BrightnessValues(config);
		ZXBool hov = new ZXBool(true);
		int cur = config.Brightness(hov);
		int valsCnt = vals.length;
		int newVal = cur+deltaVal;
		// not greater than max and less than min
		if (newVal > vals[valsCnt-1]) newVal = vals[valsCnt-1];  
		if (newVal < vals[0]) newVal = vals[0];
		// -100 marks a missing value
		int smaller = -100;
		int bigger = -100;
		// find bigger and smaller values from
		int i;
		// Finds the largest value below newVal and the first above it; an exact match makes both
		// equal newVal. Example: with vals {10, 20, 40} and brightness 20, delta -4 gives 16 and
		// snaps to 10, while delta +4 gives 24 and snaps to 40.
		for (i=0;i<valsCnt;i++) {
			if (vals[i] == newVal) break;
			if (bigger == -100 && vals[i] > newVal) bigger = vals[i];
			if (vals[i] < newVal ) smaller = vals[i];
		}
		if (i != vals.length) bigger = smaller = newVal;
		// move to the nearest value in the change direction
		newVal = deltaVal < 0 ? smaller : bigger;
		if (newVal == -100) newVal = vals[0]; 

		config.Brightness(config.CurrentLightProfileName(), newVal, true);
		if (!ZXApp.System().IsEInk()) 
			ZXToast.Message(ZXApp.Context, config.Brightness(hov) + "%");
	}

	@Override
	public void ParagraphBetweenLinesIntervalChange(byte deltaVal) {
		ZXIConfigProvider config = ZXApp.Config();
		// Notifications are held, so the 14 writes below produce a single change notification at
		// the end.
		config.DelayChangeNotification(true);
		ZXBool hov = new ZXBool(true);
		String currentStyle = config.CurrentStyleName();
		// all paragraph styles except style 10
		for(byte i=0;i<15;i++) {
			if(i == 10)
				continue;
			int d = config.StyleParagraphBetweenLinesIntervalDPI(currentStyle, i, hov);
			config.StyleParagraphBetweenLinesIntervalDPI(currentStyle, i, d + deltaVal, hov.Val);
		}
		config.SendDelayedChangeNotification(true);
		if (!ZXApp.System().IsEInk()) {
			// Shows the interval of paragraph style 0 only.
			ZXToast.Message(ZXApp.Context, String.valueOf(config.StyleParagraphBetweenLinesIntervalDPI(currentStyle, (byte) 0, hov)));
		}
	}

	@Override
	public void Init(ZXIBookReadingCommandsExecutorListener aListener) {
		iListener = aListener;
	}
}
