/*
 * Callbacks for reading XML: a tag opened with its attributes, a tag closed, and text.
 */
package ru.caldenor.zxreader;

import java.util.ArrayList;

interface ZXXmlReaderListener
{
    void TagOpened(String aName, ArrayList<ZXXmlReaderAttr> aAttrs);
    void TagClosed(String aName);
    void Text(String aText);
}
