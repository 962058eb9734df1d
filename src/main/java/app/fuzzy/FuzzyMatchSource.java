package app.fuzzy;

import java.util.List;

/**
 * Contains the implementation details for a usage of fuzzy matching. Provides lookup functions for
 * the discrete components of each item.
 */
public interface FuzzyMatchSource<ItemType, ExtraType>
{
    String normalizeTarget(String target);
    String normalizeQuery(String inputText);
    List<Integer> computeHighlights(String normalizedTarget, ItemType item, ExtraType extra);
    /**
     * Returns scored candidates for one item. In topMatches, lower scores rank first.
     */
    List<ScoredItem<ItemType, ExtraType>> getCandidates(String normalizedInput, ItemType item);
}
