/*
 * Text item of a discover selector that carries a key and a value besides its label. When marked
 * custom and checked, it paints a pill-shaped striped background under its text. All instances
 * share one static paint with a repeating bitmap shader, built by the first constructor that finds
 * the tile drawable as a bitmap. setup fills the key, value, label and custom flag, and setChecked
 * schedules a redraw so onDraw can add or drop the stripes.
 */
package com.mivevex.android.discover;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import com.mivevex.android.R;
import com.mivevex.android.util.BCLog;

public class DiscoverSelectorItem extends CheckedTextView {
    /**
     * Shared by every instance. It stays null when the tile is not a BitmapDrawable, which
     * disables the stripes, and the next constructor then tries again.
     */
    private static Paint customPaint;
    private static Path shapePath;
    private static RectF shapeRect;
    private static int radius = 0;
    boolean isCustom;
    CharSequence key;
    CharSequence value;

    public DiscoverSelectorItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray res = context.obtainStyledAttributes(
                attrs, R.styleable.DiscoverSelector, 0, 0);
        // Initial value from the first attribute of the styleable; setup replaces it.
        value = res.getString(0);
        res.recycle();

        if (customPaint == null) {
            Drawable drawable = context.getResources().getDrawable(R.drawable.selector_stripe_tile);
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable customPattern = (BitmapDrawable) drawable;
                // REPEAT in both directions tiles the bitmap over the whole path, whatever the
                // view size.
                Shader customShader = new BitmapShader(customPattern.getBitmap(),
                        Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                customPaint = new Paint();
                customPaint.setShader(customShader);
                customPaint.setHinting(Paint.HINTING_ON);
                customPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
                shapePath = new Path();
                shapeRect = new RectF();
                radius = context.getResources().getDimensionPixelSize(R.dimen.selector_corner_radius);
            } else {
                BCLog.w("DiscoverSelectorItem: missing background resource");
            }
        }
    }

    public void setup(CharSequence key, CharSequence value, CharSequence label) {
        setup(key, value, label, false);
    }

    public void setup(CharSequence key, CharSequence value, CharSequence label, boolean isCustom) {
        this.key = key;
        this.value = value;
        this.isCustom = isCustom;
        setText(label);
    }

    public CharSequence getKey() {
        return key;
    }

    public CharSequence getValue() {
        return value;
    }

    /**
     * The label is the displayed text, as set by setup.
     */
    public CharSequence getLabel() {
        return getText();
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // Forces onDraw to run, so the stripe background follows the new checked state.
        this.postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isCustom && customPaint != null && isChecked()) {
            // The static path and rect are reused by every item instead of being allocated on each
            // draw.
            shapePath.reset();
            shapeRect.set(0, 0 , getWidth(), getHeight());
            // fully rounded ends: corner radius is half the height
            int radius = getHeight() / 2;
            shapePath.addRoundRect(shapeRect, radius, radius, Path.Direction.CW);
            canvas.drawPath(shapePath, customPaint);
        }
        // super.onDraw runs afterwards, so the text and check mark are drawn over the stripes.
        super.onDraw(canvas);
    }
}
