/*
 * Binds fuzzy-search results from the user's collection to list rows. setSearchResults swaps in a
 * new result list together with the query and location text, and getView inflates or reuses a row
 * and hands the result, the query and a shared CollectionFuzzer to that row's ResultHolder. The
 * holder shows only the detail block for the result's concrete type and highlights the characters
 * of the facet that produced the match. For bands it also starts an async follow check that
 * updates the row on the main thread.
 */
package com.mivevex.android.sitesearch;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.sitesearch.model.AlbumSearchResult;
import com.mivevex.android.sitesearch.model.ArtistSearchFacet;
import com.mivevex.android.sitesearch.model.BandSearchResult;
import com.mivevex.android.sitesearch.model.CollectionSearchResult;
import com.mivevex.android.sitesearch.model.SearchFacet;
import com.mivevex.android.sitesearch.model.TitleSearchFacet;
import com.mivevex.android.sitesearch.model.TrackSearchResult;
import com.mivevex.android.util.Promise;
import com.mivevex.android.widget.RoundedCornerImageView;
import api.Controllers;
import com.mivevex.shared.search.Fuzzer;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CollectionSearchAdapter extends BaseAdapter {

    private static final BCLog log = BCLog.UI_LOG;

    /**
     * Held weakly so the adapter does not keep the context alive; getView skips binding once it
     * has been collected.
     */
    private final WeakReference<Context> mContext;
    /**
     * Application context cast to TellaTo, which rows use for strings and resources.
     */
    private final TellaTo mApp;
    private List<CollectionSearchResult> mData;
    /**
     * One fuzzer shared by every row; it recomputes per-character match details for each row's
     * matched facet from the current query.
     */
    private final CollectionSearchController.CollectionFuzzer mCollectionSearchFuzzer;
    /**
     * Passed through to each row on binding along with the query; stays null until the first
     * setSearchResults call.
     */
    private String mWhereSearching;
    /**
     * Starts empty so rows bound before any search still receive a non-null query.
     */
    private String mQueryText = "";

    public CollectionSearchAdapter(Context context) {
        mContext = new WeakReference<>(context);
        mApp = (TellaTo) context.getApplicationContext();
        mData = new ArrayList<>(0);
        mCollectionSearchFuzzer = new CollectionSearchController.CollectionFuzzer();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is derived from the result object's hashCode rather than from its position.
        return mData.get(position).hashCode();
    }

    /**
     * Stores the given list itself, not a copy, with the query that produced it, then notifies the
     * list view so visible rows rebind with the new query's highlighting. results must be non-null
     * because its size is logged first.
     */
    public void setSearchResults(String whereSearching, String queryText, List<CollectionSearchResult> results) {
        log.debug("setSearchResults length ", results.size());
        mWhereSearching = whereSearching;
        mQueryText = queryText;
        mData = results;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Context context = mContext.get();
        // If the context has been collected, nothing is inflated or bound and convertView is
        // returned as passed, which may be null.
        if (context != null) {
            final LayoutInflater mInflater = LayoutInflater.from(context);
            final ResultHolder holder;
            // A fresh row gets a ResultHolder stored as its tag; recycled rows reuse that holder
            // instead of repeating the view lookups.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.site_search_result_item, parent, false);
                holder = new ResultHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ResultHolder) convertView.getTag();
            }

            holder.setSearchResult(mWhereSearching, mQueryText, mCollectionSearchFuzzer, (CollectionSearchResult)getItem(position), mApp);
        }

        return convertView;
    }

    /**
     * Caches a row's child views and fills them for one result; a holder lives as long as its row
     * view and is rebound every time the row is recycled.
     */
    static class ResultHolder {
        private CollectionSearchResult mData;
        private final RoundedCornerImageView mImage;
        private final TextView mScore;
        private final View mBandDetailsContainer;
        private final View mAlbumDetailsContainer;
        private final View mTrackDetailsContainer;
        private final View mFanDetailsContainer;

        private final TextView mBandLabelView;
        private final TextView mBandNameView;
        private final TextView mAlbumNameView;
        private final TextView mTrackNameView;

        private final TextView mLocationBandView;
        private final TextView mAlbumBandView;
        private final TextView mTrackBandView;

        private final TextView mOwnershipAlbumView;
        private final TextView mOwnershipTrackView;
        private final TextView mFollowingBandView;
        private final TextView mTrackAlbumView;

        /**
         * The follow check started for the band this holder last showed, kept so it can be cleared
         * when the holder is rebound.
         */
        private Promise<Boolean> mFollowingPromise;

        ResultHolder(View v) {
            mImage = v.findViewById(R.id.site_search_result_image);
            mScore = v.findViewById(R.id.score);

            mBandDetailsContainer = v.findViewById(R.id.site_search_result_band_details);
            mAlbumDetailsContainer = v.findViewById(R.id.site_search_result_album_details);
            mTrackDetailsContainer = v.findViewById(R.id.site_search_result_track_details);
            mFanDetailsContainer = v.findViewById(R.id.site_search_result_fan_details);

            mBandLabelView = v.findViewById(R.id.site_search_result_band_label);

            mBandNameView = v.findViewById(R.id.site_search_result_name_band);
            mAlbumNameView = v.findViewById(R.id.site_search_result_name_album);
            mTrackNameView = v.findViewById(R.id.site_search_result_name_track);

            mLocationBandView = v.findViewById(R.id.site_search_result_location_band);
            mAlbumBandView = v.findViewById(R.id.site_search_result_band_album);
            mTrackBandView = v.findViewById(R.id.site_search_result_band_track);

            mOwnershipAlbumView = v.findViewById(R.id.site_search_result_ownership_album);
            mOwnershipTrackView = v.findViewById(R.id.site_search_result_ownership_track);
            mFollowingBandView = v.findViewById(R.id.site_search_result_following_band);
            mTrackAlbumView = v.findViewById(R.id.site_search_result_album_track);
        }

        public CollectionSearchResult getSearchResult() {
            return mData;
        }

        public void setSearchResult(String whereSearching, String queryText, Fuzzer fuzzer, CollectionSearchResult data, TellaTo app) {
            mData = data;
            // The holder is reused for other rows, so the promise left from the previous band is
            // cleared before binding; otherwise its listener could still change the following
            // label of whatever row this holder now shows.
            if (mFollowingPromise != null) {
                mFollowingPromise.clear();
            }

            // All four detail blocks are hidden and the image settings reset because a recycled
            // row keeps the state of the result it showed before; each type branch then turns on
            // only what it needs.
            mAlbumDetailsContainer.setVisibility(View.GONE);
            mTrackDetailsContainer.setVisibility(View.GONE);
            mFanDetailsContainer.setVisibility(View.GONE);
            mBandDetailsContainer.setVisibility(View.GONE);

            mImage.setAspect(1);
            mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mImage.setCropType(0);
            mImage.setRadius(0);

            SearchFacet matched = data.getMatchedFacet();
            // Per-character match values of the query against the matched facet's lowercased text,
            // consumed by getAnnotatedText for highlighting.
            List<Integer> details = fuzzer.makeDetails(queryText, data, matched);

            if (data instanceof BandSearchResult) {
                final BandSearchResult bsr = (BandSearchResult) data;
                mBandDetailsContainer.setVisibility(View.VISIBLE);
                // Bands use matrix scaling with crop type 1 instead of the centre-crop defaults
                // set above.
                mImage.setScaleType(ImageView.ScaleType.MATRIX);
                mImage.setCropType(1);
                // Without an image id the view is made INVISIBLE rather than GONE, so it keeps its
                // space and the row layout stays aligned.
                if (bsr.getImageId() != null) {
                    Image.loadBandImageIntoSearchResult(mImage, bsr.getImageId());
                    mImage.setVisibility(View.VISIBLE);
                } else {
                    mImage.setVisibility(View.INVISIBLE);
                }

                mBandLabelView.setText(app.getString(R.string.artist_label));

                CharSequence name = bsr.getName();
                // Highlighting applies only when the artist facet matched with text equal to the
                // name shown; otherwise the plain name is used.
                if (matched instanceof ArtistSearchFacet && matched.getText().equals(name)) {
                    name = getAnnotatedText(bsr.getName(), bsr.getName(), details);
                }
                mBandNameView.setText(name);

                if (TextUtils.isEmpty(bsr.getLocation())) {
                    mLocationBandView.setVisibility(View.GONE);
                } else {
                    mLocationBandView.setText(bsr.getLocation());
                    mLocationBandView.setVisibility(View.VISIBLE);
                }

                // The follow status arrives asynchronously; the label shows only on a true result
                // and is hidden on false or on failure, and both listeners run on the main thread
                // where view changes are allowed.
                mFollowingPromise = Controllers.getBandFollowController().checkFollowing(bsr.getId());
                mFollowingPromise.addSuccessListener(new Promise.MainThreadSuccessListener<Boolean>() {
                    @Override
                    public void onSuccessOnMainThread(Boolean data) {
                        if (data) {
                            mFollowingBandView.setVisibility(View.VISIBLE);
                        } else {
                            mFollowingBandView.setVisibility(View.GONE);
                        }
                    }
                }).addFailureListener(new Promise.MainThreadFailureListener() {
                    @Override
                    public void onFailureOnMainThread(String errMsg, Throwable err) {
                        mFollowingBandView.setVisibility(View.GONE);
                    }
                });
            } else if (data instanceof AlbumSearchResult) {
                final AlbumSearchResult asr = (AlbumSearchResult) data;
                final boolean inWishlist = asr.isWishlist();
                mAlbumDetailsContainer.setVisibility(View.VISIBLE);

                mImage.setAspect(1.f);

                if (asr.getArtId() != null) {
                    Artwork.loadIntoImageView(mImage, asr.getArtId());
                    mImage.setVisibility(View.VISIBLE);
                } else {
                    mImage.setVisibility(View.INVISIBLE);
                }

                CharSequence title = asr.getTitle();
                // The title is highlighted only when a title facet matched with exactly this title
                // text.
                if (matched instanceof TitleSearchFacet && matched.getText().equals(title)) {
                    title = getAnnotatedText(asr.getTitle(), title.toString(), details);
                }
                mAlbumNameView.setText(title);

                // The artist line is a template around the artist name; getAnnotatedText finds the
                // name inside the formatted string so only that part is highlighted and the
                // template words stay plain.
                CharSequence bandName = app.getResources().getString(R.string.util_talrevia_by_tpl, asr.getArtist());
                if (matched instanceof ArtistSearchFacet) {
                    bandName = getAnnotatedText(asr.getArtist(), bandName.toString(), details);
                }
                mAlbumBandView.setText(bandName);

                // The ownership label doubles as the wishlist marker, with its text and icon set
                // on each bind because the view is recycled.
                if (inWishlist) {
                    mOwnershipAlbumView.setVisibility(View.VISIBLE);
                    mOwnershipAlbumView.setText(app.getResources().getString(R.string.in_wishlist));
                    mOwnershipAlbumView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_wishlist_small, 0, 0, 0);
                } else {
                    mOwnershipAlbumView.setVisibility(View.GONE);
                }
            } else if (data instanceof TrackSearchResult) {
                final TrackSearchResult tsr = (TrackSearchResult) data;
                final boolean inWishlist = tsr.isWishlist();
                mTrackDetailsContainer.setVisibility(View.VISIBLE);

                mImage.setAspect(1.f);

                if (tsr.getArtId() != null) {
                    Artwork.loadIntoImageView(mImage, tsr.getArtId());
                    mImage.setVisibility(View.VISIBLE);
                } else {
                    mImage.setVisibility(View.INVISIBLE);
                }

                CharSequence title = tsr.getTitle();
                if (matched instanceof TitleSearchFacet && matched.getText().equals(title)) {
                    title = getAnnotatedText(tsr.getTitle(), tsr.getTitle(), details);
                }
                mTrackNameView.setText(title);
                // The album line appears only when the track has an album title; a title facet
                // equal to that album title highlights it inside the from template.
                if(!TextUtils.isEmpty(tsr.getAlbumTitle())) {
                    CharSequence albumTitle = app.getResources().getString(R.string.util_talrevia_from_tpl, tsr.getAlbumTitle());
                    if (matched instanceof TitleSearchFacet && matched.getText().equals(tsr.getAlbumTitle())) {
                        albumTitle = getAnnotatedText(tsr.getAlbumTitle(), albumTitle.toString(), details);
                    }
                    mTrackAlbumView.setText(albumTitle);
                    mTrackAlbumView.setVisibility(View.VISIBLE);
                } else {
                    mTrackAlbumView.setVisibility(View.GONE);
                }

                CharSequence bandName = app.getResources().getString(R.string.util_talrevia_by_tpl, tsr.getArtist());
                if (matched instanceof ArtistSearchFacet) {
                    bandName = getAnnotatedText(tsr.getArtist(), bandName.toString(), details);
                }
                mTrackBandView.setText(bandName);

                if (inWishlist) {
                    mOwnershipTrackView.setVisibility(View.VISIBLE);
                    mOwnershipTrackView.setText(app.getResources().getString(R.string.in_wishlist));
                    mOwnershipTrackView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_wishlist_small, 0, 0, 0);
                } else {
                    mOwnershipTrackView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Builds text whose characters, from the first occurrence of targetText onward, each get a
         * background span chosen by the matching entry in details, with the prefix before it kept
         * plain. For example, targetText "abc" in "by abc" with details [1, 0, 1] gives plain "by
         * ", then a and c in the match colour and b in the other colour.
         */
        private static CharSequence getAnnotatedText(String targetText, String text, List<Integer> details) {
            int offset =  text.indexOf(targetText);
            CharSequence annoText = text.substring(0, offset);
            String s = text.substring(offset);

            if (details != null) {
                // Walks details and the remaining text in step, dropping one character per pass,
                // so it stops at whichever runs out first; text beyond the details is appended
                // unstyled below.
                for (int i = 0, n = details.size(); i < n && !s.isEmpty(); i ++, s = s.substring(1)) {
                    SpannableString chr = new SpannableString(s.substring(0, 1));
                    int matchValue = details.get(i);
                    // A zero detail marks a character that did not match the query; any other
                    // value gets the match colour.
                    int backgroundColor = matchValue == 0
                            ? 0xffffff
                            : 0x26619aa9;

                    chr.setSpan(new BackgroundColorSpan(backgroundColor), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    annoText = android.text.TextUtils.concat(annoText, chr);
                }
                if (!s.isEmpty()) {
                    annoText = android.text.TextUtils.concat(annoText, s);
                }
            } else {
                annoText = s;
            }

            return annoText;
        }
    }
}
