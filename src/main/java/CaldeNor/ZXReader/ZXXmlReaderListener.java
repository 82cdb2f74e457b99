/*
 * Callbacks for an opened tag with its attributes, the text between tags, and a closed tag.
 */
package CaldeNor.ZXReader;

import java.util.ArrayList;

interface ZXXmlReaderListener
{
	void TagOpened(String aName, ArrayList<ZXXmlReaderAttr> aAttrs);
	void Text(String aText);
	void TagClosed(String aName);
}
