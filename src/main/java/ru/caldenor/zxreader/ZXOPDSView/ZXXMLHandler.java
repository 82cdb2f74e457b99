/*
 * Base SAX handler for the OPDS parsers, adding attribute readers that turn a missing or empty
 * attribute into null, or a missing one into "".
 */
package ru.caldenor.zxreader.ZXOPDSView;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX base of the OPDS handlers, with attribute helpers.
 */
class ZXXMLHandler
    extends DefaultHandler {

  protected String _AttrEmptyAsNull(Attributes aAttributes, String aName) {
    String ret = aAttributes.getValue(aName);
    if ((ret != null) && (ret.length() == 0)) {
      ret = null;
    }
    return ret;
  }

  /**
   * Never returns null, so a caller can chain calls such as toLowerCase on the result directly.
   */
  protected String _AttrEmptyAsString(Attributes aAttributes, String aName) {
    String ret = aAttributes.getValue(aName);
    return (ret == null) ? "" : ret;
  }
}
