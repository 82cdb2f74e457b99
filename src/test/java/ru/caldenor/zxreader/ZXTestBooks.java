/*
 * Builds small FB2 and EPUB files on the device's external storage for tests, from fixed templates
 * filled with the caller's title, author, genre and counts. Fb2E assembles the whole XML in a
 * StringBuilder and writes it through WriteE as UTF-8. EpubE writes a ZIP archive entry by entry
 * through _Put. A single chapter loop gathers the manifest, spine and NCX items, so the OPF and
 * NCX written after it list every chapter. Both formats embed PNG_BASE64: as base64 text inside
 * FB2 and as decoded bytes inside EPUB.
 */
package ru.caldenor.zxreader;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Small books made by the tests, in a folder on the device's storage.
 */
public class ZXTestBooks {
  /** A 1x1 PNG. */
  public static final String PNG_BASE64 =
      "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC";

  /**
   * mkdirs returns false when the folder already exists, so its result is not checked and the File
   * is returned either way.
   */
  public static File Folder(String aName) {
    File f = new File(Environment.getExternalStorageDirectory(), aName);
    f.mkdirs();
    return f;
  }

  /**
   * Missing parent folders are created first, so a path inside a new folder works. If the charset
   * name is unknown, Charset.forName throws after the stream has already opened the file, leaving
   * it empty.
   */
  public static File WriteE(File aFile, String aText, String aCharset) throws Exception {
    aFile.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(aFile)) {
      out.write(aText.getBytes(Charset.forName(aCharset)));
    }
    return aFile;
  }

  /**
   * An FB2 book: aChapters chapters "Chapter N" of aParagraphs paragraphs each, the first with a
   * note and a picture; genre, sequence and annotation in its title-info.
   */
  public static File Fb2E(File aFile, String aTitle, String aAuthorLast, String aGenre, int aChapters, int aParagraphs) throws Exception {
    StringBuilder b = new StringBuilder();
    // Title, author and genre are inserted without escaping, so they must not contain & or < if
    // the result is to stay well-formed XML.
    b.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\" xmlns:l=\"http://www.w3.org/1999/xlink\">\n")
     .append("<description><title-info><genre>").append(aGenre).append("</genre><author><first-name>Ivan</first-name><last-name>")
     .append(aAuthorLast).append("</last-name></author><book-title>").append(aTitle)
     .append("</book-title><annotation><p>About ").append(aTitle).append(".</p></annotation><coverpage><image l:href=\"#cover.png\"/></coverpage>")
     .append("<sequence name=\"Saga\" number=\"2\"/></title-info></description>\n<body>\n");
    // Chapters and paragraphs are numbered from 1; an aChapters of 0 leaves a main body with no
    // section. For example, 2 chapters of 3 paragraphs give paragraphs 1.1 through 2.3.
    for (int c = 1; c <= aChapters; c++) {
      b.append("<section><title><p>Chapter ").append(c).append("</p></title>\n");
      for (int p = 1; p <= aParagraphs; p++) {
        b.append("<p>Paragraph ").append(c).append('.').append(p).append(" of ").append(aTitle).append(" tells a story");
        // Only paragraph 1.1 gets the note link, placed inside its text before the closing period,
        // and the picture placed right after it.
        if (c == 1 && p == 1)
          b.append(" with a note<a l:href=\"#n1\" type=\"note\">1</a>");
        b.append(". The words go on for a while to fill the line and the page.</p>\n");
        if (c == 1 && p == 1)
          b.append("<image l:href=\"#pic.png\"/>\n");
      }
      b.append("</section>\n");
    }
    // The notes body holds section n1, the target of the "#n1" link. The binaries carry the ids
    // cover.png and pic.png that the coverpage and picture hrefs point to.
    b.append("</body>\n<body name=\"notes\"><section id=\"n1\"><title><p>1</p></title><p>The note text.</p></section></body>\n")
     .append("<binary id=\"cover.png\" content-type=\"image/png\">").append(PNG_BASE64).append("</binary>\n")
     .append("<binary id=\"pic.png\" content-type=\"image/png\">").append(PNG_BASE64).append("</binary>\n</FictionBook>\n");
    return WriteE(aFile, b.toString(), "UTF-8");
  }

  /** An EPUB book with aChapters chapters "Chapter N" listed in its NCX, and a picture in the first. */
  public static File EpubE(File aFile, String aTitle, String aAuthor, int aChapters) throws Exception {
    // FileOutputStream does not create folders, so the parent path is made first.
    aFile.getParentFile().mkdirs();
    try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(aFile))) {
      // EPUB expects the mimetype entry to come first in the archive, so it is written before any
      // other entry.
      _Put(z, "mimetype", "application/epub+zip");
      // The container points readers to OEBPS/content.opf, which is written after the chapter
      // loop.
      _Put(z, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
      StringBuilder man = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder();
      for (int c = 1; c <= aChapters; c++) {
        // Chapter N gets manifest id cN, file cN.xhtml and nav point nN with playOrder N. These
        // three builders must stay in step with the chapter files written just below.
        man.append("<item id=\"c").append(c).append("\" href=\"c").append(c).append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
        spine.append("<itemref idref=\"c").append(c).append("\"/>");
        nav.append("<navPoint id=\"n").append(c).append("\" playOrder=\"").append(c).append("\"><navLabel><text>Chapter ").append(c)
           .append("</text></navLabel><content src=\"c").append(c).append(".xhtml\"/></navPoint>");
        // Chapter files are written during the loop; only c1.xhtml references pic.png.
        _Put(z, "OEBPS/c" + c + ".xhtml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>c</title></head><body><h1>Chapter " + c
            + "</h1><p>Text of chapter " + c + " of " + aTitle + ", a paragraph long enough to read.</p>" + (c == 1 ? "<p><img src=\"pic.png\" alt=\"\"/></p>" : "") + "</body></html>");
      }
      // The OPF can only be written once the loop has finished filling the manifest and spine. Its
      // cover meta names the manifest item id pic.
      _Put(z, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"utf-8\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>"
          + aTitle + "</dc:title><dc:creator>" + aAuthor + "</dc:creator><dc:description>About " + aTitle + ".</dc:description><meta name=\"cover\" content=\"pic\"/></metadata><manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/><item id=\"pic\" href=\"pic.png\" media-type=\"image/png\"/>"
          + man + "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>");
      _Put(z, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"utf-8\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><navMap>" + nav + "</navMap></ncx>");
      // The picture is stored as raw PNG bytes; a flags value of 0 decodes PNG_BASE64 as standard
      // base64.
      z.putNextEntry(new ZipEntry("OEBPS/pic.png"));
      z.write(android.util.Base64.decode(PNG_BASE64, 0));
      z.closeEntry();
    }
    return aFile;
  }

  /**
   * Writes one complete entry with the text encoded as UTF-8, and closes it so the next
   * putNextEntry starts a new one.
   */
  private static void _Put(ZipOutputStream aZip, String aName, String aText) throws Exception {
    aZip.putNextEntry(new ZipEntry(aName));
    aZip.write(aText.getBytes("UTF-8"));
    aZip.closeEntry();
  }
}
