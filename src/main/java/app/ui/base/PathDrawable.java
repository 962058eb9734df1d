package app.ui.base;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * A drawable made of paths that are rebuilt whenever its bounds change.
 * <p>
 * Subclasses should override {@link #buildPaths(int, int, int, int)} to set up any paths they will need.
 */
public abstract class PathDrawable extends Drawable {

    public boolean dimmed = false;

    /**
     * Called with the current bounds' origin, width and height. Paths must be re-added through
     * addPath each time.
     */
    public abstract void buildPaths(int left, int top, int right, int bottom);

    public List<PathEntry> paths = new ArrayList<>();

    public class PathEntry {
        public final Path path;
        public final Paint paint;
        public PathEntry(Path path, Paint paint) {
            this.path = path;
            this.paint = paint;
        }

        public void drawOn(Canvas canvas) {
            canvas.drawPath(path,applyDim(paint));
        }
    }

    public void addPath(Path path, Paint paint) {
        paths.add(new PathEntry(path, paint));
    }

    public void setSize(int width, int height) {
        buildPaths(0, 0, width, height);
    }

    /**
     * With rebuild false, this only clears the paths and draws nothing until a rebuild.
     */
    public void rebuildPaths(boolean rebuild) {
        paths = new ArrayList<>();
        if (rebuild) {
            // The origin and size of the bounds are passed on.
            Rect bounds = copyBounds();
            buildPaths(bounds.left, bounds.top, bounds.width(), bounds.height());
            invalidateSelf();
        }
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        for (PathEntry path : paths) {
            path.drawOn(canvas);
        }
    }

    public void setDimmed(boolean dimmed) {
        this.dimmed = dimmed;
        invalidateSelf();
    }

    /**
     * Dimming works on a copy, so the caller's Paint is not changed. Alpha 255 becomes 127 through
     * integer division.
     */
    public Paint applyDim(Paint paint) {
        if (!dimmed) {
            return paint;
        } else {
            Paint dimPaint = new Paint(paint);
            dimPaint.setAlpha(dimPaint.getAlpha()/2);
            return dimPaint;
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Any bounds change discards all paths and rebuilds them at the new size.
     */
    @Override
    public void onBoundsChange(Rect bounds) {
        rebuildPaths(true);
    }
}
