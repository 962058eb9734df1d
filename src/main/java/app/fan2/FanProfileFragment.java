/*
 * Shows one fan's profile as a collapsing app bar (banner, avatar, name, follow buttons, location
 * and link, favourite genre, bio text) above a tabbed view pager. Arguments are read into fields
 * by onAfterCreate and readArguments, and loadFanBio fetches the bio. On success, bindFanBio fills
 * the views, fades the loading overlay once the avatar load completes, and sets up the pager and
 * the requested tab. onOffsetChanged turns the app bar's scroll offset into toolbar translation,
 * toolbar colour, bio fade, avatar size and back-arrow colour, and records appBarExpanded so that
 * onResume can restore it. The binding exists only between onCreateView and onDestroyView, so
 * every asynchronous callback checks getView() or binding before touching views.
 */
package app.fan2;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.fan.model.FanBio;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.android.util.Promise;
import com.mivevex.android.widget.OfflineMessageView;
import com.mivevex.tellato.fan.FanController;
import com.mivevex.shared.data.Genre;
import com.mivevex.shared.util.BCLog;
import com.google.android.material.appbar.AppBarLayout;

import java.io.IOException;

import api.Controllers;
import app.auth.LoginController;
import app.databinding.FanContainerBinding;
import app.support2.LayoutMetrics;
import app.text2.AnimationEndListener;
import app.text2.EllipsisText;
import app.ui.base.GalleryDialog;
import app.ui.common.BaseFragment;
import util.StringUtils;

/**
 * Pulls app bar offset changes through onOffsetChanged, which is registered in onResume and
 * removed in onPause. The fields below carry state between binds and the offset callbacks.
 */
public class FanProfileFragment extends BaseFragment implements AppBarLayout.OnOffsetChangedListener {
    public static final BCLog LOG = BCLog.UI_LOG;
    /**
     * Non-null only between onCreateView and onDestroyView; code that runs later, from promises,
     * posts, animations or broadcasts, checks the view or binding first.
     */
    public FanContainerBinding binding;

    /**
     * Created in onCreate, registered with the context and unregistered in onPause; it expands the
     * app bar when an "ACTION_AT_TOP" broadcast arrives.
     */
    public BroadcastReceiver receiver;
    /**
     * Created once by setupViewPager and kept across view recreation; a new view pager with no
     * adapter gets this same instance reattached.
     */
    public FanProfilePagerAdapter pagerAdapter;
    /**
     * Boxed counts that stay null until bindFanBio runs; the follower and following click
     * listeners pass them as they are at click time.
     */
    public Integer followersCount;
    public Integer followingCount;
    /**
     * The last bound bio; onAfterCreate reuses it when its ID matches the requested fan, and
     * onOffsetChanged reads it to choose the title translation.
     */
    public FanBio fanBio;
    /**
     * Taken from the "fan_id" argument, and -1 when that argument is absent.
     */
    public long fanId;
    /**
     * Chooses the follow tracking name in bindFanBio and is passed to a newly created pager
     * adapter.
     */
    public boolean viaSuggestion = false;
    /**
     * Written by every onOffsetChanged call: it is false only when the app bar is scrolled through
     * its whole range, and onResume restores it.
     */
    public boolean appBarExpanded = true;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context appContext = inflater.getContext().getApplicationContext();
        binding = FanContainerBinding.inflate(inflater, container, false);

        // Keeps the bio container at least one toolbar tall.
        binding.appBarBioContainer.setMinimumHeight(LayoutMetrics.getToolbarHeight(inflater.getContext()));

        int statusBarHeight = LayoutMetrics.getStatusBarHeight(inflater.getContext());
        int bannerHeight = appContext.getResources().getDimensionPixelSize(R.dimen.fan_profile_banner_img_size);

        // A negative top margin of one banner height pulls the status-bar banner up over the area
        // the banner occupies.
        ViewGroup.MarginLayoutParams statusParams = (ViewGroup.MarginLayoutParams)binding.statusBarBanner.getLayoutParams();
        statusParams.topMargin = -bannerHeight;
        binding.statusBarBanner.setLayoutParams(statusParams);

        ViewGroup.LayoutParams paramsA = binding.banner.getLayoutParams();
        // The banner extends under the status bar; for example, a 24 px status bar and a 200 px
        // banner give a height of 224 px.
        paramsA.height = statusBarHeight + bannerHeight;
        binding.banner.setLayoutParams(paramsA);

        ViewGroup.MarginLayoutParams paramsB = (CoordinatorLayout.LayoutParams)binding.bioImage.getLayoutParams();
        // Adds the status bar height to the avatar's layout margin so it keeps the same position
        // below the taller banner.
        paramsB.topMargin = LayoutMetrics.getStatusBarHeight(inflater.getContext()) + paramsB.topMargin;
        binding.bioImage.setLayoutParams(paramsB);
        // onOffsetChanged reads this width back with an unchecked cast as the largest image size. It must be set
        // before the first offset callback, or the cast fails on null.
        binding.bioImage.setTag(R.id.item_tag_original_width, paramsB.width);
        binding.bioImage.setTag(R.id.item_tag_original_leftMargin, paramsB.leftMargin);
        binding.bioImage.setOnClickListener(this::onImageClick);

        binding.bannerBioContainer.setMinimumHeight(LayoutMetrics.getToolbarHeight(container.getContext()));

        // The two lists are opened with opposite boolean flags and the counts held at click time,
        // which are still null before a bio is bound.
        binding.followers.setOnClickListener(ignored -> TellaTo.getInstance().openFollowerList(fanId, false, followingCount, followersCount));
        binding.following.setOnClickListener(ignored -> TellaTo.getInstance().openFollowingList(fanId, true, followingCount, followersCount));

        binding.bio.setOnTouchListener((v, event) -> onBioTouch((TextView)v, event));
        binding.link.setOnClickListener(this::onWebsiteClick);

        // Tapping the toolbar expands the app bar, and tapping the app bar collapses it.
        binding.toolbar.setOnClickListener(v -> binding.appBar.setExpanded(true));
        binding.appBar.setOnClickListener(v -> binding.appBar.setExpanded(false));
        return binding.getRoot();
    }

    public long getFanId() {
        return fanId;
    }

    @Override
    public void onAfterCreate(Bundle args) {
        super.onAfterCreate(args);
        // Reads the same argument keys as readArguments; a "show_tab" of -1, the default, means no
        // tab is selected.
        fanId = args.getLong("fan_id", -1);
        viaSuggestion = args.getBoolean("via_suggestion", false);
        int defaultTab = args.getInt("show_tab", -1);
        FanController.FanProfileTab initialProfileTab = defaultTab == -1 ?
                null :
                FanController.FanProfileTab.fromValue(defaultTab);

        String itemToken = args.getString("item_token");

        // If the ID changed, then we are displaying a new fan and we should reflect that ASAP
        // Otherwise, use the cached fan page as we still have it in memory
        if (fanBio != null && fanBio.getID() == fanId) {
            // Only the pager is rebuilt or refreshed here; no fetch is made and the bound views
            // are left as they are.
            setupViewPager(fanBio, initialProfileTab, itemToken);
            return;
        }
        // If the view does not exist yet, readArguments returns before loading anything. onStart calls
        // it again later.
        readArguments(args);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the binding releases the view tree; callbacks that arrive later see null and
        // return.
        binding = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The filter matches only the app-defined "ACTION_AT_TOP" action.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_AT_TOP");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // binding is null after onDestroyView, and a broadcast can still arrive then. Both cases are
                // ignored.
                if (context == null || binding == null || intent.getAction() == null) {
                    return;
                }
                if (intent.getAction().equals("ACTION_AT_TOP")) {
                    binding.appBar.setExpanded(true);
                }
            }
        };
        Context context = getContext();
        // Without a context, the receiver exists but is not registered here; onResume registers
        // it.
        if (context == null) {
            return;
        }
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        ContextCompat.registerReceiver(context, receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }


    public final void setupViewPager(FanBio bio, FanController.FanProfileTab tab, String itemToken) {
        // With no view, nothing happens, including the tab selection.
        if (getView() == null) {
            return;
        }
        // There are three cases. An adapter kept from an earlier view, with a new pager that has
        // no adapter, is reattached to the new tabs and pager. A pager that already holds a
        // FanProfilePagerAdapter gets refresh(). Anything else, including the first call when
        // pagerAdapter is null, builds a new adapter from the bio.
        if (pagerAdapter != null && binding.viewpager.getAdapter() == null) {
            pagerAdapter.attachViews(binding.tabs, binding.viewpager);
            binding.viewpager.setAdapter(pagerAdapter);
            binding.tabs.setupWithViewPager(binding.viewpager);
        } else if (pagerAdapter != null && binding.viewpager.getAdapter() instanceof FanProfilePagerAdapter) {
            pagerAdapter.refresh();
        } else {
            pagerAdapter = new FanProfilePagerAdapter(getActivity(), getChildFragmentManager(), binding.tabs, binding.viewpager, bio, viaSuggestion);
            binding.viewpager.setAdapter(pagerAdapter);
            binding.tabs.setupWithViewPager(binding.viewpager);
        }
        // selectTab posts the switch, so it runs after the adapter set above has been applied.
        selectTab(tab, itemToken);
    }

    public final void loadFanBio(long fanId, FanController.FanProfileTab tab, String itemToken) {
        // Both listeners are Promise main-thread listeners, so their callbacks are delivered on
        // the main thread.
        Controllers.getFanFollowRepository().fetchFanBio(fanId)
                .addSuccessListener(new Promise.MainThreadSuccessListener<FanBio>() {
                    @Override
                    public void onSuccessOnMainThread(FanBio fanBio) {
                        // bindFanBio checks for a view itself, so a result that arrives after the
                        // view is gone is dropped.
                        bindFanBio(fanBio, tab, itemToken);
                    }
                })
                .addFailureListener(new Promise.MainThreadFailureListener() {
                    @Override
                    public void onFailureOnMainThread(String errorMessage, Throwable error) {
                        // The error is logged before the view check, so failures are recorded even
                        // when nothing can be shown.
                        LOG.errorException(error, errorMessage);
                        View rootView = getView();
                        if (rootView == null) {
                            return;
                        }
                        // An IOException is treated as offline: the overlay is swapped for the
                        // offline message, whose reload prompt readArguments wires to fetch again.
                        // Any other error only shows a toast and leaves the overlay visible.
                        if (error instanceof IOException) {
                            binding.loading.loadingOverlay.setVisibility(View.GONE);
                            binding.loading.offlineMessage.setVisibility(View.VISIBLE);
                            Controllers.getViewUtils().showOfflineSnackbar(getBaseActivityOrNull());
                        } else {
                            Toast.makeText(rootView.getContext(), R.string.fan_bio_load_error, Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    public void onImageClick(View view) {
        // bindFanBio stores the ID as a boxed Long, so before the first bind the tag is null and
        // the click is ignored.
        Object tag = view.getTag(R.id.item_tag_image_id);
        if (!(tag instanceof Long)) {
            return;
        }
        long imageId = (long)tag;
        // Opens the gallery on a one-element array containing only this image.
        GalleryDialog dialog = new GalleryDialog(view.getContext(), new long[] {imageId}, false, imageId);
        dialog.show();

    }

    public boolean onBioTouch(TextView view, MotionEvent event) {
        // LinkMovementMethod works on a spannable copy of the text; if the touch hits a link span
        // it handles it and the event is consumed, so link taps never toggle the bio.
        SpannableString spannable = new SpannableString(view.getText());
        if (LinkMovementMethod.getInstance().onTouchEvent(view, spannable, event)) {
            return true;
        }
        // Only ACTION_UP toggles the bio; other actions that do not touch a link are returned
        // unconsumed.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return false;
        }

        // The R.id.expanded tag is the toggle state. When present it is cleared and the text is
        // cut back to two lines; when absent it is set and the line limit is lifted by using
        // Integer.MAX_VALUE.
        if (view.getTag(R.id.expanded) != null) {
            view.setTag(R.id.expanded, null);
            EllipsisText.setEllipsizedTextWithMaxLines(
                    view,
                    2,
                    EllipsisText.createEllipsisSpan(ContextCompat.getColor(
                            view.getContext(), R.color.shared_bc_aqua)));
            return true;
        } else {
            view.setTag(R.id.expanded, true);
            EllipsisText.setEllipsizedTextWithMaxLines(
                    view,
                    Integer.MAX_VALUE,
                    EllipsisText.createEllipsisSpan(ContextCompat.getColor(
                            view.getContext(), R.color.shared_bc_aqua)));
            return true;
        }
    }

    public void onWebsiteClick(View view) {
        // The URL tag is set by bindFanBio only when the bio has a website, and only then is the
        // link made visible.
        Controllers.getViewUtils().openUrl(view.getContext(), (String)view.getTag(R.id.item_tag_url));
    }


    public final void bindFanBio(FanBio bio, FanController.FanProfileTab tab, String itemToken) {
        View rootView = getView();
        // With no view, the bio is discarded and the fanBio field is not updated either.
        if (rootView == null) {
            return;
        }
        binding.loading.appBar.setVisibility(View.GONE);

        // Swaps the action bar from the loading toolbar, set in onResume, to the profile toolbar.
        getBaseActivityOrNull().setSupportActionBar(binding.toolbar);

        binding.rootContainer.setVisibility(View.VISIBLE);

        fanBio = bio;

        // Cached for the follower and following click listeners set in onCreateView.
        followersCount = bio.getFollowersCount();
        followingCount = fanBio.getFollowingCount();

        binding.toolbarFollow.setTrackingUrls(viaSuggestion ? "feed_sf_follow" : "fan_collection_follow", "fan_collection_unfollow");
        binding.bioFollow.setTrackingUrls(viaSuggestion ? "feed_sf_follow" : "fan_collection_follow", "fan_collection_unfollow");

        binding.toolbarFollow.setFollowable(bio);
        binding.bioFollow.setFollowable(bio);

        // On the signed-in user's own profile, the follow buttons give way to the "that's you"
        // labels; bioFollow is INVISIBLE rather than GONE, so it still takes up its space in the
        // layout.
        if (LoginController.isLoggedIn() && bio.getID() == Controllers.getBioController().getId()) {
            binding.toolbarFollow.setVisibility(View.GONE);
            binding.bioFollow.setVisibility(View.INVISIBLE);

            binding.bioThatsYouLabel.setVisibility(View.VISIBLE);
            binding.toolbarThatsYouLabel.setVisibility(View.VISIBLE);
        } else {
            binding.toolbarFollow.setVisibility(View.VISIBLE);
            binding.bioFollow.setVisibility(View.VISIBLE);

            binding.bioThatsYouLabel.setVisibility(View.GONE);
            binding.toolbarThatsYouLabel.setVisibility(View.GONE);
        }

        binding.toolbarName.setText(bio.getDisplayName());
        binding.bioName.setText(bio.getDisplayName());

        binding.followers.setText(Controllers.getViewUtils().getSuperscriptString(
                getContext(),
                R.string.followers,
                String.valueOf(followersCount),
                11.5f));
        binding.following.setText(Controllers.getViewUtils().getSuperscriptString(
                getContext(),
                R.string.following,
                String.valueOf(followingCount),
                11.5f));

        // setCompoundDrawables draws a drawable at its current bounds, so the dot is given its
        // intrinsic size first, or it would draw at zero size.
        Drawable dot = ContextCompat.getDrawable(rootView.getContext(), R.drawable.dot);
        if (dot != null) {
            dot.setBounds(0, 0, dot.getIntrinsicWidth(), dot.getIntrinsicHeight());
        }

        binding.locationLinkContainer.setVisibility(View.VISIBLE);
        // With neither a location nor a website the whole row is hidden and the genre row gets 30
        // px of top padding. Otherwise both views start hidden and each one that has a value is
        // shown. The dot separator is drawn before the link only when a location precedes it.
        if (StringUtils.isEmpty(bio.getLocation()) && StringUtils.isEmpty(bio.getWebsiteUrl())) {
            binding.locationLinkContainer.setVisibility(View.GONE);
            binding.favGenre.setPadding(0, 30, 0, 0);
        } else {
            binding.location.setVisibility(View.GONE);
            binding.link.setVisibility(View.GONE);
            if (StringUtils.isEmpty(bio.getLocation())) {
                binding.link.setCompoundDrawables(null, null, null, null);
                binding.link.setCompoundDrawablePadding(0);
            } else {
                binding.location.setVisibility(View.VISIBLE);
                binding.location.setText(bio.getLocation());
                binding.link.setCompoundDrawables(dot, null, null, null);
            }
            if (!StringUtils.isEmpty(bio.getWebsiteUrl())) {
                binding.link.setVisibility(View.VISIBLE);
                binding.link.setText(bio.getWebsiteUrl());
                binding.link.setPaintFlags(binding.link.getPaintFlags() | TextPaint.UNDERLINE_TEXT_FLAG);
                binding.link.setTag(R.id.item_tag_url, bio.getWebsiteUrl());
            }
        }

        binding.genreItemsInCommonContainer.setVisibility(View.VISIBLE);
        // The row is hidden when there is no favourite genre ID (below 1) and nothing in common.
        // Otherwise the genre shows only if its ID maps to a known Genre, and the dot before the
        // items-in-common text appears only when the genre is shown.
        if (bio.getFavGenreID() < 1 && bio.getItemsInCommon() == 0) {
            binding.genreItemsInCommonContainer.setVisibility(View.GONE);
        } else {
            binding.favGenre.setVisibility(View.GONE);
            binding.itemsInCommon.setVisibility(View.GONE);

            Genre genre = Genre.getGenre(bio.getFavGenreID());
            if (bio.getFavGenreID() >= 1 && genre != null) {
                binding.favGenre.setVisibility(View.VISIBLE);
                binding.favGenre.setText(genre.displayName);
                binding.itemsInCommon.setCompoundDrawables(dot, null, null, null);
            } else {
                binding.itemsInCommon.setCompoundDrawables(null, null, null, null);
                binding.itemsInCommon.setCompoundDrawablePadding(0);
            }
            // Hidden on the user's own profile. The plural form is chosen by the count; for 3,
            // both the quantity and the format argument are 3.
            if (bio.getItemsInCommon() > 0) {
                binding.itemsInCommon.setVisibility(LoginController.isLoggedIn() && bio.getID() ==
                                Controllers.getBioController().getId() ? View.GONE : View.VISIBLE);
                binding.itemsInCommon.setText(getResources().getQuantityString(
                        R.plurals.items_in_common, bio.getItemsInCommon(), bio.getItemsInCommon()));
            }
        }

        if (StringUtils.isEmpty(bio.getBio())) {
            binding.bio.setVisibility(View.GONE);
        } else {
            binding.bio.setVisibility(View.VISIBLE);
            // EllipsisText shortens the bio and marks it with an aqua ellipsis span; onBioTouch
            // later toggles between two lines and full length.
            EllipsisText.setEllipsizedText(
                    binding.bio, bio.getBio(),
                    EllipsisText.createEllipsisSpan(ContextCompat.getColor(
                            getContext(), R.color.shared_bc_aqua)));
        }

        // A bio with no image ID is treated as image ID 0.
        long imageId = bio.getImageID() == null ? 0 : bio.getImageID().numericId;

        // The load is started even for ID 0; its promise is what later releases the loading
        // overlay.
        Promise<Drawable> bioImagePromise = Image.loadFanImageInto(binding.bioImage, imageId);

        // With no avatar, the image is hidden and the layout is shifted into its space: a 255 px
        // banner container, fixed pixel margins for the name, follow and genre views, and the
        // location and genre rows placed left of the follow button.
        if (imageId <= 0) {
            binding.bioImage.setVisibility(View.GONE);

            ViewGroup.MarginLayoutParams paramsBannerContainer =
                    (ViewGroup.MarginLayoutParams)binding.bannerContainer.getLayoutParams();
            paramsBannerContainer.height = 255;
            binding.bannerContainer.setLayoutParams(paramsBannerContainer);

            ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams)binding.toolbarName.getLayoutParams();
            params.leftMargin = 0;
            binding.toolbarName.setLayoutParams(params);

            ViewGroup.MarginLayoutParams paramsBioName =
                    (ViewGroup.MarginLayoutParams)binding.bioName.getLayoutParams();
            paramsBioName.setMarginStart(-25);
            binding.bioName.setLayoutParams(paramsBioName);

            ViewGroup.MarginLayoutParams paramsFollowContainer =
                    (ViewGroup.MarginLayoutParams)binding.followContainer.getLayoutParams();
            paramsFollowContainer.setMarginStart(15);
            binding.followContainer.setLayoutParams(paramsFollowContainer);

            ViewGroup.MarginLayoutParams paramsFavGenre =
                    (ViewGroup.MarginLayoutParams)binding.favGenre.getLayoutParams();
            paramsFavGenre.setMarginStart(15);
            binding.favGenre.setLayoutParams(paramsFavGenre);

            RelativeLayout.LayoutParams paramsLocation =
                    (RelativeLayout.LayoutParams)binding.locationLinkContainer.getLayoutParams();
            paramsLocation.addRule(RelativeLayout.LEFT_OF, R.id.bio_follow);
            binding.locationLinkContainer.setLayoutParams(paramsLocation);

            RelativeLayout.LayoutParams paramsGenre =
                    (RelativeLayout.LayoutParams)binding.genreItemsInCommonContainer.getLayoutParams();
            paramsGenre.addRule(RelativeLayout.LEFT_OF, R.id.bio_follow);
            binding.genreItemsInCommonContainer.setLayoutParams(paramsGenre);
        }
        // Autoboxed to Long, which is the type onImageClick checks for.
        binding.bioImage.setTag(R.id.item_tag_image_id, imageId);

        // The same header image goes into both the banner and the status-bar banner; without a
        // header ID, neither is loaded here.
        if (bio.getHeaderImageID() != null) {
            long imageIdHeader = bio.getHeaderImageID().numericId;
            Image.loadBannerImageInto(binding.banner, imageIdHeader, bio.isHeaderImageCustom());
            Image.loadBannerImageInto(binding.statusBarBanner, imageIdHeader, bio.isHeaderImageCustom());
        }

        // Waits for the avatar load to complete, then fades the overlay to transparent before
        // hiding it.
        new Promise.AllPromise<>(new Promise[] {bioImagePromise})
                .addCompletionListener(new Promise.MainThreadCompletionListener() {
                    @Override
                    public void runOnMainThread() {
                        if (getView() == null) {
                            return;
                        }
                        binding.loading.loadingOverlay
                                .animate()
                                .alpha(0f)
                                .setListener(new AnimationEndListener() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // The fade can end after onDestroyView has cleared binding.
                                        if (binding != null) {
                                            binding.loading.loadingOverlay.setVisibility(View.GONE);
                                        }
                                    }
                                })
                                .start();
                    }
                });
        // The pager is set up straight away and does not wait for the image or the fade.
        setupViewPager(bio, tab, itemToken);
    }

    public void selectTab(FanController.FanProfileTab tab, String itemToken) {
        // A null tab leaves the pager on its current page.
        if (tab == null) {
            return;
        }
        // deferred to the view pager's message queue
        binding.viewpager.post(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) {
                    return;
                }
                if (itemToken != null) {
                    // To show a specific item, the app bar is collapsed with animation first, then
                    // the adapter opens the tab at that item.
                    binding.appBar.setExpanded(false, true);
                    getPagerAdapter().showTabItem(tab, itemToken);
                } else {
                    getPagerAdapter().showTab(tab);
                }
            }
        });
    }

    @Override
    public void onPause() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        // This pairs with the registration in onResume.
        context.unregisterReceiver(receiver);
        // Offset updates stop until onResume adds the listener again.
        binding.appBar.removeOnOffsetChangedListener(this);
        // Clearing the tag makes the next onOffsetChanged call set the navigation icon again, whichever state it
        // was in.
        binding.toolbar.setTag(R.id.item_tag_toolbar_dark_navicon, null);
        if (pagerAdapter != null) {
            // The adapter is paused here and resumed in onResume.
            pagerAdapter.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = getContext();
        if (context == null) {
            return;
        }
        // The title is cleared and the loading toolbar becomes the action bar until bindFanBio
        // swaps in the profile toolbar.
        getBaseActivityOrNull().setTitle(null);
        getBaseActivityOrNull().setSupportActionBar(binding.loading.toolbar);
        binding.appBar.addOnOffsetChangedListener(this);
        // Restores the expanded state that onOffsetChanged recorded before the fragment was paused.
        binding.appBar.setExpanded(appBarExpanded, false);
        if (pagerAdapter != null) {
            pagerAdapter.resume();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_AT_TOP");
        ContextCompat.registerReceiver(context, receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Every start re-reads the arguments, which shows the overlay and fetches the bio again
        // whenever the view exists.
        Bundle args = getArguments();

        if (args != null) {
            readArguments(args);
        }

        if (getView() != null) {
            // re-apply the offset-dependent layout while keeping the saved expanded state
            boolean prevExpanded = appBarExpanded;
            // Calling onOffsetChanged with offset 0 sets appBarExpanded to true, so the saved value is put back
            // afterwards.
            onOffsetChanged(binding.appBar, 0);
            appBarExpanded = prevExpanded;
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBar, int verticalOffset) {
        View fragmentRoot = getView();
        if (fragmentRoot == null) {
            return;
        }

        int toolbarHeight = LayoutMetrics.getActionBarHeight(fragmentRoot.getContext());
        // The offset is zero or negative while the bar scrolls up; the absolute value runs from 0
        // up to the total scroll range.
        verticalOffset = Math.abs(verticalOffset);
        int bannerHeight = appBar.getContext()
                .getResources()
                .getDimensionPixelSize(R.dimen.fan_profile_banner_img_size);
        // when the alpha is starting to change
        int collapsedDistance = verticalOffset - bannerHeight;
        // With no bio or no avatar, the title slides linearly from one toolbar height down to 0
        // over the whole scroll range; with a 56 px toolbar and a 400 px range, an offset of 200
        // gives 56 - 28 = 28.
        if (fanBio == null || fanBio.getImageID() == null) {
            // where there is no fan image, translate title from top of screen to
            // toolbar position in screen
            binding.toolbarInnards.setTranslationY(Utils.clamp(
                    toolbarHeight - toolbarHeight * 1.0f * verticalOffset /
                            appBar.getTotalScrollRange(),
                    0,
                    toolbarHeight));
        } else if (StringUtils.isEmpty(fanBio.getLocation())
                && StringUtils.isEmpty(fanBio.getWebsiteUrl())) {
            // With no location or link row, that row's height is subtracted as well; a 56 px
            // toolbar, a distance of 10 and a 20 px row give 26, clamped to 0..56.
            binding.toolbarInnards.setTranslationY(Utils.clamp(
                    toolbarHeight - collapsedDistance -
                            appBar.getContext().getResources().getDimensionPixelSize(
                            R.dimen.fan_profile_location_link_size),
                    0,
                    toolbarHeight));
        } else {
            // A 56 px toolbar with a distance of 10 gives 46; the title reaches 0 once the
            // distance is 56 or more.
            binding.toolbarInnards.setTranslationY(Utils.clamp(
                    toolbarHeight - collapsedDistance, 0, toolbarHeight));
        }

        // Toolbar opacity ramps over the first 30 px past the banner; a distance of 15 gives 0.5,
        // which is alpha 127 on light grey.
        binding.toolbar.setBackgroundColor(Color.argb((int)(Utils.clamp(
                collapsedDistance / 30.0f, 0.0f, 1.0f) * 255), 248, 248, 248));
        // The bio fades out by two thirds of the range; with a 300 px range, an offset of 100
        // gives 1 - 0.5 = 0.5.
        binding.appBarBioContainer.setAlpha(Utils.clamp(
                1.0f - verticalOffset * 1.5f / appBar.getTotalScrollRange(), 0.0f, 1.0f));
        int[] loc = new int[2];
        binding.toolbarInnards.getLocationInWindow(loc);

        boolean changed;
        ViewGroup.MarginLayoutParams layoutParams =
                (CoordinatorLayout.LayoutParams)binding.bioImage.getLayoutParams();
        // The width stored in onCreateView is the largest size the avatar can have.
        int actualWidth = (Integer)binding.bioImage.getTag(R.id.item_tag_original_width);
        int minimalWidth = fragmentRoot.getContext().getResources().getDimensionPixelSize(
                R.dimen.collection_bio_img_size_mini);
        // A linear step from full size back at the top to the minimal size at the banner edge.
        // With minimal 40, actual 100 and banner 200, a distance of -100 gives 40 + (-60/200) ×
        // (-100) = 70, and a distance of -200 gives 100. The result is clamped to 40..100 for both
        // width and height.
        int height = (int)((minimalWidth + ((minimalWidth - actualWidth) /
                (float)bannerHeight) * collapsedDistance));
        int currentPixelSize = layoutParams.width;
        layoutParams.width = Utils.clamp(height, minimalWidth, actualWidth);
        layoutParams.height = Utils.clamp(height, minimalWidth, actualWidth);
        // setLayoutParams triggers a new layout, so it runs only when the size changed or the
        // back-arrow colour flips.
        changed = layoutParams.width != currentPixelSize;

        // Past the banner edge the dark arrow is used, otherwise the white shadowed one. The tag
        // records which arrow is set, so the drawable is loaded only on a change, and a null tag,
        // as left by onPause, sets it again.
        if (collapsedDistance >= 0) {
            changed |= binding.toolbar.getTag(R.id.item_tag_toolbar_dark_navicon) == Boolean.FALSE;
            if (binding.toolbar.getTag(R.id.item_tag_toolbar_dark_navicon) != Boolean.TRUE) {
                binding.toolbar.setNavigationIcon(ContextCompat.getDrawable(
                        fragmentRoot.getContext(), R.drawable.ic_arrow_back_black));
                binding.toolbar.setTag(R.id.item_tag_toolbar_dark_navicon, true);
            }
        } else {
            changed |= binding.toolbar.getTag(R.id.item_tag_toolbar_dark_navicon) == Boolean.TRUE;
            if (binding.toolbar.getTag(R.id.item_tag_toolbar_dark_navicon) != Boolean.FALSE) {
                binding.toolbar.setNavigationIcon(ContextCompat.getDrawable(
                        fragmentRoot.getContext(), R.drawable.ic_arrow_back_white_shadow));
                binding.toolbar.setTag(R.id.item_tag_toolbar_dark_navicon, false);
            }
        }

        if (changed) {
            binding.bioImage.setLayoutParams(layoutParams);
        }
        // Any offset short of the full scroll range, a partial collapse included, counts as
        // expanded.
        appBarExpanded = verticalOffset != appBar.getTotalScrollRange();
    }

    private FanProfilePagerAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    /**
     * Every call shows the loading overlay and fetches the bio again. onStart calls it on every pass
     * when arguments are present.
     */
    public void readArguments(Bundle args) {
        // The fields are updated before the view check, so onAfterCreate's call still stores the
        // ID when no view exists yet.
        fanId = args.getLong("fan_id", -1);
        viaSuggestion = args.getBoolean("via_suggestion", false);
        int defaultTab = args.getInt("show_tab", -1);
        FanController.FanProfileTab initialProfileTab = defaultTab == -1 ?
                null :
                FanController.FanProfileTab.fromValue(defaultTab);

        String itemToken = args.getString("item_token");

        LOG.debug("FanContainer.onCreate: got fan id ", fanId);
        View rootView = getView();
        // With no view, nothing is loaded; onStart calls this again once the view exists.
        if (rootView == null) {
            return;
        }
        TextView reloadPrompt = rootView.findViewById(
                R.id.offline_message_reload_prompt);

        // The retry hides the offline message, shows the overlay again, fetches with the same tab
        // and token, and shows the offline dialog.
        reloadPrompt.setOnClickListener(v -> {
            binding.loading.offlineMessage.setVisibility(View.GONE);
            binding.loading.loadingOverlay.setVisibility(View.VISIBLE);
            loadFanBio(fanId, initialProfileTab, itemToken);
            OfflineMessageView.showOfflineDialog();
        });

        // The overlay stays visible until bindFanBio fades it out or an IOException replaces it
        // with the offline message.
        binding.loading.loadingOverlay.setVisibility(View.VISIBLE);
        loadFanBio(fanId, initialProfileTab, itemToken);
    }
}
