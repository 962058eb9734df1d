/*
 * Colors a range from the "fg" and "bg" attributes: matchesTag accepts "color" in any case, and
 * apply adds a foreground span, a background span, both or neither over start to end.
 */
package text.markup;

import android.content.Context;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import app.textspan.ColorParser;

public class ColorTag extends AttributeTag {
    public ColorTag(String tag, int start) {
        super(tag, start);
    }

    @Override
    public boolean matchesTag(String tag) {
        return "color".equalsIgnoreCase(tag);
    }

    @Override
    public void apply(Context ctx, Spannable spans, int end) {
        // Each attribute is optional and checked on its own, so a tag with only bg=... sets just
        // the background.
        String colorFg = getAttribute("fg");
        if (colorFg != null) {
            spans.setSpan(new ForegroundColorSpan(ColorParser.parseColor(ctx, colorFg)), getStart(), end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        String colorBg = getAttribute("bg");
        if (colorBg != null) {
            spans.setSpan(new BackgroundColorSpan(ColorParser.parseColor(ctx, colorBg)), getStart(), end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
    }
}
