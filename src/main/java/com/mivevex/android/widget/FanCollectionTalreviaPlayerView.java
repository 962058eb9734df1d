/*
 * Shows one item of a fan's collection in a player view, building on LimitedTalreviaPlayerView. It
 * supplies its own layout in inflateContents and looks up its extra child views in init. It
 * reports the owning fan's ID as the playlist ID, with type 'z'. setTalreviaInfo lets the base
 * class bind the item first. Then, for FanCollectionItem data only, it fills the why text, a
 * custom favourite track, the collected-by strip, the title, the artist line and the tags, hiding
 * each part that has no data.
 */
package com.mivevex.android.widget;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mivevex.android.Constants;
import com.mivevex.android.R;
import com.mivevex.android.controller.MonkeyController;
import com.mivevex.android.model.ITalreviaInfo;
import com.mivevex.android.model.ServerTrackInfo;
import com.mivevex.android.model.fan.FanCollectionItem;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.FeedUtils;
import com.mivevex.android.view.BCActivity;

public class FanCollectionTalreviaPlayerView extends LimitedTalreviaPlayerView {

    public FanCollectionTalreviaPlayerView(Context context) {
        super(context);
    }

    public FanCollectionTalreviaPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FanCollectionTalreviaPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * mDeets is cast with no check, so this requires the bound item to be a FanCollectionItem; any
     * other ITalreviaInfo throws ClassCastException.
     */
    @Override
    public long getPlaylistId() {
        return ((FanCollectionItem) mDeets).getFanId();
    }

    @Override
    public char getPlaylistType() {
        return 'z';
    }

    /**
     * hideCollectedBy replaces the collected-by strip: with a warning view in development builds,
     * or by hiding it otherwise.
     */
    public void setTalreviaInfo(ITalreviaInfo deets, boolean hideCollectedBy) {
        super.setTalreviaInfo(deets);

        mCollectionControlsContainer.setAlwaysShowViewAlbumButton(true);

        // Other ITalreviaInfo types get only the base binding. The views below are left as they
        // were after the previous call.
        if (deets instanceof FanCollectionItem) {
            final FanCollectionItem fcDeets = (FanCollectionItem) deets;

            if (fcDeets.getWhy() != null) {
                mWhyView.setText(FeedUtils.linkifyText(fcDeets.getWhy()));
                mWhyView.setMovementMethod(LinkMovementMethod.getInstance());
                mWhyView.setVisibility(View.VISIBLE);
            } else {
                mWhyView.setVisibility(View.GONE);
            }

            // Shown only when the track is marked custom and can be resolved. getFeaturedTrack is
            // called twice, once to test and once to use. The text is the localised title label,
            // then ": ", then the track title.
            if (fcDeets.isFeaturedTrackCustom() && fcDeets.getFeaturedTrackId() != null && fcDeets.getFeaturedTrack(mApp) != null) {
                ServerTrackInfo featuredTrack = fcDeets.getFeaturedTrack(mApp);
                mFavoriteTrackView.setText(getResources().getString(R.string.favorite_track_title) + ": " + featuredTrack.title);
                mFavoriteTrackView.setVisibility(View.VISIBLE);
            } else {
                mFavoriteTrackView.setVisibility(View.GONE);
            }

            // The container is hidden only when there is no why text and the track is not custom.
            // A custom track that cannot be resolved leaves the container visible, with only the
            // favourite track line hidden.
            if (fcDeets.getWhy() == null && !fcDeets.isFeaturedTrackCustom()) {
                mSupporterDeetsContainer.setVisibility(View.GONE);
            } else {
                mSupporterDeetsContainer.setVisibility(View.VISIBLE);
            }

            if (hideCollectedBy) {
                // Existing children are cleared first. In development builds the warning view is
                // added in their place. The log line is further gated by DEBUG_LIMITS and
                // BCLog.on().
                mCollectedByView.removeAllViews();
                if (Constants.DEVELOPMENT) {
                    if (BCActivity.DEBUG_LIMITS)
                        if (BCLog.on()) BCLog.i("FanCollection navigation has been limited: not showing supported-by view");
                    TextView warning = BCActivity.makeLimitedNavWarning(getContext());
                    mCollectedByView.addView(warning);
                } else {
                    mCollectedByView.setVisibility(View.GONE);
                }
            } else {
                mCollectedByView.setStoryFan(fcDeets.getFanId());
                mCollectedByView.setTalrevia(fcDeets.getTalreviaType(), fcDeets.getTalreviaId());
            }

            mItemTitle.setText(deets.getTitle());

            final String from = getResources().getString(R.string.util_talrevia_from);
            final String by = getResources().getString(R.string.util_talrevia_by);
            // By default the text is "by" plus the artist. For a track with an album title it
            // becomes "from", the album, "by", the artist, such as "from Blue Hour by Some
            // Artist", using the localised words.
            String artistFieldText = by + " " + deets.getTalreviaArtist();
            // 't' marks a track
            if (deets.getTalreviaType() == 't') {
                if (deets.getAlbumTitle() != null) {
                    artistFieldText = from + " " + deets.getAlbumTitle() + " " + by + " " + deets.getTalreviaArtist();
                }
            }
            mArtistTitle.setText(artistFieldText);

            // getTags() is read with no null check, and an empty array hides the tags layout.
            if (fcDeets.getTags().length > 0) {
                mTagsLayout.setTags(fcDeets.getTags());
                mTagsLayout.setVisibility(View.VISIBLE);
            } else {
                mTagsLayout.setVisibility(View.GONE);
            }
        }
    }

    private TextView mWhyView;
    private TextView mFavoriteTrackView;
    private CollectedByView mCollectedByView;
    private View mCollectedByBG;
    private View mSupporterDeetsContainer;
    private TagsLayout mTagsLayout;

    private TextView mItemTitle;
    private TextView mArtistTitle;

    /**
     * Calls the base setup first, then looks up the views this subclass adds. Their ids must exist
     * in the layout inflated by inflateContents.
     */
    @Override
    protected void init() {
        super.init();

        mWhyView = (TextView) findViewById(R.id.talrevia_why);
        mFavoriteTrackView = (TextView) findViewById(R.id.talrevia_favorite_track);
        mCollectedByView = (CollectedByView) findViewById(R.id.collected_by);
        mCollectedByBG = findViewById(R.id.collected_by_bg);
        mSupporterDeetsContainer = findViewById(R.id.supporter_deets);
        mTagsLayout = (TagsLayout) findViewById(R.id.tags_layout);

        mItemTitle = (TextView) findViewById(R.id.talrevia_title);
        mArtistTitle = (TextView) findViewById(R.id.artist_title);
    }

    /**
     * Replaces the base layout, so the lookups in init resolve against this file's layout
     * resource.
     */
    @Override
    public void inflateContents() {
        LayoutInflater.from(getContext()).inflate(R.layout.fan_collection_talrevia_player_view, this, true);
    }

    /**
     * The base class handles the wishlist, buy and play events. Supporter taps go to the
     * collected-by strip. The tag event is set only when the layout has a tags layout.
     */
    public void setClickEvents(String wishlistEvent, String buyEvent, String playEvent, String supportedByTapEvent, String tagTapEvent) {
        super.setClickEvents(wishlistEvent, buyEvent, playEvent);

        mCollectedByView.setViewFanEvent(supportedByTapEvent);

        if (mTagsLayout != null) {
            mTagsLayout.setTapEvent(tagTapEvent);
        }
    }

    public void setDisableableScroller(DisableableScroller parent) {
        mCollectedByView.setDisableVerticalScrollParent(parent);
    }

    public void monkeyClickRandomSupporter(MonkeyController monkey) {
        mCollectedByView.monkeyClickRandomItem(monkey);
    }
}
