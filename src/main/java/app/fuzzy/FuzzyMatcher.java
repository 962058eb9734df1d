/*
 * Scores how well typed text fuzzily matches strings, keeps the lowest-scoring candidates and
 * builds per-character highlight masks. topMatches normalizes the query, asks a FuzzyMatchSource
 * for scored candidates per item, keeps a sorted list of the best, then asks the source for each
 * survivor's highlights. scoreMultiChar and highlightMatches walk the input the same way: try the
 * rest of the input, then its first two characters, then one, removing matched characters from the
 * target so none matches twice.
 */
package app.fuzzy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.mivevex.shared.search.ScoreConstants;

/**
 * Fuzzy matching machinery for user-entered text
 */
public final class FuzzyMatcher {
    /*
     * Highlighting code: given a user entry and an actual match, generate an array of integers
     * used to identify characters to highlight in a UI view.
     */
    public static List<Integer> highlightMatches(String input, String smallTarget) {
        // One slot per target character: 0 unmatched, 2 where a searched match begins, 1 for the
        // rest of a run or an in-place run.
        List<Integer> mask = new ArrayList<>(smallTarget.length());
        for (int i = 0, numZeros = smallTarget.length(); i < numZeros; i += 1) {
            mask.add(0x0);
        }

        int offsetInput = 0, offsetChunk = 0;
        int secondMatchMark = 1, firstMatchMark = 2;
        String target = smallTarget;

        // Each pass consumes chunkLen input characters. Example: input "ab", target "xab": "ab" is
        // not at offset 0, indexOf finds it at 1, so the mask becomes [0, 2, 1] and the input is
        // used up.
        while (true) {
            String chunk = input.substring(offsetInput);

            if (chunk.isEmpty()) {
                break;
            }

            int chunkLen;
            while (true) {
                chunkLen = chunk.length();
                int ref = offsetChunk + chunkLen;

                if (ref <= target.length() && target.substring(offsetChunk, ref).equals(chunk)) {
                    // Mark the matched characters and blank them out of the target.
                    String masked = target.substring(0, offsetChunk);
                    for (; offsetChunk < ref; offsetChunk += 1) {
                        mask.set(offsetChunk, secondMatchMark);
                        masked = masked + "\0";
                    }
                    // Matched characters become \0 so later chunks cannot match them again, while
                    // indexes stay aligned with the mask.
                    target = masked + target.substring(ref);
                    offsetChunk = ref;
                    break;
                }

                int match = target.indexOf(chunk, offsetChunk);

                if (match == -1) {
                    match = target.indexOf(chunk);
                }

                if (match != -1) {
                    String masked = target.substring(0, match) + "\0";
                    mask.set(match, firstMatchMark);
                    offsetChunk = match + 1;

                    int end = match + chunkLen;
                    for (int offsetMask = offsetChunk; offsetMask < end; offsetMask += 1) {
                        mask.set(offsetMask, secondMatchMark);
                        masked = masked + "\0";
                    }
                    target = masked + target.substring(end);

                    break;

                } else if (chunkLen > 2) {
                    chunk = input.substring(offsetInput, offsetInput + 2);

                } else if (chunkLen == 2) {
                    chunk = input.substring(offsetInput, offsetInput + 1);

                } else {
                    break;
                }
            }

            offsetInput += chunkLen;
        }

        return mask;
    }

    /**
     * Returns 0 when letter is first or follows a non-letter-or-digit character, else -1; "the
     * cat" with 'c' gives 0, "tcat" gives -1. target must be non-empty since charAt(0) is read
     * first.
     */
    public static int indexOfWordStart(String target, char letter) {
        if (target.charAt(0) == letter) {
            return 0;
        } else {
            char[] array = target.toCharArray();
            boolean nonWordChar = false;

            for (char item : array) {
                if ((nonWordChar) && (item == letter))
                    return 0;
                else
                    nonWordChar = !Character.isLetterOrDigit(item);
            }

            return -1;
        }
    }

    public static <ItemType, ExtraType> List<ScoredItem<ItemType, ExtraType>> topMatches(
            String input,
            Iterable<ItemType> items,
            int quantity,
            FuzzyMatchSource<ItemType, ExtraType> cpu
    ) {
        if (quantity <= 0) { quantity = 10; }

        String target = cpu.normalizeQuery(input);
        List<ScoredItem<ItemType, ExtraType>> topScores = new ArrayList<ScoredItem<ItemType, ExtraType>>(quantity);
        ScoredItem<ItemType, ExtraType> watermark;
        Iterable<ScoredItem<ItemType, ExtraType>> candidates;

        for (ItemType item: items) {
            candidates = cpu.getCandidates(target, item);

            for (ScoredItem<ItemType, ExtraType> candidate: candidates) {
                watermark = topScores.isEmpty() ? null :
                        topScores.get(topScores.size() - 1);

                // topScores stays sorted ascending, so its last entry is the worst kept; a
                // candidate enters while there is room or when strictly lower. With quantity 2 and
                // [3, 5], a 4 replaces 5, and a later 4 is dropped.
                if (topScores.isEmpty() ||
                    topScores.size() < quantity ||
                    (watermark != null) && candidate.score < watermark.score) {
                    ScoredItem<ItemType, ExtraType> existing = candidate.copy();

                    if (topScores.size() < quantity) {
                        topScores.add(existing);
                    } else {
                        topScores.set(topScores.size() - 1, existing);
                    }

                    Collections.sort(topScores);
                }
            }
        }

        // Highlights use the input normalized the target way, not the query form used for scoring.
        target = cpu.normalizeTarget(input);

        int numResults = topScores.size(), j = 0;

        while (j < numResults) {
            ++j;
            ScoredItem<ItemType, ExtraType> point = topScores.get(j - 1);
            point.highlights = cpu.computeHighlights(target, point.item, point.extra);
        }

        return topScores;
    }

    /*
     * Scores how well input matches term; lower scores are better matches. Returns null when there
     * is no match or when a non-zero ceiling is reached.
     */
    public static Integer score(String input, String term, int ceiling) {
        if (input.length() == 1) {
            return scoreSingleChar(input, term);
        } else {
            return scoreMultiChar(input, term, ceiling);
        }
    }

    public static Integer scoreSingleChar(String input, String term) {
        int start = indexOfWordStart(term, input.charAt(0));

        // Word-start hits cost CHAR_INITIAL, inner hits CHAR_INNER plus CHAR_OFFSET per position,
        // both plus CHAR_MISSING per other term character; "b" in "abc" gives CHAR_INNER +
        // CHAR_OFFSET + 2 * CHAR_MISSING.
        if (start != -1) {
            return (ScoreConstants.CHAR_INITIAL + start * ScoreConstants.CHAR_OFFSET)
                    + (term.length() - 1) * ScoreConstants.CHAR_MISSING;
        } else {
            int match = term.indexOf(input);

            if (match != -1) {
                return (ScoreConstants.CHAR_INNER + match * ScoreConstants.CHAR_OFFSET)
                        + (term.length() - 1) * ScoreConstants.CHAR_MISSING;
            } else {
                return null;
            }
        }
    }

    public static Integer scoreMultiChar(String input, String term, int ceiling) {
        int score = 0;
        int inputOffset = 0;
        int location = 0;
        boolean hasMatched = false;

        while (true) {
            String chunk = input.substring(inputOffset);

            if (chunk.isEmpty()) {
                break;
            } else {
                int chunkLen;
                while (true) {
                    chunkLen = chunk.length();
                    int ref = location + chunkLen;

                    // An in-place match keeps location, because removing the chunk shifts the
                    // following term characters onto it.
                    if (ref <= term.length() && term.substring(location, ref).equals(chunk)) {
                        score += (chunkLen * ScoreConstants.TEXT_MATCH);
                        term = term.substring(0, location) + term.substring(ref);

                    } else {
                        int match = term.indexOf(chunk, location);

                        if (match == -1) {
                            match = term.indexOf(chunk);
                        }

                        // Unmatched chunks shrink to two characters, then one; a lone character
                        // found nowhere costs TEXT_BAD, is consumed, and leaves hasMatched
                        // unchanged.
                        if (match == -1) {
                            if (chunkLen > 2) {
                                chunk = input.substring(inputOffset, inputOffset + 2);
                                continue;
                            } else if (chunkLen == 2) {
                                chunk = input.substring(inputOffset, inputOffset + 1);
                                continue;
                            }
                            score += ScoreConstants.TEXT_BAD;
                            break;
                        }

                        // Only the first located chunk scores like an in-place match; later ones
                        // pay TEXT_MOVED for their first character. Example: "ac" against "abc":
                        // "a" matches in place, "c" is found at 1, leftover "b" adds TEXT_MISSING,
                        // totalling TEXT_MATCH + TEXT_MOVED + TEXT_MISSING.
                        if (!hasMatched) {
                            score += (chunkLen * ScoreConstants.TEXT_MATCH);
                        } else {
                            score += (ScoreConstants.TEXT_MOVED
                                    + (chunkLen - 1) * ScoreConstants.TEXT_MATCH);
                        }
                        location = match;
                        term = term.substring(0, match) + term.substring(match + chunkLen);
                    }

                    hasMatched = true;
                    break;
                }

                // Checked after each chunk so a non-zero ceiling abandons poor matches early;
                // ceiling 0 disables it.
                if ((ceiling != 0) && (score >= ceiling)) {
                    return null;
                }

                inputOffset += chunkLen;
            }
        }

        // Each unconsumed term character adds TEXT_MISSING; an empty input scores only this.
        return (score + term.length() * ScoreConstants.TEXT_MISSING);
    }
}
