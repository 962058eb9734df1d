/*
 * Warms the image cache for the stories just ahead of the one being shown. precacheStories takes
 * the stories after the given index within a window of prefetchCount. It collects image requests
 * for each through getStoryPrecacheRequests, which dispatches by story kind to the fan, band and
 * talrevia builders, and hands the list to the shared Imager under the "stories" key. The
 * constructor reads the pixel sizes from resources and the display size from the window manager
 * once, and every request builder sizes its images from these fields.
 */
package app.feed2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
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

public class StoryPrecacher {
	/**
	 * Screen size in pixels, filled by the constructor; its width sizes the full-width banner and
	 * talrevia art requests.
	 */
	public final Point displaySize;
	public final int bigArtSize;
	public final int artSize;
	public final int bioImageSize;
	public final int headerImageSize;
	/**
	 * Width of the look-ahead window: the stories precached have indices from index+1 up to but
	 * not including index+prefetchCount.
	 */
	public final int prefetchCount;

	public StoryPrecacher(Context context, int prefetchCount) {
		this.prefetchCount = prefetchCount;
		Resources resources = context.getResources();
		headerImageSize = resources.getDimensionPixelSize(R.dimen.feed_story_header_image_size);
		bioImageSize = resources.getDimensionPixelSize(R.dimen.fan_profile_bio_img_size);
		artSize = resources.getDimensionPixelSize(R.dimen.fan_details_art_size);
		bigArtSize = resources.getDimensionPixelSize(R.dimen.fan_details_big_art_size);

		displaySize = new Point();
		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getSize(displaySize);
	}

	public Promise<Boolean> precacheStories(List<Story> stories, final int index) {
		// At or past the last story nothing lies ahead, so the returned promise is already
		// resolved with true and no request is made.
		if (index >= stories.size() - 1) return new Promise<Boolean>().resolve(true);
		// Capped at the list size so subList stays in range. With index 3, prefetchCount 5 and 20
		// stories this covers stories 4 to 7; with 6 stories it stops after story 5.
		int prefetchEnd = Math.min(index + prefetchCount, stories.size());
		// reversed so the requests for the nearest stories come last
		List<Imager.PrecacheItem> precacheRequests = new LinkedList<>();
		for (Story story : stories.subList(index + 1, prefetchEnd)) {
			precacheRequests.addAll(getStoryPrecacheRequests(story));
		}
		Collections.reverse(precacheRequests);
		return Controllers.getImager().precacheList("stories", precacheRequests);
	}

	/**
	 * The checks are independent, so a story of several kinds gets every matching set, in the
	 * order fan, band, talrevia.
	 */
	public final List<Imager.PrecacheItem> getStoryPrecacheRequests(Story story) {
		List<Imager.PrecacheItem> requests = new LinkedList<>();
		if (story instanceof FanStory) requests.addAll(getFanPrecacheRequests((FanStory)story));
		if (story instanceof BandStory) requests.addAll(getBandPrecacheRequests((BandStory)story));
		if (story instanceof TalreviaStory) requests.addAll(getTalreviaPrecacheRequests((TalreviaStory)story));
		return requests;
	}

	public final List<? extends Imager.PrecacheItem> getBandPrecacheRequests(BandStory story) {
		DeprecatedFeedBandInfo info = story.getBandInfo();
		// a new release not from a directly followed band uses the label's image when there is one
		if (story instanceof NewReleaseStory) {
			NewReleaseStory newReleaseStory = (NewReleaseStory)story;
			if (!"direct_band_follow".equals(newReleaseStory.getFollowType())) {
				DeprecatedFeedBandInfo labelInfo = newReleaseStory.getLabelInfo();
				if (labelInfo != null) info = labelInfo;
			}
		}
		// A positive image id means the band or label has its own picture, which is requested as
		// an Image. Otherwise the latest art id is requested as Artwork, and if that is null too
		// no request is made. For example, imageId 0 with latestArtId 42 yields one Artwork
		// request for 42.
		Long artId = info.getImageId();
		boolean isArtistImage = artId != null && artId > 0;
		if (!isArtistImage) artId = info.getLatestArtId();
		if (artId == null) return Collections.emptyList();
		if (isArtistImage) {
			return Collections.singletonList(new Image.PrecacheRequest(artId, 0, headerImageSize, headerImageSize));
		} else {
			return Collections.singletonList(new Artwork.PrecacheRequest(artId, headerImageSize));
		}
	}

	public final List<? extends Imager.PrecacheItem> getFanPrecacheRequests(FanStory story) {
		List<Imager.PrecacheItem> requests = new LinkedList<>();
		DeprecatedFeedFanInfo info = story.getFanInfo();
		if (info.getImageId() > 0) {
			requests.add(new Image.PrecacheRequest(info.getImageId(), Image.TYPE_FAN_BIO, headerImageSize, headerImageSize));
		}

		// Only non-followee purchase stories add the banner at display width by bio size, the
		// item's art at the big size and each collection art id at the smaller art size.
		if (story instanceof NonFolloweePurchaseStory) {
			if (info.getBannerImageId() != null && info.getBannerImageId() > 0) {
				requests.add(new Image.PrecacheRequest(info.getBannerImageId(), Image.TYPE_FAN_BANNER, displaySize.x, bioImageSize));
			}
			NonFolloweePurchaseStory purchaseStory = (NonFolloweePurchaseStory)story;
			long collectionId = purchaseStory.getItemArtId();
			long[] collectionData = story.getFanInfo().getCollectionData(collectionId);
			if (collectionId > 0) {
				requests.add(new Artwork.PrecacheRequest(collectionId, bigArtSize));
			}
			if (collectionData != null) {
				for (long collectionArtId : collectionData) {
					requests.add(new Artwork.PrecacheRequest(collectionArtId, artSize));
				}
			}
		}
		return requests;
	}

	public final List<? extends Imager.PrecacheItem> getTalreviaPrecacheRequests(TalreviaStory story) {
		// Non-followee purchase stories get nothing from this builder, so their item art is not
		// requested here at display width.
		if (story instanceof NonFolloweePurchaseStory) return Collections.emptyList();
		List<Imager.PrecacheItem> precacheRequests = new LinkedList<>();
		precacheRequests.add(new Artwork.PrecacheRequest(story.getItemArtId(), displaySize.x));
		// When the home feed controller has a pager for this story, its visible image ids and the
		// ids from getSecondaryImageIds(10) are requested as fan bio images at header size;
		// without a pager only the item art is precached.
		CollectorPager pager = Controllers.getHomeFeedController().getViewModel(story);
		if (pager != null) {
			for (Long id : pager.getVisibleImageIds()) {
				precacheRequests.add(new Image.PrecacheRequest(id, Image.TYPE_FAN_BIO, headerImageSize, headerImageSize));
			}
			for (Long id : pager.getSecondaryImageIds(10)) {
				precacheRequests.add(new Image.PrecacheRequest(id, Image.TYPE_FAN_BIO, headerImageSize, headerImageSize));
			}
		}

		return precacheRequests;
	}

}
