/*
 * Binds one reviewer's entry from a story's collector pager, with section choosing the collector.
 * The collector's photo, name, HTML justification and optional favourite track fill the card. Taps
 * on the photo, or on the container when the justification has no links, open that collector's fan
 * profile and record a stats event. The monkey handler simulates a photo tap.
 */
package app.feed3;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import api.Controllers;
import app.collectors.CollectorPager;
import app.monkey.MonkeyHandler;
import app.monkey.MonkeyMode;
import app.stats.StatsController;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.talrevia.data.TalreviaCollector;

import java.lang.ref.WeakReference;

public class ReviewViewHolder extends StoryViewHolder implements MonkeyHandler {
    public final View reviewContainer;
    public final ImageView reviewerImage;
    public final TextView reviewerName;
    public final TextView justification;
    public final TextView favTrack;

    public Story story;

    public ReviewViewHolder(View itemView) {
        super(itemView);

        reviewContainer = itemView.findViewById(R.id.review_container);
        reviewerImage = (ImageView) itemView.findViewById(R.id.reviewer_image);
        reviewerName = (TextView) itemView.findViewById(R.id.reviewer_name);
        justification = (TextView) itemView.findViewById(R.id.review_justification);
        favTrack = (TextView) itemView.findViewById(R.id.review_fav_track);
    }

    @Override
    public Story getStory() {
        return story;
    }

    @Override
    public void bind(int section, int position, int totalItems, Story story, boolean selected, View.OnClickListener clickListener) {
        this.story = story;

        Context context = itemView.getContext();

        CollectorPager pager = Controllers.getHomeFeedController().getViewModel(story);
        // On a missing pager or collector, bind returns before touching any view, so the views
        // keep whatever an earlier bind set.
        if (pager == null) return;

        // The collector is picked by section, not by position.
        TalreviaCollector collector = pager.getItem(section);
        if (collector == null) return;

        // One listener is shared by the photo and, when there are no links, the container.
        ReviewClickListener reviewClickListener = new ReviewClickListener(collector);

        // When the collector's fan id equals the bio controller's id, the bio controller's image
        // id is used instead of the collector's own.
        Image.loadFanImageInto(reviewerImage,
                collector.getFanId() == Controllers.getBioController().getId() ? Controllers.getBioController().getImageId() : collector.getImageId());

        reviewerImage.setOnClickListener(reviewClickListener);
        reviewerName.setText(collector.getName());
        justification.setText(Utils.fromHtml(collector.getWhy()));

        // With links, LinkMovementMethod makes them tappable and the container loses its listener,
        // so the container does not also react to a tap. Without links, the text gets no movement
        // method and the whole container opens the profile.
        if (Utils.hasLinks(collector.getWhy())) {
            justification.setMovementMethod(LinkMovementMethod.getInstance());
            reviewContainer.setOnClickListener(null);
        } else {
            justification.setMovementMethod(null);
            reviewContainer.setOnClickListener(reviewClickListener);
        }

        // Hidden first, so a recycled holder does not show a previous collector's track when this
        // one has an empty or null title.
        favTrack.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(collector.getFavTrackTitle())) {
            String favText = context.getResources().getString(R.string.favorite_track_title_tmpl, collector.getFavTrackTitle());
            favTrack.setText(favText);
            favTrack.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onMonkeyEvent(MonkeyMode mode) {
        // Works only after a bind that reached the listener setup; otherwise the photo has no
        // listener to run.
        reviewerImage.performClick();
    }


    public static class ReviewClickListener implements View.OnClickListener {
        /**
         * The collector is held weakly, so a listener left on a view does not keep it alive. Once
         * it is collected, taps do nothing and no event is recorded.
         */
        public final WeakReference<TalreviaCollector> collectorRef;

        public ReviewClickListener(TalreviaCollector collector) {
            this.collectorRef = new WeakReference<>(collector);
        }

        @Override
        public void onClick(View view) {
            TalreviaCollector collector = collectorRef.get();
            if (collector == null) {
                return;
            }

            // The event is recorded only when the collector still exists, just before opening the
            // profile.
            StatsController.getInstance().recordEvent("supported_by_tap_feed");

            TellaTo app = TellaTo.getInstance();
            app.openFanProfileById(collector.getFanId());
        }
    }
}
