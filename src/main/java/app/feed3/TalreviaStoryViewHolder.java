/*
 * Binds a talrevia card: a title, an artist line and an action container fed with the story's
 * action data, feed metadata and tracking keys. bind stores the story and calls bindStory.
 * bindStory first snapshots the story into a TalreviaStoryInfo and reads each displayed value from
 * it. The monkey hook is forwarded to the action container only while that container is visible.
 */
package app.feed3;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.widget.TalreviaActionContainer;
import com.mivevex.tellato.feed.FeedController;
import com.mivevex.tellato.feed.data.FeedStory;
import com.mivevex.tellato.home.data.story.PlayableStory;
import com.mivevex.tellato.home.data.story.PurchasableStory;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.home.data.story.TalreviaStory;
import com.mivevex.tellato.player.data.TrackMetadata;

import app.feed2.PurchasableStories;
import app.monkey.MonkeyHandler;
import app.monkey.MonkeyMode;
import util.StringUtils;

public class TalreviaStoryViewHolder extends StoryViewHolder implements MonkeyHandler {

    public TextView titleView;
    public TextView artistView;
    public TalreviaActionContainer collectionControls;
    public View backgroundView;

    public Story story;

    public TalreviaStoryViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    @Override
    public Story getStory() {
        return story;
    }

    @Override
    public void bind(int position, int maxPaddingPx, int centerPositionPx, Story story, boolean isFullBleed, View.OnClickListener onClickListener) {
        this.story = story;
        Context context = itemView.getContext();
        bindStory(context, story);
    }

    public final void bindViews(View rootView) {
        titleView = (TextView) rootView.findViewById(R.id.title);
        artistView = (TextView) rootView.findViewById(R.id.artist);
        collectionControls = (TalreviaActionContainer) rootView.findViewById(R.id.collection_controls);
        backgroundView = rootView.findViewById(R.id.background);
    }

    /**
     * Throws ClassCastException unless the story is a TalreviaStory.
     */
    public final TalreviaStoryInfo createInfo(Story story) {
        return new TalreviaStoryInfo((TalreviaStory) story);
    }

    public void bindStory(Context context, Story story) {
        TalreviaStoryInfo storyInfo = createInfo(story);
        // Only a track (type "t") with a known album title gets the two-line title of item and
        // album; any other case shows the item title alone.
        if (TalreviaStoryInfo.getAlbumTitle(storyInfo) != null && TalreviaStoryInfo.getTalreviaType(storyInfo).equals("t")) {
            titleView.setText(context.getString(R.string.util_talrevia_title_from_tpl_newline, TalreviaStoryInfo.getItemTitle(storyInfo), TalreviaStoryInfo.getAlbumTitle(storyInfo)));
        } else {
            titleView.setText(TalreviaStoryInfo.getItemTitle(storyInfo));
        }
        artistView.setText(context.getString(R.string.util_talrevia_by_tpl, TalreviaStoryInfo.getBandName(storyInfo)));

        if (TalreviaStoryInfo.getActionData(storyInfo) != null) {
            // The feed metadata ties actions on this card to the FEATURED tab and to the story's
            // token.
            TrackMetadata.Feed feed = new TrackMetadata.Feed(FeedController.FeedTab.FEATURED, story.getStoryToken().toString(), null, null);
            collectionControls.setTalrevia(TalreviaStoryInfo.getActionData(storyInfo), feed);
        }

        String storyType = story.getStoryType();
        // Wishlist and buy stat keys are derived from the story type code, while the share and
        // web-buy keys are fixed strings.
        collectionControls.setTrackingData(FeedStory.wishlistStatForType(storyType), "feed_share_talrevia", null, FeedStory.buyStatForType(storyType), "buy_on_web_feed");
        // The view-album button is forced on for every card, whatever the item type.
        collectionControls.setAlwaysShowViewAlbumButton(true);
    }

    @Override
    public void onMonkeyEvent(MonkeyMode mode) {
        // Monkey events are skipped when the container is missing or set to GONE, so no action
        // fires on controls the card does not show.
        if (collectionControls == null || collectionControls.getVisibility() == View.GONE) {
            return;
        }
        collectionControls.onMonkeyEvent(mode);
    }

    /**
     * Immutable snapshot of the fields a talrevia card needs, built once per bind.
     */
    public static class TalreviaStoryInfo {
        public final String bandName;
        public final String albumTitle;
        public final String talreviaType;
        public final String itemTitle;
        public final TalreviaActionContainer.TalreviaInfo2 actionData;
        public final long talreviaId;

        /**
         * Requires a story that is also a PlayableStory and a PurchasableStory. The first is
         * checked and fails with an IllegalArgumentException naming the story token; the second is
         * only cast. An empty band name on the story falls back to the band name in its track
         * info.
         */
        public TalreviaStoryInfo(TalreviaStory story) {
            String bandNameRaw = story.getBandName();
            bandName = StringUtils.isEmpty(bandNameRaw) ? story.getTrackInfo().getBandName() : bandNameRaw;
            albumTitle = story.getAlbumTitle();
            talreviaType = story.getTalreviaType();
            itemTitle = story.getItemTitle();
            talreviaId = story.getTalreviaId();

            if (!(story instanceof PlayableStory)) {
                throw new IllegalArgumentException("Story must be instance of PlayableStory: " + story.getStoryToken());
            }

            PurchasableStory purchasableStory = (PurchasableStory) story;
            // The action data bundles the item's type, ids, URL and from value with purchase info
            // and metadata, both derived from the same story by PurchasableStories.
            this.actionData = new TalreviaActionContainer.TalreviaInfo2(story.getTalreviaType(), story.getTalreviaId(), story.getBandId(), story.getItemUrl(), story.getFromValue(),
                    PurchasableStories.toPurchaseInfo(purchasableStory), PurchasableStories.toMetaData(purchasableStory));
        }

        /**
         * Static accessors over the public final fields; bindStory reads everything through them.
         */
        public static String getAlbumTitle(TalreviaStoryInfo storyInfo) {
            return storyInfo.albumTitle;
        }

        public static String getTalreviaType(TalreviaStoryInfo storyInfo) {
            return storyInfo.talreviaType;
        }

        public static String getItemTitle(TalreviaStoryInfo storyInfo) {
            return storyInfo.itemTitle;
        }

        public static String getBandName(TalreviaStoryInfo storyInfo) {
            return storyInfo.bandName;
        }

        public static TalreviaActionContainer.TalreviaInfo2 getActionData(TalreviaStoryInfo storyInfo) {
            return storyInfo.actionData;
        }
    }
}
