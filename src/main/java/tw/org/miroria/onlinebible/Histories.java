/*
 * Keeps a most-recent-first list of at most 30 History entries, with a JSON round trip.
 */
package tw.org.miroria.onlinebible;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Histories {
	final static int CAPACITY = 30;

	List<History> list = new ArrayList<History>(CAPACITY);

	void add(History h) {
		int idx = list.indexOf(h);
		// An equal entry (same book, chapter and footnote) is moved to the front. A new entry with
		// no scroll position, -1, keeps the old one's.
		if (idx != -1) {
			History oldH = list.remove(idx);
			if (h.scrollY == -1) {
				h.scrollY = oldH.scrollY;
			}
		}
		list.add(0, h);
		int size = list.size();
		// Only one entry is added per call, so dropping the last entry restores the capacity.
		if (size > CAPACITY) {
			list.remove(size - 1);
		}
	}

	List<History> toList() {
		return new ArrayList<History>(list);
	}

	JSONArray toJSONArray() throws JSONException {
		JSONArray jsonArray = new JSONArray();
		for (History h : list) {
			jsonArray.put(h.toJSON());
		}
		return jsonArray;
	}

	static Histories fromJSONArray(JSONArray jsonArray) throws JSONException {
		Histories hs = new Histories();
		for (int i = 0; i < jsonArray.length(); ++i) {
			// Keeps the stored order.
			hs.list.add(History.fromJSON(jsonArray.getJSONObject(i)));
		}
		return hs;
	}
}
