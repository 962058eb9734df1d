/*
 * Shows a band's profile as one ListView whose rows come from a private adapter built around a
 * BandFull. The band can arrive before or after the view exists. setBand, onCreateView and
 * onResume each bind a fresh adapter, and a dirty flag carries a band that arrived while the
 * fragment was not resumed. The adapter lays out row positions on each update: an optional image,
 * the details, the follow button, an optional bio, optional sites, then a shows section that
 * starts collapsed to three rows plus an expander. The details and follow-button positions are
 * exposed so a host can tell whether the user has scrolled past them.
 */
package com.mivevex.android.band;

import android.app.Dialog;
import androidx.fragment.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.band.model.BandShow;
import com.mivevex.android.imager.Imager;
import com.mivevex.android.util.BCLog2;
import com.mivevex.android.util.FeedUtils;
import com.mivevex.android.util.Promise;
import com.mivevex.android.util.WorkQueue;
import com.mivevex.android.widget.CachedImageView;
import com.mivevex.android.widget.FollowButton;
import com.mivevex.android.widget.bands.BandURLSpan;

import api.Controllers;
import app.stats.StatsController;

public class NuBandAboutFragment extends Fragment implements NuBandFragment {

    private ListView mListView;
    private View mViewRoot;

    private BandFull mBand;
    /**
     * True when mBand has changed but has not yet been bound to mListView. Every path that builds
     * an adapter clears it.
     */
    private boolean mDirty;

    private AbsListView.OnScrollListener mScrollListener;
    private AboutAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and so mBand and mScrollListener, across configuration changes.
        // Only the view fields are dropped in onDestroyView, and onCreateView rebinds from the
        // kept band.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mDirty) {
            // A band delivered after the view was created but before resume is bound here once.
            mAdapter = new AboutAdapter(mListView, mBand);
            mListView.setAdapter(mAdapter);
            mListView.setOnScrollListener(mScrollListener);
            mDirty = false;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the old view hierarchy while the retained instance lives on. For this reason
        // scrollToTop, setScrollListener and the isScrolledPast checks test mListView for null.
        mListView = null;
        mViewRoot = null;
        mAdapter = null;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mViewRoot = inflater.inflate(R.layout.nu_band_about_fragment, container, false);

        mListView = (ListView) mViewRoot.findViewById(R.id.list_view);
        // A band set before the view existed is bound here, and mDirty is cleared so onResume does
        // not build a second adapter for it.
        if (mBand != null) {
            mAdapter = new AboutAdapter(mListView, mBand);
            mListView.setAdapter(mAdapter);
            mListView.setOnScrollListener(mScrollListener);
            mDirty = false;
        }

        mListView.addFooterView(inflater.inflate(R.layout.nu_band_footer, null, false));

        return mViewRoot;
    }

    @Override
    public void setBand(BandFull band) {
        BCLog2.d();
        // Compares by identity, so setting the same instance again does nothing. Refreshed data
        // must arrive as a new object to be rebound.
        if (mBand != band) {
            mBand = band;
            mDirty = true;
            // When resumed, the view exists, so the adapter is replaced at once. Otherwise mDirty
            // leaves the rebuild to onResume or onCreateView. Any new adapter starts collapsed, so
            // the expanded show list is lost.
            if (isResumed()) {
                mAdapter = new AboutAdapter(mListView, mBand);
                mListView.setAdapter(mAdapter);
                mListView.setOnScrollListener(mScrollListener);
                mDirty = false;
            }
        }
    }

    @Override
    public void scrollToTop() {
        if (mListView != null) {
            mListView.smoothScrollToPosition(0);
        }
    }

    @Override
    public void setScrollListener(AbsListView.OnScrollListener scrollListener) {
        // Stored so it can be reapplied each time an adapter is bound, including after the view is
        // recreated.
        mScrollListener = scrollListener;
        if (mListView != null) {
            mListView.setOnScrollListener(mScrollListener);
        }
    }

    @Override
    public boolean isScrolledPastDetails() {
        boolean ret = false;
        if (mListView != null && mAdapter != null) {
            // True once the details row has scrolled fully off the top. With an image row, details
            // is index 1, so the first visible position must be 2 or more. Adapter indexes compare
            // directly with list positions because no header views are added. Gives false while no
            // adapter is bound.
            ret = mListView.getFirstVisiblePosition() > mAdapter.getDetailsIndex();
            BCLog2.d(ret);
        }
        return ret;
    }

    @Override
    public boolean isScrolledPastFollow() {
        boolean ret = false;
        if (mListView != null && mAdapter != null) {
            // Same test for the follow row, which is index 2 with an image row and 1 without.
            ret = mListView.getFirstVisiblePosition() > mAdapter.getFollowButtonIndex();
            BCLog2.d(ret);
        }
        return ret;
    }

    /**
     * Maps list positions to row kinds through index fields that update() computes, with -1
     * marking a row that is absent. getItem returns the band for every row, and each renderer
     * reads its own data from mBand.
     */
    private static final class AboutAdapter extends BaseAdapter {

        private static final int VIEW_TYPE_BAND_IMAGE = 0;
        private static final int VIEW_TYPE_BAND_DETAILS = 1;
        private static final int VIEW_TYPE_FOLLOW_BUTTON = 2;
        private static final int VIEW_TYPE_ABOUT = 3;
        private static final int VIEW_TYPE_SITES = 4;
        private static final int VIEW_TYPE_SHOWS_HEADER = 5;
        private static final int VIEW_TYPE_SHOW = 6;
        private static final int VIEW_TYPE_SHOWS_EXPANDER = 7;

        private final ListView mList;
        private final BandFull mBand;
        private final LayoutInflater mInflater;
        private final TellaTo mApp;

        private int mBandImageIndex;
        private int mBandDetailsIndex;
        private int mFollowButtonIndex;
        private int mAboutIndex;
        private int mSitesIndex;
        private int mShowsHeaderIndex;
        private int mShowsStartIndex;
        private int mShowsEndIndex;
        private int mExpanderIndex;
        private boolean mExpanded;

        private int mCount;

        public AboutAdapter(ListView list, BandFull band) {
            mList = list;
            mBand = band;
            mInflater = LayoutInflater.from(list.getContext());
            mApp = (TellaTo) list.getContext().getApplicationContext();
            update();
        }

        @Override
        public int getViewTypeCount() {
            // Must cover the eight VIEW_TYPE constants 0 to 7, so that ListView hands a recycled
            // convertView only to a row of the same kind.
            return 8;
        }

        @Override
        public int getItemViewType(int position) {
            // Since -1 never equals a real position, absent rows are skipped. With no shows, both
            // show bounds are -1, so the range test fails for every position.
            return position == mBandImageIndex ? VIEW_TYPE_BAND_IMAGE
                    : position == mBandDetailsIndex ? VIEW_TYPE_BAND_DETAILS
                    : position == mFollowButtonIndex ? VIEW_TYPE_FOLLOW_BUTTON
                    : position == mAboutIndex ? VIEW_TYPE_ABOUT
                    : position == mSitesIndex ? VIEW_TYPE_SITES
                    : position == mShowsHeaderIndex ? VIEW_TYPE_SHOWS_HEADER
                    : mShowsStartIndex <= position && position <= mShowsEndIndex ? VIEW_TYPE_SHOW
                    : position == mExpanderIndex ? VIEW_TYPE_SHOWS_EXPANDER
                    : super.getItemViewType(position);
        }

        /**
         * Recomputes every index from the band's contents and mExpanded, then notifies the list.
         * The constructor and expand() both call it.
         */
        public void update() {
            BCLog2.d();

            // Reset first so that a row left out this pass cannot match a stale position.
            mBandImageIndex = -1;
            mBandDetailsIndex = -1;
            mFollowButtonIndex = -1;
            mAboutIndex = -1;
            mSitesIndex = -1;
            mShowsHeaderIndex = -1;
            mShowsStartIndex = -1;
            mShowsEndIndex = -1;
            mExpanderIndex = -1;

            mCount = 0;

            // The image row appears only when the band has an image id that is not flagged as art.
            if (mBand.getImageId() != null && !mBand.imageIsArt()) {
                mBandImageIndex = mCount++;
            }
            mBandDetailsIndex = mCount++;
            mFollowButtonIndex = mCount++;
            if (!TextUtils.isEmpty(mBand.getBio())) {
                mAboutIndex = mCount++;
            }
            if (mBand.getSites().size() > 0) {
                mSitesIndex = mCount++;
            }
            // Example: with an image, bio, sites and 5 shows, rows are image 0, details 1, follow
            // 2, about 3, sites 4, header 5 and shows starting at 6. Collapsed, shows end at 8 and
            // the expander is 9, for a count of 10. Expanded, shows end at 10 for a count of 11,
            // with no expander.
            if (mBand.getShows().size() > 0) {
                mShowsHeaderIndex = mCount++;
                // The increment here is overwritten just below, where mCount is set from
                // mShowsEndIndex.
                mShowsStartIndex = mCount++;
                if(mExpanded) {
                    mShowsEndIndex = mShowsStartIndex + mBand.getShows().size() - 1;
                    mCount = mShowsEndIndex + 1;
                } else {
                    // collapsed: show at most 3 shows, plus an expander row if there are more
                    int previewSize = Math.min(mBand.getShows().size(), 3);
                    mShowsEndIndex = mShowsStartIndex + previewSize - 1;
                    mCount = mShowsEndIndex + 1;
                    if(previewSize < mBand.getShows().size()) {
                        mExpanderIndex = mCount++;
                    }
                }
            }

            // Makes the list re-query the count and view types, so expanding grows the list in
            // place.
            notifyDataSetChanged();
        }

        /**
         * There is no matching collapse. The flag lives only in this adapter, so replacing the
         * adapter resets it.
         */
        public void expand() {
            mExpanded = true;
            // Fires on every tap of the expander row.
            StatsController.getInstance().recordEvent("artist_profile_more_shows_pressed");
            update();
        }

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public Object getItem(int position) {
            return mBand;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BCLog2.d(position, convertView, parent);
            int type = getItemViewType(position);
            View v = null;
            switch (type) {
                case VIEW_TYPE_BAND_IMAGE:
                    v = renderBandImage(convertView, parent);
                    break;
                case VIEW_TYPE_BAND_DETAILS:
                    v = renderBandDetails(convertView, parent);
                    break;
                case VIEW_TYPE_FOLLOW_BUTTON:
                    v = renderFollowButton(convertView, parent);
                    break;
                case VIEW_TYPE_ABOUT:
                    v = renderAbout(convertView, parent);
                    break;
                case VIEW_TYPE_SITES:
                    v = renderSites(convertView, parent);
                    break;
                case VIEW_TYPE_SHOWS_HEADER:
                    v = renderShowsHeader(convertView, parent);
                    break;
                case VIEW_TYPE_SHOW:
                    // Turns the list position into an index into getShows(). With shows starting
                    // at 6, position 7 renders the second show.
                    v = renderShow(position - mShowsStartIndex, convertView, parent);
                    break;
                case VIEW_TYPE_SHOWS_EXPANDER:
                    v = renderShowsExpander(convertView, parent);
                    break;
            }
            return v;
        }

        private View renderShowsExpander(View convertView, ViewGroup parent) {
            if(convertView == null) {
                convertView = mInflater.inflate(R.layout.nu_band_shows_expander, parent, false);
            }
            // Set on every bind because recycled views are reused. A tap switches this adapter to
            // the full show list.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    expand();
                }
            });
            return convertView;
        }

        private View renderShow(int showIndex, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.nu_band_show, parent, false);
            }

            // While collapsed, showIndex only reaches 0 to 2, since positions past the preview go
            // to the expander.
            final BandShow show = mBand.getShows().get(showIndex);

            TextView date = (TextView) convertView.findViewById(R.id.item_date);
            TextView venue = (TextView) convertView.findViewById(R.id.venue);
            TextView location = (TextView) convertView.findViewById(R.id.location);

            // show.getDate() is passed to DateUtils as epoch milliseconds and printed with an
            // abbreviated month name.
            date.setText(DateUtils.formatDateTime(mApp, show.getDate(), DateUtils.FORMAT_ABBREV_MONTH));
            venue.setText(show.getVenue());
            location.setText(show.getLocation());

            // Rebuilt on each bind so that a recycled row opens the URL of the show it now
            // displays.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Controllers.getViewUtils().openUrl(v.getContext(), show.getURL());
                }
            });

            return convertView;
        }

        private View renderShowsHeader(View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.nu_band_shows_header, parent, false);
            }
            return convertView;
        }

        private View renderSites(View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.nu_band_sites, parent, false);
            }

            TextView sites = (TextView) convertView.findViewById(R.id.band_sites);
            sites.setText(BandURLSpan.renderSites(mApp, mBand));
            // LinkMovementMethod makes the link spans from renderSites respond to taps.
            sites.setMovementMethod(LinkMovementMethod.getInstance());

            return convertView;
        }

        private View renderAbout(View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.nu_band_about, parent, false);
            }

            final TextView bio = (TextView) convertView.findViewById(R.id.band_bio);
            bio.setText(FeedUtils.linkifyText(mBand.getBio()));

            // The movement method is cleared when the bio has no link, so a recycled view does not
            // keep link handling from an earlier bind.
            if (FeedUtils.whyContainsLink(mBand.getBio())) {
                bio.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                bio.setMovementMethod(null);
            }
            return convertView;
        }

        private View renderFollowButton(View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.nu_band_follow_button, parent, false);
            }
            FollowButton follow = (FollowButton) convertView.findViewById(R.id.band_follow);
            // The follow button reads and changes follow state for this band.
            follow.setFollowable(mBand);
            return convertView;
        }

        private View renderBandDetails(View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.nu_band_details, parent, false);
            }

            ((TextView) convertView.findViewById(R.id.band_name)).setText(mBand.getName());
            ((TextView) convertView.findViewById(R.id.band_location)).setText(mBand.getLocation());

            return convertView;
        }

        private View renderBandImage(View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.nu_band_image, parent, false);
            }
            CachedImageView img = (CachedImageView) convertView.findViewById(R.id.band_image);
            img.setImageCache("band_photos");
            // The thumbnail loads from the band_photos cache at high work-queue priority. Tapping
            // it opens the full-size dialog below.
            img.setImageIdWithPriority(mBand.getImageId(), WorkQueue.HIGH_PRIORITY);
            img.setOnClickListener(mBandImageClicked);
            return convertView;
        }

        /**
         * A single listener shared by every bind of the image row. Its fields refer to the most
         * recently opened dialog.
         */
        private View.OnClickListener mBandImageClicked = new View.OnClickListener() {

            private View mDialogContainer;
            private boolean mDialogShowing;

            @Override
            public void onClick(View v) {
                // Each tap builds a new translucent, untitled dialog, so repeated taps open
                // separate dialogs.
                final Dialog dialog = new Dialog(mList.getContext(), android.R.style.Theme_Translucent_NoTitleBar);
                dialog.setContentView(R.layout.bio_image_dialog);

                CachedImageView bioImage = (CachedImageView) dialog.findViewById(R.id.full_size_bio_image);
                bioImage.setImageCache("fan_fullsize_photos");
                // The full-size image uses its own cache, apart from the thumbnail's. The progress
                // view is hidden on the main thread once the load succeeds.
                bioImage.setImageId(mBand.getImageId())
                        .addSuccessListener(new Promise.MainThreadSuccessListener<Imager.ImageCacheEntry>() {
                            @Override
                            public void onSuccessOnMainThread(Imager.ImageCacheEntry data) {
                                dialog.findViewById(R.id.progress).setVisibility(View.GONE);
                            }
                        });

                mDialogContainer = dialog.findViewById(R.id.full_size_container);
                // A tap anywhere on the container cancels the dialog.
                mDialogContainer.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mDialogShowing = false;
                        dialog.cancel();
                    }
                });
                dialog.show();
                mDialogShowing = true;
            }
        };

        /**
         * Always 0 or more, since the details and follow rows are present for every band. The
         * fragment's scroll checks compare against these.
         */
        public int getDetailsIndex() {
            return mBandDetailsIndex;
        }

        public int getFollowButtonIndex() {
            return mFollowButtonIndex;
        }

    }

}
