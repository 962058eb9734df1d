package onboarding;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * The background of an onboarding message: a rounded box with, once shown, an arrow on its top
 * edge that points up at the control the message is about. The arrow's left edge sits at the
 * offset, in pixels; sizes are in density units.
 */
public class OnboardingArrowDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF body = new RectF();
    private float density = 1f;
    private int offset;
    private boolean shown;

    public OnboardingArrowDrawable() {
        paint.setColor(Color.parseColor("#816FF7"));
        paint.setStyle(Paint.Style.FILL);
    }

    public void setDensity(float density) {
        this.density = density;
        invalidateSelf();
    }

    public void setOffset(int offset) {
        this.offset = offset;
        invalidateSelf();
    }

    public void setShown(boolean shown) {
        this.shown = shown;
        invalidateSelf();
    }

    @Override
    public boolean getPadding(Rect padding) {
        // The arrow's height is kept free above the content, shown or not, so the text stays put.
        padding.set(0, (int) Math.ceil(7 * density), 0, 0);
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        final float arrowHeight = 7 * density;
        final Rect bounds = getBounds();
        body.set(bounds.left, bounds.top + arrowHeight, bounds.right, bounds.bottom);
        canvas.drawRoundRect(body, 6 * density, 6 * density, paint);
        if (shown) {
            final float left = bounds.left + Math.max(offset, 3 * density);
            final Path arrow = new Path();
            arrow.moveTo(left, body.top);
            arrow.lineTo(left + arrowHeight, bounds.top);
            arrow.lineTo(left + 2 * arrowHeight, body.top);
            arrow.close();
            canvas.drawPath(arrow, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
