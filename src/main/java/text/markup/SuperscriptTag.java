/*
 * Raises a range as superscript: matchesTag accepts "sup" in any case, and apply covers start to
 * end with a SuperscriptSpan.
 */
package text.markup;

import android.content.Context;
import android.text.Spannable;
import android.text.style.SuperscriptSpan;

public class SuperscriptTag extends SpanTag {

    public SuperscriptTag(String tag, int start) {
        super(tag, start);
    }

    @Override
    public boolean matchesTag(String tag) {
        return "sup".equalsIgnoreCase(tag);
    }

    @Override
    public void apply(Context ctx, Spannable spans, int end) {
        spans.setSpan(new SuperscriptSpan(), getStart(), end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    }
}
