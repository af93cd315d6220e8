/*
 * Parses outline entries out of HTML pages with jsoup. list reads an outline index page and takes
 * each id from the link's query value. groupedOutlines walks a chapter document and attaches each
 * run of outline rows to the verse row that follows it. Ids use the form book_chapter_serial,
 * which bookId and chapterId split apart again.
 */
package tw.org.miroria.onlinebible;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Outline {
  private static final String url = "outline_List.php?Bx=";

  String id;
  String ordinal;
  String content;
  int level;

  int bookId() { return bookId(id); }
  /**
   * The id is split on underscores; for "3_12_5" bookId gives 3 and chapterId gives 12.
   */
  static int bookId(String id) { return Integer.parseInt(idTokens(id)[0]); }
  int chapterId() { return chapterId(id); }
  static int chapterId(String id) { return Integer.parseInt(idTokens(id)[1]); }
  private static String[] idTokens(String id) { return id.split("_"); }
  @Override
  public String toString() { return ToStringBuilder.reflectionToString(this); }

  static String url(String locale, int bookId) {
    return new StringBuilder(Utils.url(locale, url))
        .append(bookId)
        .toString();
  }

  private static String id(int bookId, int chId, String serial) {
    return new StringBuilder(String.valueOf(bookId))
        .append("_")
        .append(chId)
        .append("_")
        .append(serial)
        .toString();
  }

  static List<Outline> list(String page) {
    List<Outline> rs = new ArrayList<Outline>();
    Elements trs = Jsoup.parse(page).select("table table[width=650] tr");
    for (Element tr : trs) {
      Outline o = of(tr);
      o.id = id(tr.getElementsByTag("a").attr("href"));
      rs.add(o);
    }
    return rs;
  }

  static Map<String, List<Outline>> groupedOutlines(int bookId, int chId, Document d) {
    Set<String> verseNos = new HashSet<String>();
    Map<String, List<Outline>> rs = new LinkedHashMap<String, List<Outline>>();
    List<Outline> outlines = new ArrayList<Outline>();
    // Rows with a height attribute are outline rows; other rows are treated as verse rows.
    Elements trs = d.select("center > table:eq(5) tr[height]");
    for (Element tr : trs) {
      Outline o = of(tr);
      // The anchor name's first character is dropped to form the serial part of the id.
      o.id = id(bookId, chId, tr.getElementsByTag("a").attr("name").substring(1));
      outlines.add(o);
      Element prev = tr.previousElementSibling();
      // A verse row just before an outline row is recorded, so a later row with the same verse
      // number shows the verse was split by outlines.
      if (prev != null && !prev.hasAttr("height"))
        verseNos.add(Verse.no(prev.select("a[name]").last()));
      Element next = tr.nextElementSibling();
      if (!next.hasAttr("height")) {
        String no = Verse.no(next);
        // a verse broken by outlines is keyed by its two halves
        if (verseNos.contains(no)) {
          rs.put(Verse.firstHalf(no), rs.remove(no));
          no = Verse.secondHalf(no);
        }
        // A copy is stored because outlines is cleared to collect the next run.
        rs.put(no, new ArrayList<Outline>(outlines));
        outlines.clear();
      }
    }
    return rs;
  }

  private static Outline of(Element tr) {
    Outline o = new Outline();
    Elements tds = tr.children();
    // The ordinal is the next-to-last cell; level is the last cell's index minus 1, so a last cell
    // at index 3 gives level 2.
    o.ordinal = tds.get(tds.size() - 2).text();
    Element td = tds.last();
    // ASCII spaces are replaced with ideographic spaces (U+3000).
    o.content = td.text().replace(" ", "\u3000");
    o.level = td.elementSiblingIndex() - 1;
    return o;
  }

  private static String id(String url) {
    // Returns the text after the last '=', so "outline_List.php?Bx=7" gives "7"; with no '=' the
    // whole string is returned.
    return url.substring(url.lastIndexOf("=") + 1);
  }
}
