/*
 * Turns a range into a clickable link: apply wraps the "url" attribute in a UrlSpan, lets its
 * color and underline attributes style it, and attaches it from start to end; a click opens the
 * URL with an ACTION_VIEW intent.
 */
package text.markup;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.text.Spannable;
import android.util.Log;
import android.view.View;

public class LinkTag extends AttributeTag {

    public LinkTag(String tag, int start) {
        super(tag, start);
    }

    @Override
    public boolean matchesTag(String tag) {
        return "link".equalsIgnoreCase(tag);
    }

    @Override
    public void apply(Context ctx, Spannable spans, int end) {
        // The url is null when the tag has no url attribute; it is passed on unchecked.
        String url = getAttribute("url");

        ClickableStyleSpan span = new UrlSpan(url);

        // Styling must be set before the span is attached so the first draw already uses it.
        span.applyAttributes(ctx, this);

        spans.setSpan(span, getStart(), end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    }

    public static class UrlSpan extends ClickableStyleSpan {
        public final String url;

        public UrlSpan(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            // Launchable URL intent.
            Uri uri = Uri.parse(url);

            Context context = widget.getContext();
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            // Passing the package name lets a browser reuse one window for links opened from this
            // app.
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());

            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.w("LinkSpan", "Actvity was not found for intent, " + intent.toString());
            }
        }
    }
}
