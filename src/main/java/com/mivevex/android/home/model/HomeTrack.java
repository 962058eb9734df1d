/*
 * Wraps a feed story that is both playable and purchasable as a player track, reading playback
 * fields from the story's track data and building purchase info and metadata once, in the
 * constructor. Equality combines the single story group, the playlist index and the track id, and
 * copyTrack carries the index over so a copy equals its source. getTrackLocatorIntentExtras
 * chooses where the track can be reopened: the feed if the story is still found there, otherwise a
 * talrevia screen, otherwise nowhere.
 */
package com.mivevex.android.home.model;

import android.os.Bundle;

import com.mivevex.android.R;
import com.mivevex.android.controller.IntentExtras;
import com.mivevex.android.playback.model.FindableTrack;
import com.mivevex.android.playback.model.TrackMetadata;
import com.mivevex.android.purchasing.model.Purchasable;
import com.mivevex.android.purchasing.model.PurchasableMetaData;
import com.mivevex.android.purchasing.model.PurchaseInfo;
import com.mivevex.android.home.util.StoryGroupUtils;
import com.mivevex.android.shared.player.Track;
import com.mivevex.android.shared.player.TrackWithExtras;
import com.mivevex.android.shared.player.widgets.PlayerView;
import com.mivevex.tellato.home.data.StoryGroup;
import com.mivevex.tellato.home.data.story.PlayableStory;
import com.mivevex.tellato.home.data.story.PurchasableStory;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.home.data.story.TalreviaStory;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaTrack;

import api.Controllers;

import java.util.Collection;
import java.util.Collections;

public class HomeTrack implements FindableTrack, TrackMetadata, Purchasable, TrackWithExtras, PlayerView.TrackFilter {

    private final StoryGroup mGroup;
    /**
     * Stays -1 until setStoryGroupPlaylistIndex is called; equals compares it, so two tracks of
     * the same story in the same group but with different indices are unequal.
     */
    private int mGroupPlaylistIndex = -1;
    private final UnownedTalreviaTrack mTrackData;
    private final Story mStory;
    private final PurchaseInfo mPurchaseInfo;
    private final PurchasableMetaData mPurchasableMetadata;

    public String statType;

    /**
     * toTrackInfo writes this into the track data on every call, so a change here shows up in the
     * next TrackInfo; the default is FEED.
     */
    public transient TrackInfo.TrackType trackType = TrackInfo.TrackType.FEED;

    public HomeTrack(StoryGroup group, Story story) {
        // Both interfaces are required because the constructor casts the story to each; any other
        // story is rejected here before any field is set.
        if (!(story instanceof PlayableStory) || !(story instanceof PurchasableStory)) {
            throw new IllegalArgumentException("Story must be playable and purchasable.");
        }
        mGroup = group;
        mTrackData = ((PlayableStory) story).getPlayableTrackInfo();
        mStory = story;
        final PurchasableStory purchasable = (PurchasableStory) story;
        mPurchaseInfo = new PurchaseInfo(purchasable.getCurrency(), purchasable.isSetPrice(),
                purchasable.getPrice(), purchasable.freeRequiresEmail(), purchasable.hasDigitalDownload());

        // Populate item metadata
        PurchasableMetaData.Builder metaBuilder = PurchasableMetaData.builder()
                .type(purchasable.getPurchasableType())
                .id(purchasable.getPurchasableId())
                .title(purchasable.getItemTitle())
                .bandId(purchasable.getPurchasableBandId())
                .artist(purchasable.getPurchaseableArtist())
                .imageIds(purchasable.getPurchasableImageIds(), purchasable.purchasableImagesAreArt())
                .purchasable(purchasable.isPurchasable())
                .preorder(purchasable.isPreorder());
        // Label info is optional; without it the builder gets no label at all.
        if (purchasable.getLabelInfo() != null) {
            metaBuilder.label(purchasable.getLabelInfo().getId(), purchasable.getLabelInfo().getName());
        }
        // Only talrevia stories supply an item URL.
        if (purchasable instanceof TalreviaStory) {
            // Non-talrevia stories leave the metadata without a URL.
            metaBuilder.url(((TalreviaStory) purchasable).getItemUrl());
        }
        mPurchasableMetadata = metaBuilder.build();
    }

    /**
     * Get the associated PlayableStory
     */
    public PlayableStory getStory() {
        return (PlayableStory) mStory;
    }

    public Collection<StoryGroup> getStoryCategory() {
        return Collections.singletonList(mGroup);
    }

    public StoryGroup getStoryGroup() {
        return mGroup;
    }

    public int getStoryGroupPlaylistIndex() {
        return mGroupPlaylistIndex;
    }

    public void setStoryGroupPlaylistIndex(int index) {
        mGroupPlaylistIndex = index;
    }

    @Override
    public boolean isVariableRateAllowed() {
        return false;
    }

    @Override
    public PurchaseInfo getPurchaseInfo() {
        return mPurchaseInfo;
    }

    @Override
    public PurchasableMetaData getPurchasableMetadata() {
        return mPurchasableMetadata;
    }

    @Override
    public String getURL(boolean offline) {
        return mTrackData.getStreamingURL();
    }

    @Override
    public int getDuration() {
        // The track data's duration is multiplied by 1000 and truncated, e.g. 215.5 becomes
        // 215500.
        return (int) (mTrackData.getDuration() * 1000);
    }

    @Override
    public boolean equals(Track other) {
        // Only another HomeTrack can match; the group, then the playlist index, then the track id
        // are compared, and the first mismatch returns false.
        if (other != null && other instanceof HomeTrack) {
            HomeTrack otherTrack = (HomeTrack) other;
            Collection<StoryGroup> thisGroups = getStoryCategory();
            Collection<StoryGroup> otherGroups = otherTrack.getStoryCategory();
            if (!StoryGroup.contentsEqual(thisGroups, otherGroups)) {
                return false;
            }
            if (otherTrack.getStoryGroupPlaylistIndex() != getStoryGroupPlaylistIndex()) {
                return false;
            }
            // getId ignores its argument, so the 0L passed on both sides has no effect.
            return getId(0L) == otherTrack.getId(0L);
        }
        return false;
    }

    @Override
    public Track copyTrack() {
        // Rebuilding from the same group and story recomputes purchase info and metadata; the
        // index must be copied by hand because the constructor leaves it at -1.
        HomeTrack other = new HomeTrack(mGroup, mStory);
        other.mGroupPlaylistIndex = mGroupPlaylistIndex;
        return other;
    }

    @Override
    public String getArtist(long albumId) {
        return mTrackData.getBandName();
    }

    @Override
    public int getTrackNumber(long albumId) {
        return -1;
    }

    @Override
    public String getTrackArtistName(long albumId) {
        return mTrackData.getBandName();
    }

    @Override
    public long getId(long albumId) {
        return mTrackData.getID();
    }

    @Override
    public long getAlbumId(long albumId) {
        // A null album id is reported as -1.
        return (mTrackData.getAlbumID() != null) ? mTrackData.getAlbumID() : -1;
    }

    @Override
    public String getAlbumName(long albumId) {
        return mTrackData.getAlbumTitle();
    }

    @Override
    public String getTitle(long albumId) {
        return mTrackData.getTitle();
    }

    @Override
    public boolean needsSeekButtons() {
        return false;
    }

    /**
     * Tracks are filtered by the same rules as equals, so only a track with the same group, index
     * and id passes.
     */
    @Override
    public boolean shouldTrackThisTrack(Track other) {
        // Filter based on equality
        return this.equals(other);
    }

    @Override
    public Bundle getTrackLocatorIntentExtras() {
        // If the story can still be found in the feed, reopen the feed
        boolean inFeed = Controllers.getHomeFeedController().findStory(mStory.getStoryToken()) != null;
        Bundle intentExtras = new Bundle();
        if (inFeed) {
            // These keys and values are the ones HomeContainer.restoreState reads back: the group
            // list, the story token, and the group name it turns into the single resume group.
            intentExtras.putString(IntentExtras.CONTROLLER_TYPE, "feed");
            StoryGroupUtils.populateBundle(intentExtras, Collections.singletonList(mGroup), "story_group_names");
            intentExtras.putString("story_token", mStory.getStoryToken().toString());
            intentExtras.putString("story_resume_category", mGroup.getName());
        } else if (mStory instanceof TalreviaStory) {
            TalreviaStory talreviaStory = (TalreviaStory) mStory;
            // Only the first character of the talrevia type is used, both as the cache key and in
            // the extras.
            char type = talreviaStory.getTalreviaType().charAt(0);
            long id = talreviaStory.getTalreviaId();
            long bandId = talreviaStory.getBandId();
            // A cached talrevia opens directly; otherwise the preview also needs the band id.
            if (Controllers.getTalreviaCache().contains(type, id)) {
                intentExtras.putString(IntentExtras.CONTROLLER_TYPE, "talrevia");
                intentExtras.putChar("talreviaType", type);
                intentExtras.putLong("talreviaID", id);
            } else {
                // The preview extras carry the band id in addition to the type and id that the
                // cached case sends.
                intentExtras.putString(IntentExtras.CONTROLLER_TYPE, "talrevia_preview");
                intentExtras.putChar("talreviaType", type);
                intentExtras.putLong("talreviaID", id);
                intentExtras.putLong("bandID", bandId);
            }
        }
        // When the story is neither found in the feed nor a talrevia story, the returned bundle is
        // empty.
        return intentExtras;
    }

    @Override
    public TrackInfo toTrackInfo() {
        mTrackData.setTrackType(trackType);
        return mTrackData.toTrackInfo();
    }

    @Override
    public int getPreferredStackId() {
        // Tracks from this class always prefer the feed stack, the same id HomeContainer's deep
        // link opens.
        return R.id.switcher_feed;
    }
}
