/*
 * Serves pages built on each request from the rows of site.txt, which are read once when the
 * handler is made and matched by kind and leading keys. handle picks the charset from the path and
 * decodes the query with it. It then dispatches by path to a PNG, an ad list or a scripture page,
 * and writes 404 when nothing matched or a builder threw a RuntimeException. Every request is also
 * added to requests, which callers can read later.
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import tw.org.miroria.onlinebible.Verse;

/**
 * Stand-in for the sites the app reads, which can't be had here: scripture.example (Big5 under
 * /Style0A/026/, UTF-8 under /gb/), ads.example and usage.example. A small server on this machine
 * that builds each page from site.txt and the request; it answers 404 for what it doesn't know.
 * The app reaches it through -Dhttp.proxyHost and -Dhttp.proxyPort. Alone:
 * mvn -q compile exec:java -Dexec.mainClass=site.StubSite -Dexec.args=8080
 */
public class StubSite implements HttpHandler {
	static final int PAGE_SIZE = 5;
	private static final String BIG5_SITE = "/Style0A/026/", UTF8_SITE = "/gb/";
	private static HttpServer proxied;
	/**
	 * Each request's host, path and query, in order.
	 */
	public static final Queue<String> requests = new ConcurrentLinkedQueue<String>();

	private final List<String[]> rows = new ArrayList<String[]>();

	StubSite() throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(
				StubSite.class.getResourceAsStream("site.txt"), StandardCharsets.UTF_8));
		for (String line; (line = r.readLine()) != null;) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				rows.add(line.split("\\|"));
			}
		}
		r.close();
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new StubSite());
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	/**
	 * Starts the site once on a free port and points this JVM's http proxy setting at it.
	 */
	public static synchronized void proxyApp() throws IOException {
		if (proxied == null) {
			proxied = start(0);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(proxied.getAddress().getPort()));
		}
	}

	public static void main(String[] args) throws IOException {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).getAddress().getPort();
		System.out.println("stub site on 127.0.0.1:" + port + "; the app takes -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + port);
	}

	@Override
	public void handle(HttpExchange x) throws IOException {
		URI uri = x.getRequestURI();
		String path = uri.getPath();
		// getHost is null for a relative request URI, so the record starts with "null" unless the
		// client sent an absolute URI, as it does when it uses this server as its proxy.
		requests.add(uri.getHost() + path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
		Charset cs = Charset.forName(path.startsWith(UTF8_SITE) ? "UTF-8" : "Big5");
		Map<String, String> q = query(uri.getRawQuery(), cs);
		String page = path.substring(path.lastIndexOf('/') + 1);
		String html = null;
		byte[] png = null;
		try {
			if (path.endsWith("/images/hit.png")) {
				png = png(1, 1, Color.WHITE);
			} else if (path.startsWith("/images/ad")) {
				png = png(320, 50, page.hashCode() % 2 == 0 ? new Color(0x1565c0) : new Color(0x2e7d32));
			} else if (path.equals("/admin/androidad_out.php")) {
				html = ads();
			} else if (path.equals(BIG5_SITE + page) || path.equals(UTF8_SITE + page)) {
				html = scripture(page, q);
			}
		} catch (RuntimeException e) {
			html = null;
		}
		byte[] body = png != null ? png : html != null ? html.getBytes(cs) : "not found".getBytes(cs);
		x.getResponseHeaders().set("Content-Type", png != null ? "image/png" : "text/html; charset=" + cs.name());
		x.sendResponseHeaders(png != null || html != null ? 200 : 404, body.length);
		OutputStream os = x.getResponseBody();
		os.write(body);
		os.close();
	}

	private String scripture(String page, Map<String, String> q) {
		if (page.equals("bible_menu.php")) {
			StringBuilder b = new StringBuilder("<html><body><table>");
			for (String[] book : rows("B")) {
				b.append("<tr><td><a href=\"outline_List.php?Bx=").append(book[1]).append("\">")
						.append(book[1]).append('.').append(book[2]).append("</a></td></tr>");
			}
			return b.append("</table></body></html>").toString();
		} else if (page.equals("read_List.php")) {
			return chapter(Integer.parseInt(q.get("f_BookNo")), Integer.parseInt(q.get("f_ChapterNo")));
		} else if (page.equals("outline_List.php")) {
			return outlines(Integer.parseInt(q.get("Bx")));
		} else if (page.equals("FunShow011.php")) {
			String[] f = footnote(q.get("B"));
			return f == null ? null : "<html><body><p>" + f[5].replace("/", "<br />") + "</p></body></html>";
		} else if (page.equals("search.php")) {
			return search(q);
		}
		return null;
	}

	private String chapter(int book, int ch) {
		int count = Verse.count(book, ch);
		String name = book(book)[2];
		StringBuilder b = new StringBuilder("<html><body><center><p>").append(name)
				.append("</p><p>").append(ch).append("</p><p></p><p></p><table>");
		String key = book + "|" + ch;
		List<String[]> subject = rows("S", String.valueOf(book), String.valueOf(ch));
		if (!subject.isEmpty() || ch == 1) {
			b.append("<tr><td>主題：").append(subject.isEmpty() ? name + "綱要" : subject.get(0)[3]).append("</td></tr>");
		}
		for (String[] m : rows("M", String.valueOf(book), String.valueOf(ch))) {
			b.append("<tr><td>").append(m[3]).append("：</td><td>").append(m[4]).append("</td></tr>");
		}
		b.append("</table><table>");
		List<String[]> outlines = outlineRows(book);
		for (int v = 1; v <= count; v++) {
			boolean split = !rows("V", String.valueOf(book), String.valueOf(ch), v + "a").isEmpty();
			for (String no : split ? new String[] {v + "a", v + "b"} : new String[] {String.valueOf(v)}) {
				for (String[] o : outlines) {
					if ((o[1] + "|" + o[2] + "|" + o[3]).equals(key + "|" + no)) {
						b.append("<tr height=\"24\">");
						for (int l = Integer.parseInt(o[4]); l > 0; l--) {
							b.append("<td></td>");
						}
						b.append("<td>").append(o[5]).append("</td><td><a name=\"o").append(o[0])
								.append("\"></a>").append(o[6]).append("</td></tr>");
					}
				}
				List<String[]> text = rows("V", String.valueOf(book), String.valueOf(ch), no);
				b.append("<tr><td><a name=\"v").append(v).append("\"></a>").append(v).append("</td><td>")
						.append(text.isEmpty() ? name + "第" + wide(ch) + "章第" + wide(v) + "節。" : text.get(0)[4])
						.append("</td><td>");
				for (String[] f : rows("F", String.valueOf(book), String.valueOf(ch), no)) {
					b.append("<a href=\"javascript:footnote('FunShow011.php?B=").append(footnoteId(f))
							.append("')\">").append(f[4]).append("</a> ");
				}
				b.append("</td></tr>");
			}
		}
		return b.append("</table></center></body></html>").toString();
	}

	private String outlines(int book) {
		StringBuilder b = new StringBuilder("<html><body><table><tr><td><table width=\"650\">");
		for (String[] o : outlineRows(book)) {
			b.append("<tr>");
			for (int l = Integer.parseInt(o[4]); l > 0; l--) {
				b.append("<td></td>");
			}
			b.append("<td>").append(o[5]).append("</td><td><a href=\"read_List.php?f_BookNo=").append(book)
					.append("&amp;f_ChapterNo=").append(o[2]).append("&amp;O=").append(book).append('_')
					.append(o[2]).append('_').append(o[0]).append("\">").append(o[6]).append("</a></td></tr>");
		}
		return b.append("</table></td></tr></table></body></html>").toString();
	}

	/**
	 * A book's outlines, each led by its serial; a book without written ones gets one for its start.
	 */
	private List<String[]> outlineRows(int book) {
		List<String[]> rs = new ArrayList<String[]>();
		for (String[] o : rows("O", String.valueOf(book))) {
			String[] serial = new String[o.length];
			System.arraycopy(o, 0, serial, 0, o.length);
			serial[0] = String.valueOf(rs.size() + 1);
			rs.add(serial);
		}
		if (rs.isEmpty()) {
			rs.add(new String[] {"1", String.valueOf(book), "1", "1", "0", "壹", book(book)[2]});
		}
		return rs;
	}

	private String search(Map<String, String> q) {
		boolean verses = "v1".equals(q.get("R1"));
		String[] words = q.get("KB").trim().split(" +");
		String range = q.get("range01_BB");
		List<String[]> hits = new ArrayList<String[]>();
		for (String[] r : rows(verses ? "V" : "F")) {
			String text = verses ? r[4].replaceAll("[0-9]", "") : r[5].replace("/", "");
			// the flags end with one for each of the 66 books
			boolean all = range.charAt(range.length() - 67 + Integer.parseInt(r[1])) == '1';
			for (String w : words) {
				all &= text.contains(w);
			}
			if (all) {
				String verse = r[3].replaceAll("\\D", "");
				String display = book(Integer.parseInt(r[1]))[3] + " " + r[2] + ":" + verse
						+ (verses ? "" : " 註" + r[4]);
				hits.add(new String[] {r[1] + "_" + r[2] + "_" + verse, display, text});
			}
		}
		int pages = (hits.size() + PAGE_SIZE - 1) / PAGE_SIZE;
		int page = q.containsKey("offset") ? Integer.parseInt(q.get("offset")) : 1;
		StringBuilder b = new StringBuilder("<html><body><p>搜尋</p><p>").append(q.get("KB"))
				.append("</p><table><tr><td>第 ").append(page).append('/').append(pages)
				.append(" 頁</td></tr><tr><td><table><tr><th>出處</th><th>內容</th></tr>");
		// Page p covers hits (p-1)*5 up to p*5, clamped to the list size; with 12 hits there are 3
		// pages, and page 4 gives an empty slice rather than an error.
		for (String[] h : hits.subList(Math.min(hits.size(), (page - 1) * PAGE_SIZE), Math.min(hits.size(), page * PAGE_SIZE))) {
			b.append("<tr><td><a href=\"read_List.php?V=").append(h[0]).append("\">").append(h[1])
					.append("</a></td><td>").append(h[2]).append("</td></tr>");
		}
		return b.append("</table></td></tr></table></body></html>").toString();
	}

	private String ads() {
		StringBuilder b = new StringBuilder("<html><body>");
		for (String[] a : rows("A")) {
			b.append("<array><string>").append(a[1]).append("</string><string>ad</string><string>http://ads.example/images/")
					.append(a[2]).append("</string></array>");
		}
		return b.append("</body></html>").toString();
	}

	/**
	 * A footnote's id: book_chapter_verse_half_number, the half 0 for a whole verse, 1 or 2.
	 */
	private static String footnoteId(String[] f) {
		String v = f[3];
		String half = v.endsWith("a") ? "1" : v.endsWith("b") ? "2" : "0";
		return f[1] + "_" + f[2] + "_" + v.replaceAll("\\D", "") + "_" + half + "_" + f[4];
	}

	private String[] footnote(String id) {
		for (String[] f : rows("F")) {
			if (footnoteId(f).equals(id)) {
				return f;
			}
		}
		return null;
	}

	private String[] book(int id) {
		return rows("B", String.valueOf(id)).get(0);
	}

	/**
	 * The rows of a kind whose first fields are the given keys.
	 */
	private List<String[]> rows(String kind, String... keys) {
		List<String[]> rs = new ArrayList<String[]>();
		for (String[] r : rows) {
			boolean match = r[0].equals(kind);
			for (int i = 0; match && i < keys.length; i++) {
				match = r[i + 1].equals(keys[i]);
			}
			if (match) {
				rs.add(r);
			}
		}
		return rs;
	}

	/**
	 * Full-width digits, which the app does not take for footnote numbers.
	 */
	private static String wide(int n) {
		StringBuilder b = new StringBuilder();
		for (char c : String.valueOf(n).toCharArray()) {
			b.append((char) (c - '0' + '０'));
		}
		return b.toString();
	}

	private static Map<String, String> query(String raw, Charset cs) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String p : raw.split("&")) {
				int i = p.indexOf('=');
				try {
					// A part with no '=' gets the key "" and its whole text as the value, because
					// indexOf gives -1, which is clamped to 0 for the key and becomes 0 for the
					// value.
					q.put(p.substring(0, Math.max(i, 0)), URLDecoder.decode(p.substring(i + 1), cs.name()));
				} catch (IOException e) {
					throw new IllegalArgumentException(e);
				}
			}
		}
		return q;
	}

	private static byte[] png(int w, int h, Color c) throws IOException {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				im.setRGB(x, y, c.getRGB());
			}
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		ImageIO.write(im, "png", os);
		return os.toByteArray();
	}
}
