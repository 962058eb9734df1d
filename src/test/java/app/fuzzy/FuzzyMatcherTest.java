package app.fuzzy;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;

public class FuzzyMatcherTest {
    @Test
    public void highlightMarksTheFirstCharacterOfAMatchAndTheRestApart() {
        assertEquals(Arrays.asList(0, 2, 1), FuzzyMatcher.highlightMatches("ab", "xab"));
    }

    @Test
    public void aLetterFoundAgainAfterEarlierMatchesIsMarkedWhereItIsNotYetMarked() {
        // "c", then "a", then "c" again: the second "c" is the one at index 3, not the first again.
        assertEquals(Arrays.asList(0, 0, 2, 2, 0, 2), FuzzyMatcher.highlightMatches("cac", "abccba"));
    }
}
