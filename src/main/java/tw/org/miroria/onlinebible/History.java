/*
 * A place in the reading history: book, chapter, optional footnote id and scroll position.
 * Equality and hash use only book, chapter and footnote, so Histories.add can find an earlier
 * visit to the same place whatever its scroll position. It is stored as JSON and shown as a
 * chapter number or a footnote label.
 */
package tw.org.miroria.onlinebible;

import android.content.res.Resources;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class History {
	int bookId;
	int chId;
	String footnote = "";
	/**
	 * -1 means no scroll position is known, and Histories.add then takes the earlier entry's
	 * value.
	 */
	int scrollY = -1;

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof History)) {
			return false;
		}
		boolean rs;
		if (this == obj) {
			rs = true;
		} else {
			History rhs = (History) obj;
			rs = new EqualsBuilder().
					append(bookId, rhs.bookId).
					append(chId, rhs.chId).
					append(footnote, rhs.footnote).
					isEquals();
		}
		return rs;
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 37).
				append(bookId).
				append(chId).
				append(footnote).
				toHashCode();
	}

	JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("bookId", bookId);
		json.put("chId", chId);
		json.put("footnote", footnote);
		json.put("scrollY", scrollY);
		return json;
	}

	static History fromJSON(JSONObject json) throws JSONException {
		History h = new History();
		h.bookId = json.getInt("bookId");
		h.chId = json.getInt("chId");
		// A missing key gives an empty string, matching the field's default, while scrollY must be
		// present.
		h.footnote = json.optString("footnote");
		h.scrollY = json.getInt("scrollY");
		return h;
	}

	String displayId(Resources res) {
		// An empty footnote shows only the chapter. Otherwise the label has the form
		// chapter:verse#no.
		return StringUtils.isEmpty(footnote) ? String.valueOf(chId) : Footnote.displayId(res,
				footnote);
	}
}
