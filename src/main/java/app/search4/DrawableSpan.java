/*
 * Replaces a run of text with a drawable, centred vertically on the middle of the font's
 * ascent-to-descent range. getSize reports the drawable's right edge as the advance width. When
 * line metrics are passed in, getSize sets them to the drawable's height around that middle. draw
 * then shifts the canvas so the drawable's centre lands on the same point.
 */
package app.search4;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ReplacementSpan;

public class DrawableSpan extends ReplacementSpan
{
    public final Drawable drawable;

    public DrawableSpan(Drawable drawable)
    {
        this.drawable = drawable;

        // A drawable with zero-size bounds would draw nothing and report width 0, so it falls back
        // to its intrinsic size.
        if (drawable.getBounds().width() == 0 || drawable.getBounds().height() == 0) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint)
    {
        canvas.save();

        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();

        // With baseline y=100, ascent -20, descent 4 and a drawable 16 tall, the result is
        // 100+4-12-8=84. The drawable then spans 84 to 100, centred on 92, which matches centerY
        // -8 from getSize.
        int translateY = y + metrics.descent
                - (metrics.descent - metrics.ascent) /
                2 - (drawable.getBounds().bottom - drawable.getBounds().top) / 2;

        canvas.translate(x, translateY);

        drawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt metrics)
    {
        Rect drawableBounds = drawable.getBounds();

        if (metrics != null) {
            Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();

            int centerY = fontMetricsInt.ascent + (fontMetricsInt.descent - fontMetricsInt.ascent) / 2;
            int halfDrawableHeight = (drawableBounds.bottom - drawableBounds.top) / 2;

            metrics.top = centerY - halfDrawableHeight;
            metrics.ascent = centerY - halfDrawableHeight;

            metrics.bottom = centerY + halfDrawableHeight;
            metrics.descent = centerY + halfDrawableHeight;
        }

        // Uses bounds.right rather than width(), so any left offset in the bounds adds to the
        // advance.
        return drawableBounds.right;
    }
}
