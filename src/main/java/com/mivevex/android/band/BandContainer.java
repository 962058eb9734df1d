package com.mivevex.android.band;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivevex.android.R;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.band.view.BandTabsAdapter;
import com.mivevex.android.band.widget.BandURLSpan;
import com.mivevex.android.network.model.Image;
import com.mivevex.android.nowplaying.NowPlayingNavigationStrategy;
import com.mivevex.android.shared.player.Track;
import com.mivevex.android.shared.util.DoneAnimatorListener;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.android.util.Promise;
import com.mivevex.android.util.WindowUtils;
import com.mivevex.android.view.BCActivity;
import com.mivevex.android.view.BCFragment;
import com.mivevex.android.widget.AspectRatioImageView;
import com.mivevex.android.widget.FollowButton;
import com.mivevex.android.widget.GalleryDialog;
import com.mivevex.generated.Controllers;

/**
 * This class acts as the shell for bands in the app. It loads a band, fills in the header and sets up the tabs.
 */
public class BandContainer extends BCFragment implements AppBarLayout.OnOffsetChangedListener, NowPlayingNavigationStrategy {
    public static final String TAB_TAG_ABOUT = "about";
    public static final String TAB_TAG_MUSIC = "music";
    public static final String TAB_TAG_MERCH = "merch";

    private BandTabsAdapter mTabsAdapter;

    private boolean mAppBarExpanded = true;
    private Drawable mMutatedNavIcon;

    /**
     * Toggles the bio between 3 lines and unlimited lines. A tap that a link inside the text
     * handles does not toggle it. Setting this listener replaces the view's own touch handling, so
     * link taps are passed through by hand.
     */
    private View.OnTouchListener mToggleBandDescriptionExpansion = new View.OnTouchListener() {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent motionEvent) {
            TextView tv = (TextView) view;

            // we override one-place where we want clicks, but we have to
            // override them all, so delegate to make sure nothing else gets clipped
            MovementMethod method = LinkMovementMethod.getInstance();
            // onTouchEvent needs a Spannable, so the current text is wrapped in one that link
            // hit-testing can read.
            Spannable str = new SpannableString(tv.getText());
            boolean result = method.onTouchEvent(tv, str, motionEvent);

            // only care if this was a touchup, and ignore everything about actual links
            if (!result && motionEvent.getAction() == MotionEvent.ACTION_UP) {
                result = true;
                // A non-null R.id.expanded tag marks the expanded state. Clearing it collapses the
                // bio back to 3 lines.
                if (tv.getTag(R.id.expanded) != null) {
                    tv.setTag(R.id.expanded, null);
                    tv.setMaxLines(3);
                } else {
                    tv.setTag(R.id.expanded, true);
                    tv.setMaxLines(Integer.MAX_VALUE);
                }
            }

            return result;
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.band_container_fragment, container, false);

        // the space for the header text needs to fill the fold of the screen in a partially expanded state
        View detailsView = view.findViewById(R.id.band_details);
        // The minimum height is the action bar plus status bar height, so the details area is
        // never shorter than the toolbar it scrolls under.
        detailsView.setMinimumHeight(WindowUtils.getActionBarAndStatusBarHeight(inflater.getContext()));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        View view = getView();
        if (view != null) {
            // sync the toolbar with the current scroll offset
            AppBarLayout layout = (AppBarLayout) view.findViewById(R.id.appbar);
            // This listener is added here and removed in onStop, so it is registered only while
            // the fragment is started.
            layout.addOnOffsetChangedListener(this);
            // keep the stored expansion state across this call
            boolean wasExpanded = mAppBarExpanded;
            // onOffsetChanged rewrites mAppBarExpanded from the layout's current position. Without
            // restoring it afterwards, onResume would apply that position instead of the one saved
            // from the last scroll.
            onOffsetChanged(layout, layout.getTop());
            mAppBarExpanded = wasExpanded;
        }

        // The arguments must be present. A missing "band_id" reads as 0.
        long bandId = getArguments().getLong("band_id");

        // The overlay is hidden by setBand, either once the image aspect is known or right away
        // when the band has no image.
        showLoadingOverlay();

        // load the band details
        Controllers.bands().getBand(bandId).addSuccessListener(
            new Promise.MainThreadSuccessListener<BandFull>() {
                @Override
                public void onSuccessOnMainThread(BandFull data) {
                    // A null context means the fragment is detached, so there is no view to fill.
                    Context context = getContext();
                    if (context == null) {
                        return;
                    }

                    setBand(data);
                }
            }
        ).addFailureListener(new Promise.MainThreadFailureListener() {
            @Override
            public void onFailureOnMainThread(String message, Throwable error) {
                BCActivity activity = (BCActivity) getBCActivity();
                if (activity != null) {
                    // if we can't get any info about this band, don't let user in
                    Toast.makeText(activity, R.string.nu_band_network_error, Toast.LENGTH_LONG).show();
                    // Leaves the screen because the header and tabs cannot be built without band
                    // data.
                    activity.onBackPressed();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        View view = getView();

        // need to always set ourselves to handle the player state properly
        Controllers.nowPlaying().setNavigationStrategy(this);

        if (view != null) {
            // set the toolbar
            Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
            toolbar.setTitle(null);
            getBCActivity().setSupportActionBar(toolbar);
            getBCActivity().setTitle(null);

            if (mTabsAdapter != null) {
                mTabsAdapter.onResume();
            }

            AppBarLayout layout = (AppBarLayout) view.findViewById(R.id.appbar);
            // Restores the last saved expanded or collapsed state without animating.
            layout.setExpanded(mAppBarExpanded, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mTabsAdapter != null) {
            mTabsAdapter.onPause();
        }
    }

    @Override
    public void onStop() {
        View view = getView();
        if (view != null) {
            AppBarLayout layout = (AppBarLayout) view.findViewById(R.id.appbar);
            layout.removeOnOffsetChangedListener(this);
        }
        super.onStop();
    }

    /**
     * After data is done loading, we need to process it for display.
     */
    private void setBand(BandFull data) {
        // we can be called when our view is in many states
        View view = getView();
        if (view == null) {
            return;
        }

        Controllers.stats().recordEvent("artist_profile_view");

        // display the title and band image
        ImageView bandImage = (ImageView) view.findViewById(R.id.band_image);
        if (data.getImageId() != null) {
            final AspectRatioImageView finalBandImage = (AspectRatioImageView) bandImage;
            bandImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Safe to unbox here because this branch only runs when the image id is
                    // non-null.
                    long imageId = data.getImageId();
                    GalleryDialog dialog = new GalleryDialog(view.getContext(), new long[] { imageId }, false, imageId);
                    dialog.show();
                }
            });

            // The loading overlay stays up until this callback fires with the view still attached.
            Image.preloadBandImageAndGetAspect(bandImage.getContext(), data.getImageId(), new Image.AspectCallback() {
                @Override
                public void onAspect(float widthOverHeight) {
                    if (getView() != null) {
                        // pick the ratio based on the image dimensions
                        if (widthOverHeight <= 1.0f) {
                            // portrait and square images go almost square
                            finalBandImage.setAspectRatio(0.999f);
                        } else {
                            // landscape images use a wide ratio
                            finalBandImage.setAspectRatio(1.333f);
                        }

                        // load the image!
                        hideLoadingOverlay();
                        Image.loadMainBandImageInto(finalBandImage, data.getImageId(), R.drawable.shared_gradient_purp_green);
                    }
                }
            });

            // bandImage now points at the toolbar image. The header image is reached through
            // finalBandImage inside the callbacks.
            bandImage = (ImageView) view.findViewById(R.id.actionbar_band_image);
            bandImage.setVisibility(View.VISIBLE);
            Image.loadFanImageInto(bandImage, data.getImageId());
        } else {
            // fall back to the default gradient
            bandImage.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.shared_gradient_purp_green));

            ((AspectRatioImageView) bandImage).setAspectRatio(1.3333f);
            // With no image to wait for, the overlay is hidden right away.
            hideLoadingOverlay();
            view.findViewById(R.id.actionbar_band_image).setVisibility(View.GONE);
        }

        TextView bandName = (TextView) view.findViewById(R.id.band_name);
        bandName.setText(data.getName());
        TextView actionbarBandName = (TextView) view.findViewById(R.id.actionbar_band_name);
        actionbarBandName.setText(data.getName());

        TextView bandLocation = (TextView) view.findViewById(R.id.band_location);
        bandLocation.setText(data.getLocation());

        // render and display site links
        final TextView bandLinks = (TextView) view.findViewById(R.id.band_links);
        if (!data.getSites().isEmpty()) {
            bandLinks.setVisibility(View.VISIBLE);
            // The sites are joined with the given separator and drawn in the light text color.
            bandLinks.setText(BandURLSpan.renderSites(data, "\u200b\u00a0\u2022\u00a0", ContextCompat.getColor(view.getContext(), R.color.bcTextLight), true));
            // The URL spans respond to taps only with a link movement method.
            bandLinks.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            bandLinks.setVisibility(View.GONE);
        }

        final TextView bandDescription = (TextView) view.findViewById(R.id.band_description);
        if (TextUtils.isEmpty(data.getBio())) {
            bandDescription.setVisibility(View.GONE);
        } else {
            bandDescription.setText(Utils.formatMarkup(data.getBio(), false));
            bandDescription.setVisibility(View.VISIBLE);
            // The expand toggle is attached only when there is a bio to show.
            bandDescription.setOnTouchListener(mToggleBandDescriptionExpansion);
        }

        FollowButton followButton = (FollowButton) view.findViewById(R.id.follow_button);
        followButton.setEventNames("artist_page_follow", "artist_page_unfollow");
        followButton.setFollowable(data);

        FollowButton actionbarFollowButton = (FollowButton) view.findViewById(R.id.actionbar_follow_button);
        actionbarFollowButton.setEventNames("artist_page_follow", "artist_page_unfollow");
        actionbarFollowButton.setFollowable(data);

        initializePaging(data);

        // redraw now that everything is hooked up
        view.postInvalidate();
    }

    /**
     * This will initialize the view adapter and hook up the pager to the tabs.
     */
    private void initializePaging(BandFull deets) {
        View view = getView();
        if (view == null) {
            return;
        }

        TabLayout tabs = (TabLayout) getView().findViewById(R.id.tabs);
        ViewPager pager = (ViewPager) getView().findViewById(R.id.viewpager);
        // There are three cases. If the adapter survived but a recreated pager lost it, rebind it.
        // If the pager has no band adapter, create one. Otherwise the data was reloaded into an
        // existing pager, so only the tabs need refreshing.
        if (mTabsAdapter != null && pager.getAdapter() == null) {
            // if we have this already, just re-hook it up
            mTabsAdapter.updateComponents(tabs, pager);
            pager.setAdapter(mTabsAdapter);
            tabs.setupWithViewPager(pager);
        } else if (!(pager.getAdapter() instanceof BandTabsAdapter)) {
            mTabsAdapter = new BandTabsAdapter(getActivity(), getChildFragmentManager(), tabs, pager, deets);
            pager.setAdapter(mTabsAdapter);
            tabs.setupWithViewPager(pager);
        } else {
            // the pager is already hooked up, just ask the tabs to update
            if (mTabsAdapter != null) {
                mTabsAdapter.requestTabUpdate();
            }
        }
    }

    private void showLoadingOverlay() {
        View view = getView();
        if (view != null) {
            View overlay = view.findViewById(R.id.loading_overlay);
            overlay.setAlpha(1.0f);
            overlay.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoadingOverlay() {
        final View view = getView();
        if (view != null) {
            final View overlay = view.findViewById(R.id.loading_overlay);

            overlay.animate().alpha(0.0f).setListener(new DoneAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    overlay.setVisibility(View.GONE);
                }
            }).start();
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // The offset is 0 when fully expanded and negative while collapsing.
        verticalOffset = Math.abs(verticalOffset);

        // This is the collapse fraction from 0 to 1.
        float offset = (float) verticalOffset / appBarLayout.getTotalScrollRange();
        // use hyperbolic slope for scrimming, to make a nicer transition
        offset = (float) ((Math.tanh(3 * Math.PI * offset - 7.0) + 1.0) / 2.0);

        View view = getView();
        if (view != null) {
            // make status scrim reflect our scroll amount
            View statusScrim = view.findViewById(R.id.status_bar_background);
            statusScrim.setAlpha(offset);

            Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
            View actionbarDetails = view.findViewById(R.id.actionbar_details);
            // The toolbar details stay hidden until roughly half the scroll range, where the curve
            // passes 0.01.
            if (offset > 0.01) {
                actionbarDetails.setVisibility(View.VISIBLE);
                actionbarDetails.setAlpha(offset);
            } else {
                actionbarDetails.setVisibility(View.GONE);
            }

            // The icon turns dark once the toolbar is more than half white, at about 74% collapse.
            toolbar.setNavigationIcon(offset > 0.5 ? R.drawable.ic_arrow_back_black : R.drawable.ic_arrow_back_white);
            // White alpha runs from 0 up to about 253 at full collapse.
            toolbar.setBackgroundColor(Color.argb((int) (255 * offset), 255, 255, 255));

            // track this so that every time this view is resumed,
            // the last iteration of the band page's scroll state can be maintained
            mAppBarExpanded = Math.abs(verticalOffset) != appBarLayout.getTotalScrollRange();
        }
    }

    /**
     * Regardless of why this track was started, this fragment always reports the same navigation strategy.
     */
    @Override
    public int getNowPlayingNavigationStrategy(Track track) {
        return 1;
    }
}
