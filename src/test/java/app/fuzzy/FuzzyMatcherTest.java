package app.fuzzy;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;

public class FuzzyMatcherTest {
    @Test
    public void highlightMarksTheFirstCharacterOfAMatchAndTheRestApart() {
        assertEquals(Arrays.asList(0, 2, 1), FuzzyMatcher.highlightMatches("ab", "xab"));
    }
}
