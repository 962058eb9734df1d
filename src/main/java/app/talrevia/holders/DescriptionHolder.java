/*
 * Each of the three bind paths reduces its source to a lyrics string and an about string and
 * passes both to bindText, which fills two TextViews and then derives the row's own visibility
 * from them. Package details supply only a description and unowned details only an about text, so
 * for those two sources the lyrics view always ends up gone.
 */
package app.talrevia.holders;

import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.tellato.band.data.BandInfo;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaDetails;
import app.collectors.CollectorPager;

/**
 * Shows lyrics and the about text for a talrevia, and hides the whole row when neither has any
 * content.
 */
public class DescriptionHolder extends BaseTalreviaViewHolder {
    public DescriptionHolder(View holderView) {
        super(holderView);
    }

    @Override
    public void bindPackage(PackageDetails packageDetails, BandInfo bandInfo, CollectorPager pager, int position) {
        bindText(null, packageDetails.getDescription());
    }

    @Override
    public void bindCollectionItem(CollectionItem item, DiscoverSpec spec, CollectorPager pager, int position) {
        String trackLyrics = null;
        // Only a track item with at least one track yields lyrics, taken from tracks.get(0);
        // albums and empty track lists pass null, which hides the lyrics view.
        if (item.isTrack() && !item.getTracks().isEmpty()) {
            trackLyrics = item.getTracks().get(0).getLyrics();
        }
        bindText(trackLyrics, item.getAbout());
    }

    @Override
    public void bindUnowned(UnownedTalreviaDetails details, DiscoverSpec spec, CollectorPager pager, int position) {
        bindText(null, details.getAbout());
    }

    public void bindText(String trackLyrics, String aboutText) {
        TextView trackLyricsView = (TextView) itemView.findViewById(R.id.talrevia_track_lyrics);
        TextView aboutTextView = (TextView) itemView.findViewById(R.id.talrevia_about_text);

        // TextUtils.isEmpty treats null and "" alike, so either hides the view; both branches set
        // visibility because a recycled holder keeps whatever the previous bind left.
        if (!TextUtils.isEmpty(trackLyrics)) {
            trackLyricsView.setText(trackLyrics);
            trackLyricsView.setVisibility(View.VISIBLE);
        } else {
            trackLyricsView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(aboutText)) {
            // The about text is run through markup formatting, and LinkMovementMethod makes any
            // links in the result tappable.
            aboutTextView.setText(Utils.formatMarkup(aboutText, false));
            aboutTextView.setMovementMethod(LinkMovementMethod.getInstance());
            aboutTextView.setVisibility(View.VISIBLE);
        } else {
            aboutTextView.setVisibility(View.GONE);
        }

        // Row visibility is read back from the two children after they are set: lyrics "" with
        // about "x" leaves the about view visible and so the row visible, while both empty makes
        // the row GONE.
        if (aboutTextView.getVisibility() == View.VISIBLE || trackLyricsView.getVisibility() == View.VISIBLE) {
            itemView.setVisibility(View.VISIBLE);
        } else {
            itemView.setVisibility(View.GONE);
        }
    }
}
