package app.fuzzy;

import java.util.List;

/**
 * Represents a matched item with an assigned score for quality of match, and optional
 * intermediate data relevant for highlighting the original text in a view.
 */
public class ScoredItem<ItemType, ExtraType> implements Comparable<ScoredItem> {
    public final ItemType item;
    public final ExtraType extra;
    public final int score;

    public List<Integer> highlights;

    public ScoredItem(int score, ItemType item, ExtraType extra) {
        this.score = score;
        this.item = item;
        this.extra = extra;
    }

    @Override
    public int compareTo(ScoredItem other) {
        // Ascending by score, so sorting puts the best, lowest match first. Item and extra play no
        // part in ordering.
        return score > other.score ? 1 : (score < other.score ? -1 : 0);
    }

    /**
     * The copy shares item and extra and leaves highlights unset.
     */
    public ScoredItem<ItemType, ExtraType> copy() {
        return new ScoredItem<ItemType, ExtraType>(score, item, extra);
    }
}
