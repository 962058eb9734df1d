/*
 * Shows a video poster in a subscription message row and plays the video full screen when tapped.
 * updateView styles the container with the same rules as the image row and sets the poster's
 * aspect from the story. It then loads the poster image. A map from poster image id to pixel
 * height, shared by every instance, lets a repeated poster size the row at once. Otherwise the
 * load promise's main-thread listener measures the bitmap and fills the map. The image and the
 * play button share one click listener, which reads the story through getStory() at tap time.
 */
package com.mivevex.android.nufeed.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.mivevex.android.Constants;
import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.model.feed.FeedStory;
import com.mivevex.android.model.feed.SubscriptionMessageFeedStory;
import com.mivevex.android.network.ImageCache;
import com.mivevex.android.util.Promise;
import com.mivevex.android.widget.CachedImageView;
import com.mivevex.android.widget.FullscreenVideoPlayer;

import java.util.HashMap;

public class SubscriptionMessageVideoHolder extends ViewHolder {
	/**
	 * Separate from the image row's map. Only heights computed from a positive view width are
	 * stored, and a stored 0 is treated as unseen.
	 */
	private static final HashMap<Long, Integer> sImageHeightCache = new HashMap<Long, Integer>();

    private final View mContainer;
	private final CachedImageView mImage;
	private final ImageView mPlayButton;
	/**
	 * Assigned only when the height is not yet known; on a cache hit the promise from setImageId
	 * is not kept.
	 */
	private Promise<ImageCache.ImageCacheEntry> mImageLoadPromise;

	public static final int LAYOUT = R.layout.feed_subscription_message_video_view;
	private final boolean mIsForSoloView;
	
	public SubscriptionMessageVideoHolder(View rootView, FeedStory story) {
		this(rootView, story, false);
	}
	
	public SubscriptionMessageVideoHolder(View rootView, FeedStory story, boolean isForSoloView) {
		super(rootView, story);
		mContainer = rootView.findViewById(R.id.subscriptionMessageStory_message_container);
		mImage = (CachedImageView) rootView.findViewById(R.id.image);
		mImage.setImageCache("band_photos");
		mPlayButton = (ImageView) rootView.findViewById(R.id.play_button);
		this.mIsForSoloView = isForSoloView;
	}

    @Override
    protected void updateView(FeedStory story) {

    	final SubscriptionMessageFeedStory smfs = (SubscriptionMessageFeedStory) story; 

    	PlayerApplication pa = (PlayerApplication) mContainer.getContext().getApplicationContext();
    	final int fifteenDp = (int) pa.views().dipToPixels(15);


    	// Same three-way styling as the image row: list rows keep the layout styling, a solo view
    	// with comments gets the middle shadow, and a solo view without comments, or any row when
    	// comments are off, gets the bottom shadow.
    	if (Constants.SUBSCRIPTION_COMMENTS && (smfs.getCommentsCount() != 0 || !mIsForSoloView)) {
			//Subscription story in list or /w comments
			if (Constants.SUBSCRIPTION_COMMENTS && smfs.getCommentsCount() >0 &&mIsForSoloView) {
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
    	
    	// The aspect comes from the story's video metadata, independently of the height later
    	// measured from the bitmap.
    	mImage.setAspect((float) smfs.getVideoAspect());

    	//Have we seen this one before?
		if (sImageHeightCache.containsKey(smfs.getVideoPosterImageId()) && sImageHeightCache.get(smfs.getVideoPosterImageId()) != 0) {
			//Already seen it, just set the image
			int height = sImageHeightCache.get(smfs.getVideoPosterImageId()); 
			setImageHeight(height);
			//Put the image
			mImage.setImageId(smfs.getVideoPosterImageId());
			
			
		}
		else {
			//Having never seen it, use the setImageID callback to adjust the height
			mImageLoadPromise = mImage.setImageId(smfs.getVideoPosterImageId());
			mImageLoadPromise.addSuccessListener(new Promise.MainThreadSuccessListener<ImageCache.ImageCacheEntry>() {
				@Override
				public void onSuccessOnMainThread(ImageCache.ImageCacheEntry data) {
					if (data==null) {
						return;
					}
					Bitmap bmp = data.getData();
					if (bmp != null) {
						// A width of 0 means the view is not laid out yet, so nothing is cached
						// and a later bind retries.
						int width = mImage.getWidth();
						if (width > 0) {	
							float ratio = (float)bmp.getHeight()/bmp.getWidth();

							//Set width of image to match screen width and adjust height appropriately
							sImageHeightCache.put(data.getId(), (int) (width*ratio));
							// Example: a 1280x720 poster in a 1080-wide view gives ratio 0.5625,
							// and 607.5 is truncated to 607.
							setImageHeight((int) (width*ratio));
						}
					}
				}
			});
		}
		// The poster and the play button share one listener, so tapping either behaves the same.
		mImage.setOnClickListener(onClicked);
		
		mPlayButton.setOnClickListener(onClicked);
	}

    private android.view.View.OnClickListener onClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            //Check for network first
            PlayerApplication pa = (PlayerApplication) v.getContext().getApplicationContext();
            // When offline, the user sees a long toast and no player is started.
            if (!pa.network().isConnected()) {
                Toast.makeText(v.getContext(), R.string.video_network_warning, Toast.LENGTH_LONG).show();
            }
            else {
                SubscriptionMessageFeedStory smfs = (SubscriptionMessageFeedStory) getStory();
                boolean useHighDef = ((PlayerApplication) v
                        .getContext().getApplicationContext()).network()
                        .isOnWifi();
                // On Wi-Fi the high-definition URL is chosen; otherwise the standard URL is used.
                String videoUrl = useHighDef ? smfs.getHighDefVideoURL() : smfs.getVideoURL();

                ((Activity) v.getContext()).startActivityForResult(FullscreenVideoPlayer.buildIntent(v.getContext(), videoUrl), 0);
            }
		}
	};

    // FIXME screen sizes/orientations and other rational checks here
    public void setImageHeight(int height) {
    	// The cast requires the image's layout params to be margin params. The top margin is read
    	// so the root height can include it.
    	ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mImage.getLayoutParams();
    	int marginTop = params.topMargin;
    	params.height = height;
    	mImage.setMaxHeight(height);
    	mImage.setMinimumHeight(height);
		mImage.setLayoutParams(params);

		if (getRootView() != null) {
			ViewGroup.LayoutParams rparams = getRootView().getLayoutParams();
			// Example: root padding 0 and 0, top margin 10 and image height 607 give a root height
			// of 617.
			rparams.height = getRootView().getPaddingTop() + height + getRootView().getPaddingBottom() +marginTop;
			getRootView().setLayoutParams(rparams);
		}
    }

	
}
