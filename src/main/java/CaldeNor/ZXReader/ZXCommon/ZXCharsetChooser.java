/*
 * Shows a fixed list of charset names in a dialog, with the current one marked and preselected. It
 * reports the picked name to the listener, or null on cancel. The labels UNICODE and UNICODE BE
 * stand for UTF-16 and UTF-16BE, both coming in and going out.
 */
package CaldeNor.ZXReader.ZXCommon;

import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgPrms;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXStringAdapter;

import android.content.DialogInterface;

public class ZXCharsetChooser {
	public static void Show(String aCurrent, final ZXCharsetChooserListener aListener) {
		// Built fresh on each call, so the marker appended below never carries over to the next
		// dialog.
		final String[] items = {
				"KOI8-R",
				"UNICODE",
				"UNICODE BE",
				"UTF-8",
				"WINDOWS-1250",
				"WINDOWS-1251",
				"WINDOWS-1252",
				"WINDOWS-1253",
				"WINDOWS-1254",
				"WINDOWS-1255",
				"WINDOWS-1256",
				"WINDOWS-1257",
				"WINDOWS-1258",
				"CP866"
		};
		int cur = -1;
		if (aCurrent.equals("UTF-16")) aCurrent = "UNICODE";
		if (aCurrent.equals("UTF-16BE")) aCurrent = "UNICODE BE";
		// Matching ignores case: "utf-8" turns item 3 into "UTF-8 (*)" and preselects it; with no
		// match, cur stays -1.
		for (int i = 0; i < items.length; i++) {
			if (items[i].equalsIgnoreCase(aCurrent)) {
				items[i] += " (*)";
				cur = i;
				break;
			}
		}
		DialogInterface.OnClickListener aChoice = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String charset = items[which];
				// Strips the marker so the current charset is returned under its plain name.
				if (charset.endsWith(" (*)")) charset = charset.substring(0, charset.length() - " (*)".length());
				if (charset.equals("UNICODE")) charset = "UTF-16";
				if (charset.equals("UNICODE BE")) charset = "UTF-16BE";
				aListener.Finished(charset);
			}
		};
		DialogInterface.OnCancelListener aCancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				aListener.Finished(null);
			}
		};
		ZXShowDlgPrms pr = new ZXShowDlgPrms();
		pr.Cancelable = true;
		pr.IsFullScreen = true;
		pr.Title = ZXApp.Strings().Get(R.string.choose_charset);
		pr.Adapter = new ZXStringAdapter(ZXApp.Context, items);
		pr.ChoiceListener = aChoice;
		pr.CancelListener = aCancel;
		pr.SelectItem = cur;
		ZXDialogHelper.ShowDialog(pr);
	}
	
	public interface ZXCharsetChooserListener {
		void Finished(String aCharset);
	}
}
