/*
 * Models a home feed as Gson reads it: follow counts, a timestamp, maps of band, fan and track
 * info and collected-by data keyed by id, and the stories that refer to them. postProcess must run
 * exactly once per instance; it freezes the maps and passes them to the stories, and loading,
 * merging and gc all end by calling it. Filtering, mutating and injecting or stripping pseudo
 * stories each copy the response and swap in new stories. replaceStories and append merge two
 * responses, and gc prunes info that no story references. Responses can be saved to and loaded
 * from the app storage directory, and findNewCounts compares two feeds group by group.
 */
package com.mivevex.tellato.home.data;

import checks.IoChecks;

import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.polling.data.FeedNewCounts;
import com.mivevex.tellato.talrevia.data.CollectedByMap;
import com.mivevex.tellato.talrevia.data.TalreviaCollectors;
import com.mivevex.shared.data.Token;
import com.mivevex.shared.network.GsonResponse;
import com.mivevex.shared.network.data.PostProcessableResponse;
import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.BCLog;
import com.google.gson.JsonSyntaxException;

import config.AppSettings;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FeedResponse extends GsonResponse implements PostProcessableResponse {

  int mFollowingBandsCount;
  int mFollowingDiscoverCount;
  int mFollowingFansCount;
  @SerializedName("feed_timestamp")
  long mTimestampSeconds;

  /**
   * The field is transient, so it is never written to JSON, and every deserialized or newly built
   * response starts unprocessed.
   */
  transient private boolean mPostProcessed;

  /**
   * These fields are package-private and start empty, so Gson can fill them and any key missing
   * from the JSON leaves an empty collection rather than null.
   */
  Map<Long, FeedBandInfo> mBandInfo = new LinkedHashMap<>();
  CollectedByMap mCollectedBy = CollectedByMap.empty();
  Map<Long, FeedFanInfo> mFanInfo = new LinkedHashMap<>();
  Map<Long, FeedTrackInfo> mTracks = new LinkedHashMap<>();
  FeedStories mStories = FeedStories.empty();

  FeedResponse() {}

  public static FeedResponse empty() {
    return new FeedResponse();
  }

  @Override
  public void postProcess() {
    if (mPostProcessed) {
      // A second call would wrap the maps again and post-process the stories twice, so it is
      // rejected.
      throw new IllegalStateException("Don't post process a FeedResponse more than once.");
    }

    mBandInfo = Collections.unmodifiableMap(mBandInfo);
    mFanInfo = Collections.unmodifiableMap(mFanInfo);
    mTracks = Collections.unmodifiableMap(mTracks);

    // Stories can be null here only when the JSON held an explicit null, since otherwise the field
    // keeps its empty default.
    if (mStories == null) {
      mStories = FeedStories.empty();
    }
    mStories.postProcess(mBandInfo, mFanInfo, mCollectedBy, mTracks);
    mPostProcessed = true;
  }

  public boolean isEmpty() {
    return mStories.isEmpty();
  }

  public FeedStories getStories() {
    return mStories;
  }

  public TalreviaCollectors getSupporters(String talreviaKey) {
    if (mCollectedBy.containsKey(talreviaKey)) {
      return mCollectedBy.get(talreviaKey);
    }
    // A key with no collected-by entry yields empty collectors instead of null.
    return TalreviaCollectors.empty();
  }

  /**
   * The copy shares the stories object and views over the same band, fan and track maps, while the
   * collected-by data goes into a fresh map. The copy is not post-processed, so its flag stays
   * false.
   */
  public FeedResponse copy() {
    FeedResponse result = new FeedResponse();
    result.mFollowingBandsCount = mFollowingBandsCount;
    result.mFollowingDiscoverCount = mFollowingDiscoverCount;
    result.mFollowingFansCount = mFollowingFansCount;
    result.mTimestampSeconds = mTimestampSeconds;
    result.mBandInfo = Collections.unmodifiableMap(mBandInfo);
    result.mCollectedBy = CollectedByMap.empty();
    result.mCollectedBy.putAll(mCollectedBy);
    result.mFanInfo = Collections.unmodifiableMap(mFanInfo);
    result.mTracks = Collections.unmodifiableMap(mTracks);
    result.mStories = mStories;
    return result;
  }

  // Returns a copy with pseudo stories made by the given injector.
  public FeedResponse injectPseudoStories(PseudoStoryInjector injector) {
    FeedResponse result = copy();
    result.mStories = result.mStories.injectPseudoStories(injector);
    return result;
  }

  public FeedResponse stripPseudoStories() {
    FeedResponse result = copy();
    result.mStories = result.mStories.stripPseudoStories();
    return result;
  }

  public FeedResponse filterStories(StoryFilter filter) {
    FeedResponse result = copy();
    result.mStories = result.mStories.filter(filter);
    return result;
  }

  public FeedResponse mutateStories(StoryMutator mutator) {
    FeedResponse result = copy();
    result.mStories = result.mStories.mutate(mutator);
    return result;
  }

  ////////////////////////////////////////////////////////////////////////
  // FeedResponse.replaceStories()                                      //
  ////////////////////////////////////////////////////////////////////////

  // Replaces the stories of the given groups with those of the update, merges the
  // info maps, takes the update's counts and timestamp, and returns the gc'd result.
  public FeedResponse replaceStories(final Collection<StoryGroup> replaceGroups, final FeedResponse update) {
    final FeedResponse result = new FeedResponse();

    result.mStories = mStories.replace(replaceGroups, update.getStories());

    // Here the counts and timestamp always come from the update, even if its timestamp is older;
    // append compares timestamps instead.
    result.mFollowingBandsCount = update.mFollowingBandsCount;
    result.mFollowingDiscoverCount = update.mFollowingDiscoverCount;
    result.mFollowingFansCount = update.mFollowingFansCount;
    result.mTimestampSeconds = update.mTimestampSeconds;

    final Map<Long, FeedBandInfo> mergeBandInfo = new LinkedHashMap<>(mBandInfo.size());
    mergeBandInfo.putAll(mBandInfo);
    // The update is put second, so its entries replace this response's entries that have the same
    // id.
    mergeBandInfo.putAll(update.mBandInfo);
    result.mBandInfo = Collections.unmodifiableMap(mergeBandInfo);

    CollectedByMap mergeCollectedBy = CollectedByMap.empty();
    mergeCollectedBy.putAll(mCollectedBy);
    mergeCollectedBy.putAll(update.mCollectedBy);
    result.mCollectedBy = mergeCollectedBy;

    final Map<Long, FeedFanInfo> mergeFanInfo = new LinkedHashMap<>(mFanInfo.size());
    mergeFanInfo.putAll(mFanInfo);
    mergeFanInfo.putAll(update.mFanInfo);
    result.mFanInfo = Collections.unmodifiableMap(mergeFanInfo);

    final Map<Long, FeedTrackInfo> mergeTracks = new LinkedHashMap<>(mTracks.size());
    mergeTracks.putAll(mTracks);
    mergeTracks.putAll(update.mTracks);
    result.mTracks = Collections.unmodifiableMap(mergeTracks);

    // The merged response is post-processed and then gc'd, which builds a further response holding
    // only the info its stories reference.
    result.postProcess();

    return result.gc();
  }

  public FeedResponse append(final FeedResponse update) {
    final FeedResponse result = new FeedResponse();

    // A tie keeps this response's values: with both timestamps at 100 the comparison is false and
    // the else branch runs.
    final boolean updateIsMoreRecent = (update.mTimestampSeconds > mTimestampSeconds);
    // Take counts and timestamp from the more recent response.
    if (updateIsMoreRecent) {
      result.mFollowingBandsCount = update.mFollowingBandsCount;
      result.mFollowingDiscoverCount = update.mFollowingDiscoverCount;
      result.mFollowingFansCount = update.mFollowingFansCount;
      result.mTimestampSeconds = update.mTimestampSeconds;
    } else {
      result.mFollowingBandsCount = mFollowingBandsCount;
      result.mFollowingDiscoverCount = mFollowingDiscoverCount;
      result.mFollowingFansCount = mFollowingFansCount;
      result.mTimestampSeconds = mTimestampSeconds;
    }

    // Unlike replaceStories, append does not gc, so info from both responses is kept even when no
    // story refers to it.
    final Map<Long, FeedBandInfo> mergeBandInfo = new LinkedHashMap<>(mBandInfo);
    mergeBandInfo.putAll(update.mBandInfo);
    result.mBandInfo = Collections.unmodifiableMap(mergeBandInfo);

    CollectedByMap mergeCollectedBy = CollectedByMap.empty();
    mergeCollectedBy.putAll(mCollectedBy);
    mergeCollectedBy.putAll(update.mCollectedBy);
    result.mCollectedBy = mergeCollectedBy;

    final Map<Long, FeedFanInfo> mergeFanInfo = new LinkedHashMap<>(mFanInfo);
    mergeFanInfo.putAll(update.mFanInfo);
    result.mFanInfo = Collections.unmodifiableMap(mergeFanInfo);

    final Map<Long, FeedTrackInfo> mergeTracks = new LinkedHashMap<>(mTracks);
    mergeTracks.putAll(update.mTracks);
    result.mTracks = Collections.unmodifiableMap(mergeTracks);

    // FeedStories.append combines the stories before the single post-processing pass.
    result.mStories = mStories.append(update.mStories);
    result.postProcess();
    return result;
  }

  /**
   * Builds a new response that keeps only the band, fan, collected-by and track entries the
   * stories reference. Referenced ids with no info are dropped without error.
   */
  public FeedResponse gc() {
    final FeedResponse result = new FeedResponse();

    // The result gets its own FeedStories built from these stories, which is then post-processed
    // against the pruned maps.
    result.mStories = new FeedStories(mStories);

    final Set<Long> bandIds = result.mStories.getReferencedBandLabelIds();
    // Entries are added in the order of the referenced id set, not in the original map's order.
    final Map<Long, FeedBandInfo> gced = new LinkedHashMap<>(mBandInfo.size());
    for (Long id : bandIds) {
      if (mBandInfo.containsKey(id)) {
        gced.put(id, mBandInfo.get(id));
      }
    }
    result.mBandInfo = Collections.unmodifiableMap(gced);

    final Set<String> talreviaKeys = result.mStories.getReferencedTalreviaKeys();
    CollectedByMap gcedCollectedBy = CollectedByMap.empty();
    for (String key : talreviaKeys) {
      if (mCollectedBy.containsKey(key)) {
        gcedCollectedBy.put(key, mCollectedBy.get(key));
      }
    }
    result.mCollectedBy = gcedCollectedBy;

    final Set<Long> fanIds = result.mStories.getReferencedFanIds();
    final Set<Long> playIds = result.mStories.getReferencedTrackIds();

    final Map<Long, FeedFanInfo> gced_fans = new LinkedHashMap<>(fanIds.size());
    for (Long id : fanIds) {
      if (mFanInfo.containsKey(id)) {
        gced_fans.put(id, mFanInfo.get(id));
      }
    }
    result.mFanInfo = Collections.unmodifiableMap(gced_fans);

    final Map<Long, FeedTrackInfo> gced_tracks = new LinkedHashMap<>(playIds.size());
    for (Long id : playIds) {
      if (mTracks.containsKey(id)) {
        gced_tracks.put(id, mTracks.get(id));
      }
    }
    result.mTracks = Collections.unmodifiableMap(gced_tracks);

    result.postProcess();
    return result;
  }

  public void saveToFile(String fileName) throws IOException {
    File file = new File(AppSettings.getInstance().getStorageDir(), fileName);
    // Passing false to FileWriter truncates any existing file, so each save replaces the previous
    // one.
    FileWriter out = new FileWriter(file, false);
    try {
      // Pseudo stories are stripped before writing, so the file never holds them.
      BCGson.getCustomGson().toJson(this.stripPseudoStories(), out);
      out.flush();
    } finally {
      // Closing in finally releases the file even when serialization throws.
      out.close();
    }
  }

  /**
   * Returns null when the file does not exist or is empty. Malformed JSON is logged and rethrown. A
   * successfully loaded response is post-processed before it is returned.
   */
  public static FeedResponse loadFromFile(String fileName) throws IOException {
    File file = new File(AppSettings.getInstance().getStorageDir(), fileName);
    if (!file.exists()) {
      return null;
    }
    FileReader in = new FileReader(file);
    try {
      // IoChecks.beforeBlockingIo is called before the parse, which blocks on the file.
      IoChecks.beforeBlockingIo();
      FeedResponse feed = BCGson.getCustomGson().fromJson(in, FeedResponse.class);
      if (feed == null) {
        return null;
      }
      // A loaded response starts unprocessed because its flag is transient, so this is its one
      // post-processing call.
      feed.postProcess();
      return feed;
    } catch (JsonSyntaxException e) {
      BCLog.feed.error(e, "Invalid feed data:", file);
      throw e;
    } finally {
      in.close();
    }
  }

  /**
   * For each story group heading the old feed, counts how many of the update's stories come before
   * the old feed's top story in that group. With old top token T and update stories [X, Y, T, Z]
   * the count is 2. If T is absent, every update story in the group is counted, and an empty old
   * group counts 0. Returns null when the total comes to zero.
   */
  public static FeedNewCounts findNewCounts(FeedResponse dataSource, FeedResponse update) {
    FeedNewCounts result = new FeedNewCounts();

    FeedStories a = dataSource.getStories();
    FeedStories b = update.getStories();

    for (StoryGroup bucket : a.getHeads()) {
      final List<Story> aChildren = a.getStories(bucket);
      final List<Story> bChildren = b.getStories(bucket);

      // Count the stories in b that come before a's top story.
      int newFeaturedCount = 0;
      if (!aChildren.isEmpty()) {
        Token aTopToken = aChildren.get(0).getStoryToken();
        for (Story bStory : bChildren) {
          if (bStory.getStoryToken().equals(aTopToken)) {
            break;
          }
          ++newFeaturedCount;
        }
      }
      // setCounts returns the updated counts, and that result replaces the previous one on each
      // pass.
      result = result.setCounts(bucket, new FeedNewCounts.Counts(newFeaturedCount, 0));
    }

    // Featured is always counted as having new items.
    result = result.setCounts(StoryGroup.FEATURED, new FeedNewCounts.Counts(1, 1));

    // The FEATURED counts set just above replace any the loop produced for that group before this
    // total is taken.
    if (result.getTotalNewStoryCount() == 0) {
      return null;
    }
    return result;
  }
}
