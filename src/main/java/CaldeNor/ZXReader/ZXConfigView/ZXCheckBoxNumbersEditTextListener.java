/*
 * Callback that receives a boolean and an int together in one call.
 */
package CaldeNor.ZXReader.ZXConfigView;

interface ZXCheckBoxNumbersEditTextListener
{
	void ValChanged(boolean aValBool, int aValInt);
} //interface ZXCheckBoxNumbersEditTextListener
