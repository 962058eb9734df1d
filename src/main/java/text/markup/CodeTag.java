/*
 * Marks a range as code: matchesTag accepts "code" in any case, and apply covers start to end with
 * a monospace TypefaceSpan.
 */
package text.markup;

import android.content.Context;
import android.text.Spannable;
import android.text.style.TypefaceSpan;

public class CodeTag extends SpanTag {

    public CodeTag(String tag, int start) {
        super(tag, start);
    }

    @Override
    public boolean matchesTag(String tag) {
        return "code".equalsIgnoreCase(tag);
    }

    @Override
    public void apply(Context ctx, Spannable spans, int end) {
        spans.setSpan(new TypefaceSpan("monospace"), getStart(), end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    }
}
