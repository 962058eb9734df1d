/*
 * Marks a bold range: matchesTag accepts "b" in any case, and apply covers the tag's recorded
 * start up to the given end with a bold StyleSpan.
 */
package text.markup;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.StyleSpan;

public class BoldTag extends SpanTag {
    public BoldTag(String tag, int start) {
        super(tag, start);
    }

    @Override
    public boolean matchesTag(String tag) {
        return "b".equalsIgnoreCase(tag);
    }

    @Override
    public void apply(Context ctx, Spannable spans, int end) {
        spans.setSpan(new StyleSpan(Typeface.BOLD), getStart(), end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    }
}
