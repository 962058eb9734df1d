/*
 * Draws a slanted two-tone background behind add and edit buttons for either genres or locations,
 * chosen once by the mode attribute. The constructor reads mode, enables drawing and calls
 * initViews, which inflates the buttons, prepares the paints and shows only the views for that
 * mode. setEditVisible toggles the edit button and its flag. onDraw reads those flags to draw
 * either one filled shape or a split of fill and edit colours: horizontal for genres in mode 0,
 * slanted between the two location buttons in mode 1.
 */
package com.mivevex.android.discover.widget;

import api.Controllers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.mivevex.android.R;

import app.resources.StyleableIds;

public class DiscoverSelectorEditContainer extends LinearLayout {

    public DiscoverSelectorEditContainer(Context context, AttributeSet attrs) {
        super(context, attrs);

		TypedArray arr = context.obtainStyledAttributes(attrs, StyleableIds.discoverSelectorEditContainer, 0, 0);
		// Mode 0 means genres and 1 means locations; any other value matches neither branch, so
		// initViews sets no orientation or visibility and setEditVisible changes nothing.
		mode = arr.getInt(0, 0);
		arr.recycle();

		// A ViewGroup skips onDraw by default; clearing this flag lets the custom background be
		// drawn.
		setWillNotDraw(false);

        // mode must be assigned before this call because initViews reads it to choose orientation
        // and visibility.
        initViews();
    }

    public void setEditVisible(boolean visible) {
        if (mode == 0) {
            editGenresView.setVisibility(visible ? VISIBLE : GONE);
            genresVisible = visible;
        } else if (mode == 1) {
            editLocationView.setVisibility(visible ? VISIBLE : GONE);
            locationsVisible = visible;
        }
        // The flag drives onDraw, so a redraw is requested to switch between the single and the
        // split shape.
        postInvalidate();
    }

    public final void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Attaching to this view makes the inflated buttons its children, so the findViewById
        // calls below locate them.
        inflater.inflate(R.layout.discover_selector_edit_container, this, true);

        fillPaint.setColor(ContextCompat.getColor(getContext(), R.color.add_genre_bg));
		// isInEditMode is true in the layout editor preview, where the Controllers call is skipped
		// and the divider keeps the default stroke width.
		if (!isInEditMode()) {
			dividerPaint.setStrokeWidth(Controllers.getViewUtils().dpToPx(1f));
		}
        dividerPaint.setColor(ContextCompat.getColor(getContext(), R.color.add_edit_genre_divider));
        editFillPaint.setColor(ContextCompat.getColor(getContext(), R.color.edit_genre_bg));
        activePaint = fillPaint;

        addGenreView = findViewById(R.id.add_genre);
        editGenresView = findViewById(R.id.edit_genres);

        addLocationView = findViewById(R.id.add_location);
        editLocationView = findViewById(R.id.edit_location);

        if (mode == 0) {
            setOrientation(VERTICAL);
            addLocationView.setVisibility(GONE);
            editLocationView.setVisibility(GONE);
            addGenreView.setVisibility(VISIBLE);
            editGenresView.setVisibility(genresVisible ? VISIBLE : GONE);
        } else if (mode == 1) {
            setOrientation(HORIZONTAL);
            addLocationView.setVisibility(VISIBLE);
            editLocationView.setVisibility(locationsVisible ? VISIBLE : GONE);
            addGenreView.setVisibility(GONE);
            editGenresView.setVisibility(GONE);
        }

		postInvalidate();
    }
    
    public void setAddGenreClickListener(OnClickListener listener) {
        addGenreView.setOnClickListener(listener);
    }
    
    public void setEditGenresClickListener(OnClickListener listener) {
        editGenresView.setOnClickListener(listener);
    }
    
    public void setAddLocationClickListener(OnClickListener listener) {
        addLocationView.setOnClickListener(listener);
    }
    
    public void setEditLocationsClickListener(OnClickListener listener) {
        editLocationView.setOnClickListener(listener);
    }

    @Override
    public void onDraw(Canvas canvas) {
		// With no edit button shown, the whole view is one fill shape whose left edge slants from
		// the bottom-left corner to 0.6 times the height along the top; for a 400x100 view the
		// points are 0,100, 60,0, 400,0 and 400,100.
		if (!(genresVisible || locationsVisible)) {
			outlinePath.reset();
			outlinePath.moveTo(0, getHeight());
			outlinePath.lineTo(2 * getHeight() * 0.3f, 0);
			outlinePath.lineTo(getWidth(), 0);
			outlinePath.lineTo(getWidth(), getHeight());
			canvas.drawPath(outlinePath, fillPaint);
		} else {
			if (mode == 0) {
				// The lower half takes the edit colour and the upper half the fill colour, with a
				// divider across the middle; the lower slant ends at 0.3h,0.5h, where the upper
				// slant begins, so both halves keep one straight left edge.
				outlinePath.reset();
				outlinePath.moveTo(0, getHeight());
				outlinePath.lineTo(getHeight() * 0.3f, getHeight() * 0.5f);
				outlinePath.lineTo(getWidth(), getHeight() * 0.5f);
				outlinePath.lineTo(getWidth(), getHeight());

				canvas.drawPath(outlinePath, editFillPaint);
				canvas.drawLine(getHeight() * 0.3f, getHeight() * 0.5f, getWidth(), getHeight() * 0.5f, dividerPaint);

				outlinePath.reset();
				outlinePath.moveTo(getHeight() * 0.3f, getHeight() * 0.5f);
				outlinePath.lineTo(2 * getHeight() * 0.3f, 0);
				outlinePath.lineTo(getWidth(), 0);
				outlinePath.lineTo(getWidth(), getHeight() * 0.5f);

				canvas.drawPath(outlinePath, fillPaint);
			} else if (mode == 1 ) {
				float widthForSlant = getHeight() * 0.3f;
				// The split is centred in the gap between the add and edit location buttons and
				// leans 0.3h each way. If the add button ends at 200, the edit button starts at
				// 220 and the height is 100, slantStartX is 210 and the split runs from 180,100 to
				// 240,0.
				int spacingBetween = addLocationView.getRight();
				float slantStartX = spacingBetween + (editLocationView.getLeft() - spacingBetween) / (float) 2;

				outlinePath.reset();
				outlinePath.moveTo(0, getHeight());
				outlinePath.lineTo(2 * getHeight() * 0.3f, 0);
				outlinePath.lineTo(slantStartX + widthForSlant, 0);
				outlinePath.lineTo(slantStartX - widthForSlant, getHeight());

				canvas.drawPath(outlinePath, fillPaint);

				outlinePath.reset();
				outlinePath.moveTo(slantStartX - widthForSlant, getHeight());
				outlinePath.lineTo(slantStartX + widthForSlant, 0);
				outlinePath.lineTo(getWidth(), 0);
				outlinePath.lineTo(getWidth(), getHeight());

				canvas.drawPath(outlinePath, editFillPaint);
			}
		}

        // Children are drawn after onDraw, so these shapes stay beneath the buttons.
        super.onDraw(canvas);
    }

    public boolean genresVisible;
    public boolean locationsVisible;
    public View addGenreView;
    public View editGenresView;
    public View addLocationView;
    public View editLocationView;
    public Path outlinePath = new Path();
    public Paint fillPaint = new Paint();
    public Paint dividerPaint = new Paint();
    public Paint editFillPaint = new Paint();
    public Paint activePaint;
	public final int mode;

}
