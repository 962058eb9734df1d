/*
 * A clickable text span that passes clicks to an optional listener and draws its text in a fixed
 * color, optionally fake bold.
 */
package app.ui.base;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class TextLinkSpan extends ClickableSpan {

    public final int color;
    public final boolean bold;
    public final View.OnClickListener listener;

    public TextLinkSpan(int color, boolean bold, View.OnClickListener listener) {
        super();
        this.color = color;
        this.bold = bold;
        this.listener = listener;
    }

    @Override
    public void onClick(View widget) {
        if (listener != null) {
            listener.onClick(widget);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(color);
        ds.setFakeBoldText(bold);
        // Turns off the underline that ClickableSpan draws by default.
        ds.setUnderlineText(false);
    }
}
