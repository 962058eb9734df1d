/*
 * An image view that works out its own measured size from the drawable's intrinsic size, a
 * width-to-height ratio and one of five sizing modes. It can also replace the image matrix to fill
 * the frame whenever its frame is set, and it draws a rectangle border inset by one pixel. Styled
 * attributes feed the setters in init. onMeasure records each size it sets in measuredWidth and
 * measuredHeight, and later passes reuse that pair when the drawable reports no usable size, or
 * use it to derive a missing ratio. setFrame builds the matrix from the new edges before handing
 * them to the superclass.
 */
package com.mivevex.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import com.mivevex.shared.util.BCLog;

import app.resources.StyleableIds;

import androidx.appcompat.widget.AppCompatImageView;

public class ArtView extends AppCompatImageView {

    public final static BCLog LOG = BCLog.UI_LOG;

    public static final int MODE_DEFAULT = 0;
    public static final int MODE_SCALE_MAX_WIDTH = 1;
    public static final int MODE_SCALE_MAX_HEIGHT = 2;
    public static final int MODE_SCALE_MAX_DIMENSION = 3;
    public static final int MODE_TAKE_ALL_SPACE = 4;

    public static final int CROP_DEFAULT = 0;
    public static final int CROP_VERTICAL = 1;
    public static final int CROP_ASPECT = 2;


    public interface OnMeasureListener {

    }
    
    /**
     * Holds one of the MODE_ constants. setMode accepts only those five, but this public field can
     * also be assigned directly.
     */
    public int mode = MODE_DEFAULT;

    /**
     * Size set by the last onMeasure pass that stored one. It is reused as a fallback when the
     * drawable has no intrinsic size, and 0 means nothing is stored yet.
     */
    public int measuredWidth = 0;
    public int measuredHeight = 0;
    
    /**
     * Width divided by height, where 0 means no ratio. onMeasure then fills it in from the stored
     * size, so 300x200 gives 1.5.
     */
    public float aspect = 0;
    
    /**
     * White also means "no border": onDraw skips the stroke for exactly this color.
     */
    public int borderColor = Color.WHITE;
    public int borderWidth;
    public int cropType;
    /**
     * Reused by onDraw, which overwrites all four edges on every draw, so the size given to it in
     * init does not matter.
     */
    public RectF bounds;

    public Paint borderPaint;

    public ArtView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }
    
    /**
     * Order matters here. setBorderColor builds borderPaint with whatever borderWidth holds at
     * that moment, so the width attribute must be applied before the color attribute.
     */
    public void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.ART_VIEW, 0, 0);
        setMode(a.getInt(4, MODE_DEFAULT));
        setAspect(a.getFloat(0, 0));
        setBorderWidth(a.getDimensionPixelSize(1, 2));
        setBorderColor(a.getColor(2, Color.WHITE));
        setCropType(a.getInt(3, CROP_DEFAULT));
        a.recycle();

        bounds = new RectF(0, 0, getWidth(), getHeight());
    }
    
    public final void setSize(int width, int height) {
        setMeasuredDimension(width, height);
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // Strokes a rectangle inset by one pixel on every side, on top of the drawn image, using
        // the stroke width held in borderPaint.
        if (borderColor != Color.WHITE) {
            bounds.top = 1;
            bounds.left = 1;
            bounds.right = canvas.getWidth() - 1;
            bounds.bottom = canvas.getHeight() - 1;
            canvas.drawRect(bounds, borderPaint);
        }
    }

    /**
     * Only the size part of each measure spec is read, never its mode. Every path that sets a size
     * itself also records it for the next pass, except the bad-bounds fallback, which just repeats
     * the stored pair.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        
        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        
        int origWidth = d.getIntrinsicWidth();
        int origHeight = d.getIntrinsicHeight();
        
        // Drawables with no fixed size report -1 as their intrinsic width or height, and a zero
        // size is treated the same way.
        boolean badBounds = false;

        // intrinsic size is missing or unknown
        if (origWidth == 0 || origHeight == 0
        		|| origWidth == -1 || origHeight == -1) {
        	badBounds = true;
		}
        
        // Derives a ratio from the previous pass when none was configured, so the view keeps its
        // last proportions.
        if (aspect == 0 && measuredWidth != 0 && measuredHeight != 0) {
            aspect = (float)measuredWidth / measuredHeight;
        }
        
        // A ratio drives the size only in the default mode. The other modes use the intrinsic size
        // or the specs instead.
        boolean aspectMode = (aspect != 0 && mode == MODE_DEFAULT);
        
        // Without a usable intrinsic size, and outside ratio-driven default mode, the last stored
        // size is reused. The superclass measures only when no size is stored and no ratio exists.
        // Past this block, intrinsic sizes are used as divisors only when they are neither 0 nor
        // -1.
        if (!aspectMode && badBounds) {
            if (aspect != 0) {
                setSize(measuredWidth, measuredHeight);
                return;
            } else if (measuredWidth != 0 && measuredHeight != 0) {
                setSize(measuredWidth, measuredHeight);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
                
            return;
        }
    
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        
        int fixedWidth = availableWidth;
        int fixedHeight;
        
        switch(mode) {
        case MODE_DEFAULT:
            if (badBounds) {
                if (aspectMode) {
                    // An available width of 0 means the height has to drive the size: height 200
                    // with ratio 1.5 gives width 300. Otherwise a width of 300 gives height 200.
                    if (availableWidth == 0) {
                        int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
                        fixedHeight = availableHeight;
                        fixedWidth = (int)(availableHeight * aspect);
                    } else {
                        fixedHeight = (int)(availableWidth / aspect);
                    }
                    
                } else {
                    LOG.warn("ArtView: Unexpectedly falling back to default onMeasure");
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else {
                if (aspectMode) {
                    fixedHeight = (int)(availableWidth / aspect);
                } else {
                    // Keeps the image's proportions at the full available width, so an 800x600
                    // image in 400 pixels becomes 400x300.
                    fixedHeight = fixedWidth * origHeight / origWidth;
                }
            }
            break;
        case MODE_SCALE_MAX_WIDTH:
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Caps the width at the intrinsic width in density-scaled pixels. An image 100 wide at
            // density 2 caps at 200, so an available 500 shrinks to 200 and the height follows the
            // image ratio.
            if (availableWidth > origWidth * metrics.density) {
                availableWidth = (int)Math.floor(origWidth * metrics.density);
            }
            fixedWidth = availableWidth;
            fixedHeight = fixedWidth * origHeight / origWidth;
            break;
        case MODE_SCALE_MAX_HEIGHT:
            getResources().getDisplayMetrics();
            // the longer side of the image takes the available width
            if (origHeight > origWidth) {
                // A portrait 300x600 image in 400 pixels gives 200x400. A landscape or square
                // image keeps the full width and scales its height.
                fixedWidth = origWidth * availableWidth / origHeight;
                fixedHeight = availableWidth;
            } else {
                fixedHeight = origHeight * availableWidth / origWidth;
            }
            break;
        case MODE_SCALE_MAX_DIMENSION:
            // Uses the intrinsic pixel size as it is, ignoring both the specs and the display
            // density.
            setSize(origWidth, origHeight);
            measuredWidth = origWidth;
            measuredHeight = origHeight;
            return;
        case MODE_TAKE_ALL_SPACE:
            // Fills both spec sizes without regard to the image's proportions.
            int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
            fixedHeight = availableHeight;
            setSize(fixedWidth, fixedHeight);
            measuredWidth = fixedWidth;
            measuredHeight = fixedHeight;
            return;
        default:
            // Reached only when the public mode field holds a value that setMode would reject.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        
        setSize(fixedWidth, fixedHeight);
        
        // Stored so later passes can fall back to this size or derive a ratio from it.
        measuredWidth = fixedWidth;
        measuredHeight = fixedHeight;
    }
    
    /**
     * postInvalidate asks only for a redraw, not a new layout, so a new ratio shows only once
     * something else triggers a measure pass.
     */
    public void setAspect(float aspect) {
        this.aspect = aspect;
        postInvalidate();
    }
    
    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(this.borderColor);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setStyle(Paint.Style.STROKE);
        postInvalidate();
    }
    
    /**
     * The new width reaches the stroke only when setBorderColor next rebuilds borderPaint.
     */
    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        postInvalidate();
    }
    
    /**
     * cropType is read in setFrame, so a change takes effect at the next frame change, not at the
     * redraw.
     */
    public void setCropType(int cropType) {
        this.cropType = cropType;
        postInvalidate();
    }
    
    /**
     * Unknown values are ignored, and the current mode is kept.
     */
    public void setMode(int mode) {
        if (mode != MODE_DEFAULT &&
                mode != MODE_SCALE_MAX_WIDTH &&
                mode != MODE_SCALE_MAX_HEIGHT &&
                mode != MODE_SCALE_MAX_DIMENSION &&
                mode != MODE_TAKE_ALL_SPACE) {
            return;
        }
        
        this.mode = mode;
        invalidate();
    }

    /**
     * Computes the image matrix from the incoming edges before super.setFrame applies them. When
     * there is no drawable, or the crop type is neither of the two handled ones, the matrix is
     * cleared with null.
     */
    @Override
    public boolean setFrame(int l, int t, int r, int b) {
        // Fills the frame width and centers the image vertically. A 200x200 image in a 400x300
        // frame scales by 2 to 400 high and shifts up by (300-400)/2 = -50.
        if (this.cropType == CROP_VERTICAL && getDrawable() != null) {
            Matrix matrix = getImageMatrix();
            float scale = (float) (r - l) / (float) getDrawable().getIntrinsicWidth();
            matrix.setTranslate(0, ((b - t) - getDrawable().getIntrinsicHeight() * scale) / 2.0F);
            matrix.preScale(scale, scale);

            setImageMatrix(matrix);
        }
        else if (this.cropType == CROP_ASPECT && getDrawable() != null) {

            Matrix matrix = getImageMatrix();
            float scale;

            float imgWidth, imgHeight, frameHeight, frameWidth;
            imgWidth = getDrawable().getIntrinsicWidth();
            imgHeight = getDrawable().getIntrinsicHeight();
            frameHeight = b - t;
            frameWidth = r - l;
            LOG.debug("img: (", imgWidth, "x", imgHeight, "), frame: (", frameWidth, "x", frameHeight, ")");

            //define the left and top
            float left = 0;
            float top = 0;

            //Declare scale and get image's height and scale it with ratio ( for width )
            scale = frameWidth / imgWidth;
            // Cover scaling: if the width-fitted height reaches the frame height, the image is
            // centered vertically; otherwise it is fitted to the height and centered horizontally.
            // For a 100x100 image in a 300x400 frame, 300 falls short of 400, so the scale becomes
            // 4 and left is (300-400)/2 = -50.
            float tmp = imgHeight * scale;
            if (tmp >= frameHeight) {
                top = (frameHeight - tmp) / 2;
            } else {
                left = ((frameWidth - (imgWidth * (scale = frameHeight / imgHeight))) / 2);
            }

            matrix.setTranslate(left, top);
            matrix.preScale(scale, scale);

            setImageMatrix(matrix);
        } else {
            setImageMatrix(null);
        }
        return super.setFrame(l, t, r, b);
    }

    public void setOnMeasureListener(OnMeasureListener listener) {

    }
}
