/*
 * One attribute name and value, as listed for ZXXmlReaderListener.TagOpened.
 */
package CaldeNor.ZXReader;

class ZXXmlReaderAttr
{
	public String Name;
	public String Value;
}
