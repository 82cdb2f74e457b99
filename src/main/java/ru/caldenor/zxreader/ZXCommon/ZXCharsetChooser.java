/*
 * Shows a full-screen list of supported charsets with the current one marked. It reports the
 * user's pick, or null on cancel, through the listener. The UTF-16 names are shown as UNICODE
 * labels and turned back on the way out.
 */
package ru.caldenor.zxreader.ZXCommon;

import android.content.DialogInterface;

import ru.caldenor.zxreader.CommonClasses.ZXListIView;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXStringAdapter;

public class ZXCharsetChooser
{
    public interface ZXCharsetChooserListener
    {
	void Finished(String aCharset);
    }

    public static void Show(String aCurrent, final ZXCharsetChooserListener aListener)
    {
        String[] supported =
	{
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
	final String items[] = supported;
	// Maps the Java names to the display labels so the current UTF-16 charset can be found in the
	// list.
	if (aCurrent.equals("UTF-16"))
	    aCurrent = "UNICODE";
	if (aCurrent.equals("UTF-16BE"))
	    aCurrent = "UNICODE BE";
	// Stays -1 when the current charset is not in the list, so nothing is marked.
	int currentIndex = -1;
	for (int i = 0; i < supported.length; ++i)
	{
	    if (supported[i].equalsIgnoreCase(aCurrent))
	    {
		// items is the same array as supported, so the " (*)" suffix shows in the list and onClick
		// has to strip it.
		supported[i] += " (*)";
		currentIndex = i;
		break;
	    }
	}
	DialogInterface.OnClickListener choice = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String charset = items[which];
                if (charset.endsWith(" (*)"))
                    charset = charset.substring(0, charset.length() - 4);
                if (charset.equals("UNICODE"))
                    charset = "UTF-16";
                if (charset.equals("UNICODE BE"))
                    charset = "UTF-16BE";
                aListener.Finished(charset);
            }
        };
	DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancel reports null instead of a charset name.
                aListener.Finished(null);
            }
        };
	ZXListIView lv =
	    new ZXListIView(new ZXStringAdapter(ZXApp.Context, items), choice, null, cancel, currentIndex);
	ZXApp.Show(lv, ZXApp.ShowView2_FullScreen);
    }
}
