package com.mivevex.shared.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Searches a set of data objects for approximate matches against a query. A {@link Fuzzer}
 * decides how the data objects turn into searchable tokens.
 */
public final class FuzzyMatch {
  private FuzzyMatch() {}

  /**
   * @param searchText what to search for
   * @param items objects to search
   * @param limit maximum number of matches to return
   * @param fuzzer decides how your data objects turn into searchable tokens
   */
  public static <ItemType, ExtraType> List<Match<ItemType, ExtraType>>
      match(
          String searchText,
          Iterable<ItemType> items,
          int limit,
          Fuzzer<ItemType, ExtraType> fuzzer) {
    // A zero or negative limit falls back to ten matches.
    if (limit <= 0) {
      limit = 10;
    }
    String canonicalSearchText = fuzzer.canonicalForSearch(searchText);
    List<Match<ItemType, ExtraType>> matches = new ArrayList<>(limit);

    for (ItemType item : items) {
      // The fuzzer receives the canonical search text, not the raw query.
      for (Match<ItemType, ExtraType> sc : fuzzer.makeScores(canonicalSearchText, item)) {
        Match last = matches.isEmpty() ? null : matches.get(matches.size() - 1);
        // The list stays sorted by ascending score, so the last entry is the worst one kept. A new
        // match replaces it only if strictly lower, so on a tie the earlier item stays.
        if (matches.isEmpty()
            || matches.size() < limit
            || (last != null && sc.score < last.score)) {
          // A copy is stored, so only these kept Match objects get their details set below.
          Match<ItemType, ExtraType> m = sc.copy();
          if (matches.size() < limit) {
            matches.add(m);
          } else {
            matches.set(matches.size() - 1, m);
          }
          // Re-sorting after every insert or replace keeps the worst kept score at the end for the
          // next comparison.
          Collections.sort(matches);
        }
      }
    }
    // Details use their own canonical form. They are computed only for the matches that survived
    // selection.
    String detailsText = fuzzer.canonicalForDetails(searchText);
    for (Match<ItemType, ExtraType> m : matches) {
      m.details = fuzzer.makeDetails(detailsText, m.item, m.extra);
    }

    return matches;
  }

  /**
   * Scores how well the query matches a word; lower scores are better matches.
   * @param query an individual token generated from the canonical search query
   * @param word the data to search
   * @param cutoff when to stop computing the score, 0 means no cutoff
   * @return null if there is no match or the score reached the cutoff, otherwise the score
   */
  public static Integer scoreText(String query, String word, int cutoff) {
    // A one-character query is scored by where it occurs. Longer queries go through the fuzzy
    // scorer.
    if (query.length() == 1) {
      return scoreTextChar(query, word, cutoff);
    } else {
      return scoreTextFuzzy(query, word, cutoff);
    }
  }

  private static int regeExpIndex(String word, String rexp) {
    Pattern pattern = Pattern.compile(rexp);
    Matcher matcher = pattern.matcher(word);
    if (matcher.find()) {
      return matcher.start();
    } else {
      return -1;
    }
  }

  /**
   * A hit at a word boundary scores better than one inside a word, and longer words add a penalty.
   * Example: an inner hit at index 2 of a 6-letter word gives 2*10 - 100 + 5*20 = 0.
   */
  private static Integer scoreTextChar(String query, String word, int cutoff) {
    int initialPos;
    String rexp = "\\b" + Pattern.quote(query);
    Integer result;
    initialPos = regeExpIndex(word, rexp);
    if (initialPos != -1) {
      result =
          initialPos * ScoreConstants.CHAR_OFFSET
              + ScoreConstants.CHAR_INITIAL
              + (word.length() - 1) * ScoreConstants.CHAR_MISSING;
    } else {
      int innerPos;
      innerPos = word.indexOf(query);
      if (innerPos != -1) {
        result =
            innerPos * ScoreConstants.CHAR_OFFSET
                + ScoreConstants.CHAR_INNER
                + (word.length() - 1) * ScoreConstants.CHAR_MISSING;
      } else {
        result = null;
      }
    }
    return result;
  }

  /**
   * Consumes the query greedily. It tries the rest of the query at the expected spot, then
   * anywhere, then shrinks to two characters and then one. Matched characters are cut from the
   * word, and the leftover length is charged at the end. Example: "ab" in "abc" gives -800, plus
   * 25 for the "c", for -775.
   */
  private static Integer scoreTextFuzzy(String query, String word, int cutoff) {
    int score = 0;
    int expected = 0;
    int ti = 0;
    boolean anyMatches = false;
    while (true) {
      String ch = query.substring(ti);
      if (ch.isEmpty()) {
        break;
      }
      int len;
      while (true) {
        len = ch.length();
        if (expected + len <= word.length()
            && word.substring(expected, expected + len).equals(ch)) {
          score += len * ScoreConstants.TEXT_MATCH;
          word = word.substring(0, expected) + word.substring(expected + len);
          anyMatches = true;
          break;
        } else {
          // Searches from the expected position first. Only if that fails does it search from the
          // start of the word.
          int d = word.indexOf(ch, expected);
          if (d == -1) {
            d = word.indexOf(ch);
          }
          if (d != -1) {
            // The first match found is not charged as moved.
            if (!anyMatches) {
              score += len * ScoreConstants.TEXT_MATCH;
            } else {
              score += ScoreConstants.TEXT_MOVED;
              score += (len - 1) * ScoreConstants.TEXT_MATCH;
            }
            word = word.substring(0, d) + word.substring(d + len);
            expected = d;
            anyMatches = true;
            break;
          }
          if (len > 2) {
            ch = query.substring(ti, ti + 2);
            continue;
          }
          if (len == 2) {
            ch = query.substring(ti, ti + 1);
            continue;
          }
          // An unmatched single character is penalized and skipped. ti still advances by one.
          score += ScoreConstants.TEXT_BAD;
        }
        break;
      }
      // Match weights are negative, so only accumulated penalties can reach a positive cutoff. A
      // cutoff of 0 disables the check.
      if (cutoff != 0 && score >= cutoff) {
        return null;
      }
      ti += len;
    }
    // Each character of the word left unmatched costs TEXT_MISSING.
    score += word.length() * ScoreConstants.TEXT_MISSING;
    return score;
  }

  /**
   * Depending on your matching algorithm, you can include details about how you found your match.
   *
   * @param query the query, in its canonical form for details
   * @param word an object from the search set for which you want details
   * @return for each character of the word, one of the Match.DETAILS_* values
   */
  public static List<Integer> details(String query, String word) {
    // There is one entry per character of the word, so the list length always equals
    // word.length(). Every entry starts as missing.
    List<Integer> dets = new ArrayList<>(word.length());
    for (int x = 0, wordLength = word.length(); x < wordLength; x++) {
      dets.add(Match.DETAILS_MISSING);
    }
    int expected = 0;
    int ti = 0;
    String origWord = word;
    while (true) {
      String ch = query.substring(ti);
      if (ch.isEmpty()) {
        break;
      }
      int len;
      while (true) {
        len = ch.length();
        if (expected + len <= word.length()
            && word.substring(expected, expected + len).equals(ch)) {
          // Rebuilds the working word with the matched span replaced by '\0'.
          // Indexes therefore stay the same as in origWord.
          String cur = word;
          word = cur.substring(0, expected);
          for (int x = expected; x < expected + len; x++) {
            dets.set(x, Match.DETAILS_MATCH);
            word += '\0';
          }
          word += cur.substring(expected + len);
          expected += len;
          break;
        } else {
          int d = word.indexOf(ch, expected);
          if (d == -1) {
            d = word.indexOf(ch);
          }
          if (d != -1) {
            String cur = word;
            word = cur.substring(0, d) + '\0';
            // For a span found away from the expected spot, the first character is marked as moved
            // and the rest as matched. The search then resumes just after that first character.
            dets.set(d, Match.DETAILS_MOVED);
            for (int x = d + 1; x < d + len; x++) {
              dets.set(x, Match.DETAILS_MATCH);
              word += '\0';
            }
            word += cur.substring(d + len);
            expected = d + 1;
            break;
          }
          if (len > 2) {
            ch = query.substring(ti, ti + 2);
            continue;
          }
          if (len == 2) {
            ch = query.substring(ti, ti + 1);
            continue;
          }
        }
        break;
      }
      ti += len;
    }
    return dets;
  }
}
