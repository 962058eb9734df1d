// Stand-in for PhotoView 2.x (com.github.chrisbanes.photoview), which no registry here serves (only 1.x is):
// an image view whose content can be scaled about its centre, with the members the app calls.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {

    private static final float MINIMUM_SCALE = 1.0f;

    private float scale = MINIMUM_SCALE;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public float getMinimumScale() {
        return MINIMUM_SCALE;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = Math.max(MINIMUM_SCALE, scale);
        Matrix matrix = new Matrix();
        matrix.setScale(this.scale, this.scale, getWidth() / 2f, getHeight() / 2f);
        setImageMatrix(matrix);
    }
}
