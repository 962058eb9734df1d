/*
 * Draws a filled rounded rectangle in the shadow color, with a soft shadow offset downward, over
 * the area passed to layoutChildren. setShadowStyle stores a radius and color and calls
 * reset(true). layoutChildren builds the path from the stored values and hands it to addPath.
 */
package com.mivevex.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.ui.base.DimmableView;
import app.resources.StyleableIds;
import com.mivevex.android.util.ViewUtils;

public class DropShadowView extends DimmableView {

    public int shadowColor;
    public int cornerRadius;

    public DropShadowView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.DropShadowView, 0, 0);
        shadowColor = a.getColor(0, Color.parseColor("#CCCCCC"));
        // A negative attribute value is ignored, so cornerRadius keeps its field default of 0.
        int radius = a.getInt(1, 0);
        if (radius >= 0) {
            cornerRadius = radius;
        }
        a.recycle();

        // A Paint shadow layer on shapes needs software rendering, so the view uses a software
        // layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setShadowStyle(cornerRadius, shadowColor);
    }

    public void setShadowStyle(int radius, int color) {
        if (radius >= 0) {
            cornerRadius = radius;
        }
        shadowColor = color;
        reset(true);
    }

    @Override
    public void layoutChildren(int left, int top, int width, int height) {
        float density = ViewUtils.getDisplayDensity(getContext());

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        // The shadow has a 2 dp blur and is offset 2 dp downward.
        paint.setShadowLayer(2 * density, 0, 2 * density, shadowColor);
        paint.setColor(shadowColor);

        // rounded corners
        float radius = (2 * cornerRadius) * density;

        Path p = new Path();
        // The corner radius is doubled and then scaled by density. For example, cornerRadius 4 at
        // density 2 gives 16 px.
        RectF r = new RectF(left, top, left + width, top + height);
        p.addRoundRect(r, radius, radius, Path.Direction.CW);
        p.setFillType(Path.FillType.WINDING);

        addPath(p, paint);
    }
}
