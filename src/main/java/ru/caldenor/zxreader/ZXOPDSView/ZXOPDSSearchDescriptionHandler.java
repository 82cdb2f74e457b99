package ru.caldenor.zxreader.ZXOPDSView;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ru.caldenor.zxreader.ZXReader2.ZXApp;

/**
 * Reads an OpenSearch description: the template of its Atom Url becomes the level's search URL.
 */
class ZXOPDSSearchDescriptionHandler
    extends ZXXMLHandler {

  private ZXOPDSLevel iLevel;

  public ZXOPDSSearchDescriptionHandler(ZXOPDSLevel aLevel) {
    iLevel = aLevel;
  }

  @Override
  public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
    super.startElement(uri, localName, name, attributes);
    if (localName.equalsIgnoreCase("url")) {
      String template = _AttrEmptyAsNull(attributes, "template");
      String type = _AttrEmptyAsString(attributes, "type").toLowerCase();
      // Only a template that answers with a feed can be shown as a level.
      if ((template != null) && type.contains("application/atom+xml")) {
        iLevel.URLSearch = ZXApp.Network().URLToFull(template, iLevel.URLSearchDescription);
      }
    }
  }
}
