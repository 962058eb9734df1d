package app.feed3;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import api.Controllers;
import com.mivevex.android.R;
import com.mivevex.android.TellaTo;
import com.mivevex.android.widget.TalreviaActionContainer;
import com.mivevex.tellato.feed.FeedController;
import com.mivevex.tellato.feed.data.FeedStory;
import com.mivevex.tellato.home.data.story.PurchasableStory;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.home.data.story.TalreviaStory;
import com.mivevex.tellato.messaging.data.DeprecatedMessageStory;
import com.mivevex.tellato.player.data.TrackMetadata;

import app.feed2.PurchasableStories;

/**
 * Feed row for a talrevia story: title, artist, a listen button and the collection controls.
 */
public class TalreviaInfoHolder extends StoryViewHolder {

    /**
     * The fields of a talrevia-containing story that the row shows, built once per bind.
     */
    public static class TalreviaData {
        public final String artistName;
        public final String talreviaType;
        public final String albumTitle;
        public final String itemTitle;
        public final TalreviaActionContainer.TalreviaInfo2 actionData;
        public final Long featuredTrackId;
        public final long talreviaId;

        /**
         * The story must also be a PurchasableStory, or this throws IllegalArgumentException.
         */
        public TalreviaData(TalreviaStory story) {
            String name = story.getBandName();
            // An empty band name falls back to the track info's band name.
            this.artistName = TextUtils.isEmpty(name) ? story.getTrackInfo().getBandName() : name;
            this.albumTitle = story.getAlbumTitle();
            this.talreviaType = story.getTalreviaType();
            this.itemTitle = story.getItemTitle();
            this.talreviaId = story.getTalreviaId();
            if (!(story instanceof PurchasableStory)) {
                throw new IllegalArgumentException("TalreviaStories must be Purchasable Stories: " + story.getStoryToken());
            }
            PurchasableStory purchasableStory = (PurchasableStory) story;
            this.actionData = new TalreviaActionContainer.TalreviaInfo2(story.getTalreviaType(), story.getTalreviaId(), story.getBandId(), story.getItemUrl(), story.getFromValue(),
                    PurchasableStories.toPurchaseInfo(purchasableStory), PurchasableStories.toMetaData(purchasableStory));
            // A story without a featured track (0) opens the talrevia without playing.
            this.featuredTrackId = story.getFeaturedTrack() == 0 ? null : story.getFeaturedTrack();
        }

        /**
         * The album title is kept only for type "a". There are no actions, so the collection
         * controls stay hidden.
         */
        public TalreviaData(DeprecatedMessageStory messageStory) {
            this.talreviaType = messageStory.getTalreviaType();
            this.talreviaId = messageStory.getTalreviaId();
            this.itemTitle = messageStory.getFeaturedTrackTitle();
            this.albumTitle = "a".equals(messageStory.getTalreviaType()) ? messageStory.getTalreviaTitle() : null;
            this.artistName = messageStory.getArtistName();
            this.actionData = null;
            this.featuredTrackId = messageStory.getFeaturedTrackId();
        }
    }

    public final View backgroundView;
    public final TextView titleView;
    public final TextView artistView;
    public final View listenNowButton;
    public final TalreviaActionContainer collectionControls;

    public Story story;

    public TalreviaInfoHolder(View itemView) {
        super(itemView);
        backgroundView = itemView.findViewById(R.id.background);
        titleView = (TextView) itemView.findViewById(R.id.title);
        artistView = (TextView) itemView.findViewById(R.id.artist);
        listenNowButton = itemView.findViewById(R.id.listen_now_button);
        collectionControls = (TalreviaActionContainer) itemView.findViewById(R.id.collection_controls);
    }

    @Override
    public Story getStory() {
        return story;
    }

    @Override
    public void bind(int position, int maxPaddingPx, int centerPositionPx, Story story, boolean isFullBleed, View.OnClickListener onClickListener) {
        this.story = story;
        bindData(itemView.getContext(), story, toTalreviaData(story));
    }

    /**
     * The default requires a TalreviaStory; subclasses build the data from other stories.
     */
    public TalreviaData toTalreviaData(Story story) {
        return new TalreviaData((TalreviaStory) story);
    }

    public void bindData(Context context, Story story, final TalreviaData data) {
        // A track ("t") with an album title gets the two-line title.
        if (data.albumTitle != null && "t".equals(data.talreviaType)) {
            titleView.setText(context.getString(R.string.util_talrevia_title_from_tpl_newline, data.itemTitle, data.albumTitle));
        } else {
            titleView.setText(data.itemTitle);
        }
        artistView.setText(context.getString(R.string.util_talrevia_by_tpl, data.artistName));

        if (data.actionData != null) {
            TrackMetadata.Feed feed = new TrackMetadata.Feed(FeedController.FeedTab.MUSIC_FEED, story.getStoryToken().toString(), null, null);
            collectionControls.setTalrevia(data.actionData, feed);
            String storyType = story.getStoryType();
            collectionControls.setTrackingData(FeedStory.wishlistStatForType(storyType), "feed_share_talrevia", null, FeedStory.buyStatForType(storyType), "buy_on_web_feed");
            collectionControls.setAlwaysShowViewAlbumButton(true);
            collectionControls.setVisibility(View.VISIBLE);
        } else {
            collectionControls.setVisibility(View.GONE);
        }

        // Replaced on each bind, so it opens this story's talrevia; with a featured track it
        // opens on that track and plays it. A story's item outside the collection opens its
        // preview, as View album does.
        listenNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (data.actionData != null && !Controllers.getCollectionController().isInCollection(data.talreviaType, data.talreviaId)) {
                    TellaTo.getInstance().newTalreviaPreview(data.talreviaType, data.talreviaId, data.actionData.bandId).launch();
                } else if (data.featuredTrackId == null) {
                    TellaTo.getInstance().newTalreviaLauncher(data.talreviaType, data.talreviaId).launch();
                } else {
                    TellaTo.getInstance().newTalreviaLauncher(data.talreviaType, data.talreviaId)
                            .setInitialTrackId(data.featuredTrackId)
                            .setPlay(true)
                            .launch();
                }
            }
        });
    }
}
