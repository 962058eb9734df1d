/*
 * Shows one supporter of an item: avatar, name, review text and, for collection and unowned rows,
 * their favourite track. Each bind looks up the TalreviaCollector at the row's position in the
 * pager and passes a stat event name to bindReview; package and unowned rows use the limited
 * event, collection rows the other one. Taps on the avatar, and on the whole review when its text
 * has no links, go to a ReviewClickListener that records that event and opens the supporter's fan
 * profile.
 */
package app.talrevia.holders;

import android.content.res.Resources;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.collectors.CollectorPager;
import app.monkey.MonkeyHandler;
import app.monkey.MonkeyMode;
import app.stats.StatsController;
import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.tellato.band.data.BandInfo;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.talrevia.data.TalreviaCollector;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaDetails;

import java.lang.ref.WeakReference;

public class SupporterReviewViewHolder extends BaseTalreviaViewHolder implements MonkeyHandler {
    public final View reviewContainer;
    public final ImageView reviewerImage;
    public final TextView reviewerName;
    public final TextView justification;
    public final TextView favTrack;

    public SupporterReviewViewHolder(View itemView) {
        super(itemView);

        // The views are looked up once here and reused on every bind of this holder.
        reviewContainer = itemView.findViewById(R.id.review_container);
        reviewerImage = itemView.findViewById(R.id.reviewer_image);
        reviewerName = itemView.findViewById(R.id.reviewer_name);
        justification = itemView.findViewById(R.id.review_justification);
        favTrack = itemView.findViewById(R.id.review_fav_track);
    }

    @Override
    public void bindPackage(PackageDetails details, BandInfo owner, CollectorPager collectorFetcher, int position) {
        // There is no bindFavTrack here, so favTrack keeps whatever visibility and text it had
        // from an earlier bind of this holder.
        bindReview(position, collectorFetcher, "supported_by_tap_limited_talrevia");
    }

    @Override
    public void bindCollectionItem(CollectionItem item, DiscoverSpec spec, CollectorPager collectorFetcher, int position) {
        bindReview(position, collectorFetcher, "supported_by_tap_talrevia");
        bindFavTrack(position, collectorFetcher);
    }

    @Override
    public void bindUnowned(UnownedTalreviaDetails details, DiscoverSpec spec, CollectorPager collectorFetcher, int position) {
        bindReview(position, collectorFetcher, "supported_by_tap_limited_talrevia");
        bindFavTrack(position, collectorFetcher);
    }

    public void bindReview(int position, CollectorPager collectorFetcher, String statEvent) {
        TalreviaCollector collector = collectorFetcher.getItem(position);
        // With no collector at this position the method returns, and the views keep their previous
        // content.
        if (collector == null) {
            return;
        }

        // One listener per bind is shared by the avatar and, when it is used, the container, so
        // both record the same event.
        ReviewClickListener clickListener = new ReviewClickListener(collector, statEvent);

        Image.loadFanImageInto(reviewerImage, collector.getImageId());
        reviewerImage.setOnClickListener(clickListener);

        reviewerName.setText(collector.getName());
        // The same raw getWhy() string is rendered as HTML here and checked for links below.
        justification.setText(Utils.fromHtml(collector.getWhy()));

        // if review text has links, link handling needs to be done by justification body's own
        // onclick, and a listener on the whole reviewContainer would cause it to be ignored.
        if (Utils.hasLinks(collector.getWhy())) {
            justification.setMovementMethod(LinkMovementMethod.getInstance());
            reviewContainer.setOnClickListener(null);
        } else {
            justification.setMovementMethod(null);
            reviewContainer.setOnClickListener(clickListener);
        }
    }


    public void bindFavTrack(int position, CollectorPager collectorFetcher) {
        TalreviaCollector collector = collectorFetcher.getItem(position);
        if (collector == null) {
            return;
        }
        // Hidden first so a recycled row drops the previous supporter's title when this one has
        // none; a null or empty title keeps it hidden.
        favTrack.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(collector.getFavTrackTitle())) {
            Resources res = itemView.getContext().getResources();
            favTrack.setText(res.getString(R.string.favorite_track_title_tmpl, collector.getFavTrackTitle()));
            favTrack.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onMonkeyEvent(MonkeyMode mode) {
        // Simulates a tap on the avatar, which does nothing until bindReview has attached a
        // listener.
        reviewerImage.performClick();
    }


    public static class ReviewClickListener implements View.OnClickListener {
        /**
         * Weak so the listener does not keep the collector reachable on its own; once the
         * collector is collected, the tap is ignored.
         */
        public final WeakReference<TalreviaCollector> tcRef;
        public final String statEvent;

        public ReviewClickListener(TalreviaCollector tc, String statEvent) {
            this.tcRef = new WeakReference<>(tc);
            this.statEvent = statEvent;
        }

        @Override
        public void onClick(View view) {
            TalreviaCollector tc = tcRef.get();
            if (tc == null) {
                return;
            }
            StatsController.getInstance().recordEvent(statEvent);
            TellaTo.getInstance().openFanProfileById(tc.getFanId());
        }
    }
}
