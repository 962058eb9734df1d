/*
 * Draws text inside a pill: a filled rounded rectangle with an outline, with the text centred
 * horizontally. setText measures the text into textBounds, which draw and the intrinsic sizes both
 * use. applyDisplayMetrics turns padding, stroke width and text size into pixels. It should be
 * called before setText, because measuring uses the current text size. Null text draws nothing and
 * reports size 0.
 */
package app.search4;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

public class TextBadgeDrawable extends Drawable
{
    public final Paint fillPaint;
    public final Paint strokePaint;
    public final Paint textPaint;
    /**
     * Measured only in setText; it goes stale if the text size changes afterwards.
     */
    public final Rect textBounds;

    public String text;
    /**
     * Stays 0 until applyDisplayMetrics runs.
     */
    public int padding;

    public TextBadgeDrawable()
    {
        fillPaint = new Paint();
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textBounds = new Rect();

        strokePaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStyle(Paint.Style.FILL);

        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public String getText()
    {
        return text;
    }

    public void setFillColor(int color)
    {
        fillPaint.setColor(color);
    }

    public void setOutlineColor(int color)
    {
        strokePaint.setColor(color);
        // The outline colour is also the text colour.
        textPaint.setColor(color);
    }

    public void applyDisplayMetrics(DisplayMetrics metrics)
    {
        float dimension = metrics.density;
        float textSize = metrics.scaledDensity;

        // At density 2.0 this gives 8px padding and a 2px stroke; text size follows scaledDensity,
        // so 14 becomes 28px at a scale of 2.
        padding = (int)(4 * dimension);

        strokePaint.setStrokeWidth(1 * dimension);

        textPaint.setTextSize(14 * textSize);
    }

    @Override
    public void draw(Canvas canvas)
    {
        if (text == null) {
            return;
        }

        Rect bounds = getBounds();
        RectF outline = new RectF(bounds);

        // A radius of half the height gives round ends; bounds 40 tall give radius 20.
        float radius = outline.height() * 0.5f;

        canvas.drawRoundRect(outline, radius, radius, fillPaint);
        canvas.drawRoundRect(outline, radius, radius, strokePaint);

        // The baseline goes padding plus text height below the top. With top 0, padding 8 and text
        // 20 tall, it sits at 28, and descenders extend below it.
        int top = bounds.top + padding + textBounds.height();

        canvas.drawText(text, bounds.centerX(), top, textPaint);
    }

    public void setText(String text)
    {
        this.text = text;

        if (text != null) {
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
        }

        invalidateSelf();
    }

    @Override
    public int getIntrinsicHeight()
    {
        if (text == null) {
            return 0;
        }

        return textBounds.height() + padding * 2;
    }

    @Override
    public int getIntrinsicWidth()
    {
        if (text == null) {
            return 0;
        }

        // The width is at least the height, so short text gives a circle. Text 10 wide and 20 tall
        // with padding 8 gives max(26, 36) = 36.
        return Math.max(textBounds.width() + padding * 2, getIntrinsicHeight());
    }

    @Override
    public int getOpacity()
    {
        if (text == null) {
            return PixelFormat.TRANSPARENT;
        }

        // Translucent because the rounded corners leave transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Alpha is ignored; the paints keep their own colours.
     */
    @Override
    public void setAlpha(int alpha)
    {
        // no-op
    }

    /**
     * Colour filters are ignored as well.
     */
    @Override
    public void setColorFilter(ColorFilter filter)
    {
        // no-op
    }
}
