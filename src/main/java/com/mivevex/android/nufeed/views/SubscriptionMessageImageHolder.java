/*
 * Binds a subscription message's image into a feed row. updateView first styles the container from
 * the comment count and solo-view mode. When the story has image dimensions, it sizes the
 * thumbnail from them, then loads the image through the cached image view. A map from image id to
 * pixel height is shared by every instance, so a row showing an already-measured image sets its
 * height at once. Otherwise a main-thread success listener on the load promise computes the height
 * from the bitmap's aspect ratio and the view's width, stores it and applies it.
 * updateViewForPromise runs the same binding and returns that load promise.
 */
package com.mivevex.android.nufeed.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import com.mivevex.android.Constants;
import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.model.feed.FeedStory;
import com.mivevex.android.model.feed.SubscriptionMessageFeedStory;
import com.mivevex.android.network.ImageCache;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.Promise;
import com.mivevex.android.widget.CachedImageView;
import com.mivevex.android.widget.feed.FullscreenImageViewDialog;

import java.util.HashMap;

public class SubscriptionMessageImageHolder extends ViewHolder {
	/**
	 * Shared by all holders of this class. Entries are only ever added, from the main-thread
	 * success listener below, and none are removed, so a measured height lasts as long as the
	 * class.
	 */
	private static HashMap<Long, Integer> sImageHeightCache = new HashMap<Long, Integer>();
	private final CachedImageView mImageView;
	/**
	 * Load started by the latest updateView; it is cleared there before a new load replaces it.
	 */
	private Promise<ImageCache.ImageCacheEntry> mImageLoadPromise;
	private final boolean mIsForSoloView;
	private final View mContainer;

	public static final int LAYOUT = R.layout.feed_subscription_message_image_view;
	public static final int VIEW_TYPE = AdapterViewTypes.MESSAGE_IMAGE_VIEW;

	public SubscriptionMessageImageHolder(View rootView, FeedStory story) {
		this(rootView, story, false);
	}

	public SubscriptionMessageImageHolder(View rootView, FeedStory story, boolean isForSoloViewing) {
		super(rootView, story);
		mIsForSoloView = isForSoloViewing;
		mContainer = rootView.findViewById(R.id.subscriptionMessageStory_message_container);
		mImageView = (CachedImageView) rootView.findViewById(R.id.image);
		mImageView.setImageCache("band_photos");
	}

	@Override
	public Promise updateViewForPromise(FeedStory story) {

		//Cancel anything in progress
		updateView(story);
		// The promise returned is the one just created by updateView for this story, so callers
		// can wait for the image.
		return mImageLoadPromise;
	}

	@Override
	protected void updateView(FeedStory story) {
		// A recycled row may still hold the promise of the previous story's load, so it is cleared
		// before this story's load starts.
		if (mImageLoadPromise != null) {
			mImageLoadPromise.clear();
		}

		final SubscriptionMessageFeedStory smfs = (SubscriptionMessageFeedStory) story;
		PlayerApplication pa = (PlayerApplication) mContainer.getContext().getApplicationContext();
		// 15dp converted to pixels once and used for the left, right and bottom padding below.
		final int fifteenDp = (int) pa.views().dipToPixels(15);

		// With comments on, a list row keeps its layout styling and a solo view with comments gets
		// the middle shadow. A solo view with zero comments gets the bottom shadow, and so does
		// every row when comments are off, list rows included.
		if (Constants.SUBSCRIPTION_COMMENTS && (smfs.getCommentsCount() != 0 || !mIsForSoloView)) {
			//Subscription story in list or /w comments
			if (Constants.SUBSCRIPTION_COMMENTS && smfs.getCommentsCount()>0 &&mIsForSoloView) {
				//Subscription story with existing comments on comments screen
				mContainer.setBackgroundResource(R.drawable.shadow_middle);
				mContainer.setPadding(fifteenDp, 0, fifteenDp, fifteenDp);
			}
		}
		else {
			//Subscription story with 0 comments on comments screen
			mContainer.setBackgroundResource(R.drawable.shadow_bottom);
			mContainer.setPadding(fifteenDp, 0, fifteenDp, fifteenDp);
		}		

		//determine whether or not we have dimensions.
		if (smfs.getImageHeight() != null && smfs.getImageWidth() != null) {

			// The context must be an Activity. The full display width, not the view's width,
			// becomes the thumbnail width.
			Display display = ((Activity)mImageView.getContext()).getWindowManager().getDefaultDisplay(); 
			Point size = new Point();
			display.getSize(size);
			int availableWidth = size.x;

			//Scale the thumb height to the available width
			float ratio = (float)smfs.getImageHeight()/(float)smfs.getImageWidth();
			if (BCLog.on()) BCLog.d("SubscriptionMessageImageHolder.updateView() Story Image Dimensions Available: "+ smfs.getImageWidth() +"x"+ smfs.getImageHeight() + " ratio: "+ratio);
			// Example: an 800x600 image on a 1080-pixel-wide display gives ratio 0.75 and a
			// 1080x810 thumb size.
			mImageView.setThumbSize(new Point(availableWidth, (int)(availableWidth*ratio)));
		}

		//Have we seen this one before?
		if (sImageHeightCache.containsKey(smfs.getImageId())) {
			//Already seen it, just set the image
			int height = sImageHeightCache.get(smfs.getImageId()); 
			// Applying the known height before the load means the row does not change size when
			// the bitmap arrives.
			setImageHeight(height);
			//Put the image
			mImageLoadPromise = mImageView.setImageId(smfs.getImageId());
		}
		else {
			//Having never seen it, use the setImageID callback to adjust the height
			mImageLoadPromise = mImageView.setImageId(smfs.getImageId());
			mImageLoadPromise.addSuccessListener(new Promise.MainThreadSuccessListener<ImageCache.ImageCacheEntry>() {
				@Override
				public void onSuccessOnMainThread(ImageCache.ImageCacheEntry data) {
					if (data==null) {
						return;
					}
					Bitmap bmp = data.getData();
					if (bmp != null) {
						// The width is read when the load finishes. If the view has not been laid
						// out yet, the width is 0 and nothing is cached or applied, so a later
						// bind measures again.
						int width = mImageView.getWidth();
						float ratio = (float)bmp.getHeight()/bmp.getWidth();

						if (BCLog.on()) BCLog.d("SubscriptionMessageImageHolder.updateView() Raw image dimensions: "+bmp.getWidth()+"x"+bmp.getHeight());

						//Set width of image to match screen width and adjust height appropriately
						if (width > 0) {
							// Keyed by the cache entry's id. Example: a 400x300 bitmap in a
							// 1080-wide view gives ratio 0.75, so 810 is stored and applied.
							sImageHeightCache.put(data.getId(), (int) (width*ratio));
							setImageHeight((int) (width*ratio));
						}
					}
				}
			});
		}
		// Rebound on every update, so a tap always uses the current story: list rows open the
		// message screen, while the solo view opens the image full screen.
		mImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlayerApplication app = (PlayerApplication) v.getContext().getApplicationContext();
				if (!mIsForSoloView) {
					//Open the message on its own
					app.views().showArtistMessage(v.getContext(), smfs.getStoryId());
				}
				else {
					//full image view
					FullscreenImageViewDialog dialog = new FullscreenImageViewDialog(v.getContext(), smfs.getImageId());		
					dialog.show();
				}
			}
		});
	}

	// FIXME screen sizes/orientations and other rational checks here
	public void setImageHeight(int height) {
		if (BCLog.on()) BCLog.d("SubscriptionMessageImageHolder.setImageHeight(" + height + ")");
		// Height, max height and min height are all set, which fixes the image at exactly this
		// height. The root is then resized to its vertical padding plus the image, e.g. padding 15
		// and 15 with height 810 gives 840.
		ViewGroup.LayoutParams params = mImageView.getLayoutParams();
		params.height = height;
		mImageView.setMaxHeight(height);
		mImageView.setMinimumHeight(height);
		mImageView.setLayoutParams(params);
				
		if (getRootView() != null) {
            params = getRootView().getLayoutParams();
            params.height = getRootView().getPaddingTop() + height + getRootView().getPaddingBottom();
            getRootView().setLayoutParams(params);
		}
	}
}
