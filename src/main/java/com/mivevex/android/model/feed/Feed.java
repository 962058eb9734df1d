package com.mivevex.android.model.feed;

import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.android.model.ServerTrackInfo;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.BCObservable;
import com.mivevex.android.util.FeedUtils;
import com.mivevex.android.util.Utils;
import com.mivevex.common.functional.FilterCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data-model object for fan's Feed: a list of FeedStory items and maps of
 * supporting data. Also contains some functions to compose the players
 * {@link TrackInfo} playlist.
 * 
 */
public class Feed extends BCObservable {

    /**
     * The context (fan, band, lists of stories and tracks).
     */
    public Vector<FeedStory> stories;

    public HashMap<Long, FeedStory> storiesById;
    public HashMap<Integer, FeedFan> fanInfo;
    public HashMap<Long, FeedBand> bandInfo;
    public HashMap<Long, ServerTrackInfo> trackMap;
    public Vector<ServerTrackInfo> playlist;
    public CollectedByDeets collectedByDeets;
    public HashMap<Long, ServerTrackInfo> collectionTrackMap;
    public Vector<ServerTrackInfo> collectionTracks;
    public int followingFansCount;

    public long timestamp;

    /** Represents the "version" or "state" of the data model. Increments each time any change occurs and can be used
     * as part of logic to determine if an adapter should be refreshed at an appropriate time. */
    private int mVersion;

    /**
     * Default constructor, builds an empty Feed object.
     */
    public Feed() {
        stories = new Vector<FeedStory>();
        storiesById = new HashMap<>();
        fanInfo = new HashMap<Integer, FeedFan>();
        bandInfo = new HashMap<Long, FeedBand>();
        trackMap = new HashMap<Long, ServerTrackInfo>();
        playlist = new Vector<ServerTrackInfo>();
        collectedByDeets = new CollectedByDeets();
        collectionTrackMap = new LinkedHashMap<Long, ServerTrackInfo>();
        collectionTracks = new Vector<ServerTrackInfo>();
        followingFansCount = 0;
        timestamp = 0;
        mVersion = 0;
    }

    /**
     * Constructor from the server's fan-dashboard API JSON response object.
     *
     * @param rawData
     *            is the JSON data structure from the fan-dashboard response.
     * @throws JSONException
     */
    public Feed(JSONObject rawData) throws JSONException {
        // The collection tracks must be parsed before fanInfo is built. Each FeedFan builds its
        // FeedCollectionItems, and those look up their featured track through this Feed's
        // getFanCollectionTrack, so an empty map at that point would fail the parse.
        this.collectionTracks = FeedModelFactory.parseFeedTrackListFromJSON(rawData.optJSONArray("fan_collection_track_list"));
        this.collectionTrackMap = FeedModelFactory.buildFeedTrackMap(this.collectionTracks);
        this.fanInfo = FeedModelFactory.buildFanLookup(rawData.optJSONObject("fan_info"), this);
        this.bandInfo = FeedModelFactory.buildBandLookup(rawData.optJSONObject("band_info"));
        // Stories are parsed after fanInfo and bandInfo because both lookups are handed to the
        // story parser.
        this.stories = FeedModelFactory.parseFeedStoriesFromJSON(rawData.optJSONArray("stories"), this.fanInfo, this.bandInfo);
        // Stories without an id are left out of this map, so getStoryById and deleteMessage cannot
        // reach them.
        storiesById = new HashMap<>();
        for (FeedStory story : stories) {
            if (story.getStoryId() != null) {
                storiesById.put(story.getStoryId(), story);
            }
        }
        this.playlist = FeedModelFactory.parseFeedTrackListFromJSON(rawData.optJSONArray("track_list"));
        this.trackMap = FeedModelFactory.buildFeedTrackMap(this.playlist);
        this.collectedByDeets = new CollectedByDeets(rawData.optJSONObject("collected_by"));
        this.followingFansCount = rawData.optInt("following_fans_count");
        this.timestamp = Utils.parseJSONDate(rawData.optString("feed_timestamp"));
        mVersion = 0;
    }

    /**
     * Clear the feed, removing all dependent collections and info but retaining this
     * Feed object.
     */
    public void empty() {
        this.stories.removeAllElements();
        this.storiesById.clear();
        this.fanInfo.clear();
        this.bandInfo.clear();
        this.trackMap.clear();
        this.playlist.removeAllElements();
        this.collectedByDeets.empty();
        this.collectionTrackMap.clear();
        this.collectionTracks.removeAllElements();
        this.followingFansCount = 0;
        // Only the version signals this change; no event is sent.
        mVersion++;
    }

    public void setFollowingFansCount(int followingFansCount) {
        this.followingFansCount = followingFansCount;
        // Observers are notified on every call, even when the count is unchanged.
        notifyObservers(new FollowingFansCountChangedEvent(this.followingFansCount));
    }

    public void incrementFollowingFansCount() {
        setFollowingFansCount(this.followingFansCount + 1);
    }

    public void decrementFollowingFansCount() {
        setFollowingFansCount(this.followingFansCount - 1);
    }

    /**
     * Provides the newest story date that the feed contains, which is either the service timestamp or the newest date of
     * the first two stories.
     * @return
     */
    public long getNewestStoryDate() {
        // A positive server timestamp takes precedence. Otherwise only the first two stories are
        // compared, because the prependFeed shuffle can place an older story at the top. For
        // example, dates 100 and 250 give 250. With no stories and no timestamp the result is 0.
        long newestDate = 0;
        if (timestamp > 0) {
            newestDate = timestamp;
        }
        else if (stories.size() != 0) {
            FeedStory story1 = stories.elementAt(0);
            if (stories.size() > 1) {
                FeedStory story2 = stories.elementAt(1);
                newestDate = Math.max(story1.storyDate, story2.storyDate);
            }
            else {
                newestDate = story1.storyDate;
            }
        }

        return newestDate;
    }

    /**
     * Provides the oldest story date for the bottommost story in the feed.
     *
     * @return The oldest story date or {@link Long#MAX_VALUE} if no stories exist.
     */
    public long getOldestStoryDate() {
        // Long.MAX_VALUE is returned when the list is empty or its last element is null.
        return stories.isEmpty() || stories.lastElement() == null ? Long.MAX_VALUE : stories.lastElement().storyDate;
    }

    /**
     * Absorb the given feed into this feed and notify observers, clearing and
     * replacing all data in the current feed.
     * @param newFeed - Feed containing new contents
     */
    public void replaceFeed(Feed newFeed) {
        // The stories are copied out before this.stories is cleared, so they survive even when
        // newFeed shares this list.
        ArrayList<FeedStory> newStories = new ArrayList<>();
        for (FeedStory story : newFeed.stories) {
            newStories.add(story);
        }
        stories.removeAllElements();
        stories.addAll(newStories);
        storiesById.clear();
        for (FeedStory story : newStories) {
            if (story.getStoryId() != null) {
                storiesById.put(story.getStoryId(), story);
            }
        }
        // The clear is needed because mergeFanInfo never overwrites an existing id, so stale fan
        // info would otherwise survive the reset.
        fanInfo.clear();
        mergeFanInfo(newFeed.fanInfo);
        bandInfo.clear();
        mergeBandInfo(newFeed.bandInfo);
        playlist.removeAllElements();
        for (ServerTrackInfo track : newFeed.playlist) {
            playlist.add(track);
        }
        trackMap.clear();
        mergeTrackMap(newFeed.trackMap);
        collectionTrackMap.clear();
        mergeCollectionTrackMap(newFeed.collectionTrackMap);
        collectionTracks.clear();
        collectionTracks.addAll(newFeed.collectionTracks);
        collectedByDeets.absorb(newFeed.collectedByDeets);
        setFollowingFansCount(newFeed.followingFansCount);
        // setFollowingFansCount has already fired its own event, so observers see the count change
        // before the reset.
        notifyObservers(new FeedResetEvent());
        // The version is incremented after notification, so observers calling getVersion() during
        // the event still read the old value.
        mVersion++;
    }

    /**
     * Prepend all the fields from the given newer feed into this feed.
     *
     * @param newFeed
     */
    public void prependFeed(Feed newFeed) {
        prependFeed(newFeed, false);
    }

    /**
     * Prepend all the fields from the given newer feed into this feed.
     *
     * @param newFeed
     */
    public void prependFeed(Feed newFeed, boolean talreviaStoryShuffle) {

        // Any RuntimeException is logged and swallowed. Changes made before the failure stay, no
        // event is sent and the version does not increment.
        try {

            // Save new stories to track
            ArrayList<FeedStory> newStories = new ArrayList<>();
            for (FeedStory story : newFeed.stories) {
                newStories.add(story);
                if (story.getStoryId() != null) {
                    storiesById.put(story.getStoryId(), story);
                }
            }

            // The new stories go above the current ones.
            if (this.stories.isEmpty()) {
                this.stories.addAll(newStories);
            }
            else {
                this.stories.addAll(0, newStories);
            }

            // The shuffle runs only when there are at least two stories and the top one is neither
            // a NewRelease nor a FolloweePurchase story. The first such story is then moved to
            // index 0 and the rest keep their order. For example, [A, B(new release), C] becomes
            // [B, A, C].
            if (talreviaStoryShuffle) {
                // If the top story is not a talrevia story, move the first
                // talrevia story to the top.
                if (this.stories.size() > 1 && !FeedUtils.isStoryOfType(this.stories.get(0),
                        NewReleaseFeedStory.class, FolloweePurchaseFeedStory.class)) {
                    FeedStory newFront = null;
                    for (FeedStory story : this.stories) {
                        if (FeedUtils.isStoryOfType(story,
                                NewReleaseFeedStory.class, FolloweePurchaseFeedStory.class)) {
                            newFront = story;
                            break;
                        }
                    }
                    if (newFront != null) {
                        this.stories.remove(newFront);
                        this.stories.add(0, newFront);
                    }
                }
            }

            this.timestamp = newFeed.timestamp;
            mergeFanInfo(newFeed.fanInfo);
            mergeBandInfo(newFeed.bandInfo);
            // prependPlaylist has to run before mergeTrackMap, because it keeps only tracks
            // missing from trackMap. If the map were merged first, every incoming track would look
            // known and nothing would be prepended.
            List<ServerTrackInfo> prependedTracks = prependPlaylist(newFeed.playlist);
            mergeTrackMap(newFeed.trackMap);
            mergeCollectionTrackMap(newFeed.collectionTrackMap);
            this.collectionTracks.addAll(newFeed.collectionTracks);
            collectedByDeets.absorb(newFeed.collectedByDeets);
            setFollowingFansCount(newFeed.followingFansCount);
            notifyObservers(new FeedPrependEvent(prependedTracks, newStories.size()));
            mVersion++;
        } catch (RuntimeException re) {
            if ( BCLog.on() ) {
                BCLog.e("Error prepending feed", re);
            }
        }
    }

    /**
     * Adds suggested-fan stories at the top, skipping any whose fan already has a story here. A
     * null feed is ignored. With deferSignal set, no event is sent, but the version still
     * increments.
     */
    public void carefulPrependSuggestedFanFeed(Feed feed, boolean deferSignal) {

        if ( feed != null ) {

            Vector<FeedStory> newStories = feed.stories;

            if ( newStories == null ) {
                newStories = new Vector<FeedStory>();
            }

            // Inserted from the last one, so the new stories keep their order at the top.
            for ( int idx = newStories.size() - 1 ; idx >= 0 ; idx-- ) {
    
                FeedStory newStory = newStories.get(idx);

                // Check for duplicates
                boolean hasIt = false;
                for ( FeedStory story : this.stories ) {
                    if ( story.fan.fanId == newStory.fan.fanId ) {
                        hasIt = true;
                        break;
                    }
                }

                if ( !hasIt ) {          
                    this.stories.insertElementAt(newStory, 0);
                }
            }
            
            // Now merge its info
            
            this.mergeFanInfo(feed.fanInfo);
            this.mergeBandInfo(feed.bandInfo);
            // The playlist is prepended before the track map is merged, for the same reason as in
            // prependFeed.
            List<ServerTrackInfo> prependedTracks = this.prependPlaylist(feed.playlist);
            this.mergeTrackMap(feed.trackMap);
            this.mergeCollectionTrackMap(feed.collectionTrackMap);
            this.collectionTracks.addAll(feed.collectionTracks);
            
            this.collectedByDeets.absorb(feed.collectedByDeets);
    
            this.setFollowingFansCount(feed.followingFansCount);
            
            if ( !deferSignal ) {
                notifyObservers(new SuggestedFeedPrependEvent(prependedTracks, newStories.size()));
            }
            
            mVersion++;
        }
    }

    public void appendFeed(Feed moreItemsFeed) {
        // The index is captured before adding, so the event reports where the new block starts.
        // For example, 10 existing stories plus 3 appended gives index 10 and count 3.
        int appendingAtIndex = this.stories.size();
        this.stories.addAll(moreItemsFeed.stories);
        for (FeedStory story : moreItemsFeed.stories) {
            if (story.getStoryId() != null) {
                storiesById.put(story.getStoryId(), story);
            }
        }
        mergeFanInfo(moreItemsFeed.fanInfo);
        mergeBandInfo(moreItemsFeed.bandInfo);
        // The playlist is appended before the track map is merged, because appendPlaylist drops
        // any track already in trackMap.
        List<ServerTrackInfo> apppendedTracks = appendPlaylist(moreItemsFeed.playlist);
        mergeTrackMap(moreItemsFeed.trackMap);
        mergeCollectionTrackMap(moreItemsFeed.collectionTrackMap);
        this.collectionTracks.addAll(moreItemsFeed.collectionTracks);
        collectedByDeets.absorb(moreItemsFeed.collectedByDeets);
        setFollowingFansCount(moreItemsFeed.followingFansCount);
        notifyObservers(new FeedAppendEvent(apppendedTracks, appendingAtIndex, moreItemsFeed.stories.size()));
        mVersion++;
    }

    public ServerTrackInfo getFanCollectionTrack(long id) {
        // Returns null when the id is not in the map.
        return this.collectionTrackMap.containsKey(id) ? this.collectionTrackMap.get(id) : null;
    }

    /**
     * Only stories that are both IMainPlaylistStory and TalreviaFeedStory, and whose featured track
     * is in trackMap, are included. The order follows stories, not playlist.
     */
    public List<TrackInfo> getPlayerPlaylist() {
        Vector<TrackInfo> result = new Vector<TrackInfo>();
        Iterator<FeedStory> storyIter = this.stories.iterator();
        while (storyIter.hasNext()) {
            FeedStory story = storyIter.next();
            if (story instanceof IMainPlaylistStory) {
                if (story instanceof TalreviaFeedStory) {
                    TalreviaFeedStory tfs = (TalreviaFeedStory)story;
                    if (tfs != null && this.trackMap != null) {
                        ServerTrackInfo info = this.trackMap.get(tfs.featuredTrack);
                        if (info != null) {
                            result.add(info.toPlayerTrack());
                        }
                    }
                }
            }
        }
        return result;
    }

    public List<TrackInfo> getCollectionExplorerPlaylist() {
        Vector<TrackInfo> result = new Vector<TrackInfo>();
        for (int ii = 0; ii < this.collectionTracks.size(); ++ii) {
            result.add(this.collectionTracks.get(ii).toPlayerTrack());
        }
        return result;
    }

    /**
     * The returned index counts every story, not only talrevia ones. Returns -1 when no story
     * matches.
     */
    public int indexOfFirstStoryWithTrack(long trackId) {
        int sitr = 0;
        Iterator<FeedStory> storyIter = this.stories.iterator();
        while (storyIter.hasNext()) {
            FeedStory story = storyIter.next();
            if (story instanceof TalreviaFeedStory) {
                TalreviaFeedStory tfs = (TalreviaFeedStory)story;
                if (tfs.featuredTrack == trackId) {
                    return sitr;
                }
            }
            ++sitr;
        }
        return -1;
    }

    /**
     * Returns {story index, collection item index}, or {-1, -1} when nothing matches.
     */
    public int[] indexOfFirstFanStoryWithTrack(long trackId) {
        int sitr = 0;
        Iterator<FeedStory> storyIter = this.stories.iterator();
        while (storyIter.hasNext()) {
            FeedStory story = storyIter.next();
            if (story instanceof NewFollowerFeedStory || 
                    story instanceof NonFolloweePurchaseFeedStory || 
                    story instanceof SuggestedFanStory) {
                int citr = 0;
                IFanStory fanStory = (IFanStory)story;
                // The collection is cloned so that sorting does not reorder the fan's own array.
                // For a non-followee purchase, the second index refers to the sorted copy and can
                // differ from the item's position in fan.collection.
                FeedCollectionItem[] collectionCopy = fanStory.getFan().collection.clone();
                if (fanStory instanceof NonFolloweePurchaseFeedStory) {
                    final NonFolloweePurchaseFeedStory nfps = (NonFolloweePurchaseFeedStory)fanStory;
                    // Favor non-followee purchases: move the album corresponding to the purchased album to the front of the
                    // list of the fan's collection to try to match their purchase.
                    Arrays.sort(collectionCopy, new Comparator<FeedCollectionItem>() {
                        @Override
                        public int compare(FeedCollectionItem lhs, FeedCollectionItem rhs) {
                            return (lhs.talreviaId == nfps.talreviaId) ? -1 : 0;
                        }
                    });
                }
                for (FeedCollectionItem item : collectionCopy) {
                    if (item.featuredTrack == trackId) {
                        return new int[] { sitr, citr };
                    }
                    ++citr;
                }
            }
            ++sitr;
        }
        return new int[] { -1, -1 };
    }

    /**
     * For each supporting <i>fan</i> data item, copy the info to our lookup
     * table.
     * @param newFanInfo - new fan data items to merge into this model
     */
    private void mergeFanInfo(HashMap<Integer, FeedFan> newFanInfo) {
        // Entries already present win: info for a fan id that is already known is ignored.
        // replaceFeed therefore clears fanInfo before merging.
        Iterator<Integer> fanSet = newFanInfo.keySet().iterator();
        while (fanSet.hasNext()) {
            int id = fanSet.next();
            if (!this.fanInfo.containsKey(id)) {
                this.fanInfo.put(id, newFanInfo.get(id));
            }
        }
    }

    /**
     * For each supporting <i>band</i> data item, copy the info to our lookup
     * table.
     * @param newBandInfo - new band data items to merge into this model
     */
    private void mergeBandInfo(HashMap<Long, FeedBand> newBandInfo) {
        // As with fans, an existing band entry is kept and the incoming one for the same id is
        // ignored.
        Iterator<Long> bandSet = newBandInfo.keySet().iterator();
        while (bandSet.hasNext()) {
            long id = bandSet.next();
            if (!this.bandInfo.containsKey(id)) {
                this.bandInfo.put(id, newBandInfo.get(id));
            }
        }
    }

    /**
     * For each track in the given map, copy it into this model's track map.
     * @param newTrackMap - new map
     */
    private void mergeTrackMap(HashMap<Long, ServerTrackInfo> newTrackMap) {
        // Unlike the fan and band merges, putAll overwrites existing entries with the incoming
        // ones.
        trackMap.putAll(newTrackMap);
    }

    /**
     * For each collection track map entry in the given map, copy it into this model's
     * collection track map.
     * @param newTrackMap - new map
     */
    private void mergeCollectionTrackMap(HashMap<Long, ServerTrackInfo> newTrackMap) {
        collectionTrackMap.putAll(newTrackMap);
    }

    /**
     * Insert items from the given list of tracks into the head of this model's
     * current playlist collection.
     * @param newTracks - new Tracks
     * @return the list of prepended tracks
     */
    private List<ServerTrackInfo> prependPlaylist(Vector<ServerTrackInfo> newTracks) {

        Vector<ServerTrackInfo> reallyNewTracks = new Vector<ServerTrackInfo>();

        for (int idx = 0; idx < newTracks.size(); ++idx) {
            ServerTrackInfo track = newTracks.get(idx);
            // Only trackMap is checked, not reallyNewTracks, so a track that appears twice in
            // newTracks and is absent from trackMap is kept both times.
            if (!trackMap.containsKey(track.trackId)) {
                reallyNewTracks.add(track);
            }
        }

        // The batch keeps its own order at the head. For example, [x, y] with [a, b] prepended
        // becomes [a, b, x, y].
        playlist.addAll(0, reallyNewTracks);

        return reallyNewTracks;
    }

    /**
     * Add items from the given list of tracks to the end of this model's
     * current playlist collection.
     * @param newTracks - new Tracks
     * @return the list of appended tracks.
     */
    private List<ServerTrackInfo> appendPlaylist(Vector<ServerTrackInfo> newTracks) {

        Vector<ServerTrackInfo> reallyNewTracks = new Vector<ServerTrackInfo>();

        for (int idx = 0; idx < newTracks.size(); ++idx) {
            ServerTrackInfo track = newTracks.get(idx);
            if (!trackMap.containsKey(track.trackId)) {
                reallyNewTracks.add(track);
            }
        }

        playlist.addAll(reallyNewTracks);

        return reallyNewTracks;
    }

    public void triggerLoadMoreError(String errorText) {
        this.notifyObservers(new FeedLoadMoreError(errorText));
    }

    public FeedStory getStoryById(long storyId) {
        return this.storiesById.containsKey(storyId) ? this.storiesById.get(storyId) : null;
    }

    public void deleteMessage(long storyId) {
        // An unknown id changes nothing and leaves the version as it is.
        if (this.storiesById.containsKey(storyId)) {
            FeedStory storyToDelete = this.storiesById.get(storyId);
            this.storiesById.remove(storyId);
            this.stories.remove(storyToDelete);
            mVersion++;
        }
    }

    public void removeStories(final FilterCallback<FeedStory> filterCallback) {
        ArrayList<FeedStory> storiesToRemove = new ArrayList<>();
        // Matches are collected first and removed afterwards, so the Vector is not modified while
        // it is being iterated. The version increments even when nothing is removed, and no event
        // is sent.
        for (FeedStory s : this.stories) {
            if (!filterCallback.shouldStay(s)) {
                storiesToRemove.add(s);
            }
        }
        for (FeedStory s : storiesToRemove) {
            if (s.getStoryId() != null) {
                this.storiesById.remove(s.getStoryId());
            }
        }
        this.stories.removeAll(storiesToRemove);
        mVersion++;
    }

    /** Get the current "version" of the data model. Each mutation to the model increments the version. Users can use
     *  this method to detect if the model has changed.
     * @return int - The version of the data model. */
    public int getVersion() {
        return mVersion;
    }


    public static class FeedResetEvent {}

    public static class FollowingFansCountChangedEvent {
        public final int followingFansCount;

        public FollowingFansCountChangedEvent(int followingFansCount) {
            this.followingFansCount = followingFansCount;
        }
    }

    public static class FeedLoadMoreError {
        public final String message;
        public FeedLoadMoreError(String message) {
            this.message = message;
        }
    }

    public static class FeedAppendEvent {
        public final List<ServerTrackInfo> newTracks;
        public final int appendedAtIndex;
        public final int appendedStories;
        public FeedAppendEvent(List<ServerTrackInfo> newTracks, int appendedAtIndex, int appendedStories) {
            this.newTracks = newTracks;
            this.appendedAtIndex = appendedAtIndex;
            this.appendedStories = appendedStories;
        }
    }

    /**
     * Being a FeedPrependEvent subclass, this event also reaches observers that test for
     * FeedPrependEvent.
     */
    public static class SuggestedFeedPrependEvent extends FeedPrependEvent {
        public SuggestedFeedPrependEvent(List<ServerTrackInfo> newTracks, int newStories) {
            super(newTracks, newStories);
        }
    }

    public static class FeedPrependEvent {
        public List<ServerTrackInfo> newTracks;
        public final int newStories;

        public FeedPrependEvent(List<ServerTrackInfo> newTracks, int newStories) {
            this.newTracks = newTracks;
            this.newStories = newStories;
        }
    }
}
