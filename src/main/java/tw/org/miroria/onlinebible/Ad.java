/*
 * Holds one advertisement's link and image source, parsed from XML where each array element is one
 * ad.
 */
package tw.org.miroria.onlinebible;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

class Ad {

	static final String URL = "http://ads.example/admin/androidad_out.php";

	static final long DURATION = 7000L;

	String link;
	String imgSrc;

	static List<Ad> list(String xml) {
		List<Ad> ads = new ArrayList<Ad>();

		Elements arrays = Jsoup.parse(xml).select("array");

		for (Element a : arrays) {
			Ad ad = new Ad();
			// The first child gives the link and the third gives the image, so the second is
			// skipped; an array with fewer than three children makes child throw.
			ad.link = a.child(0).text();
			ad.imgSrc = a.child(2).text();
			ads.add(ad);
		}

		return ads;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

}
