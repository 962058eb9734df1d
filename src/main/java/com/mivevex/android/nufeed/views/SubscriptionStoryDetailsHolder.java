/*
 * Shows the band behind a followee-subscription story: its image, its name, an optional location
 * and an optional genre. There are two buttons, and only one is visible. If the subscriptions
 * controller reports that the user already subscribes, the "subscribed" button shows and opens the
 * band. Otherwise the "view subscription" button shows and opens the story's item URL. The details
 * area always opens the band. Button labels depend on the story's service name.
 */
package com.mivevex.android.nufeed.views;

import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.model.discover.Genre;
import com.mivevex.android.model.feed.FeedStory;
import com.mivevex.android.model.feed.FolloweeSubscriptionFeedStory;
import com.mivevex.android.widget.CachedImageView;

import api.Controllers;

public class SubscriptionStoryDetailsHolder extends ViewHolder {

	private final CachedImageView mImage;
	private final TextView mName, mLocation, mGenre;
	private final View mDeetsContainer;
	private final Button mViewSubscriptionButton, mSubscribedButton;
	private FolloweeSubscriptionFeedStory mStory;

	public static final int LAYOUT = R.layout.feed_subscription_details_view;
	public static final int TYPE = AdapterViewTypes.SUBSCRIPTION_DETAILS_VIEW;

	public SubscriptionStoryDetailsHolder(View rootView, FeedStory story) {
		super(rootView, story);
		mDeetsContainer = rootView.findViewById(R.id.deets_container);
		mViewSubscriptionButton = (Button) rootView.findViewById(R.id.view_subscription_button);
		mSubscribedButton = (Button) rootView.findViewById(R.id.subscribed_button);
		mImage = (CachedImageView) rootView.findViewById(R.id.band_image);
		mName = (TextView) rootView.findViewById(R.id.name);
		mLocation = (TextView) rootView.findViewById(R.id.location);
		mGenre = (TextView) rootView.findViewById(R.id.genre);
		mImage.setImageCache("fan_photos");
		// The thumbnail size is taken once from the image's layout height.
		mImage.setThumbSize(mImage.getLayoutParams().height);
	}

	@Override
	protected void updateView(FeedStory story) {
		// Kept in a field so the click listeners read whichever story was bound most recently.
		mStory = (FolloweeSubscriptionFeedStory) story;
		boolean hasSub = Controllers.getSubscriptionsController().isSubscribed(mStory.bandId);

		mImage.setImageId(mStory.band.imageId);
		mName.setText(mStory.bandName);
		// Hidden first so that a null or empty location leaves no stale text from a recycled row.
		mLocation.setVisibility(View.GONE);
		if (mStory.getBandLocation() != null && mStory.getBandLocation().length() > 0) {
			mLocation.setText(mStory.getBandLocation());
			mLocation.setVisibility(View.VISIBLE);
		}
		// Only positive genre ids are looked up; zero or negative hides the genre line.
		if (mStory.band.genreId > 0) {
			mGenre.setVisibility(View.VISIBLE);
			mGenre.setText(Genre.getGenre(mStory.band.genreId).displayName);
		}
		else {
			mGenre.setVisibility(View.GONE);
		}

		// The service name must be non-null, since equals is called on it. Exactly "subscription"
		// gives fixed labels; any other name is inserted into the view-subscription template.
		if (mStory.getServiceName().equals("subscription")) {
			mSubscribedButton.setText(R.string.subscribed);
			// TODO should we change the text based on what the actual
			// subscription is?
			mViewSubscriptionButton.setText(R.string.view_subscription);
		}
		else {
			mSubscribedButton.setText(R.string.supporter);
			Resources resources = mSubscribedButton.getContext().getResources();
			mViewSubscriptionButton.setText(resources.getString(R.string.view_subscription_template,
					mStory.getServiceName()));
		}

		// Exactly one of the two buttons is visible after this.
		if (hasSub) {
			mSubscribedButton.setVisibility(View.VISIBLE);
			mViewSubscriptionButton.setVisibility(View.GONE);
		}
		else {
			mSubscribedButton.setVisibility(View.GONE);
			mViewSubscriptionButton.setVisibility(View.VISIBLE);
		}

		View.OnClickListener viewBand = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.getContext().startActivity(Controllers.getViewUtils().createBandIntent(v.getContext(), mStory.bandId, null));
			}
		};

		View.OnClickListener viewSubscription = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Controllers.getViewUtils().openUrl(v.getContext(), mStory.itemURL);
			}
		};

		mSubscribedButton.setOnClickListener(viewBand);
		mViewSubscriptionButton.setOnClickListener(viewSubscription);
		mDeetsContainer.setOnClickListener(viewBand);
	}

}
