package com.mivevex.android.talrevia.view;

import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.monkey.MonkeyController;
import com.mivevex.android.monkey.view.MonkeyableHolder;
import com.mivevex.android.network.model.Image;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.android.talrevia.model.TalreviaInfo;
import com.mivevex.tellato.talrevia.SupportersManager;
import com.mivevex.tellato.talrevia.data.TalreviaCollector;
import com.mivevex.generated.Controllers;

import java.lang.ref.WeakReference;

/**
 * View Holder for fan reviews in the fan reviews section.
 */
public class FanReviewHolder extends ViewHolder implements MonkeyableHolder {
    public static final int LAYOUT = R.layout.talrevia_collected_by_fan_review;
    public static final int VIEW_TYPE = R.id.talrevia_collected_by_review;

    // View Cache
    private final View mReviewContainer;
    private final ImageView mReviewerImage;
    private final TextView mReviewerName;
    private final TextView mJustification;
    private final TextView mFavoriteTrack;

    /**
     * Views are looked up once per holder and reused on every bind.
     */
    public FanReviewHolder(View in) {
        super(in);

        mReviewContainer = in.findViewById(R.id.review_container);
        mReviewerImage = (ImageView) in.findViewById(R.id.reviewer_image);
        mReviewerName = (TextView) in.findViewById(R.id.reviewer_name);
        mJustification = (TextView) in.findViewById(R.id.review_justification);
        mFavoriteTrack = (TextView) in.findViewById(R.id.review_fav_track);
    }

    @Override
    public void setLimitedTalreviaData(TalreviaInfo deets, DiscoverSpec specs, SupportersManager supportersManager, boolean[] trackLyricsVisibility, int trackIndex, int position) {
        update(position, supportersManager);
        updateFavoriteTrack(position, supportersManager);
    }

    @Override
    public void setOwnedTalreviaData(OwnedTalreviaDeets deets, DiscoverSpec specs, SupportersManager supportersManager, boolean[] trackLyricsVisibility, int trackIndex, int position) {
        update(position, supportersManager);
        updateFavoriteTrack(position, supportersManager);
    }

    /**
     * Merch rows never show the favorite-track line.
     */
    @Override
    public void setMerchData(PackageDetails deets, BandFull band, SupportersManager supportersManager, int position) {
        update(position, supportersManager);
    }

    /**
     * row goes to getJustifiedSupporterAtIndex as is, so the manager must have a supporter at that
     * index.
     */
    public void update(int row, SupportersManager supportersManager) {
        TalreviaCollector supportDetails = supportersManager.getJustifiedSupporterAtIndex(row);

        // Handler for tap listening.
        ViewFanListener viewFanListener = new ViewFanListener(supportDetails);

        // Fan Image
        Image.loadFanImageInto(mReviewerImage, supportDetails.getImageId());
        // The avatar is the tap target in both branches below, including reviews with links.
        mReviewerImage.setOnClickListener(viewFanListener);

        // Name
        mReviewerName.setText(supportDetails.getName());

        // Text of justification
        mJustification.setText(Utils.linkifyText(supportDetails.getWhy()));
        if (Utils.whyContainsLink(supportDetails.getWhy())) {
            // Set a movement method on the review if it has links or else linkify does nothing.
            //
            // Since we can't tell if the user tapped on a link or if they tapped on the other text in the
            // review, we'll forego the tap target in the view. The avatar is enough for most users to find
            // the fan.
            mJustification.setMovementMethod(LinkMovementMethod.getInstance());
            // The click listener is cleared explicitly so a listener from an earlier binding of
            // this holder does not stay on.
            mReviewContainer.setOnClickListener(null);
        } else {
            // Tap target if the user does not have any links.
            mJustification.setMovementMethod(null);
            mReviewContainer.setOnClickListener(viewFanListener);
        }
    }

    public void updateFavoriteTrack(int position, SupportersManager supportersManager) {

        // Hidden first, then shown only for a non-empty title. Null and "" both stay hidden.
        TalreviaCollector supportDetails = supportersManager.getJustifiedSupporterAtIndex(position);

        // Favorite Track
        mFavoriteTrack.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(supportDetails.getFavTrackTitle())) {
            mFavoriteTrack.setText(itemView.getContext().getResources().getString(R.string.favorite_track_title_tmpl, supportDetails.getFavTrackTitle()));
            mFavoriteTrack.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Taps the avatar, which opens the fan whether or not the review has links.
     */
    @Override
    public void monkeyTestAction(MonkeyController monkey) {
        mReviewerImage.performClick();
    }

    /**
     * Click listener for tapping a review
     */
    private static class ViewFanListener implements View.OnClickListener {

        /**
         * Held weakly, so a tap after the supporter is collected is ignored and logs nothing.
         */
        private final WeakReference<TalreviaCollector> mSupporter;

        ViewFanListener(TalreviaCollector supporter) {
            mSupporter = new WeakReference<>(supporter);
        }

        @Override
        public void onClick(View view) {

            TalreviaCollector supporter = mSupporter.get();
            if (supporter != null) {
                // Log the tap
                Controllers.stats().recordEvent("supported_by_tap_feed");

                // go to the fan
                Controllers.views().showFan(view.getContext(), supporter.getFanId());
            }
        }
    }

}
