/*
 * Models a feed response: stories grouped by tab, plus lookup tables of bands, fans, tracks and
 * collectors keyed by ID. postProcess, allowed once per instance, runs processStories. That step
 * copies the matching table entries into each story, sets per-type images and follow context, and
 * removes stories that fail validateStory. Getters then expose the joined data, and
 * getTopStoryTokens reports each tab's first story token.
 */
package com.mivevex.tellato.feed.data;

import com.google.gson.annotations.SerializedName;

import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.tellato.talrevia.data.CollectedByMap;
import com.mivevex.tellato.talrevia.data.TalreviaCollector;
import com.mivevex.tellato.talrevia.data.TalreviaCollectors;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaTrack;
import com.mivevex.shared.data.Genre;
import com.mivevex.shared.network.data.PostProcessableResponse;
import com.mivevex.shared.util.BCLog;

import app.download.ErrorResponse;

import tellato.purchasing.PurchaseRepository;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import util.StringUtils;

public class FeedResponse extends ErrorResponse implements PostProcessableResponse {

    /**
     * Cap on collector reviews kept per story; longer lists are cut in processStories.
     */
    private static final int MAX_REVIEW_COUNT = 20;

    private Map<String, List<FeedStory>> stories = new LinkedHashMap<>();
    private Map<Long, FeedBandInfo> bandInfo = new LinkedHashMap<>();
    private Map<Long, FeedFanInfo> fanInfo = new LinkedHashMap<>();
    private Map<Long, UnownedTalreviaTrack> tracks = new LinkedHashMap<>();
    private CollectedByMap collectedBy = CollectedByMap.empty();
    @SerializedName("newness")
    private FeedNewCounts newCounts;

    private long feedTimestamp;
    private int followingFansCount; // # of fans that I follow
    private int followingBandsCount; // # of bands that I follow
    private int followingDiscoverCount; // # of discover genres that I follow

    /**
     * Transient, so Gson neither writes nor reads it, and a response saved to disk parses back as
     * unprocessed.
     */
    private transient boolean postProcessed;

    private FeedResponse() {
    }

    public static FeedResponse empty() {
        return new FeedResponse();
    }

    /**
     * For each tab, joins every story to its track, fan, band, selling band, collectors and
     * currency info, fills story fields from them, then validates it. Invalid indices are
     * collected and removed only after the loop, so the index walk stays correct.
     */
    private void processStories() {
        for (String tab : stories.keySet()) {
            List<FeedStory> tabStories = stories.get(tab);
            List<Integer> indicesToRemove = new LinkedList<>();
            for (int i = 0; i < tabStories.size(); i++) {
                FeedStory story = tabStories.get(i);
                // Stories without a featured track ID, or whose ID is not in tracks, skip the
                // track step.
                UnownedTalreviaTrack track = story.getFeaturedTrackID() == null ? null : tracks.get(story.getFeaturedTrackID());
                // Set track information in story
                if (track != null) {
                    if ("nr".equals(story.getStoryType()) && story.isSubscriptionOnly()) {
                        BCLog.DATA_LOG.warn("deleting sub-only streaming_url for the feed playlist, token: " + story.getStoryToken());
                        track.clearStreamingURL();
                    }

                    // The track from the shared map is changed in place. If several stories
                    // feature the same track, the last one processed sets its album, type and stat
                    // name.
                    track.setAlbumID(story.getAlbumID());
                    track.setTrackType(TrackInfo.TrackType.FEED);
                    track.setStatName(FeedStory.playStatForType(story.getStoryType()));
                    story.setTrackInfo(track);
                    // Keep the featured track name and duration on the story itself
                    story.setFeaturedTrackTitle(track.getTitle());
                    story.setFeaturedTrackDuration(track.getDuration());
                    // Set the band name if not set already
                    if (story.getBandName() == null) {
                        story.setBandName(track.getBandName());
                    }
                }

                // Set collection & fan information in story
                FeedFanInfo storyFan = fanInfo.get(story.getFanID());
                FeedBandInfo storyBand = bandInfo.get(story.getBandID());
                FeedBandInfo storySellingBand = bandInfo.get(story.getSellingBandID());
                TalreviaCollectors storyTalreviaCollectors = collectedBy.getCollectors(story.getTalreviaKey());

                // artwork to use
                if (storyFan != null) {
                    // Image choice is layered: the fan image here, the band image below for
                    // band-thumbnail types, and for nr stories the selling band image last, so
                    // later steps win.
                    if (!story.isBandThumbnailStoryType()) {
                        // For non-band thumbnail types the story uses the fan image.
                        story.setProfileImageID(storyFan.getImageID());
                    }
                    story.setFanInfo(storyFan);
                }

                if (storyBand != null) {
                    // For band thumbnail types the story uses the band image.
                    if (story.isBandThumbnailStoryType()) {
                        story.setProfileImageID(storyBand.getImageID());
                    }
                    if (story.getBandName() == null) {
                        story.setBandName(storyBand.getName());
                    }
                    story.setAccountBandName(storyBand.getName());

                    if (story.getBandLocation() == null) {
                        story.setBandLocation(storyBand.getLocation());
                    }
                    if (story.getBandURL() == null) {
                        story.setBandURL(storyBand.getURL());
                    }
                    Genre genre = Genre.getGenre(story.getGenreID());
                    if (genre != null) {
                        story.setBandGenre(genre.getDisplayName());
                    }
                    story.setBandInfo(storyBand);
                }

                if (storySellingBand != null) {
                    story.setSellingBandName(storySellingBand.getName());
                }

                if (storyTalreviaCollectors != null) {
                    List<TalreviaCollector> reviews = storyTalreviaCollectors.getReviews();
                    // Trims the list returned by getReviews in place to its first 20; for example,
                    // 25 reviews become 20.
                    if (reviews.size() > MAX_REVIEW_COUNT) {
                        reviews.subList(MAX_REVIEW_COUNT, reviews.size()).clear();
                    }
                    story.setCollectors(storyTalreviaCollectors);
                }
                if (!StringUtils.isEmpty(story.getCurrency())) {
                    story.setCurrencyInfo(PurchaseRepository.getInstance().getCurrencyInfo(story.getCurrency()));
                }

                switch (story.getStoryType()) {
                case "nr":
                    // Any follow type other than direct_band_follow swaps in the selling band's
                    // image, when it has one, replacing the image set above.
                    if (!"direct_band_follow".equals(story.getFollowType())) {
                        if (storySellingBand != null && storySellingBand.getImageID() != null) {
                            story.setProfileImageID(storySellingBand.getImageID());
                        }
                    }
                    FeedStory.FollowContext followContext = story.getFollowContext();
                    // Fills names in the follow context from bandInfo by label and band ID; follow
                    // types not listed here leave it untouched.
                    switch (story.getFollowType()) {
                    case "label_band_follow":
                        FeedBandInfo labelBandInfo = bandInfo.get(followContext.getLabelID());
                        if (labelBandInfo != null) {
                            followContext.setLabelName(labelBandInfo.getName());
                        }
                        break;
                    case "band_label_follow":
                    case "label_mate_follow":
                        FeedBandInfo labelInfo = bandInfo.get(followContext.getLabelID());
                        if (labelInfo != null) {
                            followContext.setLabelName(labelInfo.getName());
                        }
                        FeedBandInfo bandInfo = this.bandInfo.get(followContext.getBandID());
                        if (bandInfo != null) {
                            followContext.setBandName(bandInfo.getName());
                        }
                        break;
                    case "direct_label_follow":
                        if (followContext.isLabelish()) {
                            String artist = followContext.getItemArtist();
                            if (artist == null) {
                                artist = story.getBandName();
                            }
                            story.setItemArtist(artist);
                        }
                        break;
                    }
                    break;

                case "fs":
                    // These stories use the band image as the item art.
                    if (storyBand != null) {
                        // fs stories show the band image as item art, not only as the profile
                        // image.
                        story.setItemArtID(storyBand.getImageID());
                    }
                    break;
                }

                // Add referrer info
                story.makeReferrer();

                // Validate the story
                if (!validateStory(story)) {
                    BCLog.DATA_LOG.warn("\ufe0fInvalid story data for type: " + story.getStoryType() + ", token: "
                            + story.getStoryToken());
                    // Inserted at the front so the list ends up in descending order. For example,
                    // invalid stories at 1 and 4 give [4, 1]; removing 4 first keeps index 1
                    // pointing at the right story.
                    indicesToRemove.add(0, i);
                }
            }

            if (!indicesToRemove.isEmpty()) {
                BCLog.DATA_LOG.debug("DEBUG -\ufe0f " + tab + ": - story count before: " + tabStories.size());
                for (int i = 0; i < indicesToRemove.size(); i++) {
                    BCLog.DATA_LOG.debug("DEBUG -\ufe0f " + tab + " remove story at " + indicesToRemove.get(i));
                    // intValue() selects List.remove(int index); passing the Integer would call
                    // remove(Object) and search for an equal element instead.
                    tabStories.remove(indicesToRemove.get(i).intValue());
                }
                BCLog.DATA_LOG.debug("DEBUG -\ufe0f " + tab + ": - story count after: " + tabStories.size());
            }
        }
    }

    /**
     * Maps each known story type to the info checks it needs; any other type counts as invalid, so
     * processStories removes it.
     */
    private boolean validateStory(FeedStory story) {
        switch (story.getStoryType()) {
        case "fp":
        case "fs":
        case "np":
            return story.isFanInfoValid() && story.isBandInfoValid();
        case "nf":
            return story.isFanInfoValid();
        case "ad":
        case "bu":
        case "nn":
            return story.isEditorialInfoValid();
        case "im":
        case "nr":
        case "sm":
        case "st":
            return story.isBandInfoValid();
        case "df":
            return story.isDiscoverInfoValid();
        default:
            BCLog.DATA_LOG.warn("DEBUG -\ufe0f Unknown feed story type: " + story.getStoryType());
            return false;
        }
    }

    public Map<Long, FeedBandInfo> getBandInfo() {
        return bandInfo;
    }

    public CollectedByMap getCollectedBy() {
        return collectedBy;
    }

    public Map<Long, FeedFanInfo> getFanInfo() {
        return fanInfo;
    }

    public int getFollowingBandsCount() {
        return followingBandsCount;
    }

    public int getFollowingDiscoverCount() {
        return followingDiscoverCount;
    }

    public int getFollowingFansCount() {
        return followingFansCount;
    }

    public FeedNewCounts getNewCounts() {
        return newCounts;
    }

    public List<FeedStory> getStories(final String tab) {
        return stories.get(tab);
    }

    public Map<String, List<FeedStory>> getStories() {
        return stories;
    }

    public long getTimestamp() {
        return feedTimestamp;
    }

    /**
     * Takes the token of the first story in each tab, skipping empty tabs and tokens that are null
     * or empty, so a tab can be absent from the result.
     */
    public Map<String, String> getTopStoryTokens() {
        Map<String, String> ret = new HashMap<String, String>();
        if (stories != null) {
            for (String tab : stories.keySet()) {
                if (stories.get(tab).size() > 0) {
                    String token = stories.get(tab).get(0).getStoryToken();
                    if (token != null && !token.isEmpty()) {
                        ret.put(tab, token);
                    }
                }
            }
        }
        return ret;
    }

    public Map<Long, UnownedTalreviaTrack> getTracks() {
        return tracks;
    }

    public boolean isPostProcessed() {
        return postProcessed;
    }

    /**
     * Throws on a second call, since processStories changes stories, reviews and shared tracks in
     * place. A null stories map from the JSON is replaced with an empty one first.
     */
    @Override
    public void postProcess() {
        if (postProcessed) {
            throw new IllegalStateException("Don't post process a FeedResponse more than once.");
        }
        if (stories == null) {
            stories = new LinkedHashMap<>();
        }
        processStories();
        // Set only after processing finishes, so a call that throws midway leaves the flag false.
        postProcessed = true;
    }
}
