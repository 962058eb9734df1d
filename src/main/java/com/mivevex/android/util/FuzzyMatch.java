package com.mivevex.android.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fuzzy string matcher
 *
 */
public class FuzzyMatch {
	/**
	 * Returns up to max matches, sorted ascending so the lowest (best) score comes first. max <= 0
	 * falls back to 10.
	 */
	public static List<Match> match(String q, List items, int max, Fuzzer fu) {
		if (max <= 0)
			max = 10;

		// canonical2 is used for scoring. canonical1 is only computed later, for the kept entries.
		String c2 = fu.canonical2(q);

		List<Match> scores = new ArrayList<Match>(max);

		for (Object item : items) {
			List<Match> item_scores = fu.make_scores(c2, item);
			for (Match m : item_scores) {
				// The list is kept sorted, so the last entry is always the worst kept score.
				Match worst = scores.isEmpty() ? null : scores.get(scores.size()-1);

				// discard really bad scores
				// earlier items win on ties, so ties with the worst kept score are discarded
				if (!scores.isEmpty() && scores.size() >= max && (worst == null || m.score >= worst.score)) 
					continue;

				// A copy is stored, so the details assigned below go on this object and not on the
				// one the Fuzzer returned.
				Match cand = new Match(m.score, m.item, m.extra);

				// keep the list sorted, replacing the worst entry when full
				if (scores.size() < max) {
					scores.add(cand);
				} else {
					scores.set(scores.size()-1, cand);
				}
				Collections.sort(scores);
			}
		}

		String c1 = fu.canonical1(q);
		 
		for (Match m : scores) {
			m.details = fu.make_details(c1, m.item, m.extra);
		}
		return scores;
	}

    public interface Fuzzer {
        List<Integer> make_details(String q, Object item, Object extra);
        List<Match> make_scores(String q, Object item);
        String canonical1(String t);
        String canonical2(String t);
    }

    /**
     * details holds one MISSING, MATCH or MOVED marker per character of the item text.
     */
    public static class Match implements Comparable<Match> {
		public int score;
        public Object item;
        public Object extra;
        public List<Integer> details;

        public static final int MISSING = 0;
        public static final int MATCH = 1;
        public static final int MOVED = 2;

        public Match(int score, Object item, Object extra) {
			this.score = score;
			this.item = item;
			this.extra = extra;
		}

		@Override
		public int compareTo(Match m2) {
			return score > m2.score ? 1 : (score < m2.score ? -1 : 0);
		}

	}

    /**
     * Negative values reward matches, positive values penalize them, and lower totals rank better.
     */
    public class Score {
        public static final int MATCH = -400;
        public static final int MISSING = 25;
        public static final int MOVED = 100;
        public static final int BAD = 50;
    }

    /**
     * These match the literals in score_text_char: INITIAL, INNER, per-offset and per-character
     * costs.
     */
    public class Score1 {
        public static final int INITIAL = -500;
        public static final int INNER = -100;
        public static final int OFFSET = 10;
        public static final int MISSING = 20;
    }

	public static int regeExpIndex(String text, String regexpr) {
		Pattern pattern = Pattern.compile(regexpr);
		Matcher matcher = pattern.matcher(text);
		return matcher.find() ? matcher.start() : -1;
	}

	// returns initial score of 1-character query q as substring of text
	// favoring matches with all text words starting at an initial offset (earlier start are better)
	public static Integer score_text_char(String q, String text, int max_score) {
		Integer score = null;
		String rexp = "\\b" + Pattern.quote(q);
		int start_offset = regeExpIndex(text, rexp);
		if (start_offset != -1) {
            // For q "a" and text "abc" at offset 0: -500 + 0 + 2*20 = -460.
            score = -500 + start_offset*10 + (text.length()-1)*20;

		} else {
			// any initial offset, not favored
			int offset = text.indexOf(q);
			if (offset != -1) {
                // For q "a" and text "xab": no word-start hit, indexOf gives 1, so -100 + 10 + 40
                // = -50.
                score = -100 + offset*10 + (text.length()-1)*20;
			}
		}
		return score;
	}

	// returns a score for q in text (lower is better),
	// or null once the score reaches a nonzero max_score
	public static Integer score_text_fuzzy(String q, String text, int max_score) {
		// Matched characters are cut out of text, so they cannot match twice, and what is left
		// costs MISSING each.
		int score = 0;
		int i = 0;
		int d = 0;
		boolean any_matches = false;

		while (true) { // match 1 token+1char from both strings
			String c = q.substring(i);
			if (c.isEmpty())
				break;
			int l;

			// Tries the rest of the query first, then 2 characters, then 1. A single character
			// that is not found costs BAD.
			while (true) { // find any subset sharing one or more chars
				l = c.length();
				// check if exact substring match
				if (d+l <= text.length() && text.substring(d, d+l).equals(c)) {
                    score += l * Score.MATCH;
					text = text.substring(0, d) + text.substring(d+l);
					any_matches = true;

				} else {
					// find anywhere
					int found = text.indexOf(c, d);
					// find from the start
					if (found == -1)
						found = text.indexOf(c);
					if (found != -1) {
						if (!any_matches) {
                            score += l * Score.MATCH;
						} else {
                            // Only the first match is free of the MOVED cost. For q "ab" and text
                            // "ab": 2*-400 = -800, with nothing left over.
                            score += Score.MOVED + (l - 1) * Score.MATCH;
						}
						d = found;
						text = text.substring(0, d) + text.substring(d + l);
						any_matches = true;

					} else {
						// try again with one less char...
						if (l > 2) {
							c = q.substring(i, i + 2);
							continue;
						} else if (l == 2) {
							c = q.substring(i, i + 1);
							continue;
						} else {
                            score += Score.BAD;
						}
					}
				}
				break;
			}

			// A max_score of 0 disables the early exit.
			if (max_score != 0 && score >= max_score) {
				return null;
			}

			i += l;
		}

		score += text.length() * Score.MISSING;

		return score;
	}

	// returns a score for string q in text comprised of words
	public static Integer score_text(String q, String text, int max) {
		// One-character queries use the word-start scorer instead of the fuzzy walk.
		if (q.length() == 1)
			return score_text_char(q, text, max);
		return score_text_fuzzy(q, text, max);
	}

	/**
	 * Makes the same walk as score_text_fuzzy, but overwrites matched characters with "\0" instead
	 * of removing them, so the marker indices stay aligned with orig_t.
	 */
	public static List<Integer> details(String orig_q, String orig_t) {
		String t = orig_t;
		List<Integer> dets = new ArrayList(t.length());
		for (int x = 0, n = t.length(); x < n; x++)
			dets.add(Match.MISSING);

		int i = 0;
		int d = 0;

		while (true) { // match 1 token+1char from both strings
			String c = orig_q.substring(i);
			if (c.isEmpty())
				break;
			int l;

			while (true) { // find any subset sharing one or more chars
				l = c.length();
				// check if exact substring match
				if (d+l <= t.length() && t.substring(d, d+l).equals(c)) {
					for (int x = 0; x < l; x++) {
						dets.set(d + x, Match.MATCH);
						t = t.substring(0, d + x) + "\0" + t.substring(d + x + 1);
					}
					d += l;

				} else {
					// find anywhere
					int found = t.indexOf(c, d);
					// find from the start
					if (found == -1)
						found = t.indexOf(c);
					if (found != -1) {
						d = found;
						// A moved run marks its first character MOVED and the rest MATCH. The
						// cursor advances only one place.
						dets.set(d, Match.MOVED);
						t = t.substring(0, d) + "\0" + t.substring(d + 1);
						for (int x = 1; x < l; x++) {
							dets.set(d+x, Match.MATCH);
							t = t.substring(0, d+x) + "\0" + t.substring(d+x+1);
						}
						d += 1;

					} else {
						// try again with one less char...
						if (l > 2) {
							c = orig_q.substring(i, i + 2);
							continue;
						} else if (l == 2) {
							c = orig_q.substring(i, i + 1);
							continue;
						} else {
							break;
						}
					}
				}
				break;
			}
			i += l;
		}

		return dets;
	}

}
