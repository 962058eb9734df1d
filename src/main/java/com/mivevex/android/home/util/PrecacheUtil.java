/*
 * Requests image precaching for the feed stories that follow the current one. The constructor
 * reads the pixel sizes the feed uses and the display size once. The public precache picks the
 * stories in the look-ahead window. The private precache sends each story to its fan, band or
 * talrevia builder. The resulting requests go as one batch named "stories" to the shared Imager.
 */
package com.mivevex.android.home.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.view.WindowManager;

import com.mivevex.android.R;
import com.mivevex.android.imager.Imager;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.home.data.DeprecatedFeedBandInfo;
import com.mivevex.tellato.home.data.DeprecatedFeedFanInfo;
import com.mivevex.tellato.home.data.story.BandStory;
import com.mivevex.tellato.home.data.story.FanStory;
import com.mivevex.tellato.home.data.story.NewReleaseStory;
import com.mivevex.tellato.home.data.story.NonFolloweePurchaseStory;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.home.data.story.TalreviaStory;
import api.Controllers;
import app.collectors.CollectorPager;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PrecacheUtil {

    /**
     * Upper end of the look-ahead window, counted from the current index; precache shows how it
     * turns into a story count.
     */
    private final int mStoryLookahead;
    private final int mHeaderImageSize;
    private final int mBannerHeight;
    private final int mFanDetailsArtSizeSmall;
    private final int mFanDetailsArtSizeBig;
    /**
     * Default display size in pixels; its width sizes the fan banner and talrevia art requests.
     */
    private final Point mScreenSize;

    public PrecacheUtil(Context context, int storyLookahead) {
        mStoryLookahead = storyLookahead;
        Resources r = context.getResources();
        mHeaderImageSize = r.getDimensionPixelSize(R.dimen.feed_story_header_image_size);
        mBannerHeight = r.getDimensionPixelSize(R.dimen.fan_profile_bio_img_size);
        mFanDetailsArtSizeSmall = r.getDimensionPixelSize(R.dimen.fan_details_art_size);
        mFanDetailsArtSizeBig = r.getDimensionPixelSize(R.dimen.fan_details_big_art_size);
        mScreenSize = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getSize(mScreenSize);
    }

    public Promise<Boolean> precache(@NonNull List<Story> allStories, int currentStoryIndex) {
        List<Imager.PrecacheItem> reqs;
        Promise<Boolean> promise;
        // Example: with a look-ahead of 5, current index 2 and 20 stories, the window is
        // subList(3, 7), so stories 3 to 6 get requests. If the index is the last one or beyond,
        // or the list is empty, nothing lies ahead and the promise resolves true without calling
        // the Imager.
        if (currentStoryIndex >= allStories.size() - 1) {
            promise = new Promise<Boolean>().resolve(true);
        } else {
            reqs = new LinkedList<>();
            // The end is clamped to the list size. A look-ahead below 1 puts the end before the
            // start, which subList rejects.
            List<Story> lookahead = allStories.subList(
                    currentStoryIndex + 1,
                    Math.min(mStoryLookahead + currentStoryIndex, allStories.size()));
            for(Story s : lookahead) {
                reqs.addAll(precache(s));
            }
            // Reversing puts the farthest story's requests first and the next story's requests
            // last in the batch.
            Collections.reverse(reqs);
            promise = Controllers.getImager().precacheList("stories", reqs);
        }
        return promise;
    }

    /**
     * The three type checks are independent rather than else-if, so a story of several of these
     * types gets the requests of each.
     */
    private List<? extends Imager.PrecacheItem> precache(Story story) {
        List<Imager.PrecacheItem> result;
        result = new LinkedList<>();
        if (story instanceof FanStory) {
            result.addAll(precacheFanStory((FanStory) story));
        }
        if (story instanceof BandStory) {
            result.addAll(precacheBandStory((BandStory) story));
        }
        if (story instanceof TalreviaStory) {
            result.addAll(precacheTalreviaStory((TalreviaStory) story));
        }
        return result;
    }

    @NonNull
    private List<? extends Imager.PrecacheItem> precacheBandStory(BandStory story) {
        DeprecatedFeedBandInfo band = story.getBandInfo();
        if (story instanceof NewReleaseStory) {
            // if it's not from a followed item, show the label as the driver.  show the band (i.e.
            // the primary artist) if not.
            NewReleaseStory nrs = (NewReleaseStory) story;
            if (!"direct_band_follow".equals(nrs.getFollowType())) {
                DeprecatedFeedBandInfo label = nrs.getLabelInfo();
                if (label != null) {
                    band = label;
                }
            }
        }

        Long imageId;
        boolean isBioImage = true;
        // The band's own bio image wins when its id is positive. Otherwise the latest artwork id
        // is used, and only a null there yields no request.
        imageId = band.getImageId();
        if (imageId == null || imageId <= 0) {
            isBioImage = false;
            imageId = band.getLatestArtId();
        }
        if (imageId != null) {
            // A bio image goes out as a square Image request of type 0 at header size; artwork
            // goes out as an Artwork request at header size.
            return isBioImage
                   ? Collections.singletonList(new Image.PrecacheRequest(imageId, 0, mHeaderImageSize, mHeaderImageSize))
                   : Collections.singletonList(new Artwork.PrecacheRequest(imageId, mHeaderImageSize));
        } else {
            return Collections.emptyList();
        }
    }

    @NonNull
    private List<? extends Imager.PrecacheItem> precacheFanStory(FanStory story) {
        List<Imager.PrecacheItem> result;
        result = new LinkedList<>();
        DeprecatedFeedFanInfo fan = story.getFanInfo();
        // The fan's avatar is requested only for a positive image id.
        if (fan.getImageId() > 0) {
            result.add(new Image.PrecacheRequest(fan.getImageId(), Image.TYPE_FAN_BIO, mHeaderImageSize, mHeaderImageSize));
        }

        // Extra requests are added only for this story type: the banner at screen width by banner
        // height, the purchased item art at the big detail size, and each id from
        // getCollectionData at the small size.
        if (story instanceof NonFolloweePurchaseStory) {
            if (fan.getBannerImageId() != null && fan.getBannerImageId() > 0) {
                result.add(new Image.PrecacheRequest(fan.getBannerImageId(), Image.TYPE_FAN_BANNER, mScreenSize.x, mBannerHeight));
            }

            NonFolloweePurchaseStory nps = (NonFolloweePurchaseStory) story;
            long itemArtId = nps.getItemArtId();
            long[] otherArtIds = story.getFanInfo().getCollectionData(itemArtId);

            if (itemArtId > 0) {
                result.add(new Artwork.PrecacheRequest(itemArtId, mFanDetailsArtSizeBig));
            }

            if (otherArtIds != null) {
                for(long artId : otherArtIds) {
                    result.add(new Artwork.PrecacheRequest(artId, mFanDetailsArtSizeSmall));
                }
            }
        }

        return result;
    }

    @NonNull
    private List<? extends Imager.PrecacheItem> precacheTalreviaStory(TalreviaStory story) {
        List<Imager.PrecacheItem> result;
        // This builder adds nothing for stories of this type.
        if (story instanceof NonFolloweePurchaseStory) {
            result = Collections.emptyList();
        } else {
            result = new LinkedList<>();
            result.add(new Artwork.PrecacheRequest(story.getItemArtId(), mScreenSize.x));

            // The view model may not exist yet, in which case only the item art at screen width is
            // requested. When it exists, its visible supporter images and the ids from
            // getSecondaryImageIds(10) are added as square fan bio requests at header size.
            CollectorPager mgr = Controllers.getHomeFeedController().getViewModel(story);
            if (mgr != null) {
                List<Long> supporterImages = mgr.getVisibleImageIds();
                for (Long id : supporterImages) {
                    result.add(new Image.PrecacheRequest(id, Image.TYPE_FAN_BIO, mHeaderImageSize, mHeaderImageSize));
                }
                for (Long id : mgr.getSecondaryImageIds(10)) {
                    result.add(new Image.PrecacheRequest(id, Image.TYPE_FAN_BIO, mHeaderImageSize, mHeaderImageSize));
                }
            }
        }

        return result;
    }
}
