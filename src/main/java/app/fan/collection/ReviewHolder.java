/*
 * Shows one collector's review: avatar, name, HTML justification text and an optional
 * favorite-track line. Taps on the avatar, or on the whole row when the text has no links, open
 * the collector's fan profile and record a stats event through ReviewClickListener. Monkey events
 * click the avatar.
 */
package app.fan.collection;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.tellato.talrevia.data.TalreviaCollector;

import java.lang.ref.WeakReference;

import api.Controllers;
import app.monkey.MonkeyHandler;
import app.monkey.MonkeyMode;
import app.stats.StatsController;

public class ReviewHolder extends RecyclerView.ViewHolder implements MonkeyHandler {
    private final View container;
    private final ImageView reviewerImage;
    private final TextView reviewerName;
    private final TextView justificationView;
    private final TextView favTrackView;

    public ReviewHolder(View item) {
        super(item);
        container = item.findViewById(R.id.review_container);
        reviewerImage = item.findViewById(R.id.reviewer_image);
        reviewerName = item.findViewById(R.id.reviewer_name);
        justificationView = item.findViewById(R.id.review_justification);
        favTrackView = item.findViewById(R.id.review_fav_track);
    }

    public void bind(TalreviaCollector collector) {
        Context context = itemView.getContext();
        // A null collector leaves every view as it was last bound.
        if (collector != null) {
            ReviewClickListener clickListener = new ReviewClickListener(collector);
            // When the collector's fan ID equals BioController's ID, that controller's image ID
            // replaces the collector's own.
            long userImageID = (collector.getFanId() == Controllers.getBioController().getId()) ? Controllers.getBioController().getImageId() : collector.getImageId();
            Image.loadFanImageInto(reviewerImage, userImageID);
            reviewerImage.setOnClickListener(clickListener);
            reviewerName.setText(collector.getName());
            justificationView.setText(Utils.fromHtml(collector.getWhy()));

            // With links, the text handles taps through LinkMovementMethod and the row gets no
            // click listener; without links, the movement method is cleared and the whole row
            // opens the profile.
            if (Utils.hasLinks(collector.getWhy())) {
                justificationView.setMovementMethod(LinkMovementMethod.getInstance());
                container.setOnClickListener(null);
            }
            else {
                justificationView.setMovementMethod(null);
                container.setOnClickListener(clickListener);
            }

            // Hidden first and shown only for a non-empty title, so a recycled row never keeps a
            // previous favorite track.
            favTrackView.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(collector.getFavTrackTitle())) {
                favTrackView.setText(context.getResources().getString(R.string.favorite_track_title_tmpl, collector.getFavTrackTitle()));
                favTrackView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onMonkeyEvent(MonkeyMode monkeyMode) {
        // Clicks the avatar, which opens the profile once bind has set a listener on it.
        reviewerImage.performClick();
    }

    private static class ReviewClickListener implements View.OnClickListener {

        /**
         * Weak, so once the collector is no longer reachable elsewhere, the click does nothing.
         */
        private final WeakReference<TalreviaCollector> collectorRef;

        public ReviewClickListener(TalreviaCollector collector) {
            collectorRef = new WeakReference<>(collector);
        }

        @Override
        public void onClick(View v) {
            TalreviaCollector collector = collectorRef.get();
            if (collector == null) {
                return;
            }
            StatsController.getInstance().recordEvent("supported_by_tap_fan_collection");
            TellaTo.getInstance().openFanProfileById(collector.getFanId());
        }
    }
}
