// Stand-in for SRML, "String Resource Markup Language" (co.jasonwyatt.srml), which no registry here serves:
// reads a string resource, formats it with the arguments and turns the simple style tags {{b}}, {{i}}, {{u}},
// {{s}}, {{sup}} and {{sub}} (each closed by {{/tag}}) into spans. Other tags are dropped, their text kept.
package co.jasonwyatt.srml;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.UnderlineSpan;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SRML {

    private static final Pattern TAG = Pattern.compile("\\{\\{(/?)(\\w+)[^}]*\\}\\}");

    private SRML() {
    }

    public static CharSequence getString(Context context, int resId, Object... formatArgs) {
        String text = formatArgs.length == 0 ? context.getString(resId) : context.getString(resId, formatArgs);
        return markup(text);
    }

    static CharSequence markup(String text) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        Deque<Object[]> open = new ArrayDeque<>();
        Matcher m = TAG.matcher(text);
        int last = 0;
        while (m.find()) {
            out.append(text, last, m.start());
            last = m.end();
            String name = m.group(2);
            if (m.group(1).isEmpty()) {
                open.push(new Object[] { name, out.length() });
                continue;
            }
            for (Object[] tag : open) {
                if (tag[0].equals(name)) {
                    open.remove(tag);
                    Object span = spanFor(name);
                    if (span != null) out.setSpan(span, (Integer) tag[1], out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                }
            }
        }
        out.append(text, last, text.length());
        return out;
    }

    private static Object spanFor(String tag) {
        switch (tag) {
            case "b": return new StyleSpan(Typeface.BOLD);
            case "i": return new StyleSpan(Typeface.ITALIC);
            case "u": return new UnderlineSpan();
            case "s": return new StrikethroughSpan();
            case "sup": return new SuperscriptSpan();
            case "sub": return new SubscriptSpan();
            default: return null;
        }
    }
}
