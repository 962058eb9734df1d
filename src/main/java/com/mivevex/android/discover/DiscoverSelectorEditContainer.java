/*
 * Draws a slanted two-tone background behind the add and edit buttons of a discover selector, and
 * switches which of those buttons are shown. A styled attribute picks genres or locations mode
 * once, at construction. init then inflates the child layout, hides the two children of the other
 * mode and starts with the edit child hidden. Callers wire clicks through the listener setters and
 * toggle the edit child with showEdit, which records the flag that onDraw reads to pick one of
 * three background shapes. In genres mode the children stack vertically and the shape splits at
 * half height; in locations mode they sit side by side and the split follows the gap between them.
 */
package com.mivevex.android.discover;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;

public class DiscoverSelectorEditContainer extends LinearLayout {
    private PlayerApplication mApp;
    private View mAddGenreContainer;
    /**
     * Reset and rebuilt for every shape in onDraw, so no path is allocated per frame.
     */
    Path mBackgroundShape = new Path();
    Paint mDefaultBackgroundPaint;
    /**
     * Edit-visible flags, one per mode; showEdit sets only the one matching mMode, and onDraw
     * paints the single full add shape only while both are false.
     */
    private boolean mShowingEditGenres;
    Paint mAddGenreBackgroundPaint = new Paint();
    private View mEditGenresContainer;
    Paint mSeparatorPaint = new Paint();
    Paint mEditGenreBackgroundPaint = new Paint();
    private boolean mShowingEditLocations;
    private View mAddLocationContainer;
    private View mEditLocationsContainer;

    private static final int MODE_GENRES = 0;
    private static final int MODE_LOCATIONS = 1;
    /**
     * Set once from the styled attribute; a value other than 0 or 1 leaves all four children as
     * inflated, and onDraw then always draws the plain add shape.
     */
    private final int mMode;

    public DiscoverSelectorEditContainer(Context context) {
        this(context, null);
    }

    public DiscoverSelectorEditContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray res = context.obtainStyledAttributes(
                attrs, R.styleable.DiscoverSelectorEditContainer, 0, 0);

        // Index 0 is the first attribute of the styleable; a missing attribute means genres mode.
        mMode = res.getInt(0, MODE_GENRES);

        res.recycle();

        // A LinearLayout, being a ViewGroup, skips onDraw by default; without this call the
        // slanted background would never be painted.
        setWillNotDraw(false);
        // Runs after mMode is assigned, because init branches on it.
        init();
    }

    /**
     * defStyle is ignored here, and both it and defStyleRes are ignored in the next constructor;
     * both delegate to the two-argument constructor.
     */
    public DiscoverSelectorEditContainer(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    public DiscoverSelectorEditContainer(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        this(context, attrs);
    }

    private void init() {
        // The application cast only works at runtime; in the layout editor mApp stays null, so its
        // later use below is guarded the same way.
        if (!isInEditMode()) {
            mApp = (PlayerApplication) getContext().getApplicationContext();
        }

        LayoutInflater vi = LayoutInflater.from(getContext());
        // attachToRoot true makes the inflated views children of this layout, which the
        // findViewById calls below rely on.
        vi.inflate(R.layout.discover_selector_edit_container, this, true);

        mAddGenreBackgroundPaint.setColor(getContext().getResources().getColor(R.color.add_genre_bg));
        if (!isInEditMode()) {
            // One density-independent pixel; in edit mode the paint keeps its default stroke
            // width.
            mSeparatorPaint.setStrokeWidth(mApp.views().dipToPixels(1.0f));
        }
        mSeparatorPaint.setColor(getContext().getResources().getColor(R.color.add_edit_genre_divider));
        mEditGenreBackgroundPaint.setColor(getContext().getResources().getColor(R.color.edit_genre_bg));
        mDefaultBackgroundPaint = mAddGenreBackgroundPaint;

        mAddGenreContainer = findViewById(R.id.add_genre);
        mEditGenresContainer = findViewById(R.id.edit_genres);
        mAddLocationContainer = findViewById(R.id.add_location);
        mEditLocationsContainer = findViewById(R.id.edit_location);

        // Both edit flags are still false at this point, so each edit child starts hidden.
        if (mMode == MODE_GENRES) {
            this.setOrientation(LinearLayout.VERTICAL);
            mAddLocationContainer.setVisibility(GONE);
            mEditLocationsContainer.setVisibility(GONE);
            mAddGenreContainer.setVisibility(VISIBLE);
            mEditGenresContainer.setVisibility(mShowingEditGenres ? VISIBLE : GONE);
        } else if (mMode == MODE_LOCATIONS) {
            this.setOrientation(LinearLayout.HORIZONTAL);
            mAddLocationContainer.setVisibility(VISIBLE);
            mEditLocationsContainer.setVisibility(mShowingEditLocations ? VISIBLE : GONE);
            mAddGenreContainer.setVisibility(GONE);
            mEditGenresContainer.setVisibility(GONE);

        }

        postInvalidate();
    }

    /**
     * Shows or hides the edit child of the current mode and stores the flag, leaving the other
     * mode's flag untouched; postInvalidate repaints the background, whose shape depends on that
     * flag.
     */
    public void showEdit(boolean showEdit) {
        if (mMode == MODE_GENRES) {
            mEditGenresContainer.setVisibility(showEdit ? VISIBLE: GONE);
            mShowingEditGenres = showEdit;
        } else if (mMode == MODE_LOCATIONS) {
            mEditLocationsContainer.setVisibility(showEdit ? VISIBLE : GONE);
            mShowingEditLocations = showEdit;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Slant factor: each slanted edge moves 0.6 of the height horizontally across the full
        // height, or 0.3 across half of it. With a height of 100 the left edge runs from (0,100)
        // to (60,0).
        float w = .3f;
        if (!mShowingEditGenres && !mShowingEditLocations) {
            mBackgroundShape.reset();
            mBackgroundShape.moveTo(0, getHeight());
            mBackgroundShape.lineTo(getHeight() * 2 * w, 0);
            mBackgroundShape.lineTo(getWidth(), 0);
            mBackgroundShape.lineTo(getWidth(), getHeight());
            canvas.drawPath(mBackgroundShape, mAddGenreBackgroundPaint);
        } else if (mMode == MODE_GENRES) {
            // The lower half takes the edit colour. Its slanted edge ends at (0.3h, 0.5h), which
            // lies on the same line as the full-height edge, so both halves share one continuous
            // slant.
            mBackgroundShape.reset();
            mBackgroundShape.moveTo(0, getHeight());
            mBackgroundShape.lineTo(getHeight() * w, getHeight() * .5f);
            mBackgroundShape.lineTo(getWidth(), getHeight() * .5f);
            mBackgroundShape.lineTo(getWidth(), getHeight());
            canvas.drawPath(mBackgroundShape, mEditGenreBackgroundPaint);
            // Divider along the half-height boundary between the edit half and the add half.
            canvas.drawLine(getHeight() * w, getHeight() * .5f, getWidth(), getHeight() * .5f, mSeparatorPaint);

            mBackgroundShape.reset();
            mBackgroundShape.moveTo(getHeight() * w, getHeight() * .5f);
            mBackgroundShape.lineTo(getHeight() * 2 * w, 0);
            mBackgroundShape.lineTo(getWidth(), 0);
            mBackgroundShape.lineTo(getWidth(), getHeight() * .5f);
            canvas.drawPath(mBackgroundShape, mAddGenreBackgroundPaint);
        } else if (mMode == MODE_LOCATIONS) {
            // Midpoint of the horizontal gap between the add and edit children; with add ending at
            // 200 and edit starting at 220, it is 210. The dividing slant crosses this x at mid
            // height.
            float center = mAddLocationContainer.getRight() + (mEditLocationsContainer.getLeft() - mAddLocationContainer.getRight()) / 2.0f;
            mBackgroundShape.reset();
            mBackgroundShape.moveTo(0, getHeight());
            mBackgroundShape.lineTo(getHeight() * 2 * w, 0);
            mBackgroundShape.lineTo(center + getHeight() * w, 0);
            mBackgroundShape.lineTo(center - getHeight() * w, getHeight());
            canvas.drawPath(mBackgroundShape, mAddGenreBackgroundPaint);

            mBackgroundShape.reset();
            mBackgroundShape.moveTo(center - getHeight() * w, getHeight());
            mBackgroundShape.lineTo(center + getHeight() * w, 0);
            mBackgroundShape.lineTo(getWidth(), 0);
            mBackgroundShape.lineTo(getWidth(), getHeight());
            canvas.drawPath(mBackgroundShape, mEditGenreBackgroundPaint);
        }
        // The shape is drawn first; View.draw calls dispatchDraw after onDraw, so the children
        // appear on top of it.
        super.onDraw(canvas);
    }

    /**
     * Each setter targets one child; the children of the other mode are GONE and receive no
     * clicks.
     */
    public void setAddGenreClickListener(OnClickListener listener) {
        mAddGenreContainer.setOnClickListener(listener);
    }

    public void setAddLocationClickListener(OnClickListener listener) {
        mAddLocationContainer.setOnClickListener(listener);
    }

    public void setEditGenresClickListener(OnClickListener listener) {
        mEditGenresContainer.setOnClickListener(listener);
    }

    public void setEditLocationsClickListener(OnClickListener listener) {
        mEditLocationsContainer.setOnClickListener(listener);
    }

}
