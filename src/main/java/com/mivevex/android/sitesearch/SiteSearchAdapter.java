/*
 * Keeps an array of search results, with the scope and query they came from, and turns each result
 * into one list row. setSearchResults swaps all three values at once and then tells the list to
 * rebuild. getView inflates a row or reuses one, keeping a SiteSearchResultHolder in the row's
 * tag, and passes it the current scope, query, shared fuzzer and application. Rows are reused
 * across result types, so the holder first hides every detail section and resets the image, then
 * shows only the section that matches the result's type.
 */
package com.mivevex.android.sitesearch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.network.model.Artwork;
import com.mivevex.android.network.model.Image;
import com.mivevex.android.sitesearch.model.AbstractSiteSearchResult;
import com.mivevex.android.sitesearch.model.SearchResultType;
import com.mivevex.android.sitesearch.model.SiteSearchResult;
import com.mivevex.android.widget.RoundedCornerImageView;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.search.Fuzzer;
import com.mivevex.shared.util.BCLog;

import java.lang.ref.WeakReference;

public class SiteSearchAdapter extends BaseAdapter {
	private static final BCLog log = BCLog.UI_LOG;
	/**
	 * Held weakly; if the context has been collected, getView skips binding and returns
	 * convertView unchanged.
	 */
	private final WeakReference<Context> mContext;
	private final PlayerApplication mApp;
	private final SearchController.SiteSearchFuzzer mSiteSearchFuzzer;
	/**
	 * Starts as an empty array so getCount is 0 before any results arrive; setSearchResults
	 * replaces the reference wholesale.
	 */
	private AbstractSiteSearchResult[] mData;
	/**
	 * Passed to every holder, which shows the "you own this" line only when this equals "site".
	 */
	private String mWhereSearching;
	/**
	 * Starts empty rather than null, and is passed to buildRenderableResult for every row.
	 */
	private String mQueryText = "";

	public SiteSearchAdapter(Context context) {
		mContext = new WeakReference<Context>(context);
		mApp = (PlayerApplication) context.getApplicationContext();
		mData = new SiteSearchResult[0];
		// One fuzzer instance is shared by all rows this adapter binds.
		mSiteSearchFuzzer = new SearchController.SiteSearchFuzzer();
	}

	@Override
	public int getCount() {
		return mData.length;
	}

	@Override
	public Object getItem(int position) {
		return mData[position];
	}

	@Override
	public long getItemId(int position) {
		return mData[position].hashCode();
	}

	public void setSearchResults(String whereSearching, String queryText, AbstractSiteSearchResult[] results) {
		// The array's length is read here, so a null array throws before any field changes.
		log.debug("setSearchResults length ", results.length);
		mWhereSearching = whereSearching;
		mQueryText = queryText;
		mData = results;
		// Makes the list ask again for getCount and getView against the new array.
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = mContext.get();
		if (context != null) {
			LayoutInflater mInflater = LayoutInflater.from(context);
			SiteSearchResultHolder holder;
			// A fresh row gets its holder stored as the tag; a reused row brings back the holder
			// created when it was first inflated.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.site_search_result_item, parent, false);
				holder = new SiteSearchResultHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (SiteSearchResultHolder) convertView.getTag();
			}
			AbstractSiteSearchResult data = (AbstractSiteSearchResult) getItem(position);
			// Binding sets every visible part of the row, so a reused row shows nothing from its
			// earlier result.
			holder.setSearchResult(mWhereSearching, mQueryText, mSiteSearchFuzzer, data, mApp);
		}
		return convertView;
	}

	/**
	 * Looks up each child view once per inflated row, so binding does no further findViewById
	 * calls.
	 */
	protected static class SiteSearchResultHolder {
		private final RoundedCornerImageView mImage;
		private final TextView mScore;
		private final View mBandDetailsContainer, mAlbumDetailsContainer, mTrackDetailsContainer, mFanDetailsContainer;
		private final TextView mBandLabelView, mBandNameView, mFanNameView, mAlbumNameView, mTrackNameView, mLocationFanView, mLocationBandView;
		private final TextView mAlbumBandView, mTrackBandView;
		private final TextView mOwnershipAlbumView, mOwnershipTrackView, mFollowingBandView, mFollowingFanView;
		private final TextView mTrackAlbumView;

		private AbstractSiteSearchResult mData;

		public SiteSearchResultHolder(View convertView) {
			mImage = (RoundedCornerImageView) convertView.findViewById(R.id.site_search_result_image);

			mScore = (TextView) convertView.findViewById(R.id.score);

			mBandDetailsContainer = (View) convertView.findViewById(R.id.site_search_result_band_details);
			mAlbumDetailsContainer = (View) convertView.findViewById(R.id.site_search_result_album_details);
			mTrackDetailsContainer = (View) convertView.findViewById(R.id.site_search_result_track_details);
			mFanDetailsContainer = (View) convertView.findViewById(R.id.site_search_result_fan_details);

			mBandLabelView = (TextView) convertView.findViewById(R.id.site_search_result_band_label);
			mBandNameView = (TextView) convertView.findViewById(R.id.site_search_result_name_band);
			mFanNameView = (TextView) convertView.findViewById(R.id.site_search_result_name_fan);
			mAlbumNameView = (TextView) convertView.findViewById(R.id.site_search_result_name_album);
			mTrackNameView = (TextView) convertView.findViewById(R.id.site_search_result_name_track);

			mLocationFanView = (TextView) convertView.findViewById(R.id.site_search_result_location_fan);
			mLocationBandView = (TextView) convertView.findViewById(R.id.site_search_result_location_band);

			mAlbumBandView = (TextView) convertView.findViewById(R.id.site_search_result_band_album);
			mTrackBandView = (TextView) convertView.findViewById(R.id.site_search_result_band_track);

			mOwnershipAlbumView = (TextView) convertView.findViewById(R.id.site_search_result_ownership_album);
			mOwnershipTrackView = (TextView) convertView.findViewById(R.id.site_search_result_ownership_track);
			mFollowingBandView = (TextView) convertView.findViewById(R.id.site_search_result_following_band);
			mFollowingFanView = (TextView) convertView.findViewById(R.id.site_search_result_following_fan);

			mTrackAlbumView = (TextView) convertView.findViewById(R.id.site_search_result_album_track);
		}

		public AbstractSiteSearchResult getSearchResult() {
			return mData;
		}

		/**
		 * Hides all four detail containers and resets the image to square, center crop, crop type
		 * 0 and no corner radius, then shows one section by type; a type other than band, album,
		 * track or fan leaves every container hidden.
		 */
		public void setSearchResult(String whereSearching, String queryText, Fuzzer fuzzer, AbstractSiteSearchResult data, PlayerApplication app) {
			mData = data;

			// Being in the collection is shown only for site scope, while being on the wishlist is
			// shown in any scope.
			boolean isFromSiteSearch = whereSearching.equals("site");

			// Needed because a reused row may still show the section from a result of another
			// type.
			mAlbumDetailsContainer.setVisibility(View.GONE);
			mTrackDetailsContainer.setVisibility(View.GONE);
			mFanDetailsContainer.setVisibility(View.GONE);
			mBandDetailsContainer.setVisibility(View.GONE);

			mImage.setAspect(1f);
			mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			mImage.setCropType(0);
			mImage.setRadius(0f);

			// Gives the name, title, album and artist strings shown below, built from the current
			// query.
			AbstractSiteSearchResult.RenderableResult renderableResult = data.buildRenderableResult(queryText);

			if (data.getType() == SearchResultType.BAND) {
				mBandDetailsContainer.setVisibility(View.VISIBLE);

				// Band images replace the default center crop with matrix scaling and crop type 1.
				mImage.setScaleType(ImageView.ScaleType.MATRIX);
				mImage.setCropType(1);

				// The image id must be non-null and positive; otherwise the image is made
				// INVISIBLE, so it still takes up its space in the row.
				if (data.getImageId() != null && data.getImageId() > 0) {
					Image.loadBandImageIntoSearchResult(mImage, data.getImageId().longValue());
					mImage.setVisibility(View.VISIBLE);
				} else {
					mImage.setVisibility(View.INVISIBLE);
				}

				// Chooses the label caption or the artist caption from isLabel.
				mBandLabelView.setText(app.getString(data.isLabel() ? R.string.label_label : R.string.artist_label));
				mBandNameView.setText(renderableResult.bandName);
				if (data.getLocation() == null) {
					mLocationBandView.setVisibility(View.GONE);
				} else {
					mLocationBandView.setText(data.getLocation());
					mLocationBandView.setVisibility(View.VISIBLE);
				}
				if (data.isFollowing()) {
					mFollowingBandView.setVisibility(View.VISIBLE);
				} else {
					mFollowingBandView.setVisibility(View.GONE);
				}
			} else if (data.getType() == SearchResultType.ALBUM) {
				// The 'a' kind code is passed to both the wishlist and the collection lookup.
				boolean inWishlist = Controllers.wishlist().isInWishlist('a', data.getId());

				boolean inCollection = Controllers.collection().isInCollection('a', data.getId());

				mAlbumDetailsContainer.setVisibility(View.VISIBLE);

				mImage.setAspect(1f);

				if (data.getArtId() != null) {
					Artwork.loadIntoImageView(mImage, data.getArtId());
					mImage.setVisibility(View.VISIBLE);
				} else {
					mImage.setVisibility(View.INVISIBLE);
				}

				mAlbumNameView.setText(renderableResult.title);
				// Uses artistName when present and falls back to bandName.
				mAlbumBandView.setText(app.getResources().getString(R.string.util_talrevia_by_tpl, renderableResult.artistName != null ? renderableResult.artistName : renderableResult.bandName));

				// Ownership wins over the wishlist: an album in both, seen in site scope, shows
				// "you own this"; in any other scope the same album shows "in wishlist".
				if (inCollection && isFromSiteSearch) {
					mOwnershipAlbumView.setVisibility(View.VISIBLE);
					mOwnershipAlbumView.setText(app.getResources().getString(R.string.you_own_this));
					mOwnershipAlbumView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_owned_small, 0, 0, 0);
				} else if (inWishlist) {
					mOwnershipAlbumView.setVisibility(View.VISIBLE);
					mOwnershipAlbumView.setText(app.getResources().getString(R.string.in_wishlist));
					mOwnershipAlbumView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_wishlist_small, 0, 0, 0);
				} else {
					mOwnershipAlbumView.setVisibility(View.GONE);
				}
			} else if (data.getType() == SearchResultType.TRACK) {
				boolean inWishlist = Controllers.wishlist().isInWishlist('t', data.getId());

				boolean inCollection = Controllers.collection().isInCollection('t', data.getId());

				// A track also counts as owned when isAlbumTrackInCollection reports it for this
				// id, even if the track itself is not in the collection.
				if (!inCollection && Controllers.collection().isAlbumTrackInCollection(data.getId())) {
					inCollection = true;
				}

				mTrackDetailsContainer.setVisibility(View.VISIBLE);

				mImage.setAspect(1f);

				if (data.getArtId() != null) {
					Artwork.loadIntoImageView(mImage, data.getArtId());
					mImage.setVisibility(View.VISIBLE);
				} else {
					mImage.setVisibility(View.INVISIBLE);
				}

				mTrackNameView.setText(renderableResult.title);
				// The check uses the raw album name, but the text shows the renderable albumName.
				if (data.getAlbumName() != null && !data.getAlbumName().isEmpty()) {
					mTrackAlbumView.setText(app.getResources().getString(R.string.util_talrevia_from_tpl, renderableResult.albumName));
					mTrackAlbumView.setVisibility(View.VISIBLE);
				} else {
					mTrackAlbumView.setVisibility(View.GONE);
				}

				mTrackBandView.setText(app.getResources().getString(R.string.util_talrevia_by_tpl, renderableResult.artistName != null ? renderableResult.artistName : renderableResult.bandName));


				// Same order as for albums: ownership in site scope first, then the wishlist,
				// otherwise hidden.
				if (inCollection && isFromSiteSearch) {
					mOwnershipTrackView.setVisibility(View.VISIBLE);
					mOwnershipTrackView.setText(app.getResources().getString(R.string.you_own_this));
					mOwnershipTrackView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_owned_small, 0, 0, 0);
				} else if (inWishlist) {
					mOwnershipTrackView.setVisibility(View.VISIBLE);
					mOwnershipTrackView.setText(app.getResources().getString(R.string.in_wishlist));
					mOwnershipTrackView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_wishlist_small, 0, 0, 0);
				} else {
					mOwnershipTrackView.setVisibility(View.GONE);
				}
			} else if (data.getType() == SearchResultType.FAN) {
				// Fan images get rounded corners of 9dp, converted to pixels.
				mImage.setRadius(Controllers.views().dpToPx(9f));
				if (data.getImageId() != null && data.getImageId() > 0) {
					Image.loadFanImageInto(mImage, data.getImageId());
					mImage.setVisibility(View.VISIBLE);
				} else {
					// Without a positive id the loader gets 0L, and the image stays visible,
					// unlike a band without an image.
					Image.loadFanImageInto(mImage, 0L);
					mImage.setVisibility(View.VISIBLE);
				}

				mFanDetailsContainer.setVisibility(View.VISIBLE);
				mFanNameView.setText(renderableResult.fanName);
				// Location is shown only when non-null; an empty string would still be shown.
				if (data.getLocation() != null) {
					mLocationFanView.setText(data.getLocation());
					mLocationFanView.setVisibility(View.VISIBLE);
				} else {
					mLocationFanView.setVisibility(View.GONE);
				}
				if (data.isFollowing()) {
					mFollowingFanView.setVisibility(View.VISIBLE);
				} else {
					mFollowingFanView.setVisibility(View.GONE);
				}
			}
		}
	}
}
