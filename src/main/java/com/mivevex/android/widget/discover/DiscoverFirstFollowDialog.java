/*
 * Fullscreen dialog that shows the parts of a discover spec as colored tag chips over a faint,
 * genre-tinted background. setSpec and onContentReady both lead into update, which rebuilds
 * everything from scratch. It empties the tags layout, then adds up to four chips (genre, tag,
 * location, format), each only when its spec field holds a meaningful value. Each chip is a newly
 * inflated TextView whose background is a DiscoverDialogTagDrawable built for the spec.
 */
package com.mivevex.android.widget.discover;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.discover.DiscoverController;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.util.Utils;
import com.mivevex.android.widget.TagsLayout;
import com.mivevex.tellato.discover.data.GenreColors;

import app.ui.base.FullscreenDialog;

public class DiscoverFirstFollowDialog extends FullscreenDialog {

    private View mBackground;
    private TagsLayout mTagsLayout;
    private DiscoverSpec mSpec;
    private final TellaTo mApp;

    /**
     * Without a spec nothing is shown until setSpec is called.
     */
    public DiscoverFirstFollowDialog(Context context) {
        super(context);
        mApp = (TellaTo) context.getApplicationContext();
    }

    public DiscoverFirstFollowDialog(Context context, DiscoverSpec spec) {
        super(context);
        mApp = (TellaTo) context.getApplicationContext();
        setSpec(spec);
    }

    public int getLayoutId() {
        return R.layout.discover_first_follow_dialog;
    }

    public void onContentReady() {
        mBackground = findViewById(R.id.background);
        mTagsLayout = (TagsLayout) findViewById(R.id.tags_layout);
        update();
    }

    public void update() {
        // Returns early until both a spec and the loaded layout exist. setSpec and
        // onContentReady both call this, so whichever runs last fills the tags.
        if (mSpec == null || !isContentReady()) {
            return;
        }
        // The color comes from the genre when one is set, with key 'g'. Otherwise it comes from
        // the tag, with key 't'.
        int backgroundColor = GenreColors.lookup( mSpec.mGenre != null ? mSpec.mGenre : mSpec.mTag,
            mSpec.mGenre != null ? 'g' : 't' );
        // Keeps only the RGB part and replaces the alpha with 0x19 (25 of 255, about 10% opacity).
        // For example, 0xFF3366CC becomes 0x193366CC.
        backgroundColor &= 0xffffff;
        backgroundColor |= 0x19000000;
        mBackground.setBackgroundColor(backgroundColor);

        LayoutInflater inf = LayoutInflater.from(getContext());
        // Inflated against the tags layout to get its layout params, but not attached. Only the
        // chips that pass their checks below are added.
        TextView genre = (TextView) inf.inflate(R.layout.discover_first_follow_dialog_tag, mTagsLayout, false);
        TextView tag = (TextView) inf.inflate(R.layout.discover_first_follow_dialog_tag, mTagsLayout, false);
        TextView location = (TextView) inf.inflate(R.layout.discover_first_follow_dialog_tag, mTagsLayout, false);
        TextView format = (TextView) inf.inflate(R.layout.discover_first_follow_dialog_tag, mTagsLayout, false);

        DiscoverDialogTagDrawable genreBg = new DiscoverDialogTagDrawable(mSpec);
        DiscoverDialogTagDrawable locationBg = new DiscoverDialogTagDrawable(mSpec);
        DiscoverDialogTagDrawable formatBg = new DiscoverDialogTagDrawable(mSpec);

        // Clears the previous chips so that repeated updates do not pile up duplicates.
        mTagsLayout.removeAllViews();

        // The genre chip is skipped when it equals the tag, so the same label is not shown twice.
        if (mSpec.mGenre != null && !mSpec.mGenre.equals(mSpec.mTag)) {
            genre.setText( DiscoverController.getLabel("t", mSpec.mGenre));
            // API 16 and later use setBackground; older versions use setBackgroundDrawable.
            if (Utils.apiAtLeast(16)) {
                genre.setBackground(genreBg);
            } else {
                genre.setBackgroundDrawable(genreBg);
            }
            mTagsLayout.addView(genre);
        }
        if (mSpec.mTag != null) {
            tag.setText( DiscoverController.getLabel("t", mSpec.mTag));
            if (Utils.apiAtLeast(16)) {
                tag.setBackground(genreBg);
            } else {
                tag.setBackgroundDrawable(genreBg);
            }
            mTagsLayout.addView(tag);
        }

        // Location prefers mLocation and treats "0" as unset. It then falls back to mGeonameId,
        // labelled with the "gn" kind.
        if (mSpec.mLocation != null && !mSpec.mLocation.equals("0")) {
            location.setText(DiscoverController.getLabel("l", mSpec.mLocation));
            if (Utils.apiAtLeast(16)) {
                location.setBackground(locationBg);
            } else {
                location.setBackgroundDrawable(locationBg);
            }
            mTagsLayout.addView(location);
        } else if (mSpec.mGeonameId != null && !mSpec.mGeonameId.equals("0")) {
            location.setText(DiscoverController.getLabel("gn", mSpec.mGeonameId));
            if (Utils.apiAtLeast(16)) {
                location.setBackground(locationBg);
            } else {
                location.setBackgroundDrawable(locationBg);
            }
            mTagsLayout.addView(location);
        }

        // The format chip is skipped when the format is null, empty or "all".
        if (mSpec.mFormat != null && !mSpec.mFormat.isEmpty() && !mSpec.mFormat.equals( "all" ))  {
            format.setText(DiscoverController.getLabel("f", mSpec.mFormat));
            if (Utils.apiAtLeast(16)) {
                format.setBackground(formatBg);
            } else {
                format.setBackgroundDrawable(formatBg);
            }
            mTagsLayout.addView(format);
        }
    }

    public void setSpec( DiscoverSpec spec ) {
        mSpec = spec;
        update();
    }

}
