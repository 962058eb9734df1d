/*
 * Shows one ArtView or one MultiArtView strip at a time and picks which from the bound data.
 * Styleable attributes set the strip's slice count and which view is visible at start. The bind
 * methods send playlists with a user image, collection entries and custom images to showSingleArt.
 * Playlists without a user image and plain id lists go to showMultiArt.
 */
package com.mivevex.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import app.resources.StyleableIds;

import com.mivevex.android.R;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.imager.model.Image;
import com.mivevex.tellato.collection.data.CollectionEntry;
import com.mivevex.tellato.playlist.data.PlaylistEntry;

import java.util.List;

public class SmartArtView extends LinearLayout {

    public SmartArtView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public final ArtView singleArt;
    public final MultiArtView multiArt;

    public SmartArtView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SmartArtView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // Inflates first so that the findViewById calls below resolve singleArt and multiArt.
        View.inflate(context, R.layout.smart_art_view, this);
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, StyleableIds.SmartArtView, defStyleAttr, defStyleRes);

        // Index 1 is the slice count (default 4), and index 0 says whether to start with the
        // single view (default true).
        int sliceCount = styledAttrs.getInteger(1, 4);

        boolean startWithSingle = styledAttrs.getBoolean(0, true);

        styledAttrs.recycle();

        setOrientation(LinearLayout.HORIZONTAL);

        singleArt = findViewById(R.id.single_art);
        multiArt = findViewById(R.id.multi_art);

        // Runs after MultiArtView's own constructor, so this value replaces any count set on the
        // strip itself. It is not range-checked here.
        multiArt.setSliceCount(sliceCount);

        if (startWithSingle) {
            singleArt.setVisibility(VISIBLE);
            multiArt.setVisibility(GONE);
        } else {
            singleArt.setVisibility(GONE);
            multiArt.setVisibility(VISIBLE);
        }
    }

    public void bindEntry(CollectionEntry entry) {
        if (entry instanceof PlaylistEntry) {
            bindPlaylist((PlaylistEntry) entry);
        } else {
            bindCollectionArt(entry.getArtID());
        }
    }

    public void bindPlaylist(PlaylistEntry playlist) {
        // A user-chosen image takes precedence over the playlist's art ids.
        if (playlist.getUserImageID() != null) {
            showSingleArt(playlist.getUserImageID(), false);
        } else {
            showMultiArt(playlist.getArtIDs());
        }
    }

    public void bindCollectionArt(Long artId) {
        // A null id becomes 0.
        showSingleArt(artId != null ? artId : 0, true);
    }

    public void bindArtIds(List<Long> artIds) {
        showMultiArt(artIds);
    }

    public void bindCustomImage(Long imageId) {
        showSingleArt(imageId != null ? imageId : 0, false);
    }

    public final void showMultiArt(List<Long> artIds) {
        singleArt.setVisibility(GONE);
        multiArt.setVisibility(VISIBLE);
        multiArt.setArtIds(artIds);
    }

    public final void showSingleArt(Long artId, boolean isCollectionArt) {
        singleArt.setVisibility(VISIBLE);
        multiArt.setVisibility(GONE);

        // Collection art and custom playlist images use different loaders.
        if (isCollectionArt) {
            Artwork.loadIntoCollectionGrid(singleArt, artId);
        } else {
            Image.loadCustomPlaylistImageInto(singleArt, artId);
        }
    }

    public void setFourThreeAspect() {
        // 1.333 is roughly 4/3.
        singleArt.setAspect(1.333f);
    }
}
