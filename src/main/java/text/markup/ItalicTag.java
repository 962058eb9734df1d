/*
 * Marks an italic range: matchesTag accepts "i" in any case, and apply covers the tag's recorded
 * start up to the given end with an italic StyleSpan.
 */
package text.markup;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.StyleSpan;

public class ItalicTag extends SpanTag {

    public ItalicTag(String tag, int start) {
        super(tag, start);
    }

    @Override
    public boolean matchesTag(String tag) {
        return "i".equalsIgnoreCase(tag);
    }

    @Override
    public void apply(Context ctx, Spannable spans, int end) {
        spans.setSpan(new StyleSpan(Typeface.ITALIC), getStart(), end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    }
}
