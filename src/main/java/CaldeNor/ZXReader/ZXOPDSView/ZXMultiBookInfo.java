/*
 * Holds a name, URL and subdirectory in public fields.
 */
package CaldeNor.ZXReader.ZXOPDSView;

//=====================================================================================
//MultiBookInfo

class ZXMultiBookInfo
	{
	public String Name;
	public String URL;
	public String SubDir;
	}
