/*
 * Holds one feed snapshot: grouped stories plus lookup maps of band, fan, track and collector data
 * keyed by id, a feed timestamp in seconds and three following counts. An instance is ready once
 * postProcess has run exactly once, which wraps the maps as read-only views and hands them to the
 * stories; the FeedResponse constructor, loadFromFile, append, prepend, replaceStories and gc all
 * end with that call. Other operations leave the receiver's fields alone: merges, filters, story
 * mutations and count setters each build a new response, by merging maps or from copy(). Snapshots
 * persist as JSON in the platform temp directory, written without pseudo stories.
 */
package com.mivevex.tellato.home.data;

import com.google.gson.annotations.SerializedName;

import com.mivevex.tellato.feed.data.FeedResponse;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.sync.data.DeprecatedFeedNewCounts;
import com.mivevex.tellato.talrevia.data.CollectedByMap;
import com.mivevex.tellato.talrevia.data.TalreviaCollectors;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaTrack;
import com.mivevex.shared.data.Token;
import com.mivevex.shared.network.data.PostProcessableResponse;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.BCLog;
import com.google.gson.JsonSyntaxException;

import app.download.ErrorResponse;
import tellato.purchasing.MobileApi;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*

Wraps data from the newer FeedResponse for code still referring to DeprecatedFeedResponse.

*/

@Deprecated
public class DeprecatedFeedResponse extends ErrorResponse implements PostProcessableResponse {
    /**
     * Stored in seconds under feed_timestamp; merges compare it to choose whose counts to keep,
     * and getTimestampMillis scales it by 1000.
     */
    @SerializedName("feed_timestamp")
    long mTimestampSeconds;
    /**
     * The id maps start as mutable LinkedHashMaps, which keep insertion order, so the FeedResponse
     * constructor can fill them; postProcess then replaces them with unmodifiable views.
     */
    Map<Long, DeprecatedFeedBandInfo> mBandInfo = new LinkedHashMap<Long, DeprecatedFeedBandInfo>();
    /**
     * CollectedByMap accepts put and putAll, so copy and the merge methods build a fresh one
     * instead of sharing it.
     */
    CollectedByMap mCollectedBy = CollectedByMap.empty();
    Map<Long, DeprecatedFeedFanInfo> mFanInfo = new LinkedHashMap<>();
    Map<Long, UnownedTalreviaTrack> mTracks = new LinkedHashMap<Long, UnownedTalreviaTrack>();
    FeedStories mStories = FeedStories.empty();

    /**
     * Following counts; append and prepend keep the set from whichever response has the later
     * timestamp.
     */
    int mFollowingDiscoverCount;
    int mFollowingFansCount;
    int mFollowingBandsCount;
    /**
     * Marked transient, which default Gson settings skip, so a freshly parsed or constructed
     * response starts unprocessed.
     */
    private transient boolean mPostProcessed;

    public DeprecatedFeedResponse() {
    }

    /**
     * Returns a new, unprocessed response with empty maps and stories on each call.
     */
    public static DeprecatedFeedResponse empty() {
        return new DeprecatedFeedResponse();
    }

    /**
     * Counts, per story group of newResponse, how many stories of oldResponse come before the
     * story whose token matches the new list's head, and returns null when every group counts
     * zero. Example: old tokens A, B, C and new head B give 1 for that group; a head missing from
     * the old list counts the whole old list, and an empty new list counts 0.
     */
    public static DeprecatedFeedNewCounts findNewCounts(DeprecatedFeedResponse oldResponse, DeprecatedFeedResponse newResponse) {
        DeprecatedFeedNewCounts newCounts = new DeprecatedFeedNewCounts();

        FeedStories newStories = newResponse.getStories();
        FeedStories oldStories = oldResponse.getStories();
        // for each group in new story ...
        for (StoryGroup g : newStories.getHeads()) {
            List<Story> newStoryList = newStories.getStories(g);
            List<Story> oldStoriesList = oldStories.getStories(g);

            // ... iterate through the OLD story list and stop when you find the head of the NEW list.
            int count = 0;
            if (!newStoryList.isEmpty()) {
                Token head = newStoryList.get(0).getStoryToken();
                for (Story item : oldStoriesList) {
                    Token t = item.getStoryToken();
                    if (t.equals(head)) {
                        break;
                    }
                    count++;
                }
            }

            // The result of setCounts is reassigned to newCounts, so each group's count is kept;
            // the second count is always 0 here.
            newCounts = newCounts.setCounts(g, new DeprecatedFeedNewCounts.Counts(count, 0));
        }

        return newCounts.getTotalNewStoryCount() == 0 ? null : newCounts;
    }

    public static DeprecatedFeedResponse loadFromFile(String name) throws IOException {
        // Files live in the platform temp directory under the given name, the same place
        // saveToFile writes.
        File sourceFile = new File(Platform.getConfiguration().getTempDirectory(), name);
        // A missing or empty file gives null rather than an empty response, so callers must check
        // for it.
        if (!sourceFile.exists()) {
            return null;
        }

        Reader reader = new FileReader(sourceFile);
        try {
            // Called before every parse, inside the try so the reader is still closed if it
            // throws.
            MobileApi.registerStoryTypes();
            DeprecatedFeedResponse result = BCGson.getCustomGson().fromJson(reader, DeprecatedFeedResponse.class);
            if (result == null) {
                return null;
            }
            // Loaded data gets its single postProcess here, before callers see it.
            result.postProcess();
            return result;
        } catch (JsonSyntaxException e) {
            // Bad JSON is logged with the file and rethrown; other IOExceptions pass up unlogged,
            // and once the reader is open the finally closes it in every case.
            BCLog.DATA_LOG.warnException(e, "Invalid feed data:", sourceFile);
            throw e;
        } finally {
            reader.close();
        }
    }

    /**
     * Merges older data after this response: stories go through FeedStories.append, and for a
     * band, fan, track or collector key present in both, the added value wins while LinkedHashMap
     * keeps the key at its first position.
     */
    public DeprecatedFeedResponse append(DeprecatedFeedResponse added) {
        DeprecatedFeedResponse result = new DeprecatedFeedResponse();

        // The added counts and timestamp win only when strictly later; on a tie this response's
        // values stay. Example: 100 against 100 keeps this response's counts.
        if (added.mTimestampSeconds > mTimestampSeconds) {
            result.mFollowingBandsCount = added.mFollowingBandsCount;
            result.mFollowingDiscoverCount = added.mFollowingDiscoverCount;
            result.mFollowingFansCount = added.mFollowingFansCount;
            result.mTimestampSeconds = added.mTimestampSeconds;
        } else {
            result.mFollowingBandsCount = mFollowingBandsCount;
            result.mFollowingDiscoverCount = mFollowingDiscoverCount;
            result.mFollowingFansCount = mFollowingFansCount;
            result.mTimestampSeconds = mTimestampSeconds;
        }

        Map<Long, DeprecatedFeedBandInfo> mergedBandInfo = new LinkedHashMap<>(mBandInfo);
        mergedBandInfo.putAll(added.mBandInfo);
        result.mBandInfo = Collections.unmodifiableMap(mergedBandInfo);

        final CollectedByMap copy = CollectedByMap.empty();
        copy.putAll(mCollectedBy);
        copy.putAll(added.mCollectedBy);
        result.mCollectedBy = copy;

        Map<Long, DeprecatedFeedFanInfo> mergedFanInfo = new LinkedHashMap<>(mFanInfo);
        mergedFanInfo.putAll(added.mFanInfo);
        result.mFanInfo = Collections.unmodifiableMap(mergedFanInfo);

        Map<Long, UnownedTalreviaTrack> mergedTracks = new LinkedHashMap<>(mTracks);
        mergedTracks.putAll(added.mTracks);
        result.mTracks = Collections.unmodifiableMap(mergedTracks);

        result.mStories = mStories.append(added.mStories);
        // The merged result is post-processed once here; the fields of this and added are not
        // reassigned.
        result.postProcess();
        return result;
    }

    public DeprecatedFeedResponse copy() {
        // A shallow copy: the maps are read-only views over this response's maps, the stories
        // object is shared, and only the collector map is rebuilt. The copy is not post-processed.
        final DeprecatedFeedResponse copy = DeprecatedFeedResponse.empty();
        copy.mFollowingBandsCount = mFollowingBandsCount;
        copy.mFollowingDiscoverCount = mFollowingDiscoverCount;
        copy.mFollowingFansCount = mFollowingFansCount;
        copy.mTimestampSeconds = mTimestampSeconds;
        copy.mBandInfo = Collections.unmodifiableMap(mBandInfo);
        copy.mCollectedBy = CollectedByMap.empty();
        copy.mCollectedBy.putAll(mCollectedBy);
        copy.mFanInfo = Collections.unmodifiableMap(mFanInfo);
        copy.mTracks = Collections.unmodifiableMap(mTracks);
        copy.mStories = mStories;
        return copy;
    }

    /**
     * Filter, injection, mutation and strip all follow this pattern: copy, then swap in the
     * stories returned by the FeedStories operation, leaving this response's fields as they were.
     */
    public DeprecatedFeedResponse filterStories(StoryFilter filter) {
        final DeprecatedFeedResponse copy = copy();
        copy.mStories = copy.mStories.filter(filter);
        return copy;
    }

    /**
     * Produces a copy of this response with unused data elements removed.
     *
     * @return a copy of this response with unused objects removed.
     */
    public DeprecatedFeedResponse gc() {
        // Keeps only band, collector, fan and track entries that the stories reference. Referenced
        // ids with no entry are skipped. Kept entries follow the order of the referenced-id sets,
        // not the original maps.
        final DeprecatedFeedResponse copy = DeprecatedFeedResponse.empty();

        // Stories are copied first, and the referenced-id sets are taken from that copy.
        copy.mStories = new FeedStories(mStories);
        Set<Long> referencedBandIDs = copy.mStories.getReferencedBandLabelIds();
        Map<Long, DeprecatedFeedBandInfo> keepBandInfo = new LinkedHashMap<>(mBandInfo.size());
        for (Long key : referencedBandIDs) {
            if (mBandInfo.containsKey(key)) {
                keepBandInfo.put(key, mBandInfo.get(key));
            }
        }
        copy.mBandInfo = Collections.unmodifiableMap(keepBandInfo);

        Set<String> referencedAlbumKeys = copy.mStories.getReferencedTalreviaKeys();
        final CollectedByMap keepAlbumCollectors = CollectedByMap.empty();

        for (String key : referencedAlbumKeys) {
            if (mCollectedBy.containsKey(key)) {
                keepAlbumCollectors.put(key, mCollectedBy.get(key));
            }
        }
        copy.mCollectedBy = keepAlbumCollectors;

        Set<Long> referencedFanIDs = copy.mStories.getReferencedFanIds();
        Set<Long> referencedTrackIDs = copy.mStories.getReferencedTrackIds();

        Map<Long, DeprecatedFeedFanInfo> keepFanInfo = new LinkedHashMap<>(referencedFanIDs.size());
        for (Long key : referencedFanIDs) {
            if (mFanInfo.containsKey(key)) {
                keepFanInfo.put(key, mFanInfo.get(key));
            }
        }
        copy.mFanInfo = Collections.unmodifiableMap(keepFanInfo);

        Map<Long, UnownedTalreviaTrack> keepTracks = new LinkedHashMap<>(referencedTrackIDs.size());
        for (Long key : referencedTrackIDs) {
            if (mTracks.containsKey(key)) {
                keepTracks.put(key, mTracks.get(key));
            }
        }
        copy.mTracks = Collections.unmodifiableMap(keepTracks);

        // Post-processes the trimmed copy so its stories receive the smaller maps.
        copy.postProcess();
        return copy;
    }

    public DeprecatedFeedBandInfo getBand(long id) {
        // Returns null for an unknown id; the long argument is boxed for the lookup. getFan and
        // getTrackInfo work the same way.
        return mBandInfo.containsKey(id) ? mBandInfo.get(id) : null;
    }

    public DeprecatedFeedFanInfo getFan(long fanId) {
        return mFanInfo.containsKey(fanId) ? mFanInfo.get(fanId) : null;
    }

    public int getFollowingBandsCount() {
        return mFollowingBandsCount;
    }

    public int getFollowingDiscoverCount() {
        return mFollowingDiscoverCount;
    }

    public int getFollowingFansCount() {
        return mFollowingFansCount;
    }

    public FeedStories getStories() {
        return mStories;
    }

    public TalreviaCollectors getSupporters(String key, long token) {
        // Lookup by key and token is left to CollectedByMap.getCollectors.
        return mCollectedBy.getCollectors(key, token);
    }

    public long getTimestampMillis() {
        // Example: 1,700 seconds become 1,700,000 milliseconds, computed in long arithmetic.
        return mTimestampSeconds * 1000;
    }

    public long getTimestampSeconds() {
        return mTimestampSeconds;
    }

    public UnownedTalreviaTrack getTrackInfo(long id) {
        return mTracks.containsKey(id) ? mTracks.get(id) : null;
    }

    public DeprecatedFeedResponse injectPseudoStories(PseudoStoryInjector injector) {
        DeprecatedFeedResponse copy = copy();
        copy.mStories = copy.mStories.injectPseudoStories(injector);
        return copy;
    }

    public boolean isEmpty() {
        // Emptiness depends only on the stories; leftover map entries do not count.
        return mStories.isEmpty();
    }

    public DeprecatedFeedResponse mutateStories(StoryMutator mutator) {
        DeprecatedFeedResponse copy = copy();
        copy.mStories = copy.mStories.mutate(mutator);
        return copy;
    }

    @Override
    public void postProcess() {
        // A second call throws IllegalStateException, so never post-process a response already
        // processed by its constructor, loader or a merge method.
        if (mPostProcessed) {
            throw new IllegalStateException("Don't post process a FeedResponse more than once.");
        }

        // Wrapped before being passed on, so the stories receive only read-only views.
        mBandInfo = Collections.unmodifiableMap(mBandInfo);
        mFanInfo = Collections.unmodifiableMap(mFanInfo);
        mTracks = Collections.unmodifiableMap(mTracks);
        // Gson sets this field to null when the JSON holds an explicit null for it; an empty
        // FeedStories takes its place.
        if (mStories == null) {
            mStories = FeedStories.empty();
        }

        // Hands the band, fan, collector and track maps to the stories; this must come after the
        // wrapping and null check above.
        mStories.postProcess(mBandInfo, mFanInfo, mCollectedBy, mTracks);

        mPostProcessed = true;
    }    /**
     * Creates a new response, with the items & data from the given response inserted before those of this response.
     *
     * @param newer stories to be prepended to this collection.
     * @return a copy of this response with the given stories and data inserted.
     */
    public DeprecatedFeedResponse prepend(DeprecatedFeedResponse newer) {
        // Same merge rules as append, with newer's stories placed before this response's through
        // FeedStories.prepend; newer wins for shared keys, and for counts only when its timestamp
        // is strictly later.
        DeprecatedFeedResponse result = new DeprecatedFeedResponse();

        if (newer.mTimestampSeconds > mTimestampSeconds) {
            result.mFollowingBandsCount = newer.mFollowingBandsCount;
            result.mFollowingDiscoverCount = newer.mFollowingDiscoverCount;
            result.mFollowingFansCount = newer.mFollowingFansCount;
            result.mTimestampSeconds = newer.mTimestampSeconds;
        } else {
            result.mFollowingBandsCount = mFollowingBandsCount;
            result.mFollowingDiscoverCount = mFollowingDiscoverCount;
            result.mFollowingFansCount = mFollowingFansCount;
            result.mTimestampSeconds = mTimestampSeconds;
        }

        Map<Long, DeprecatedFeedBandInfo> mergedBandInfo = new LinkedHashMap<>(mBandInfo);
        mergedBandInfo.putAll(newer.mBandInfo);
        result.mBandInfo = Collections.unmodifiableMap(mergedBandInfo);

        final CollectedByMap copy = CollectedByMap.empty();
        copy.putAll(mCollectedBy);
        copy.putAll(newer.mCollectedBy);
        result.mCollectedBy = copy;

        Map<Long, DeprecatedFeedFanInfo> mergedFanInfo = new LinkedHashMap<>(mFanInfo);
        mergedFanInfo.putAll(newer.mFanInfo);
        result.mFanInfo = Collections.unmodifiableMap(mergedFanInfo);

        Map<Long, UnownedTalreviaTrack> mergedTracks = new LinkedHashMap<>(mTracks);
        mergedTracks.putAll(newer.mTracks);
        result.mTracks = Collections.unmodifiableMap(mergedTracks);

        result.mStories = mStories.prepend(newer.mStories);
        result.postProcess();
        return result;
    }
    /**
     * Replaces the specified groups with the stories of the given response. Counts and timestamp are taken from the
     * given response; band, fan, collector and track data of both responses are merged, and unused data is removed.
     *
     * @param groups specifies which groups to replace.
     * @param newer  data to apply.
     * @return updated data.
     */
    public DeprecatedFeedResponse replaceStories(Collection<StoryGroup> groups, DeprecatedFeedResponse newer) {
        DeprecatedFeedResponse result = new DeprecatedFeedResponse();

        // Only the listed groups change, via FeedStories.replace; other groups keep this
        // response's stories.
        result.mStories = mStories.replace(groups, newer.getStories());

        // No timestamp comparison here, unlike append and prepend, so newer's values are taken
        // even when its timestamp is earlier.
        result.mFollowingBandsCount = newer.mFollowingBandsCount;
        result.mFollowingDiscoverCount = newer.mFollowingDiscoverCount;
        result.mFollowingFansCount = newer.mFollowingFansCount;
        result.mTimestampSeconds = newer.mTimestampSeconds;

        // Sized to this response's band count and filled in two steps; for shared ids newer's
        // entry wins.
        Map<Long, DeprecatedFeedBandInfo> mergedBandInfo = new LinkedHashMap<>(mBandInfo.size());
        mergedBandInfo.putAll(mBandInfo);
        mergedBandInfo.putAll(newer.mBandInfo);
        result.mBandInfo = Collections.unmodifiableMap(mergedBandInfo);

        final CollectedByMap copy = CollectedByMap.empty();
        copy.putAll(mCollectedBy);
        copy.putAll(newer.mCollectedBy);
        result.mCollectedBy = copy;

        Map<Long, DeprecatedFeedFanInfo> mergedFans = new LinkedHashMap<>(mFanInfo.size());
        mergedFans.putAll(mFanInfo);
        mergedFans.putAll(newer.mFanInfo);
        result.mFanInfo = Collections.unmodifiableMap(mergedFans);

        Map<Long, UnownedTalreviaTrack> mergedTracks = new LinkedHashMap<Long, UnownedTalreviaTrack>(mTracks.size());
        mergedTracks.putAll(mTracks);
        mergedTracks.putAll(newer.mTracks);
        result.mTracks = Collections.unmodifiableMap(mergedTracks);

        // The result is post-processed, then gc returns a new, separately post-processed response
        // holding only data the stories reference.
        result.postProcess();
        return result.gc();
    }

    public void saveToFile(String name) throws IOException {
        File destFile = new File(Platform.getConfiguration().getTempDirectory(), name);
        // Opened with append set to false, so an earlier file of that name is overwritten.
        FileWriter fw = new FileWriter(destFile, false);
        try {
            // Pseudo stories are removed from a copy before writing, so reloaded data holds none;
            // the in-memory response keeps them.
            BCGson.getCustomGson().toJson(stripPseudoStories(), fw);
            fw.flush();
        } finally {
            // Closed in finally, so the writer is released even when serialization throws.
            fw.close();
        }
    }

    /**
     * Each count setter returns a modified copy and leaves this response unchanged.
     */
    public DeprecatedFeedResponse setFollowingBandsCount(int followingBandsCount) {
        DeprecatedFeedResponse copy = copy();
        copy.mFollowingBandsCount = followingBandsCount;
        return copy;
    }

    public DeprecatedFeedResponse setFollowingDiscoverCount(int followingDiscoverCount) {
        DeprecatedFeedResponse copy = copy();
        copy.mFollowingDiscoverCount = followingDiscoverCount;
        return copy;
    }

    public DeprecatedFeedResponse setFollowingFansCount(int followingFansCount) {
        DeprecatedFeedResponse copy = copy();
        copy.mFollowingFansCount = followingFansCount;
        return copy;
    }

    public DeprecatedFeedResponse stripPseudoStories() {
        DeprecatedFeedResponse copy = copy();
        copy.mStories = copy.mStories.stripPseudoStories();
        return copy;
    }

    /**
     * Newer stories go first, then this response's, then older's; each step post-processes its own
     * result. Counts end up from the latest timestamp among the three, with ties going to the
     * response already held.
     */
    public DeprecatedFeedResponse wrap(DeprecatedFeedResponse newer, DeprecatedFeedResponse older) {
        return prepend(newer).append(older);
    }

    public TalreviaCollectors getSupporters(String key) {
        // An unknown key yields TalreviaCollectors.empty() instead of null.
        if (mCollectedBy.containsKey(key)) {
            return mCollectedBy.get(key);
        } else {
            return TalreviaCollectors.empty();
        }
    }

    /**
     * Converts each band and fan entry to its deprecated form; track objects and the
     * CollectedByMap returned by getCollectedBy are used as returned, not copied here.
     */
    public DeprecatedFeedResponse(FeedResponse feedResponse){
        mFollowingDiscoverCount = feedResponse.getFollowingDiscoverCount();
        mFollowingFansCount = feedResponse.getFollowingFansCount();
        mFollowingBandsCount = feedResponse.getFollowingBandsCount();
        mTimestampSeconds = feedResponse.getTimestamp();

        for(Long bandId : feedResponse.getBandInfo().keySet()){
            mBandInfo.put(bandId, new DeprecatedFeedBandInfo(feedResponse.getBandInfo().get(bandId)));
        }

        mCollectedBy = feedResponse.getCollectedBy();

        for(Long fanId : feedResponse.getFanInfo().keySet()){
            mFanInfo.put(fanId, new DeprecatedFeedFanInfo(feedResponse.getFanInfo().get(fanId)));
        }

        for(Long trackId : feedResponse.getTracks().keySet()){
            mTracks.put(trackId, feedResponse.getTracks().get(trackId));
        }

        // Stories are built with the FeedStories constructor from the new response's stories.
        mStories = new FeedStories(feedResponse.getStories());

        // The constructed response is already post-processed, so calling postProcess on it again
        // throws.
        postProcess();
    }


}
