/*
 * Underlines a range: matchesTag accepts "u" in any case, and apply covers start to end with an
 * UnderlineSpan.
 */
package text.markup;

import android.content.Context;
import android.text.Spannable;
import android.text.style.UnderlineSpan;

public class UnderlineTag extends SpanTag {

    public UnderlineTag(String tag, int start) {
        super(tag, start);
    }

    @Override
    public boolean matchesTag(String tag) {
        return "u".equalsIgnoreCase(tag);
    }

    @Override
    public void apply(Context ctx, Spannable spans, int end) {
        spans.setSpan(new UnderlineSpan(), getStart(), end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    }
}
