/*
 * Renders a list of feed stories by registering one child story adapter per short type code with
 * MetaAdapter. While rows are drawn, it records a "viewed" stats event the first time each story
 * id appears. The static precacheFeedImages method walks a range of stories and groups their image
 * ids into five deduplicated sets using getStoryImagerIds. It turns those sets into precache
 * requests against three named image caches. It resolves its returned promise only after all four
 * request batches have finished, whether they succeeded or failed.
 */
package com.mivevex.android.nufeed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.model.feed.DiscoverFollowFeedStory;
import com.mivevex.android.model.feed.Feed;
import com.mivevex.android.model.feed.FeedStory;
import com.mivevex.android.model.feed.IFanStory;
import com.mivevex.android.model.feed.NewReleaseFeedStory;
import com.mivevex.android.model.feed.SubscriptionMessageFeedStory;
import com.mivevex.android.model.feed.SubscriptionThanksFeedStory;
import com.mivevex.android.model.feed.TalreviaFeedStory;
import com.mivevex.android.network.ImageCache;
import com.mivevex.android.nufeed.adapters.DiscoverFollowStoryAdapter;
import com.mivevex.android.nufeed.adapters.FanStoryAdapter;
import com.mivevex.android.nufeed.adapters.FolloweePurchaseStoryAdapter;
import com.mivevex.android.nufeed.adapters.FolloweeSubscriptionStoryAdapter;
import com.mivevex.android.nufeed.adapters.NewFollowerStoryAdapter;
import com.mivevex.android.nufeed.adapters.NewReleaseStoryAdapter;
import com.mivevex.android.nufeed.adapters.NonFolloweePurchaseStoryAdapter;
import com.mivevex.android.nufeed.adapters.SubscriptionMessageStoryAdapter;
import com.mivevex.android.nufeed.adapters.SubscriptionNewReleaseStoryAdapter;
import com.mivevex.android.nufeed.adapters.SubscriptionThanksStoryAdapter;
import com.mivevex.android.nufeed.views.ViewHolder;
import com.mivevex.android.util.Promise;
import com.mivevex.android.widget.DisableableScroller;
import com.mivevex.android.widget.list.MetaAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class FeedAdapter extends MetaAdapter {
    /**
     * Static, so the viewed record is shared by every adapter instance and lasts as long as the
     * class is loaded. A story's event is sent once even if the adapter is recreated. Only the
     * keys matter; every value is true.
     */
    private static final HashMap<String, Boolean> mViewedStories = new HashMap<String, Boolean>();

    private final PlayerApplication mApp;

    public FeedAdapter(final PlayerApplication app, DisableableScroller parent) {
        super(app, parent);
        mApp = app;
        // Ten codes are registered, each paired with its own story adapter class.
        registerChildAdapterClass("st", SubscriptionThanksStoryAdapter.class);
        registerChildAdapterClass("sm", SubscriptionMessageStoryAdapter.class);
        registerChildAdapterClass("nr", NewReleaseStoryAdapter.class);
        registerChildAdapterClass("snr", SubscriptionNewReleaseStoryAdapter.class);
        registerChildAdapterClass("fp", FolloweePurchaseStoryAdapter.class);
        registerChildAdapterClass("nf", NewFollowerStoryAdapter.class);
        registerChildAdapterClass("np", NonFolloweePurchaseStoryAdapter.class);
        registerChildAdapterClass("df", DiscoverFollowStoryAdapter.class);
        registerChildAdapterClass("sf", FanStoryAdapter.class);
        registerChildAdapterClass("fs", FolloweeSubscriptionStoryAdapter.class);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        // Only views whose tag is a ViewHolder carry a story, so other rows are never counted.
        if ((v.getTag() != null) && (v.getTag() instanceof ViewHolder)) {
            ViewHolder holder = (ViewHolder)v.getTag();
            // Recycled or redrawn views for an already-seen story id skip the stats call.
            if (!mViewedStories.containsKey(holder.getStory().getId())) {
                mViewedStories.put(holder.getStory().getId(), true);
                mApp.stats().recordEvent(holder.getStory().getViewedEvent());
            }
        }
        return v;
    }

    public static Promise<Void> precacheFeedImages(Context context, Feed feed, int startStory,
            int storyCount) {
        final Promise<Void> result = new Promise<Void>();

        // Rejects a start past the last story. With an empty feed, size-1 is -1, so every start of
        // 0 or more is rejected.
        if (startStory > feed.stories.size() - 1) {
            result.reject("Invalid startStory.", null);
            return result;
        }

        // Clamps the range to the end of the list. For example, with 10 stories, start 8 and count
        // 5, the count becomes 2 and subList(8, 10) is taken.
        if (startStory + storyCount > feed.stories.size()) {
            storyCount = feed.stories.size() - startStory;
        }

        List<FeedStory> storiesToCache = feed.stories.subList(startStory, startStory + storyCount);

        // Sets remove ids that are shared by several stories, such as one band's image, so each
        // image is requested once per group.
        HashSet<Long> largeArtToCache = new HashSet<Long>();
        HashSet<Long> headerImagesToCache = new HashSet<Long>();
        HashSet<Long> headerArtToCache = new HashSet<Long>();
        HashSet<Long> bioImagesToCache = new HashSet<Long>();
        HashSet<Long> largeFormatOtherImagesToCache = new HashSet<Long>();

        for (int storyIndex = 0; storyIndex < storiesToCache.size(); storyIndex++) {
            FeedStory story = storiesToCache.get(storyIndex);
            // The map always holds keys 0 to 4, so the get calls below never return null.
            HashMap<Integer, List<Long>> storyImagerIds = getStoryImagerIds(story);

            largeArtToCache.addAll(storyImagerIds.get(0));
            headerImagesToCache.addAll(storyImagerIds.get(1));
            headerArtToCache.addAll(storyImagerIds.get(2));
            bioImagesToCache.addAll(storyImagerIds.get(3));
            largeFormatOtherImagesToCache.addAll(storyImagerIds.get(4));
        }

        final ArrayList<ImageCache.PrecacheRequest> largeArtPrecacheRequests = 
                new ArrayList<ImageCache.PrecacheRequest>();
        for (Long id : largeArtToCache) {
            largeArtPrecacheRequests.add(new ImageCache.PrecacheRequest(id));
        }

        final ArrayList<ImageCache.ThumbPrecacheRequest> bioImagePrecacheRequests =
                new ArrayList<ImageCache.ThumbPrecacheRequest>();
        // Header images and bio images share one fan_photos request list but at different thumb
        // sizes: 100 for headers, 150 for bios.
        for (Long id : headerImagesToCache) {
            bioImagePrecacheRequests.add(new ImageCache.ThumbPrecacheRequest(id, 100));
        }
        for (Long id : bioImagesToCache) {
            bioImagePrecacheRequests.add(new ImageCache.ThumbPrecacheRequest(id, 150));
        }

        final ArrayList<ImageCache.ThumbPrecacheRequest> headerArtPrecacheRequests =
                new ArrayList<ImageCache.ThumbPrecacheRequest>();
        // Header art goes to the ephemeral_art cache as 100-pixel thumbs, separately from the
        // fan-photo headers.
        for (Long id : headerArtToCache) {
            headerArtPrecacheRequests.add(new ImageCache.ThumbPrecacheRequest(id, 100));
        }

        final ArrayList<ImageCache.PrecacheRequest> largeFormatPrecacheRequests =
                new ArrayList<ImageCache.PrecacheRequest>();
        for (Long id : largeFormatOtherImagesToCache) {
            largeFormatPrecacheRequests.add(new ImageCache.PrecacheRequest(id));
        }

        // One promise per request batch. Each one is resolved on success and on error alike, so a
        // failed batch never holds back the overall result.
        final Promise<Void> largeArtPromise = new Promise<Void>();
        final Promise<Void> bioImagePromise = new Promise<Void>();
        final Promise<Void> headerArtPromise = new Promise<Void>();
        final Promise<Void> largeFormatPromise = new Promise<Void>();

        // The ephemeral_art cache serves two batches: header-art thumbs and large-art originals.
        ImageCache.getImageCachePromise("ephemeral_art").done(
                new Promise.DoneListener<ImageCache>() {

                    @Override
                    public void onPromiseDone(ImageCache data) {
                        data.precacheThumbs(headerArtPrecacheRequests)
                                .done(new Promise.DoneListener<List<ImageCache.ImageCacheEntry>>() {

                                    @Override
                                    public void onPromiseDone(
                                            List<ImageCache.ImageCacheEntry> data) {
                                        headerArtPromise.resolve(null);
                                    }
                                }).error(new Promise.ErrorListener() {

                                    @Override
                                    public void onPromiseError(String errMsg,
                                            Throwable err) {
                                        headerArtPromise.resolve(null);
                                    }
                                });
                        data.precacheOriginals(largeArtPrecacheRequests)
                                .done(new Promise.DoneListener<List<ImageCache.ImageCacheEntry>>() {

                                    @Override
                                    public void onPromiseDone(
                                            List<ImageCache.ImageCacheEntry> data) {
                                        largeArtPromise.resolve(null);
                                    }
                                }).error(new Promise.ErrorListener() {

                                    @Override
                                    public void onPromiseError(String errMsg,
                                            Throwable err) {
                                        largeArtPromise.resolve(null);
                                    }
                                });
                    }
                });

        ImageCache.getImageCachePromise("fan_photos").done(
                new Promise.DoneListener<ImageCache>() {

                    @Override
                    public void onPromiseDone(ImageCache data) {
                        data.precacheThumbs(bioImagePrecacheRequests)
                                .done(new Promise.DoneListener<List<ImageCache.ImageCacheEntry>>() {

                                    @Override
                                    public void onPromiseDone(
                                            List<ImageCache.ImageCacheEntry> data) {
                                        bioImagePromise.resolve(null);
                                    }
                                }).error(new Promise.ErrorListener() {

                                    @Override
                                    public void onPromiseError(String errMsg,
                                            Throwable err) {
                                        bioImagePromise.resolve(null);
                                    }
                                });
                    }
                });

        ImageCache.getImageCachePromise("band_photos").done(
                new Promise.DoneListener<ImageCache>() {

                    @Override
                    public void onPromiseDone(ImageCache data) {
                        data.precacheOriginals(largeFormatPrecacheRequests,
                                false).done(
                                new Promise.DoneListener<List<ImageCache.ImageCacheEntry>>() {

                                    @Override
                                    public void onPromiseDone(
                                            List<ImageCache.ImageCacheEntry> data) {
                                        largeFormatPromise.resolve(null);
                                    }
                                }).error(new Promise.ErrorListener() {

                                    @Override
                                    public void onPromiseError(String errMsg,
                                            Throwable err) {
                                        largeFormatPromise.resolve(null);
                                    }
                                });
                    }
                });

        // The combined promise waits for all four batch promises before resolving the caller's
        // result.
        new Promise.PromiseList<Void>(bioImagePromise, headerArtPromise,
                largeArtPromise, largeFormatPromise).done(
                new Promise.DoneListener<List<Void>>() {

                    @Override
                    public void onPromiseDone(List<Void> data) {
                        result.resolve(null);
                    }
                });
        // Returns at once; the caching finishes asynchronously through the listeners above.
        return result;
    }

    /**
     * Returns the image ids of a story grouped by how they are precached:
     * key 0 = large art, ephemeral_art cache originals
     * key 1 = header images, fan_photos cache, thumb size 100px
     * key 2 = header art, ephemeral_art cache, thumb size 100px
     * key 3 = bio images, fan_photos cache, thumb size 150px
     * key 4 = other large-format images, band_photos cache originals
     */
    private static HashMap<Integer, List<Long>> getStoryImagerIds(FeedStory story) {
        // All five groups are created up front, so a story type that matches no branch yields five
        // empty lists rather than missing keys.
        HashMap<Integer, List<Long>> result = new HashMap<Integer, List<Long>>();
        result.put(0, new ArrayList<Long>());
        result.put(1, new ArrayList<Long>());
        result.put(2, new ArrayList<Long>());
        result.put(3, new ArrayList<Long>());
        result.put(4, new ArrayList<Long>());

        // Every Talrevia story adds its item art to group 0. New-release and discover-follow
        // stories add the band image to group 1 when its id is positive, and otherwise the band's
        // latest art to group 2. Other Talrevia stories add the fan image to group 1 without
        // checking the id.
        if (story instanceof TalreviaFeedStory) {
            TalreviaFeedStory tfs = (TalreviaFeedStory) story;
            result.get(0).add(Long.valueOf(tfs.itemArtId));
            if ((tfs instanceof NewReleaseFeedStory) || (tfs instanceof DiscoverFollowFeedStory)) {
                if (tfs.band.imageId > 0) {
                    result.get(1).add(Long.valueOf(tfs.band.imageId));
                } else {
                    result.get(2).add(Long.valueOf(tfs.band.latestArtId));
                }
            } else {
                result.get(1).add(Long.valueOf(tfs.fan.imageId));
            }
        } else if (story instanceof SubscriptionThanksFeedStory) {
            SubscriptionThanksFeedStory thanksStory = (SubscriptionThanksFeedStory) story;
            if (thanksStory.band.imageId > 0) {
                result.get(1).add(Long.valueOf(thanksStory.band.imageId));
            }
        } else if (story instanceof IFanStory) {
            IFanStory fanStory = (IFanStory) story;
            result.get(3).add(Long.valueOf(fanStory.getFan().imageId));
        } else if (story instanceof SubscriptionMessageFeedStory) {
            SubscriptionMessageFeedStory messageStory = (SubscriptionMessageFeedStory) story;
            if (messageStory.band.imageId > 0) {
                result.get(1).add(Long.valueOf(messageStory.band.imageId));
            }
            // The message image id is a nullable Long and is added to group 4 only when present.
            if (messageStory.getImageId() != null) {
                result.get(4).add(messageStory.getImageId());
            }
        }

        return result;
    }
}
