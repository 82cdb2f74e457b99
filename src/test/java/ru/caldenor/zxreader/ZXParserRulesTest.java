package ru.caldenor.zxreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;

import ru.caldenor.zxreader.ZXInterfaces.ZXIBookFileParser;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookFileParser.ZXLSDFragment;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookFileParser.ZXLSDParagraph;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookFileParser.ZXLSDSection;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

/**
 * The rules the parser core rests on, through the program's parser classes as the library and the
 * reader call them: the windowed parse, virtual offsets, link, note and image targets, the fast
 * parse's meta and cover, and charset detection.
 */
public class ZXParserRulesTest extends ZXAppTestBase {
  static final String FB2_HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\" xmlns:l=\"http://www.w3.org/1999/xlink\">\n";
  public static final String W = "xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"";

  private File iDir;

  @Before
  public void Start() {
    StartE(null);
    iDir = ZXTestBooks.Folder("Rules");
  }

  /** A zip of names and contents (String or byte[]). */
  public static File Zip(File aFile, Object... aNamesAndData) throws Exception {
    aFile.getParentFile().mkdirs();
    try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(aFile))) {
      for (int i = 0; i < aNamesAndData.length; i += 2) {
        z.putNextEntry(new ZipEntry((String) aNamesAndData[i]));
        Object d = aNamesAndData[i + 1];
        z.write(d instanceof byte[] ? (byte[]) d : ((String) d).getBytes("UTF-8"));
        z.closeEntry();
      }
    }
    return aFile;
  }

  static byte[] Png() {
    return android.util.Base64.decode(ZXTestBooks.PNG_BASE64, 0);
  }

  /** A full parse, as the reader opens a book. */
  private ZXIBookFileParser FullE(byte aFormat, File aBook) throws Exception {
    ZXIBookFileParser p = ZXApp.CreateBookFileParserE(aFormat);
    p.FullParseE(aBook.getPath(), iDir.getPath() + "/", "", true, true);
    return p;
  }

  /** The text of a fragment as the reader reads it; a picture is "<img>". */
  static String Text(ZXIBookFileParser aParser, ZXLSDFragment aFr) throws Exception {
    return aFr.IsProperty(1) ? "<img>" : aParser.GetTextE(aFr, (byte) 0).ToString();
  }

  static String ParText(ZXIBookFileParser aParser, int aPar) throws Exception {
    ZXLSDParagraph par = aParser.GetParagraphE(aPar);
    StringBuilder sb = new StringBuilder();
    for (int f = par.FirstFragment; f <= par.LastFragment; f++)
      sb.append(Text(aParser, aParser.GetFragmentE(f)));
    return sb.toString();
  }

  /** The texts of the non-empty paragraphs of the first section of aType. */
  static ArrayList<String> SectionTexts(ZXIBookFileParser aParser, int aType) throws Exception {
    ArrayList<String> ret = new ArrayList<>();
    for (int s = 0; s < aParser.SectionsCount(); s++) {
      ZXLSDSection sec = aParser.GetSectionE(s);
      if (sec.Type != aType)
        continue;
      for (int p = sec.FirstParagraph; p <= sec.LastParagraph; p++)
        if ((aParser.GetParagraphE(p).Properties & 2) == 0)
          ret.add(ParText(aParser, p));
      return ret;
    }
    return ret;
  }

  /** The first fragment whose text is aText, from aFrom on. */
  static int FindFragment(ZXIBookFileParser aParser, String aText, int aFrom) throws Exception {
    for (int f = aFrom; ; f++)
      if (Text(aParser, aParser.GetFragmentE(f)).trim().equals(aText))
        return f;
  }

  /**
   * An FB2 book of about 160000 chars, read in 75000-char windows: the first window ends inside
   * an entity, the second inside a tag. Every paragraph reads back whole, its VLength the length
   * of its text.
   */
  @Test
  public void WindowedParseCutInEntityAndTag() throws Exception {
    StringBuilder b = new StringBuilder(FB2_HEAD + "<description><title-info><book-title>Big</book-title></title-info></description>\n<body><section>\n");
    ArrayList<String> expected = new ArrayList<>();
    int[] cuts = {74997, 149993}; // the first window is [0, 75000); "&am" is held back, so the second is [74997, 149997)
    for (int i = 0, cut = 0; b.length() < 160000; i++) {
      if (cut < cuts.length && b.length() > cuts[cut] - 500) {
        String lead = "<p>Cut ", pad = "x".repeat(cuts[cut] - b.length() - lead.length() - 1);
        b.append(lead).append(pad).append(cut == 0 ? " &amp; x.</p>\n" : " <emphasis>cut</emphasis> x.</p>\n");
        expected.add("Cut " + pad + (cut == 0 ? " & x." : " cut x."));
        assertEquals(cut == 0 ? '&' : '<', b.charAt(cuts[cut++]));
      } else {
        b.append("<p>Line ").append(i).append(" has <emphasis>some</emphasis> words &amp; an entity &#x41;&#1046;.</p>\n");
        expected.add("Line " + i + " has some words & an entity AЖ.");
      }
    }
    File f = ZXTestBooks.WriteE(new File(iDir, "big.fb2"), b.append("</section></body></FictionBook>\n").toString(), "UTF-8");
    ZXIBookFileParser p = FullE((byte) 1, f);
    ArrayList<String> got = SectionTexts(p, 2);
    for (int i = 0; i < Math.min(expected.size(), got.size()); i++)
      assertEquals(expected.get(i), got.get(i));
    assertEquals(expected.size(), got.size());
    CheckOffsets(p, 3);
  }

  /**
   * In every section of an FB2 book (annotation, cover, picture and notes), a DOCX book (tab,
   * line break, footnotes) and an EPUB book (annotation, two files), paragraphs touch, a
   * paragraph's VLength is the length of its text, and ParagraphIndexByVOffset finds it back.
   */
  @Test
  public void VirtualOffsetsAcrossSections() throws Exception {
    ZXIBookFileParser fb2 = FullE((byte) 1, ZXTestBooks.Fb2E(new File(iDir, "v.fb2"), "V &lt;1&gt;", "Smith", "sf", 2, 2));
    assertEquals("About V <1>.".length(), fb2.AnnotationInBookBodyLength());
    CheckOffsets(fb2, 4);
    ZXIBookFileParser docx = FullE((byte) 2, Zip(new File(iDir, "v.docx"),
        "word/document.xml", "<w:document " + W + "><w:body><w:p><w:r><w:t>One</w:t><w:tab/><w:t>two</w:t><w:br/><w:t>three</w:t></w:r>"
            + "<w:r><w:footnoteReference w:id=\"2\"/></w:r></w:p><w:p/><w:p><w:r><w:t>Four.</w:t></w:r></w:p></w:body></w:document>",
        "word/footnotes.xml", "<w:footnotes " + W + "><w:footnote w:type=\"separator\" w:id=\"0\"><w:p><w:r><w:separator/></w:r></w:p></w:footnote>"
            + "<w:footnote w:id=\"2\"><w:p><w:r><w:footnoteRef/><w:t xml:space=\"preserve\"> Foot note.</w:t></w:r></w:p></w:footnote></w:footnotes>"));
    assertEquals("[One two\r\nthree[1], Four.]", SectionTexts(docx, 2).toString());
    assertEquals("[[1] Foot note.]", SectionTexts(docx, 3).toString());
    CheckOffsets(docx, 2);
    ZXIBookFileParser epub = FullE((byte) 3, ZXTestBooks.EpubE(new File(iDir, "v.epub"), "V", "Roe", 2));
    assertEquals("About V.".length(), epub.AnnotationInBookBodyLength());
    CheckOffsets(epub, 1);
  }

  private static void CheckOffsets(ZXIBookFileParser aParser, int aSectionTypes) throws Exception {
    java.util.HashSet<Byte> types = new java.util.HashSet<>();
    for (int s = 0; s < aParser.SectionsCount(); s++) {
      ZXLSDSection sec = aParser.GetSectionE(s);
      types.add(sec.Type);
      int v = 0;
      for (int p = sec.FirstParagraph; p <= sec.LastParagraph; p++) {
        ZXLSDParagraph par = aParser.GetParagraphE(p);
        assertEquals(s, par.Section);
        assertEquals("section " + s + " paragraph " + p, v, par.VOffset);
        int len = (par.Properties & 2) != 0 ? 1 : 0;
        for (int f = par.FirstFragment; f <= par.LastFragment; f++) {
          ZXLSDFragment fr = aParser.GetFragmentE(f);
          assertEquals(p, fr.Paragraph);
          assertEquals(fr.IsProperty(1) ? 1 : Text(aParser, fr).length(), fr.VLength);
          len += fr.VLength;
        }
        assertTrue(len > 0);
        assertEquals("paragraph " + p + " " + ParText(aParser, p), len, par.VLength);
        assertEquals(p, aParser.ParagraphIndexByVOffsetE(v, s));
        assertEquals(p, aParser.ParagraphIndexByVOffsetE(v + len - 1, s));
        v += len;
      }
      assertEquals(v, sec.VLength);
      assertEquals(-1, aParser.ParagraphIndexByVOffsetE(v, s));
    }
    assertEquals(aSectionTypes, types.size());
    aParser.Close();
  }

  /**
   * Links, notes and pictures of FB2, EPUB, DOCX and HTML books: a link points to a fragment of
   * its own section, a note to the first fragment of its own NoteBody, a picture to an image the
   * parser loads; links out of the book or to nowhere stay plain text.
   */
  @Test
  public void Targets() throws Throwable {
    ZXIBookFileParser fb2 = FullE((byte) 1, ZXTestBooks.WriteE(new File(iDir, "t.fb2"), FB2_HEAD
        + "<description><title-info><book-title>T</book-title></title-info></description><body><section>"
        + "<p>See <a l:href=\"#far\">far</a>, <a l:href=\"http://x.org/\">web</a>, <a l:href=\"#none\">none</a>, a note<a l:href=\"#n1\" type=\"note\">1</a> and <a l:href=\"#n2\">2</a>.</p>"
        + "<image l:href=\"#p.png\"/></section><section id=\"far\"><p>Far text.</p></section></body>"
        + "<body name=\"notes\"><section id=\"n1\"><title><p>1</p></title><p>First note.</p></section><section id=\"n2\"><p>Second note.</p></section></body>"
        + "<binary id=\"p.png\" content-type=\"image/png\">" + ZXTestBooks.PNG_BASE64 + "</binary></FictionBook>", "UTF-8"));
    CheckLink(fb2, "far", 0x20, "Far text.");
    CheckLink(fb2, "web", 0, null);
    CheckLink(fb2, "none", 0, null);
    assertEquals("1", ParText(fb2, fb2.GetFragmentE(CheckLink(fb2, "1", 0x10, "First note.")).Paragraph));
    CheckLink(fb2, "2", 0x10, "Second note.");
    CheckImage(fb2);

    ZXIBookFileParser epub = FullE((byte) 3, Zip(new File(iDir, "t.epub"),
        "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OPS/book.opf\"/></rootfiles></container>",
        "OPS/book.opf", "<package><metadata><title>T</title></metadata><manifest><item id=\"a\" href=\"text/a.xhtml\"/><item id=\"b\" href=\"text/b%20c.xhtml\"/></manifest><spine><itemref idref=\"a\"/><itemref idref=\"b\"/></spine></package>",
        "OPS/text/a.xhtml", "<html><body><p>Go <a href=\"b%20c.xhtml#x\">there</a> or <a href=\"#h\">here</a>.</p><p id=\"h\">Here.</p><p><img src=\"../img/p.png\"/></p></body></html>",
        "OPS/text/b c.xhtml", "<html><body><p>Before.</p><p id=\"x\">There.</p></body></html>",
        "OPS/img/p.png", Png()));
    CheckLink(epub, "there", 0x20, "There.");
    CheckLink(epub, "here", 0x20, "Here.");
    CheckImage(epub);

    ZXIBookFileParser docx = FullE((byte) 2, Zip(new File(iDir, "t.docx"),
        "word/_rels/document.xml.rels", "<Relationships><Relationship Id=\"rId5\" Target=\"media/image1.png\"/></Relationships>",
        "word/document.xml", "<w:document " + W + " xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" xmlns:r=\"r\"><w:body>"
            + "<w:p><w:hyperlink w:anchor=\"bm\"><w:r><w:t>jump</w:t></w:r></w:hyperlink><w:r><w:footnoteReference w:id=\"1\"/></w:r></w:p>"
            + "<w:p><w:r><w:drawing><a:blip r:embed=\"rId5\"/></w:drawing></w:r></w:p><w:p><w:bookmarkStart w:name=\"bm\"/><w:r><w:t>Mark.</w:t></w:r></w:p></w:body></w:document>",
        "word/footnotes.xml", "<w:footnotes " + W + "><w:footnote w:id=\"1\"><w:p><w:r><w:t>Foot.</w:t></w:r></w:p></w:footnote></w:footnotes>",
        "word/media/image1.png", Png()));
    CheckLink(docx, "jump", 0x20, "Mark.");
    CheckLink(docx, "[1]", 0x10 | 0x200, "Foot.");
    CheckImage(docx);

    try (FileOutputStream o = new FileOutputStream(new File(iDir, "p q.png"))) {
      o.write(Png());
    }
    ZXIBookFileParser html = FullE((byte) 4, ZXTestBooks.WriteE(new File(iDir, "t.html"),
        "<html><body><p><a href=\"#e\">end</a></p><p><img src=\"p%20q.png\"></p><p><a name=\"e\"></a>End.</p></body></html>", "UTF-8"));
    CheckLink(html, "end", 0x20, "End.");
    CheckImage(html);
  }

  /** Checks the link fragment aText has the bits aBits and leads to a fragment reading aTarget; returns that fragment. */
  private static int CheckLink(ZXIBookFileParser aParser, String aText, int aBits, String aTarget) throws Exception {
    ZXLSDFragment fr = aParser.GetFragmentE(FindFragment(aParser, aText, 0));
    assertEquals(aText, aBits, fr.Properties & (0x10 | 0x20 | 0x200));
    if (aTarget == null)
      return -1;
    ZXLSDFragment to = aParser.GetFragmentE(fr.Target);
    int toSection = aParser.GetParagraphE(to.Paragraph).Section;
    if ((aBits & 0x10) != 0) {
      ZXLSDSection sec = aParser.GetSectionE(toSection);
      assertEquals(3, sec.Type);
      assertEquals(to.Paragraph, sec.FirstParagraph);
      assertEquals(fr.Target, aParser.GetParagraphE(to.Paragraph).FirstFragment);
      assertEquals(aTarget, ParText(aParser, sec.LastParagraph));
    } else {
      assertEquals(aParser.GetParagraphE(fr.Paragraph).Section, toSection);
      assertEquals(aTarget, ParText(aParser, to.Paragraph));
    }
    return fr.Target;
  }

  private static void CheckImage(ZXIBookFileParser aParser) throws Throwable {
    ZXLSDFragment fr = aParser.GetFragmentE(FindFragment(aParser, "<img>", 0));
    assertEquals(1, aParser.GetImageOriginalE(fr.Target).getWidth());
    aParser.Close();
  }

  /** A library scan's fast parse gives the meta and the cover of an FB2 and of an EPUB book. */
  @Test
  public void FastParseMetaAndCover() throws Exception {
    for (byte format : new byte[] {1, 3}) {
      ZXIBookFileParser p = ZXApp.CreateBookFileParserE(format);
      File f = format == 1 ? ZXTestBooks.Fb2E(new File(iDir, "f.fb2"), "F", "Smith", "sf", 1, 1)
          : ZXTestBooks.EpubE(new File(iDir, "f.epub"), "F", "Jane Roe", 1);
      ZXIBookFileParser.ZXBookMetaData m = p.FastParseE(f.getPath(), iDir.getPath() + "/");
      assertEquals("F", m.Title);
      assertEquals(format == 1 ? "[Smith Ivan]" : "[Jane Roe]", m.Authors.toString());
      assertEquals("About F.", m.Comment);
      if (format == 1) {
        assertEquals("[" + S(CaldeNor.ZXReader.R.string.sf) + "]", m.Genres.toString());
        assertEquals("Saga 2", m.Sequences.get(0).Name + " " + m.Sequences.get(0).Number);
      }
      android.graphics.Bitmap cover = m.CoverBitmap != null ? m.CoverBitmap
          : android.graphics.BitmapFactory.decodeByteArray(m.CoverBuf, 0, m.CoverBuf.length);
      assertEquals(1, cover.getWidth());
      p.Close();
    }
  }

  /**
   * Charsets without a BOM or a declaration: UTF-16LE by its zero bytes, KOI8-R and CP866 by the
   * Cyrillic letters, WINDOWS-1252 for Latin letters with a few accented ones.
   */
  @Test
  public void DetectCharset() throws Exception {
    String ru = "Широкая электрификация южных губерний даст мощный толчок подъёму сельского хозяйства.";
    String de = "Grüße aus München! Die schöne Straße führt über die Brücke zum Fluß.";
    for (String cs : new String[] {"UTF-16LE", "KOI8-R", "CP866", "WINDOWS-1252"}) {
      ZXIBookFileParser p = ZXApp.CreateBookFileParserE((byte) 0);
      String text = cs.equals("WINDOWS-1252") ? de : ru;
      File f = ZXTestBooks.WriteE(new File(iDir, cs + ".txt"), text + "\n", cs.equals("CP866") ? "IBM866" : cs);
      assertEquals(cs, p.FullParseE(f.getPath(), "", "", true, false).Charset);
      assertEquals("[" + text + "]", SectionTexts(p, 2).toString());
      p.Close();
    }
  }
}
