/*
 * Strikes through a range: matchesTag accepts "strike" in any case, and apply covers start to end
 * with a StrikethroughSpan.
 */
package text.markup;

import android.content.Context;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;

public class StrikeTag extends SpanTag {

    public StrikeTag(String tag, int start) {
        super(tag, start);
    }

    @Override
    public boolean matchesTag(String tag) {
        return "strike".equalsIgnoreCase(tag);
    }

    @Override
    public void apply(Context ctx, Spannable spans, int end) {
        spans.setSpan(new StrikethroughSpan(), getStart(), end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    }
}
