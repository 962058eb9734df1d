/*
 * Base of all span tags: stores the raw tag text and the offset where it opened. Subclasses say
 * which tag name they answer to in matchesTag and, given the closing offset, attach their span in
 * apply; isBlock and getLevel default to false and 0.
 */
package text.markup;

import android.content.Context;
import android.text.Spannable;

/**
 * Base class for span tags.
 */
public abstract class SpanTag {
    public final int start;
    public final String tag;

    public SpanTag(String tag, int start) {
        this.tag = tag;
        this.start = start;
    }

    public boolean isBlock() {
        return false;
    }

    public int getLevel() {
        return 0;
    }

    public String getTag() {
        return tag;
    }

    public int getStart() {
        return start;
    }

    public abstract boolean matchesTag(String tag);

    public abstract void apply(Context ctx, Spannable spans, int end);
}
