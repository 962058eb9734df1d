/*
 * Lowers a range as subscript: matchesTag accepts "sub" in any case, and apply covers start to end
 * with a SubscriptSpan.
 */
package text.markup;

import android.content.Context;
import android.text.Spannable;
import android.text.style.SubscriptSpan;

public class SubscriptTag extends SpanTag {

    public SubscriptTag(String tag, int start) {
        super(tag, start);
    }

    @Override
    public boolean matchesTag(String tag) {
        return "sub".equalsIgnoreCase(tag);
    }

    @Override
    public void apply(Context ctx, Spannable spans, int end) {
        spans.setSpan(new SubscriptSpan(), getStart(), end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    }
}
