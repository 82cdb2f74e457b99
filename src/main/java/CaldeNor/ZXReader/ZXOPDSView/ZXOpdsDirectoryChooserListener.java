/*
 * Callback for the OPDS download dialog's result: the folder and the sub-folder mode (0 none, 1 by
 * author, 2 by genre).
 */
package CaldeNor.ZXReader.ZXOPDSView;

//------------------------------------------------------------------------------------------------
interface ZXOpdsDirectoryChooserListener
{
	boolean Choosed(String aDir, byte aSubFolder);
}
//------------------------------------------------------------------------------------------------
