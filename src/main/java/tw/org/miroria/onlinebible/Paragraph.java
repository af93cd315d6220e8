/*
 * Identifies a verse or half verse by book, chapter, verse number and half. Equality and hashing
 * cover all four fields, so duplicates collapse in sets. half is 0 for a whole verse and 1 or 2
 * for its first or second half.
 */
package tw.org.miroria.onlinebible;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class Paragraph {
	int bookId;
	int chapterId;
	int verse;
	int half;

	Paragraph() {}

	/**
	 * Verse parses the number; half stays 0 unless Verse marks the string as a first or second
	 * half.
	 */
	Paragraph(int bookId, int chapterId, String verseNo) {
		this.bookId = bookId;
		this.chapterId = chapterId;
		this.verse = Verse.numeral(verseNo);
		if(Verse.isFirstHalf(verseNo)) {
			this.half = 1;
		} else if(Verse.isSecondHalf(verseNo)) {
			this.half = 2;
		}
	}

	/**
	 * Each line must be "book,chapter,verse,half" in integers, and only the last field is trimmed,
	 * so "1,2,3,0 " parses. Fewer fields throw ArrayIndexOutOfBoundsException, and non-numbers
	 * throw NumberFormatException.
	 */
	static Set<Paragraph> of(List<String> lines) {
		Set<Paragraph> rs = new HashSet<Paragraph>();
		for(String s: lines) {
			String[] toks = s.split(",");
			Paragraph p = new Paragraph();
			p.bookId = Integer.parseInt(toks[0]);
			p.chapterId = Integer.parseInt(toks[1]);
			p.verse = Integer.parseInt(toks[2]);
			p.half = Integer.parseInt(toks[3].trim());
			rs.add(p);
		}
		return rs;
	}

	@Override
	public boolean equals(final Object obj) {
		boolean equal = false;
		if (obj != null) {
			if (obj == this) {
				equal = true;
			} else if (obj.getClass() == getClass()) {
				Paragraph rhs = (Paragraph)obj;
				equal = new EqualsBuilder()
					.append(this.bookId, rhs.bookId)
					.append(this.chapterId, rhs.chapterId)
					.append(this.verse, rhs.verse)
					.append(this.half, rhs.half)
					.isEquals();
			}
		}
		return equal;
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 37)
			.append(bookId)
			.append(chapterId)
			.append(verse)
			.append(half)
			.toHashCode();
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
}
