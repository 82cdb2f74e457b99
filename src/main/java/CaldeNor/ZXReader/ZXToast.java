/*
 * Shows short or long toasts from literal text or from a string id resolved through
 * ZXApp.Strings(). All of them reuse one static Toast, so a new message replaces the one on
 * screen.
 */
package CaldeNor.ZXReader;

import CaldeNor.ZXReader.ZXReader2.ZXApp;

import android.content.Context;
import android.widget.Toast;

/** Special class for short messages */
public abstract class ZXToast
{
  //************************ <ZXToast> ***********************************

  /** Shows long message */
  public static void MessageLong(Context aContext, int aMsg) {_Message(aContext, ZXApp.Strings().Get(aMsg), Toast.LENGTH_LONG);}
  
  /** Shows long message */
  public static void MessageLong(Context aContext, String aMsg) {_Message(aContext, aMsg, Toast.LENGTH_LONG);}

  /** Shows short message */
  public static void Message(Context aContext, String aMsg) {_Message(aContext, aMsg, Toast.LENGTH_SHORT);}
  
  /** Shows short message */
  public static void Message(Context aContext, int aMsg) {_Message(aContext, ZXApp.Strings().Get(aMsg), Toast.LENGTH_SHORT);}
  private static Toast iToast = null;
  /**
   * The Toast is built only on the first call; later calls change just the text, so the duration
   * and context from that first call stay until Destructor clears it.
   */
  private static void _Message(Context aContext, String aMsg, int aLength)
  {
    if (iToast == null)
    {
      iToast = Toast.makeText(aContext, aMsg, aLength);
    }
    else {iToast.setText(aMsg);}
    iToast.show();
  }

  /** Destructor */
  public static void Destructor() {iToast = null;}
  
}
