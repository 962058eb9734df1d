/*
 * Shows a row of four or five image slices filled from a list of art ids, repeating ids when fewer
 * are given so each slice gets art. setArtIds copies the ids into artIds and picks a layout by
 * count. Each layout asks Artwork to load an id into each slice, and getArtId turns an
 * out-of-range index into 0. fourSliceMode, set by setSliceCount, decides whether slice5 is used.
 * Apart from the single-id case, each layout routes its loads through one ArtLoadListener, which
 * holds the results and sets the slices only after all of them have reported.
 */
package com.mivevex.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.resources.StyleableIds;

import com.mivevex.android.R;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.shared.util.BCLog;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import java.util.ArrayList;
import java.util.List;

public class MultiArtView extends ConstraintLayout {

    private static final int  MIN_SLICE_COUNT = 4;
    private static final int  MAX_SLICE_COUNT = 5;
    private static final int  DEFAULT_SLICE_COUNT = MIN_SLICE_COUNT;

    /**
     * Looked up by id from the inflated layout; setArtIds hides slice5 in four-slice mode.
     */
    public final ImageView slice1, slice2, slice3, slice4, slice5;

    /**
     * Holds a copy of the last list passed to setArtIds; getArtId reads from it.
     */
    public List<Long> artIds;
    public boolean fourSliceMode;

    public MultiArtView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiArtView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Index 0 of the MultiArtView styleable is the slice count. Values outside 4 to 5, such as
        // 3 or 6, are logged and replaced with 4.
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, StyleableIds.MultiArtView, defStyle, 0);
        int sliceCount = styledAttrs.getInteger(0, DEFAULT_SLICE_COUNT);
        styledAttrs.recycle();
        if (sliceCount < MIN_SLICE_COUNT || sliceCount > MAX_SLICE_COUNT) {
            BCLog.UI_LOG.warn("MultiArtView provided invalid slice count: " + sliceCount);
            sliceCount = DEFAULT_SLICE_COUNT;
        }
        // Only sets fourSliceMode, so it can run before the slices are inflated.
        setSliceCount(sliceCount);

        View.inflate(context, R.layout.multi_art_view, this);

        slice1 = findViewById(R.id.slice_1);
        slice2 = findViewById(R.id.slice_2);
        slice3 = findViewById(R.id.slice_3);
        slice4 = findViewById(R.id.slice_4);
        slice5 = findViewById(R.id.slice_5);

        artIds = new ArrayList<>();
    }

    /**
     * Any count other than 4 selects five-slice mode, so a caller that skips the constructor's
     * range check gets five slices for 3 or 7.
     */
    public void setSliceCount(int count) {
        if (count == 4) {
            fourSliceMode = true;
            return;
        } else {
            fourSliceMode = false;
        }
    }

    public void setArtIds(List<Long> ids) {

        // Copies the caller's list rather than keeping it. A null ids throws NullPointerException
        // from addAll.
        artIds.clear();
        artIds.addAll(ids);

        if (fourSliceMode) {
            slice5.setVisibility(View.GONE);
        }

        // Chooses by size: 1, 2 and 3 ids each have their own layout, and 4 ids use
        // loadFourItemLayout only with five slices. Everything else, including 0 ids or more than
        // five, goes to loadFullLayout, which shows the first four or five ids and puts 0 in any
        // slice that has no id.
        if (ids.size() == 1) {
            loadSingleItemLayout();
            return;
        } else if (ids.size() == 2) {
            loadTwoItemLayout();
            return;
        } else if (ids.size() == 3) {
            loadThreeItemLayout();
            return;
        } else if (ids.size() == 4 && !fourSliceMode) {

            loadFourItemLayout();
            return;
        } else {
            loadFullLayout();
        }
    }

    /**
     * Loads ids 0 to 3, plus id 4 with five slices, so the number of loads equals the listener's
     * numSlices.
     */
    public final void loadFullLayout() {
        ArtLoadListener listener = new ArtLoadListener();
        Artwork.deferredLoadIntoPlaylistSlice(slice1, getArtId(0), listener);
        Artwork.deferredLoadIntoPlaylistSlice(slice2, getArtId(1), listener);
        Artwork.deferredLoadIntoPlaylistSlice(slice3, getArtId(2), listener);
        Artwork.deferredLoadIntoPlaylistSlice(slice4, getArtId(3), listener);
        if (!fourSliceMode) {
            Artwork.deferredLoadIntoPlaylistSlice(slice5, getArtId(4), listener);
        }
    }

    public final void loadTwoItemLayout() {

        ArtLoadListener listener = new ArtLoadListener();

        // get the first two artIds, load 1, 2, 1, 2 (and 1 in a fifth slice)
        Artwork.deferredLoadIntoPlaylistSlice(slice1, getArtId(0), listener);
        Artwork.deferredLoadIntoPlaylistSlice(slice2, getArtId(1), listener);
        Artwork.deferredLoadIntoPlaylistSlice(slice3, getArtId(0), listener);
        Artwork.deferredLoadIntoPlaylistSlice(slice4, getArtId(1), listener);
        if (!fourSliceMode) {
            Artwork.deferredLoadIntoPlaylistSlice(slice5, getArtId(0), listener);
        }
    }

    public final void loadThreeItemLayout() {

        ArtLoadListener listener = new ArtLoadListener();

        // get the first three artIds, load 1, 2, 3, 1 (or 1, 2, 3, 2, 1 with five slices)
        Artwork.deferredLoadIntoPlaylistSlice(slice1, getArtId(0), listener);
        Artwork.deferredLoadIntoPlaylistSlice(slice2, getArtId(1), listener);
        Artwork.deferredLoadIntoPlaylistSlice(slice3, getArtId(2), listener);
        if (fourSliceMode) {
            Artwork.deferredLoadIntoPlaylistSlice(slice4, getArtId(0), listener);
        }
        if (!fourSliceMode) {
            Artwork.deferredLoadIntoPlaylistSlice(slice4, getArtId(1), listener);
            Artwork.deferredLoadIntoPlaylistSlice(slice5, getArtId(0), listener);
        }
    }

    /**
     * Only reached with five slices. The fifth slice repeats the first id, which makes five loads
     * to match numSlices 5.
     */
    public final void loadFourItemLayout() {
        ArtLoadListener listener = new ArtLoadListener();
        Artwork.deferredLoadIntoPlaylistSlice(slice1, getArtId(0), listener);
        Artwork.deferredLoadIntoPlaylistSlice(slice2, getArtId(1), listener);
        Artwork.deferredLoadIntoPlaylistSlice(slice3, getArtId(2), listener);
        Artwork.deferredLoadIntoPlaylistSlice(slice4, getArtId(3), listener);
        Artwork.deferredLoadIntoPlaylistSlice(slice5, getArtId(0), listener);
    }

    /**
     * Loads directly without a listener: the first slice gets the id and the rest get 0.
     */
    public final void loadSingleItemLayout() {
        Artwork.loadIntoPlaylistSlice(slice1, getArtId(0));
        Artwork.loadIntoPlaylistSlice(slice2, 0L);
        Artwork.loadIntoPlaylistSlice(slice3, 0L);
        Artwork.loadIntoPlaylistSlice(slice4, 0L);
        if (!fourSliceMode) {
            Artwork.loadIntoPlaylistSlice(slice5, 0L);
        }
    }

    /**
     * Returns 0 for any index past the end, e.g. index 3 when there are two ids.
     */
    public final long getArtId(int i) {
        if (artIds.size() > i) {
            return artIds.get(i);
        } else {
            return 0;
        }
    }

    /**
     * Batches the results of one layout call. numSlices equals the number of loads that every
     * deferred layout issues (4 in four-slice mode, 5 otherwise), so the slices stay unchanged
     * until the last result arrives and are then all set together.
     */
    public class ArtLoadListener implements Artwork.DeferredLoadIntoPlaylistSliceListener {

        public final int numSlices;
        public int count;
        public List<Pair<ImageView, GlideDrawable>> bitmapsToSet;

        public ArtLoadListener() {
            if (fourSliceMode) {
                numSlices = 4;
            } else {
                numSlices = 5;
            }
            count = 0;
            bitmapsToSet = new ArrayList<>();
        }

        @Override
        public void onImageReady(ImageView slice, GlideDrawable drawable) {
            count++;
            bitmapsToSet.add(new Pair<>(slice, drawable));

            // Equality means the batch is applied once. If fewer results arrive, this listener
            // updates no slice.
            if (count == numSlices) {
                for (Pair<ImageView, GlideDrawable> pair : bitmapsToSet) {
                    pair.first.setImageDrawable(pair.second);
                }
            }
        }
    }
}
