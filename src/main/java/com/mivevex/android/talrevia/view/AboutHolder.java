/*
 * Shows a row with an item's lyrics and its about text, hiding each part that is empty and hiding
 * the whole row when both are. All three bind methods feed one setter. Limited and merch binds
 * pass null lyrics, so only owned data can ever show lyrics, and merch supplies its description as
 * the about text.
 */
package com.mivevex.android.talrevia.view;

import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.android.talrevia.model.TalreviaInfo;
import com.mivevex.tellato.talrevia.SupportersManager;

public class AboutHolder extends ViewHolder {
    public static final int LAYOUT = R.layout.limited_talrevia_about;
    public static final int VIEW_TYPE = R.id.limited_talrevia_about_holder;

    public AboutHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void setLimitedTalreviaData(TalreviaInfo deets, DiscoverSpec spec, SupportersManager supportersManager, boolean[] showLyrics, int track, int position) {
        setAboutText(null, deets.getAbout());
    }

    @Override
    public void setOwnedTalreviaData(OwnedTalreviaDeets deets, DiscoverSpec spec, SupportersManager supportersManager, boolean[] showLyrics, int track, int position) {
        setAboutText(deets.lyrics, deets.about);
    }

    @Override
    public void setMerchData(PackageDetails deets, BandFull band, SupportersManager supportersManager, int size) {
        setAboutText(null, deets.getDescription());
    }

    /**
     * TextUtils.isEmpty treats both null and "" as empty, so either argument may be null. The
     * result is the same hidden view as for an empty string.
     */
    public void setAboutText(String lyrics, String about) {
        TextView lyricsText = (TextView)itemView.findViewById(R.id.talrevia_track_lyrics);
        TextView aboutText = (TextView)itemView.findViewById(R.id.talrevia_about_text);

        // Each view's visibility is set on every call, in either branch, so text or visibility
        // left over from an earlier call never survives a new one.
        if (!TextUtils.isEmpty(lyrics)) {
            lyricsText.setText(lyrics);
            lyricsText.setVisibility(View.VISIBLE);
        } else {
            lyricsText.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(about)) {
            // Only the about text goes through Utils.formatMarkup. LinkMovementMethod lets links
            // in the formatted result respond to taps, while lyrics are set as plain text.
            aboutText.setText(Utils.formatMarkup(about, false));
            aboutText.setMovementMethod(LinkMovementMethod.getInstance());
            aboutText.setVisibility(View.VISIBLE);
        } else {
            aboutText.setVisibility(View.GONE);
        }

        // hide the row if there's no about text or lyrics
        if (aboutText.getVisibility() == View.VISIBLE || lyricsText.getVisibility() == View.VISIBLE) {
            itemView.setVisibility(View.VISIBLE);
        } else {
            itemView.setVisibility(View.GONE);
        }
    }
}
