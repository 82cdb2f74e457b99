/*
 * A stand-in for the OPDS catalog servers the program browses and downloads from, which can't be
 * reached from here. It serves a folder of book files as an OPDS catalog on 127.0.0.1, computing
 * every answer from the folder at the time of the request:
 *   /opds                   root navigation feed: "All books" and "Authors", OpenSearch link
 *   /opds/books             acquisition feed of all books
 *   /opds/authors           navigation feed, one entry per author
 *   /opds/author/<id>       acquisition feed of one author's books
 *   /opds/opensearch.xml    OpenSearch description; its template is /opds/search?q={searchTerms}
 *   /opds/search?q=T        books whose title or author holds T (searchType=books: title only,
 *                           searchType=authors: author only)
 *   /books/<file>           the book files and their covers, with Content-Length
 * Feeds hold at most a page of entries (?page=N, 0-based) and link the next page with rel="next".
 * Title, author, genre and annotation come from the FB2 title-info or the EPUB OPF; <name>.jpg or
 * <name>.png beside <name>.<ext> is the book's cover and thumbnail. Given a user and a password,
 * it keeps a session in a cookie, as the catalog servers the program is written for do: an answer
 * to a request with the right HTTP Basic credentials sets a new session cookie (Path=/), a request
 * that carries a session cookie it handed out is served without credentials, and any other request
 * gets 401 with the Basic challenge.
 *
 * Start: java stubs/opds/OpdsServer.java <books folder> <port> [user password]
 * (port 0 takes a free port; -Dopds.page=N sets the page size, 5 by default).
 */
package opds;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

public class OpdsServer {
  static final String NAV = "application/atom+xml;profile=opds-catalog;kind=navigation";
  static final String ACQ = "application/atom+xml;profile=opds-catalog;kind=acquisition";
  static final String SESSION = "opds_session";

  private final File iFolder;
  private final String iAuth;
  private final int iPageSize;
  /** The session cookies handed out. */
  private final Set<String> iSessions = ConcurrentHashMap.newKeySet();
  private HttpServer iServer;
  private ExecutorService iPool;

  /** aUser null: no authentication. aPort 0: a free port. */
  public OpdsServer(File aFolder, int aPort, String aUser, String aPwd, int aPageSize) throws IOException {
    iFolder = aFolder;
    iPageSize = aPageSize;
    iAuth = aUser == null ? null
        : "Basic " + Base64.getEncoder().encodeToString((aUser + ":" + aPwd).getBytes(StandardCharsets.UTF_8));
    iServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), aPort), 0);
    iServer.createContext("/", this::_Handle);
    iPool = Executors.newCachedThreadPool();
    iServer.setExecutor(iPool);
    iServer.start();
  }

  public int Port() {
    return iServer.getAddress().getPort();
  }

  /** The root feed's address, the one a catalog in the program points at. */
  public String Url() {
    return "http://127.0.0.1:" + Port() + "/opds";
  }

  public void Stop() {
    iServer.stop(0);
    iPool.shutdownNow();
  }

  public static void main(String[] aArgs) throws Exception {
    if (aArgs.length != 2 && aArgs.length != 4) {
      System.err.println("usage: java stubs/opds/OpdsServer.java <books folder> <port> [user password]");
      System.exit(2);
    }
    OpdsServer s = new OpdsServer(new File(aArgs[0]), Integer.parseInt(aArgs[1]),
        aArgs.length == 4 ? aArgs[2] : null, aArgs.length == 4 ? aArgs[3] : null, Integer.getInteger("opds.page", 5));
    System.out.println("OPDS catalog of " + aArgs[0] + " at " + s.Url());
  }

  // ---------------------------------------------------------------------------------------------

  /** One book file and what it says of itself. */
  static class Book {
    File File;
    String Title, Author = "", Genre, Summary;
    File Cover;
  }

  private void _Handle(HttpExchange aEx) throws IOException {
    try {
      // The Authorization header has to equal the expected string character for character. A
      // scheme written in another letter case, or extra blanks, is refused, although HTTP treats
      // the scheme name as case-insensitive. Each request that matches gets a new session cookie,
      // even when it already carries a valid one.
      if (iAuth != null && iAuth.equals(aEx.getRequestHeaders().getFirst("Authorization"))) {
        String session = UUID.randomUUID().toString();
        // Sessions are only ever added to the set, never removed or expired, so every cookie
        // handed out stays valid until the process stops.
        iSessions.add(session);
        aEx.getResponseHeaders().add("Set-Cookie", SESSION + "=" + session + "; Path=/");
      } else if (iAuth != null && !_HasSession(aEx)) {
        aEx.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"OPDS\"");
        _Send(aEx, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
        return;
      }
      String path = aEx.getRequestURI().getPath();
      Map<String, String> q = _Query(aEx.getRequestURI().getRawQuery());
      int page = q.containsKey("page") ? Integer.parseInt(q.get("page")) : 0;
      String host = aEx.getRequestHeaders().getFirst("Host");
      String base = "http://" + (host != null ? host : "127.0.0.1:" + Port());
      List<Book> books = _Books();
      String feed = null;
      if (path.equals("/opds") || path.equals("/opds/")) {
        StringBuilder b = new StringBuilder();
        _NavEntry(b, "All books", "Every book of the catalog", "/opds/books");
        _NavEntry(b, "Authors", "Books by author", "/opds/authors");
        feed = _Feed("root", "Catalog of " + iFolder.getName(), "/opds", b, null);
      } else if (path.equals("/opds/books")) {
        feed = _Acquisition("books", "All books", "/opds/books?", books, page);
      } else if (path.equals("/opds/authors")) {
        TreeSet<String> authors = new TreeSet<>();
        for (Book bk : books)
          authors.add(bk.Author);
        ArrayList<String> list = new ArrayList<>(authors);
        StringBuilder b = new StringBuilder();
        for (int i = page * iPageSize; i < Math.min(list.size(), (page + 1) * iPageSize); i++) {
          String a = list.get(i);
          int n = _Filter(books, bk -> bk.Author.equals(a)).size();
          _NavEntry(b, a.isEmpty() ? "Unknown author" : a, n + (n == 1 ? " book" : " books"), "/opds/author/" + _Id(a));
        }
        feed = _Feed("authors", "Authors", "/opds/authors?page=" + page, b, _Next("/opds/authors?", page, list.size()));
      } else if (path.startsWith("/opds/author/")) {
        String id = path.substring(13);
        List<Book> mine = _Filter(books, bk -> _Id(bk.Author).equals(id));
        String a = mine.isEmpty() ? id : mine.get(0).Author;
        feed = _Acquisition("author:" + id, a, "/opds/author/" + id + "?", mine, page);
      } else if (path.equals("/opds/search") && q.containsKey("q")) {
        String t = q.get("q").toLowerCase();
        String type = q.getOrDefault("searchType", "");
        feed = _Acquisition("search:" + t, "Search: " + q.get("q"), "/opds/search?q=" + _Enc(q.get("q"))
            + (type.isEmpty() ? "" : "&searchType=" + type) + "&", _Filter(books, bk ->
            (!type.equals("authors") && bk.Title.toLowerCase().contains(t))
            || (!type.equals("books") && bk.Author.toLowerCase().contains(t))), page);
      } else if (path.equals("/opds/opensearch.xml")) {
        String d = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<OpenSearchDescription xmlns=\"http://a9.com/-/spec/opensearch/1.1/\">"
            + "<ShortName>" + _X(iFolder.getName()) + "</ShortName><Description>Search by title or author</Description>"
            + "<InputEncoding>UTF-8</InputEncoding><OutputEncoding>UTF-8</OutputEncoding>"
            + "<Url type=\"" + ACQ + "\" template=\"" + base + "/opds/search?q={searchTerms}\"/>"
            + "</OpenSearchDescription>\n";
        _Send(aEx, 200, "application/opensearchdescription+xml", d.getBytes(StandardCharsets.UTF_8));
        return;
      } else if (path.startsWith("/books/")) {
        File f = new File(iFolder, path.substring(7));
        // A file is served only if it lies directly in the books folder. Any Range header is
        // ignored and the whole file is always sent with status 200.
        if (f.isFile() && f.getParentFile().equals(iFolder)) {
          aEx.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + f.getName() + "\"");
          aEx.getResponseHeaders().add("Content-Type", _Mime(f.getName()));
          aEx.sendResponseHeaders(200, f.length());
          try (OutputStream out = aEx.getResponseBody()) {
            Files.copy(f.toPath(), out);
          }
          return;
        }
      }
      if (feed == null)
        _Send(aEx, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
      else
        _Send(aEx, 200, "application/atom+xml;charset=utf-8", feed.getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      _Send(aEx, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
    } finally {
      aEx.close();
    }
  }

  /** Whether a Cookie header of aEx carries a session cookie this server handed out. */
  private boolean _HasSession(HttpExchange aEx) {
    for (String h : aEx.getRequestHeaders().getOrDefault("Cookie", List.of()))
      for (String c : h.split(";"))
        if (c.trim().startsWith(SESSION + "=") && iSessions.contains(c.trim().substring(SESSION.length() + 1)))
          return true;
    return false;
  }

  private static void _Send(HttpExchange aEx, int aCode, String aType, byte[] aBody) throws IOException {
    aEx.getResponseHeaders().add("Content-Type", aType);
    aEx.sendResponseHeaders(aCode, aBody.length);
    try (OutputStream out = aEx.getResponseBody()) {
      out.write(aBody);
    }
  }

  private static Map<String, String> _Query(String aRaw) {
    Map<String, String> ret = new HashMap<>();
    if (aRaw != null)
      for (String p : aRaw.split("&")) {
        int i = p.indexOf('=');
        if (i > 0)
          ret.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
      }
    return ret;
  }

  private static List<Book> _Filter(List<Book> aBooks, Predicate<Book> aTest) {
    ArrayList<Book> ret = new ArrayList<>();
    for (Book b : aBooks)
      if (aTest.test(b))
        ret.add(b);
    return ret;
  }

  private String _Next(String aUrl, int aPage, int aCount) {
    return (aPage + 1) * iPageSize < aCount ? aUrl + "page=" + (aPage + 1) : null;
  }

  private String _Acquisition(String aId, String aTitle, String aUrl, List<Book> aBooks, int aPage) {
    StringBuilder b = new StringBuilder();
    for (int i = aPage * iPageSize; i < Math.min(aBooks.size(), (aPage + 1) * iPageSize); i++) {
      Book bk = aBooks.get(i);
      String href = "/books/" + _Enc(bk.File.getName()).replace("+", "%20");
      b.append("<entry><id>urn:book:").append(_X(bk.File.getName())).append("</id><updated>")
       .append(_Updated(bk.File)).append("</updated><title>").append(_X(bk.Title)).append("</title>");
      if (!bk.Author.isEmpty())
        b.append("<author><name>").append(_X(bk.Author)).append("</name></author>");
      if (bk.Genre != null)
        b.append("<category term=\"").append(_X(bk.Genre)).append("\" label=\"").append(_X(bk.Genre)).append("\"/>");
      if (bk.Summary != null)
        b.append("<summary type=\"text\">").append(_X(bk.Summary)).append("</summary>");
      if (bk.Cover != null) {
        String c = "/books/" + _Enc(bk.Cover.getName()).replace("+", "%20");
        String t = _Mime(bk.Cover.getName());
        b.append("<link rel=\"http://opds-spec.org/image\" type=\"").append(t).append("\" href=\"").append(c).append("\"/>")
         .append("<link rel=\"http://opds-spec.org/image/thumbnail\" type=\"").append(t).append("\" href=\"").append(c).append("\"/>");
      }
      b.append("<link rel=\"http://opds-spec.org/acquisition\" type=\"").append(_Mime(bk.File.getName()))
       .append("\" href=\"").append(href).append("\"/></entry>\n");
    }
    return _Feed(aId, aTitle, aUrl + "page=" + aPage, b, _Next(aUrl, aPage, aBooks.size()));
  }

  private static void _NavEntry(StringBuilder aB, String aTitle, String aContent, String aHref) {
    // Navigation entries, like every feed made by _Feed, carry one fixed updated time that does
    // not depend on the books. A client that compares these times sees no change when the folder
    // changes. Only acquisition entries take their time from the file's modification time.
    aB.append("<entry><id>urn:nav:").append(_X(aHref)).append("</id><updated>2024-01-01T00:00:00Z</updated><title>")
      .append(_X(aTitle)).append("</title><content type=\"text\">").append(_X(aContent))
      .append("</content><link rel=\"subsection\" type=\"").append(NAV).append("\" href=\"").append(_X(aHref)).append("\"/></entry>\n");
  }

  private static String _Feed(String aId, String aTitle, String aSelf, StringBuilder aEntries, String aNext) {
    return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:opds=\"http://opds-spec.org/2010/catalog\">\n"
        + "<id>urn:opds:" + _X(aId) + "</id><title>" + _X(aTitle) + "</title><updated>2024-01-01T00:00:00Z</updated>\n"
        + "<link rel=\"self\" type=\"application/atom+xml\" href=\"" + _X(aSelf) + "\"/>\n"
        + "<link rel=\"start\" type=\"" + NAV + "\" href=\"/opds\"/>\n"
        + "<link rel=\"search\" type=\"application/opensearchdescription+xml\" href=\"/opds/opensearch.xml\"/>\n"
        + (aNext == null ? "" : "<link rel=\"next\" type=\"" + ACQ + "\" href=\"" + _X(aNext) + "\"/>\n")
        + aEntries + "</feed>\n";
  }

  // ---------------------------------------------------------------------------------------------

  static final String[] EXTS = { ".fb2", ".epub", ".txt", ".docx", ".html", ".htm", ".fb2.zip", ".zip" };

  static String _Mime(String aName) {
    String n = aName.toLowerCase();
    if (n.endsWith(".fb2")) return "application/fb2+xml";
    if (n.endsWith(".fb2.zip")) return "application/fb2+zip";
    if (n.endsWith(".epub")) return "application/epub+zip";
    if (n.endsWith(".txt")) return "text/plain";
    if (n.endsWith(".docx")) return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html";
    if (n.endsWith(".zip")) return "application/zip";
    if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
    if (n.endsWith(".png")) return "image/png";
    return "application/octet-stream";
  }

  /** The folder's book files, by name, each with what it tells of itself. */
  private List<Book> _Books() {
    ArrayList<Book> ret = new ArrayList<>();
    File[] files = iFolder.listFiles();
    if (files == null)
      return ret;
    java.util.Arrays.sort(files);
    for (File f : files) {
      String ext = null;
      for (String e : EXTS)
        if (ext == null && f.getName().toLowerCase().endsWith(e))
          ext = e;
      if (ext == null || !f.isFile())
        continue;
      Book b = new Book();
      b.File = f;
      String stem = f.getName().substring(0, f.getName().length() - ext.length());
      try {
        if (ext.equals(".fb2"))
          _ReadFb2(b, new String(Files.readAllBytes(f.toPath()), _Fb2Charset(f)));
        else if (ext.equals(".epub"))
          _ReadEpub(b, f);
      } catch (Exception e) {
        // a book it can't read is listed by its file name
      }
      if (b.Title == null || b.Title.isEmpty())
        b.Title = stem;
      for (String c : new String[] { ".jpg", ".png" })
        if (b.Cover == null && new File(iFolder, stem + c).isFile())
          b.Cover = new File(iFolder, stem + c);
      ret.add(b);
    }
    return ret;
  }

  private static String _Fb2Charset(File aFile) throws IOException {
    byte[] head = new byte[200];
    int n;
    try (InputStream in = Files.newInputStream(aFile.toPath())) {
      n = Math.max(0, in.read(head));
    }
    Matcher m = Pattern.compile("encoding=[\"']([^\"']+)").matcher(new String(head, 0, n, StandardCharsets.ISO_8859_1));
    return m.find() ? m.group(1) : "UTF-8";
  }

  private static void _ReadFb2(Book aB, String aXml) {
    String info = _Tag(aXml, "title-info");
    if (info == null)
      return;
    aB.Title = _Text(_Tag(info, "book-title"));
    String author = _Tag(info, "author");
    if (author != null)
      aB.Author = (_Text(_Tag(author, "first-name")) + " " + _Text(_Tag(author, "middle-name")) + " "
          + _Text(_Tag(author, "last-name"))).replaceAll("\\s+", " ").trim();
    aB.Genre = _Empty(_Text(_Tag(info, "genre")));
    aB.Summary = _Empty(_Text(_Tag(info, "annotation")));
  }

  private static void _ReadEpub(Book aB, File aFile) throws IOException {
    try (ZipFile z = new ZipFile(aFile)) {
      // If the EPUB has no container.xml or no OPF entry, getEntry gives null and reading it
      // throws. _Books catches that, so the book is listed under its file name.
      String container = new String(z.getInputStream(z.getEntry("META-INF/container.xml")).readAllBytes(), StandardCharsets.UTF_8);
      Matcher m = Pattern.compile("full-path=\"([^\"]+)\"").matcher(container);
      if (!m.find())
        return;
      String opf = new String(z.getInputStream(z.getEntry(m.group(1))).readAllBytes(), StandardCharsets.UTF_8);
      aB.Title = _Text(_Tag(opf, "dc:title"));
      aB.Author = _Text(_Tag(opf, "dc:creator"));
      aB.Genre = _Empty(_Text(_Tag(opf, "dc:subject")));
      aB.Summary = _Empty(_Text(_Tag(opf, "dc:description")));
    }
  }

  /** The inner XML of the first aName element, or null. */
  private static String _Tag(String aXml, String aName) {
    if (aXml == null)
      return null;
    Matcher m = Pattern.compile("<" + Pattern.quote(aName) + "(\\s[^>]*)?>(.*?)</" + Pattern.quote(aName) + ">", Pattern.DOTALL).matcher(aXml);
    return m.find() ? m.group(2) : null;
  }

  /** Plain text of an XML fragment: tags dropped, entities of XML read, blanks joined. */
  private static String _Text(String aXml) {
    if (aXml == null)
      return "";
    return aXml.replaceAll("<[^>]*>", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        .replace("&apos;", "'").replace("&amp;", "&").replaceAll("\\s+", " ").trim();
  }

  private static String _Empty(String aText) {
    return aText.isEmpty() ? null : aText;
  }

  private static String _X(String aText) {
    return aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /** An author's id in URLs: lower-case hex, as some clients lower-case the URLs they crawl. */
  private static String _Id(String aAuthor) {
    return Integer.toHexString(aAuthor.hashCode());
  }

  private static String _Enc(String aText) {
    return URLEncoder.encode(aText, StandardCharsets.UTF_8);
  }

  private static String _Updated(File aFile) {
    return java.time.Instant.ofEpochMilli(aFile.lastModified()).truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString();
  }
}
