/*
 * Declares a listener that supplies a starting color and receives each newly chosen int color.
 */
package CaldeNor.ZXReader;

interface ZXColorPickerListener
{
  int InitialColor();

  void ColorChanged(int aColor);
}
