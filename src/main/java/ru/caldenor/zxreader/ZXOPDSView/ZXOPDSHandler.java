/*
 * Fills one ZXOPDSLevel from an OPDS Atom feed as a SAX handler. Feed-level links set the level's
 * next-page and search URLs. Each entry element becomes a ZXOPDSItemData built from its author
 * names, titles, category labels, content or summary and typed links, and is filed as a book or a
 * folder when the entry ends. Text arrives through characters into iBuilder, is read in endElement
 * and is cleared after every start and end tag. For XHTML content a second builder also rebuilds
 * the markup so it can be turned into plain text.
 */
package ru.caldenor.zxreader.ZXOPDSView;

import android.text.Html;
import android.text.Spanned;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ru.caldenor.zxreader.ZXReader2.ZXApp;

class ZXOPDSHandler
    extends ZXXMLHandler {

  /**
   * Holds only the text since the last start or end tag, because both handlers clear it, so a
   * parent element never receives its children's text.
   */
  private StringBuilder iBuilder = new StringBuilder();
  /**
   * Non-null only inside a content or summary element whose type contains "xhtml"; it gathers the
   * child tags and text as markup.
   */
  private StringBuilder iBuilderContentXHTML = null;
  /**
   * The entry being built, or null outside an entry; link handling uses null to tell feed-level
   * links from entry links.
   */
  private ZXOPDSItemData iItem;
  /**
   * Levels already on the navigation path; entry links pointing back to one of them are not
   * offered as sublevels.
   */
  private ArrayList<ZXOPDSLevel> iPath;
  private ZXOPDSLevel iLevel;
  /**
   * Set between author start and end tags, so only a name element inside author counts as an
   * author.
   */
  private boolean iIsAuthor = false;
  /**
   * Base for resolving relative hrefs, or null when the level has no URL.
   */
  private String iBaseUrl;
  private String iContentType;

  public ZXOPDSHandler(ZXOPDSLevel aLevel,
                       ArrayList<ZXOPDSLevel> aLevels) {
    iBuilder = new StringBuilder();
    iLevel = aLevel;
    iPath = aLevels;
    iBaseUrl = aLevel.URL;
    // An empty level URL is treated like a missing one, so URLToFull is never given an empty base.
    if ((iBaseUrl != null) && (iBaseUrl.length() == 0)) {
      iBaseUrl = null;
    }
  }

  @Override
  public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
    super.startElement(uri, localName, name, attributes);
    // Child tags are re-emitted bare, without attributes, so the HTML parser still sees paragraphs
    // and breaks; the content element's own tag is not included because this builder is created
    // only after this check.
    if (iBuilderContentXHTML != null) {
      iBuilderContentXHTML.append("<" + localName + ">");
    }
    if (localName.equalsIgnoreCase("entry")) {

      iItem = new ZXOPDSItemData();

    }
    if (iItem != null) {
      if (localName.equalsIgnoreCase("author")) {
        iIsAuthor = true;
      }
      if (localName.equalsIgnoreCase("category")) {
        String cat = _AttrEmptyAsNull(attributes, "label");
        if (cat != null) {
          _Add(ZXOPDSItemData.Genre, cat);
        }
      }
      // A summary is used only while no description exists, so a content element seen earlier wins
      // over a later summary, while content always overwrites.
      if (localName.equalsIgnoreCase("content") || (localName.equalsIgnoreCase("summary") && (iItem.get(ZXOPDSItemData.Description) == null))) {
        iContentType = _AttrEmptyAsNull(attributes, "type");
        if ((iContentType != null) && iContentType.contains("xhtml")) {
          iBuilderContentXHTML = new StringBuilder();
        }

      }
    }
    if (localName.equalsIgnoreCase("link")) {
      String href = _AttrEmptyAsNull(attributes, "href");
      if (href != null) {
        if (iBaseUrl != null) {
          href = ZXApp.Network().URLToFull(href, iBaseUrl);
        }
        // Relations and types are compared in lower case, and an absent attribute is compared as
        // an empty value.
        String rel = _AttrEmptyAsString(attributes, "rel").toLowerCase();
        String type = _AttrEmptyAsString(attributes, "type").toLowerCase();
        // Alternate links are ignored both at feed level and inside entries.
        if (rel.equals("alternate")) {
          // alternate links are not followed
        } else if (rel.equals("next")) {
          if (iItem == null) {
            iLevel.NextURL = href;
          }
        } else if (rel.equals("search") && type.contains("application/atom+xml")) {
          if (iItem == null) {
            iLevel.URLSearch = href;
          }
        } else if (rel.equals("search") && type.contains("application/opensearchdescription+xml")) {
          if (iItem == null) {
            iLevel.URLSearchDescription = href;
          }
        } else if (iItem != null) {
          if (type.contains("application/atom+xml")) {
            boolean exist = false;
            // Case-insensitive match against every visited level URL, so a link back to a parent
            // page cannot become a sublevel.
            for (ZXOPDSLevel lvl : iPath) {
              if ((lvl.URL != null) && lvl.URL.equalsIgnoreCase(href)) {
                exist = true;
                break;
              }
            }
            if (!exist) {
              // Only the first qualifying Atom link of an entry becomes its sublevel.
              if (iItem.get(ZXOPDSItemData.URL_Sublevel) == null) {
                iItem.put(ZXOPDSItemData.URL_Sublevel, href);
                String title = _AttrEmptyAsNull(attributes, "title");
                if (title != null) {
                  iItem.put(ZXOPDSItemData.URL_Sublevel_Title, title);
                }
              }
            }
          } else if (type.contains("image/jpeg") || type.contains("image/jpg") || type.contains("image/png")) {
            // A thumbnail is kept only while no cover is set, but a full image always overwrites:
            // thumbnail then image gives the image, and image then thumbnail also gives the image.
            boolean isThumbnail = rel.contains("thumbnail");
            if (!isThumbnail || (iItem.get(ZXOPDSItemData.URL_Cover) == null)) {
              iItem.put(ZXOPDSItemData.URL_Cover, href);
            }
          } else if (type.contains("disabled/") || rel.contains("http://opds-spec.org/acquisition/disabled")) {
            iItem.put(ZXOPDSItemData.URL_UNSUPPORTED, href);
          } else if (type.contains("application/fb2") || type.contains("application/x-fictionbook") || type.contains("application/fb-ebook")) {
            iItem.put(ZXOPDSItemData.URL_FB2, href);
          } else if (type.contains("application/txt") || type.contains("text/plain")) {
            iItem.put(ZXOPDSItemData.URL_TXT, href);
          } else if (type.contains("application/epub")) {
            iItem.put(ZXOPDSItemData.URL_EPUB, href);
          } else if (type.contains("application/docx") ||
                  type.contains("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
            iItem.put(ZXOPDSItemData.URL_DOCX, href);
          } else if (type.contains("application/rtf")) {
            iItem.put(ZXOPDSItemData.URL_UNSUPPORTED, href);
          } else if (type.contains("application/mobi")) {
            iItem.put(ZXOPDSItemData.URL_UNSUPPORTED, href);
          } else if (type.contains("application/html")) {
            iItem.put(ZXOPDSItemData.URL_HTML, href);
          } else if (type.contains("application/doc")) {
            iItem.put(ZXOPDSItemData.URL_UNSUPPORTED, href);
          } else if (type.contains("application/pdf")) {
            iItem.put(ZXOPDSItemData.URL_UNSUPPORTED, href);
          } else if (type.contains("application/")) {
            iItem.put(ZXOPDSItemData.URL_UNSUPPORTED, href);
          }
        }
      }
    }
    // Clearing here means an element's text field receives only text written after its last child
    // tag.
    iBuilder.setLength(0);
  }

  @Override
  public void endElement(String uri, String localName, String name) throws SAXException {
    super.endElement(uri, localName, name);
    if (iItem != null) {
      if (localName.equalsIgnoreCase("author")) {
        iIsAuthor = false;
      }
      if (localName.equalsIgnoreCase("name") && iIsAuthor) {
        _Add(ZXOPDSItemData.Author, iBuilder.toString());
      }
      // Repeated titles within one entry are joined with ";" by _Add; titles outside entries are
      // ignored.
      if (localName.equalsIgnoreCase("title")) {
        _Add(ZXOPDSItemData.Title, iBuilder.toString());
      }
      // Uses the same condition as startElement so that the XHTML builder and content type are
      // reset for the element that created them.
      if (localName.equalsIgnoreCase("content") || (localName.equalsIgnoreCase("summary") && (iItem.get(ZXOPDSItemData.Description) == null))) {
        String content = (iBuilderContentXHTML == null) ? iBuilder.toString() : iBuilderContentXHTML.toString();
        content = content.trim();
        // "html" also matches "xhtml", so both escaped HTML text and rebuilt XHTML markup are
        // converted to plain text.
        if ((iContentType != null) && iContentType.contains("html")) {
          content = _FromHtml(content);
        }
        if (content.length() != 0) {
          iItem.put(ZXOPDSItemData.Description, content);
        }
        iContentType = null;
        iBuilderContentXHTML = null;
      }
      // An entry with any download URL, even an unsupported one, is a book; otherwise one with a
      // sublevel is a folder; otherwise it is discarded.
      if (localName.equalsIgnoreCase("entry")) {
        if ((iItem.get(ZXOPDSItemData.URL_TXT) != null) ||
                (iItem.get(ZXOPDSItemData.URL_FB2) != null) ||
                (iItem.get(ZXOPDSItemData.URL_HTML) != null) ||
                (iItem.get(ZXOPDSItemData.URL_DOCX) != null) ||
                (iItem.get(ZXOPDSItemData.URL_EPUB) != null) ||
                (iItem.get(ZXOPDSItemData.URL_UNSUPPORTED) != null)) {
          iLevel.Books.add(iItem);

        } else if (iItem.get(ZXOPDSItemData.URL_Sublevel) != null) {
          iLevel.Folders.add(iItem);
        }
        iItem = null;
      }
    }
    // Closing tags of children inside XHTML content; the content's own end tag is skipped because
    // its builder was cleared above.
    if (iBuilderContentXHTML != null) {
      iBuilderContentXHTML.append("</" + localName + ">");
    }

    iBuilder.setLength(0);
  }

  /**
   * Converts with Html.fromHtml, cuts the text to 1500 characters, then removes object replacement
   * characters: those followed by a newline vanish with it, and the rest become spaces.
   */
  private String _FromHtml(String aHtml) {
    Spanned sp = Html.fromHtml(aHtml);
    String ret;
    ret = sp.toString();
    if (ret.length() > 1500) {
      ret = ret.substring(0, 1500);
    }
    int length;
    do {
      length = ret.length();
      ret = ret.replace("\ufffc\n", "").replace("\ufffc", " ");
    } while (length != ret.length());
    return ret;
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    // Text goes to both builders so plain fields and the XHTML markup each receive it.
    iBuilder.append(ch, start, length);
    if (iBuilderContentXHTML != null) {
      iBuilderContentXHTML.append(ch, start, length);
    }
    super.characters(ch, start, length);
  }

  /**
   * Appends trimmed text to the existing value with ";" between parts and ignores blank text, so
   * "A" followed by " B " gives "A;B".
   */
  private void _Add(Byte aKey, String aText) {
    String val = iItem.GetSafe(aKey);
    if (aText == null) {
      aText = "";
    }
    aText = aText.trim();
    if (aText.length() != 0) {
      if (val.length() != 0) {
        val += ";";
      }
      val += aText;
      iItem.put(aKey, val);
    }
  }

}
