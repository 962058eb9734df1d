/*
 * A clickable span whose drawing uses either the paint's link color or an explicit color, with
 * underlining on or off. The three setters keep useDefaultColor, color and underline consistent,
 * and applyAttributes picks one of them from a tag's "color" and "underline" attributes.
 */
package text.markup;

import android.content.Context;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;

import app.textspan.ColorParser;

/**
 * {@link ClickableSpan} with style options.
 */
public abstract class ClickableStyleSpan extends ClickableSpan {
    /**
     * While true, updateDrawState ignores color and uses the paint's linkColor.
     */
    public boolean useDefaultColor = true;
    public int color = Color.TRANSPARENT;
    public boolean underline = true;

    public final void setColorAndUnderline(int color, boolean underline) {
        this.useDefaultColor = false;
        this.color = color;
        this.underline = underline;
    }

    public final void setColor(int color) {
        this.useDefaultColor = false;
        this.color = color;
        this.underline = true;
    }

    /**
     * Setting only the underline also drops any explicit color back to the link color.
     */
    public final void setUnderline(boolean underline) {
        this.useDefaultColor = true;
        this.color = Color.TRANSPARENT;
        this.underline = underline;
    }

    /**
     * Retrieve and apply the "color" and "underline" attributes from the tag.
     */
    public void applyAttributes(Context ctx, AttributeTag tag) {
        String colorAttr = tag.getAttribute("color");
        String underlineAttr = tag.getAttribute("underline");

        if (colorAttr != null && underlineAttr != null) {
            // Any value other than "false" in any case turns underlining on, so "no" or "0" still
            // underline.
            boolean underline = !"false".equalsIgnoreCase(underlineAttr);

            setColorAndUnderline(ColorParser.parseColor(ctx, colorAttr), underline);
        } else if (colorAttr != null) {
            // A color without an underline attribute forces underlining on through setColor.
            int color = ColorParser.parseColor(ctx, colorAttr);

            setColor(color);
        } else if (underlineAttr != null) {
            boolean underline = !"false".equalsIgnoreCase(underlineAttr);

            setUnderline(underline);
        }
    }

    @Override
    public void updateDrawState(TextPaint drawState) {
        int color = this.useDefaultColor ? drawState.linkColor : this.color;

        drawState.setColor(color);
        drawState.setUnderlineText(this.underline);
    }
}
