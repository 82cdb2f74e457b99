/*
 * Callback receiving the text confirmed with a text-input dialog's Apply button.
 */
package CaldeNor.ZXReader.ZXDialogsHelper;

public interface
ZXInputStringListener
{
   public void InputStringEntered(String aString);
}
