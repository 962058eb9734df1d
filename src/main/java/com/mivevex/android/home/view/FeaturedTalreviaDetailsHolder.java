/*
 * Shows a featured talrevia story as a title, an artist line and a set of collection controls.
 * bind stores the story and calls bindStory, which builds a TalreviaDetails snapshot from the
 * story and fills the views from it. The controls are tied to the featured feed tab and the
 * story's token. Playback events reach the controls through onEvent only while they are not
 * hidden.
 */
package com.mivevex.android.home.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mivevex.android.R;
import com.mivevex.android.widget.TalreviaActionContainer;
import com.mivevex.tellato.feed.FeedController;
import com.mivevex.tellato.feed.data.FeedStory;
import com.mivevex.tellato.home.data.story.PlayableStory;
import com.mivevex.tellato.home.data.story.PurchasableStory;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.home.data.story.TalreviaStory;
import com.mivevex.tellato.player.data.TrackMetadata;
import com.mivevex.shared.util.StringUtils;

import storyutil.PurchaseInfo2;
import storybinding.PlaybackEvent;
import storybinding.StoryBindable;

/**
 * Displays details for a talrevia story
 */
public class FeaturedTalreviaDetailsHolder extends StoryViewHolder implements StoryBindable {

    /**
     * Last story passed to bind, which getStory returns; it stays null until the first bind.
     */
    private Story story;

    @BindView(R.id.title) TextView mTitle;
    @BindView(R.id.artist) TextView mArtist;
    @BindView(R.id.collection_controls) TalreviaActionContainer mCollectionControls;
    @BindView(R.id.background) View mBackground;

    public FeaturedTalreviaDetailsHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    @Override
    public void bind(int position, int type, int spanSize, Story story, boolean last, View.OnClickListener showAll) {
        // Stored before the views are filled, so getStory matches what the row shows.
        this.story = story;
        bindStory(view.getContext(), story);
    }

    @Override
    public Story getStory() {
        return story;
    }

    /**
     * Titles a talrevia story. Only a track ("t") with an album title gets the two-line
     * title-plus-album template; everything else shows the item title alone.
     */
    public void bindStory(Context context, Story story) {
        final TalreviaDetails details = buildDetails(story);
        // albumTitle is tested first, but a null talreviaType still throws NullPointerException
        // here.
        if (details.albumTitle != null && details.talreviaType.equals("t")) {
            // Example: type "t" with both an item title and an album title set fills the newline
            // template with the item title first and the album title second.
            mTitle.setText(context.getString(R.string.util_talrevia_title_from_tpl_newline, details.itemTitle, details.albumTitle));
        } else {
            mTitle.setText(details.itemTitle);
        }
        // bandName already falls back to the track info's band name when the story's own name is
        // empty.
        mArtist.setText(context.getString(R.string.util_talrevia_by_tpl, details.bandName));

        // The controls are rebound only when action data exists; otherwise they keep whatever they
        // were bound to before.
        if (details.actionData != null) {
            // The feed context records the featured tab and the story token as a string, so
            // actions from these controls are attributed to this story.
            TrackMetadata.Feed feed = new TrackMetadata.Feed(FeedController.FeedTab.FEATURED, story.getStoryToken().toString(), null);
            mCollectionControls.bind(details.actionData, feed);
        }
        String storyType = story.getStoryType();
        // Wishlist and buy stat keys are derived from the story type code, while the share key is
        // fixed.
        mCollectionControls.setStats(FeedStory.wishlistStatForType(storyType), "feed_share_talrevia", null, FeedStory.buyStatForType(storyType));
        mCollectionControls.setAlwaysShowViewAlbumButton(true);
    }

    private TalreviaDetails buildDetails(Story story) {
        // Any story that is not a TalreviaStory throws ClassCastException here.
        return new TalreviaDetails((TalreviaStory) story);
    }

    @Override
    public void onEvent(PlaybackEvent __) {
        // Events are forwarded only when the controls exist and are not GONE, so hidden controls
        // ignore playback changes.
        if (mCollectionControls != null && mCollectionControls.getVisibility()!= View.GONE) mCollectionControls.onEvent(__);
    }

    /**
     * Plain snapshot of the values that bindStory needs, read once from the story at construction.
     */
    public static class TalreviaDetails {
        private final String bandName; // artist name
        private final String albumTitle;
        private final String talreviaType;
        private final String itemTitle;
        private final long talreviaId;

        private final TalreviaActionContainer.ActionData actionData;

        public TalreviaDetails(TalreviaStory story) {
            String name = story.getBandName();
            // An empty band name on the story is replaced by the band name from its track info.
            this.bandName = StringUtils.isEmpty(name) ? story.getTrackInfo().getBandName() : name;
            this.albumTitle = story.getAlbumTitle();
            this.talreviaType = story.getTalreviaType();
            this.itemTitle = story.getItemTitle();
            this.talreviaId = story.getTalreviaId();
            if (!(story instanceof PlayableStory)) throw new IllegalArgumentException("Story must be instance of PlayableStory: " + story.getStoryToken());
            PurchasableStory purchsable = (PurchasableStory) story;
            // Action data carries the item's type, ids, URL and from value, plus action and
            // purchase states that PurchaseInfo2 derives from the same story.
            this.actionData = new TalreviaActionContainer.ActionData(story.getTalreviaType(), story.getTalreviaId(), story.getBandId(), story.getItemUrl(), story.getFromValue(), PurchaseInfo2.actionState(purchsable), PurchaseInfo2.purchaseState(purchsable));
        }
    }
}
