/*
 * Result of one fuzzy match: a final score, the item and fuzzer-specific extra data, plus details
 * that FuzzyMatch.match fills in only after it has chosen the final matches.
 */
package com.mivevex.shared.search;

import android.support.annotation.NonNull;

import java.util.List;

public class Match<ItemType, ExtraType> implements Comparable<Match> {
    public static final int DETAILS_MISSING = 0, DETAILS_MATCH = 1, DETAILS_MOVED = 2;

    public final int score;
    public final ItemType item;
    public final ExtraType extra;
    public List<Integer> details;

    public Match(int score, ItemType item, ExtraType extra) {
        this.score = score;
        this.item = item;
        this.extra = extra;
    }

    public Match<ItemType, ExtraType> copy() {
        return new Match<>(score, item, extra);
    }

    @Override
    public int compareTo(@NonNull Match m) {
        // Orders by ascending score, so after sorting the best (lowest) match comes first and the
        // worst comes last, which is the one match replaces.
        return score > m.score ? 1 : score < m.score ? -1 : 0;
    }
}
