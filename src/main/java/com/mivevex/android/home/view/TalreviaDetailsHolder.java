/*
 * Binds a feed row for a talrevia: a title, an artist line, a listen-now button and one of two
 * control sets. bind builds a TalreviaDetails snapshot through createDetails, fills the views from
 * it, and then shows subscription controls for a DeprecatedMessageStory and collection controls
 * for any other story. TalreviaDetails takes its data either from a TalreviaStory or from a
 * DeprecatedMessageStory. Only the first path yields purchase actions, and only the second can
 * yield a featured track. Playback events are forwarded to the collection controls while those
 * controls are shown.
 */
package com.mivevex.android.home.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.widget.TalreviaActionContainer;
import com.mivevex.tellato.feed.FeedController;
import com.mivevex.tellato.feed.data.FeedStory;
import com.mivevex.tellato.home.data.story.NewReleaseStory;
import com.mivevex.tellato.home.data.story.PurchasableStory;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.home.data.story.TalreviaStory;
import com.mivevex.tellato.messaging.data.DeprecatedMessageStory;
import com.mivevex.tellato.player.data.TrackMetadata;
import purchase.PurchaseInfo2;
import playback.StoryBindable;
import playback.PlaybackEvent;

/**
 * Feed row for a talrevia story: title, artist, listen button, and either collection controls or
 * subscription controls.
 */
public class TalreviaDetailsHolder extends StoryViewHolder implements StoryBindable {

    /**
     * Holder for all the attributes from a talrevia-containing Story object.
     */
    public static class TalreviaDetails {
        /**
         * Name filled into the artist template; it may come from label info, the story's band name
         * or the track info.
         */
        private final String                          artistName;
        private final String                          talreviaType;
        private final String                          albumTitle;
        private final String                          itemTitle;
        /**
         * Purchase and collection data for the controls; null for details built from a message
         * story, which leaves the collection controls unbound.
         */
        private final TalreviaActionContainer.ItemInfo actions;
        /**
         * Track that Listen Now opens on and starts playing; null opens the talrevia without
         * autoplay.
         */
        private final Long                            featuredTrackId;
        private final long                            talreviaId;

        public TalreviaDetails(String talreviaType, long talreviaId, String itemTitle, String albumTitle, String artistName,
                              TalreviaActionContainer.ItemInfo actions, Long featuredTrackId) {
            this.talreviaType = talreviaType;
            this.talreviaId = talreviaId;
            this.itemTitle = itemTitle;
            this.albumTitle = albumTitle;
            this.artistName = artistName;
            this.actions = actions;
            this.featuredTrackId = featuredTrackId;
        }

        /**
         * The artist name falls back in steps: the label's name for a NewReleaseStory with follow
         * type direct_label_follow and label info present, otherwise the story's band name, and if
         * that is empty the track info's band name.
         */
        public TalreviaDetails(TalreviaStory story) {
            String name = story.getBandName();
            if (story instanceof NewReleaseStory) {
                NewReleaseStory newReleaseStory = (NewReleaseStory) story;
                if ("direct_label_follow".equals(newReleaseStory.getFollowType()) && newReleaseStory.getLabelInfo() != null) {
                    name = newReleaseStory.getLabelInfo().getName();
                }
            }
            this.artistName = TextUtils.isEmpty(name) ? story.getTrackInfo().getBandName() : name;
            this.albumTitle = story.getTrackInfo().getAlbumTitle();
            this.talreviaType = story.getTalreviaType();
            this.itemTitle = story.getItemTitle();
            this.talreviaId = story.getTalreviaId();
            // Actions need purchase options and purchase state from a PurchasableStory, so any
            // other story is rejected with an IllegalArgumentException naming its story token.
            if (story instanceof PurchasableStory) {
                PurchasableStory purchasableStory = (PurchasableStory) story;
                this.actions = new TalreviaActionContainer.ItemInfo(story.getTalreviaType(), story.getTalreviaId(),
                        story.getBandId(), story.getItemUrl(), story.getFromValue(),
                        PurchaseInfo2.purchaseOptions(purchasableStory),
                        PurchaseInfo2.purchaseState(purchasableStory));
            } else
                throw new IllegalArgumentException("TalreviaStories must be Purchasable Stories: " + story.getStoryToken());
            // Always null here, so Listen Now opens the talrevia without autoplay.
            this.featuredTrackId = null;
        }

        /**
         * The album title is kept only for type "a". Actions are null, so collection controls are
         * not bound. The talrevia type must be non-null.
         */
        public TalreviaDetails(DeprecatedMessageStory messageStory) {
            this(messageStory.getTalreviaType(),
                    messageStory.getTalreviaId(),
                    messageStory.getFeaturedTrackTitle(),
                    messageStory.getTalreviaType().equals("a") ? messageStory.getTalreviaTitle() : null,
                    messageStory.getArtistName(),
                    null,
                    messageStory.getFeaturedTrackId());
        }
    }

    @BindView(R.id.background)
    View mBackground;
    @BindView(R.id.title)
    TextView mTitle;
    @BindView(R.id.artist)
    TextView mArtist;
    @BindView(R.id.listen_now_button)
    View mListenNowButton;
    @BindView(R.id.collection_controls)
    TalreviaActionContainer mCollectionControls;
    @BindView(R.id.subscription_controls)
    View mSubscriptionControls;

    private Story story;

    public TalreviaDetailsHolder(View rootView) {
        super(rootView);
        ButterKnife.bind(this, rootView);
    }

    @Override
    public void bind(
            int adapterPosition,
            int positionInContent,
            int numMagpieItemsInSection,
            Story story,
            boolean previousLaunchWasAlbum,
            View.OnClickListener clickListener)
    {
        this.story = story;

        bindDetails(itemView.getContext(), story);

        // Exactly one control set is visible: a message story gets the subscription controls, and
        // any other story gets the collection controls.
        if (story instanceof DeprecatedMessageStory) {
            mCollectionControls.setVisibility(View.GONE);
            mSubscriptionControls.setVisibility(View.VISIBLE);
        } else {
            mCollectionControls.setVisibility(View.VISIBLE);
            mSubscriptionControls.setVisibility(View.GONE);
        }
    }

    @Override
    public Story getStory() {
        return story;
    }

    public void bindDetails(Context context, final Story story) {
        final TalreviaDetails details = createDetails(story);

        // Title
        if (details.albumTitle != null && details.talreviaType.equals("t")) {
            // The album title is added only for type "t" with a non-null album. Details built from
            // a message story keep an album only for type "a", so such details always take the
            // plain item title.
            mTitle.setText(context.getString(R.string.util_talrevia_title_from_tpl_newline,
                details.itemTitle, details.albumTitle));
        }
        else {
            mTitle.setText(details.itemTitle);
        }

        // Artist
        mArtist.setText(context.getString(R.string.util_talrevia_by_tpl, details.artistName));

        // Track Controls
        if (details.actions != null) {
            // The controls are bound only when actions exist. The feed delegate records the music
            // feed tab and this story's token.
            TrackMetadata.Feed feedDelegate = new TrackMetadata.Feed(FeedController.FeedTab.MUSIC_FEED,
                    story.getStoryToken().toString(), null);
            mCollectionControls.bind(details.actions, feedDelegate);
        }

        final String storyType = story.getStoryType();
        // Stats and the view-album flag are set whether or not actions were bound, including for
        // message stories, whose collection controls bind hides.
        mCollectionControls.setStats(FeedStory.wishlistStatForType(storyType), "feed_share_talrevia", null,
                FeedStory.buyStatForType(storyType));
        mCollectionControls.setAlwaysShowViewAlbumButton(true);

        // Each bind replaces the listener with one that captures this bind's details, so a reused
        // row opens the talrevia it currently shows.
        mListenNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no featured track the talrevia just opens. Otherwise it opens on that track
                // and starts playing.
                if (details.featuredTrackId == null) {
                    TellaTo.get().talrevia(details.talreviaType, details.talreviaId)
                            .show();
                } else {
                    TellaTo.get().talrevia(details.talreviaType, details.talreviaId)
                            .featuredTrack(details.featuredTrackId)
                            .autoPlay(true)
                            .show();
                }
            }
        });

    }

    /**
     * The default requires a TalreviaStory; subclasses may override this to build details another
     * way.
     */
    protected TalreviaDetails createDetails(Story story) {
        // A story that is not a TalreviaStory fails this cast with a ClassCastException.
        return new TalreviaDetails((TalreviaStory) story);
    }

    @Override
    public void onPlaybackEvent(PlaybackEvent event) {
        // Forward the event to the collection controls while they are shown.
        if (mCollectionControls != null && mCollectionControls.getVisibility() != View.GONE) {
            mCollectionControls.onPlaybackEvent(event);
        }
    }

}
