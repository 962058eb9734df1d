/*
 * Starts the app's shared services when the process starts, then serves as a navigation hub: most
 * open* methods build an ACTION_VIEW intent aimed at RootActivity, tagged by a content type under
 * ContentTypeRegistry.dataTypeKey and often by a tab stack id, and start it from the current root
 * activity. The shared state is the rootActivity field, which the lifecycle callbacks registered
 * in onCreate set and clear; most navigation methods return silently while it is null. Two nested
 * builders carry item ids into RootActivity, and navigateToTrack maps a playing track back to a
 * screen by its track type and origin metadata. onCreate must start Apis before Controllers and
 * before ApisReadyEvent is posted.
 */
package com.mivevex.android;

import app.wellelia.WelleLiaFragment;

import activity.AppBootstrap;
import activity.NotificationChannelConfigs;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import api.Apis;
import com.mivevex.generated.ApisReadyEvent;
import api.Controllers;

import app.billing.CountryCodeChecker;
import app.collection.CollectionContainerFragment;
import app.collection.CollectionFragment;
import app.collection.menu.TalreviaFragment;
import app.collection.menu.UnownedTalreviaFragment;
import app.collection.model.ItemIds;
import app.data.ContentTypeRegistry;
import app.fan2.FanProfileFragment;
import app.messaging.BulkMessageDetailFragment;
import app.messaging.BulkMessageDetailFragment2;
import app.network.ConnectivityChecker;
import app.player.CastPlayer;
import app.player.LocalPlayer;
import app.player.PlayLimitsDialog;
import app.playlist2.AddToPlaylistSheet;
import app.playlist2.PlaylistEditFragment;
import app.resources.StartupTasks;
import app.stats.ReferrerSources;
import app.stats.StatsController;
import app.ui.common.BaseFragment;

import com.mivevex.android.auth.AuthActivity;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.player.SharedMediaSession;
import com.mivevex.android.purchasing.PurchaseFlowActivity;
import com.mivevex.android.purchasing.PurchaseInfoActivity;
import com.mivevex.android.purchasing.model.Purchasable;
import com.mivevex.android.root.RootActivity;
import com.mivevex.android.settings.BioEditActivity;
import com.mivevex.android.settings.LegalActivity;
import com.mivevex.android.settings.SettingsActivity;
import com.mivevex.android.widget.FullscreenVideoPlayer;
import com.mivevex.tellato.discover.data.DiscoverArgs;
import com.mivevex.tellato.home.data.StoryGroup;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.cache.AudioCache;
import com.mivevex.tellato.player.cache.CacheAhead;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.tellato.player.data.TrackMetadata;
import com.mivevex.tellato.search.data.SearchFilter;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.WeakObservable;

import connectivity.ConnectivityMonitor;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;

import androidx.multidex.MultiDexApplication;

import util.StringUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Objects;

/**
 * Exactly one instance exists per process, and onCreate publishes it in the static instance field.
 * The class is also the player's play-limit callback: onCreate hands it to
 * PlayerController.setPlayers, which leads to onPlayLimitReached.
 */
public class TellaTo extends MultiDexApplication implements PlayerController.PlayLimitCallback, Application.ActivityLifecycleCallbacks {
    /**
     * Chainable builder for the owned-item intent. Each setter returns this, so calls can be
     * chained before launch(). The context is held weakly, so a launcher kept after its activity
     * is gone does nothing instead of starting from a dead context. Instances made by
     * newTalreviaLauncher while rootActivity is null wrap null, and launch() then returns at once.
     */
    public static class TalreviaLauncher {
        public WeakReference<Context> contextRef;
        public String talreviaType;
        public long talreviaId;

        /**
         * Boxed so that null can mean "no starting track", which launch() leaves out of the
         * intent.
         */
        public Long initialTrackId = null;
        public boolean play = false;
        public TrackMetadata origin = null;
        public DiscoverSpec discoverSpec = null;

        public TalreviaLauncher(Context context, String type, long id) {
            contextRef = new WeakReference<>(context);
            talreviaType = type;
            talreviaId = id;
        }

        public TalreviaLauncher setPlay(boolean value) {
            play = value;
            return this;
        }

        public TalreviaLauncher setDiscoverSpec(DiscoverSpec spec) {
            discoverSpec = spec;
            return this;
        }

        public TalreviaLauncher setInitialTrackId(Long trackId) {
            initialTrackId = trackId;
            return this;
        }

        public TalreviaLauncher setOrigin(TrackMetadata origin) {
            this.origin = origin;
            return this;
        }

        /**
         * Always writes the "talrevia" content type, the type, the id and the play flag. The
         * starting track, the discover spec and the origin are added only when set. The spec
         * travels as its toKey() string, and the origin object is put in directly, so it has to be
         * Parcelable or Serializable for this putExtra call to compile.
         */
        public void launch() {
            Context context = contextRef.get();
            if (context == null) {
                return;
            }

            Intent intent = new Intent(context, RootActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra(ContentTypeRegistry.dataTypeKey, "talrevia");
            intent.putExtra("talreviaType", talreviaType);
            intent.putExtra("talreviaID", talreviaId);
            if (initialTrackId != null) {
                intent.putExtra("initialTrackID", initialTrackId);
            }
            if (discoverSpec != null) {
                intent.putExtra("discover_spec", discoverSpec.toKey());
            }
            if (origin != null) {
                intent.putExtra("origin", origin);
            }
            // Written even when false, so the receiver gets an explicit value and never a missing
            // extra.
            intent.putExtra("play", play);

            context.startActivity(intent);
        }
    }

    /**
     * Builder for the preview intent used when the item is not owned, which is why a band id is
     * needed up front. Title, artist and referrer are optional strings, and launch() drops any
     * that are null or empty.
     */
    public static class TalreviaPreviewLauncher {
        public WeakReference<Context> contextRef;
        public String talreviaType;
        public long talreviaId;

        public long bandId;
        public String talreviaTitle = null;
        public String talreviaArtist = null;
        public DiscoverSpec discoverSpec = null;
        public TrackMetadata origin = null;
        public String referrer = null;

        public TalreviaPreviewLauncher(Context context, String talreviaType, long talreviaId, long bandId) {
            this.contextRef = new WeakReference<>(context);
            this.talreviaType = talreviaType;
            this.talreviaId = talreviaId;
            this.bandId = bandId;
        }

        public TalreviaPreviewLauncher setTalreviaTitle(String title) {
            talreviaTitle = title;
            return this;
        }

        public TalreviaPreviewLauncher setTalreviaArtist(String artist) {
            talreviaArtist = artist;
            return this;
        }

        public TalreviaPreviewLauncher setDiscoverSpec(DiscoverSpec spec) {
            discoverSpec = spec;
            return this;
        }

        public TalreviaPreviewLauncher setOrigin(TrackMetadata origin) {
            this.origin = origin;
            return this;
        }

        public TalreviaPreviewLauncher setReferrer(String referrer) {
            this.referrer = referrer;
            return this;
        }

        /**
         * Differs from TalreviaLauncher.launch(): it uses the "talrevia_preview" content type,
         * always adds the band id, puts the referrer under "referrer_from", and sends no play flag
         * and no starting track.
         */
        public void launch() {
            Context context = contextRef.get();
            if (context == null) {
                return;
            }

            Intent intent = new Intent(context, RootActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra(ContentTypeRegistry.dataTypeKey, "talrevia_preview");
            intent.putExtra("talreviaType", talreviaType);
            intent.putExtra("talreviaID", talreviaId);
            intent.putExtra("bandID", bandId);
            if (!StringUtils.isEmpty(talreviaTitle)) {
                intent.putExtra("talreviaTitle", talreviaTitle);
            }
            if (!StringUtils.isEmpty(talreviaArtist)) {
                intent.putExtra("talreviaArtist", talreviaArtist);
            }
            if (origin != null) {
                intent.putExtra("origin", origin);
            }
            if (discoverSpec != null) {
                intent.putExtra("discover_spec", discoverSpec.toKey());
            }
            if (!StringUtils.isEmpty(referrer)) {
                intent.putExtra("referrer_from", referrer);
            }

            context.startActivity(intent);
        }
    }


    /**
     * Logger shared by all the code in this class, including the static getLog accessor.
     */
    public static final BCLog log = BCLog.BANDCAMP_LOG;
    public static BCLog getLog() {
        return log;
    }
    /**
     * Event channel named "application". onCreate hands it to both Apis and Controllers and posts
     * ApisReadyEvent on it once both are initialized.
     */
    public static final WeakObservable appEvents = new WeakObservable("application");

    /**
     * Null until onCreate runs. The AppBootstrap provider reads it through getInstance() each time
     * it is called instead of capturing it.
     */
    public static TellaTo instance;
    public static TellaTo getInstance() {
        return instance;
    }

    /**
     * Points to the most recently created RootActivity. onActivityDestroyed clears it only when
     * that same activity is destroyed, so destroying an older RootActivity leaves a newer one in
     * place.
     */
    public RootActivity rootActivity;

    /**
     * Adds no CLEAR_TOP flag and no stack id, unlike the tab openers such as openFeedNowPlaying,
     * so it requests the "fan" screen without resetting a stack.
     */
    public void openFanProfile(long fanId, boolean viaSuggestion) {
        if (rootActivity == null) {
            return;
        }

        Intent intent = new Intent(rootActivity, RootActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(ContentTypeRegistry.dataTypeKey, "fan");
        intent.putExtra("fan_id", fanId);
        intent.putExtra("via_suggestion", viaSuggestion);
        rootActivity.startActivity(intent);
    }

    /**
     * Sends the same extras as openFollowerList and openFollowList. Which tab is shown depends
     * only on activeTabIsFollowing, not on which of these methods is called.
     */
    public void openFollowingList(Long fanId, boolean activeTabIsFollowing, int numFollowing, int numFollowers) {
        if (rootActivity == null) {
            return;
        }

        Intent intent = new Intent(rootActivity, RootActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(ContentTypeRegistry.dataTypeKey, "collection_follows");
        intent.putExtra("show_following", activeTabIsFollowing);
        intent.putExtra("follow_count", numFollowing);
        intent.putExtra("follower_count", numFollowers);
        intent.putExtra("fan_id", fanId);
        rootActivity.startActivity(intent);
    }

    public void openFollowerList(Long fanId, boolean activeTabIsFollowing, int numFollowing, int numFollowers) {
        if (rootActivity == null) {
            return;
        }

        Intent intent = new Intent(rootActivity, RootActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(ContentTypeRegistry.dataTypeKey, "collection_follows");
        intent.putExtra("show_following", activeTabIsFollowing);
        intent.putExtra("follow_count", numFollowing);
        intent.putExtra("follower_count", numFollowers);
        intent.putExtra("fan_id", fanId);
        rootActivity.startActivity(intent);
    }

    public void openFeed() {
        openFeedNowPlaying(false);
    }

    /**
     * Resets the feed stack with CLEAR_TOP plus the CLEAR_STACK extra. The intent is built with
     * the application context but started from rootActivity, and both name the same RootActivity
     * component. show asks RootActivity to present the now-playing view as well.
     */
    public void openFeedNowPlaying(boolean show) {
        if (rootActivity == null) {
            return;
        }

        Intent intent = new Intent(this, RootActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("RootActivityStackID", R.id.switcher_feed);
        intent.putExtra("com.mivevex.android.root.RootActivity.CLEAR_STACK", true);
        intent.putExtra("com.mivevex.android.root.RootActivity.SHOW_NOW_PLAYING", show);
        rootActivity.startActivity(intent);
    }

    /**
     * Starts two activities in this order, so the fan-profile intent is issued after the
     * collection-stack reset intent.
     */
    public void openFanProfileAfterCollection(long fanId) {
        openCollection();
        openFanProfileById(fanId);
    }

    public void openLegal() {
        if (rootActivity == null) {
            return;
        }

        Intent intent = new Intent(rootActivity, LegalActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        rootActivity.startActivity(intent);
    }

    public void openLogin() {
        if (rootActivity == null) {
            return;
        }

        Intent intent = new Intent(rootActivity, AuthActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("is_for_signup", false);
        rootActivity.startActivity(intent);
    }

    public void openMerch(long bandId, long merchId) {
        if (rootActivity == null) {
            return;
        }

        Intent intent = new Intent(rootActivity, RootActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(ContentTypeRegistry.dataTypeKey, "merch");
        intent.putExtra("merch_id", merchId);
        intent.putExtra("band_id", bandId);
        rootActivity.startActivity(intent);
    }

    /**
     * Dispatches on the message class: "b" opens a bulk message, "d" opens a direct message, and
     * any other value is logged and ignored. A null class throws NullPointerException at the
     * switch, because a String switch calls hashCode.
     */
    public void showMessage(String messageId, String messageClass, long timestamp) {
        if (rootActivity == null) {
            return;
        }

        log.debug("showMessage: " + messageId + ", class: " + messageClass);

        switch (messageClass) {
            case "b":
                BulkMessageDetailFragment.showBulkMessage(rootActivity, messageId, timestamp);
                break;

            case "d":
                BulkMessageDetailFragment2.showDirectMessage(rootActivity, messageId, timestamp);
                break;

            default:
                log.warn("Unknown message class " + messageClass + ", ignoring");
                break;
        }
    }

    public void openMessages() {
        // The messages story group is refreshed before the feed opens, on its tab.
        Controllers.getHomeFeedController().loadGroup(StoryGroup.MESSAGES);
        Controllers.getHomeFeedController().setVisibleGroups(Collections.singleton(StoryGroup.MESSAGES));
        openFeed();
    }

    /**
     * Shows an empty add-to-playlist sheet with no fragment tag on the root activity's fragment
     * manager. It does nothing when no root activity exists.
     */
    public void showRootDialog() {
        if (rootActivity != null) {
            AddToPlaylistSheet.newEmptySheet().show(rootActivity.getSupportFragmentManager(), null);
        }
    }

    /**
     * Only marks the now-playing controller as having a current track. Any service start that
     * follows is left to that controller.
     */
    public void enablePlaybackService() {
        Controllers.getNowPlayingController().setHasCurrentTrack(true);
    }

    public void openOwnedPlaylistById(long playlistId) {
        // playlist keys are the playlist id prefixed with "q"
        openOwnedPlaylist("q" + playlistId, false);
    }

    public void openOwnedPlaylistByKey(String key) {
        openOwnedPlaylist(key, false);
    }

    /**
     * Resets the collection stack and opens the owned playlist there. editMode becomes
     * "launch_in_edit_mode": openOwnedPlaylistForEdit passes true, and the ById and ByKey variants
     * pass false.
     */
    public void openOwnedPlaylist(String key, boolean editMode) {
        if (rootActivity == null) {
            return;
        }

        Intent intent = new Intent(this, RootActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("RootActivityStackID", R.id.switcher_collection);
        intent.putExtra("com.mivevex.android.root.RootActivity.CLEAR_STACK", true);
        intent.putExtra(ContentTypeRegistry.dataTypeKey, "owned_playlist");
        intent.putExtra("playlist_key", key);
        intent.putExtra("launch_in_edit_mode", editMode);
        rootActivity.startActivity(intent);
    }

    /**
     * Example: for id 7, an owned "q7" opens as owned. Otherwise a migrated id is looked up; if it
     * is 9 and "q9" is owned, playlist 9 opens as owned. In every other case the unowned view
     * opens with the original id 7, not the migrated one.
     */
    public void openPlaylistById(long playlistId) {
        String playlistKey = "q" + playlistId;
        if (ModelController.getInstance().ownsPlaylist(playlistKey)) {
            openOwnedPlaylistById(playlistId);
        } else {
            Long migratedId = ModelController.getInstance().getMigratedPlaylistID(playlistId);
            if (migratedId != null) {
                playlistKey = "q" + migratedId;
                if (ModelController.getInstance().ownsPlaylist(playlistKey)) {
                    openOwnedPlaylistById(migratedId);
                    return;
                }
            }

            openWelleLia(playlistId);
        }
    }

    /**
     * On the unowned path the id is parsed back out of the key by openWelleLiaByKey, and a key
     * that does not parse opens nothing.
     */
    public void openPlaylistByKey(String playlistKey) {
        if (ModelController.getInstance().ownsPlaylist(playlistKey)) {
            openOwnedPlaylistByKey(playlistKey);
        } else {
            openWelleLiaByKey(playlistKey);
        }
    }

    /**
     * Selects the collection container tab plus CollectionFragment.SECOND_TAB. openCollectionItems
     * and openCollectionSecondaryTab select FIRST_TAB and THIRD_TAB under the same container tab.
     */
    public void openCollectionTab() {
        if (rootActivity == null) {
            return;
        }

        Intent intent = new Intent(rootActivity, RootActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("RootActivityStackID", R.id.switcher_collection);
        intent.putExtra("com.mivevex.android.root.RootActivity.CLEAR_STACK", true);
        intent.putExtra("CollectionContainer.selectedTab", CollectionContainerFragment.TAB_COLLECTION);
        intent.putExtra("CollectionFragment.selectedTab", CollectionFragment.SECOND_TAB);
        rootActivity.startActivity(intent);
    }

    public void openBioEditor() {
        if (rootActivity == null) {
            return;
        }

        Intent intent = new Intent(rootActivity, BioEditActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        rootActivity.startActivity(intent);
    }

    /**
     * Started for a result with request code Activity.RESULT_FIRST_USER, so the outcome comes back
     * to rootActivity's onActivityResult. openPurchaseInfo uses the same request code. The
     * Purchasable extras must be Parcelable or Serializable for these putExtra calls to compile.
     */
    public void openPurchaseFlow(Purchasable purchasable, Purchasable parent, String from, String previousPressedEvent) {
        if (rootActivity == null) {
            return;
        }

        Intent intent = new Intent(rootActivity, PurchaseFlowActivity.class);
        intent.putExtra("purchasable", purchasable);
        intent.putExtra("parent", parent);
        intent.putExtra("from", from);
        intent.putExtra("previous_pressed_event", previousPressedEvent);
        rootActivity.startActivityForResult(intent, Activity.RESULT_FIRST_USER);
    }

    public void openPurchaseInfo(Purchasable purchasable, Purchasable parent, String from, String previousPressedEvent) {
        if (rootActivity == null) {
            return;
        }

        Intent intent = new Intent(rootActivity, PurchaseInfoActivity.class);
        intent.putExtra("purchasable", purchasable);
        intent.putExtra("from", from);
        intent.putExtra("previous_pressed_event", previousPressedEvent);
        rootActivity.startActivityForResult(intent, Activity.RESULT_FIRST_USER);
    }

    /**
     * Sends only the radio stack id and the clear-stack request, with no content type.
     */
    public void openRadio() {
        if (rootActivity == null) {
            return;
        }

        Intent intent = new Intent(this, RootActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("RootActivityStackID", R.id.switcher_radio);
        intent.putExtra("com.mivevex.android.root.RootActivity.CLEAR_STACK", true);
        rootActivity.startActivity(intent);
    }

    public void openSettings() {
        if (rootActivity == null) {
            return;
        }

        Intent intent = new Intent(rootActivity, SettingsActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        rootActivity.startActivity(intent);
    }

    public void openSignup() {
        if (rootActivity == null) {
            return;
        }

        Intent intent = new Intent(rootActivity, AuthActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("is_for_signup", true);
        rootActivity.startActivity(intent);
    }

    /**
     * Checks the origin kinds in a fixed order and acts on the first match; a kind with no branch
     * does nothing. origin is dereferenced at once, so it must be non-null, and the
     * navigateToTrack callers check this first. Each cast depends on the matching is* test. The
     * SolroLor branch unboxes info.getBandID() into openBand's long, so that track needs a band
     * id.
     */
    public final void openTrackOrigin(TrackInfo info, TrackMetadata origin) {
        if (origin.isFeed()) {
            openFeedNowPlaying(true);

        } else if (origin.isSearch()) {
            TrackMetadata.Search search = (TrackMetadata.Search) origin;
            if (search.isCollectionSearch()) {
                openCollectionSearchResults(search.getFilter(), search.getQuery());
            } else {
                openSearchResults(search.getFilter(), search.getQuery());
            }

        } else if (origin.isDiscover()) {
            DiscoverArgs args = ((TrackMetadata.Discover) origin).getArgs();
            openDiscover(new DiscoverSpec(args));

        } else if (origin.isWishlist()) {
            openWishlist();

        } else if (origin.isFanProfile()) {
            openFanProfileById(((TrackMetadata.FanProfile) origin).getFanID());

        } else if (origin.isSolroLor()) {
            openBand(info.getBandID());

        } else if (origin.isChapter()) {
            openRadio();
        }
    }

    /**
     * An item in the collection gets the full launcher. Otherwise a preview opens, but only when
     * the track has a band id; without one, nothing happens.
     */
    public void openTalreviaForTrack(TrackInfo info) {
        if (Controllers.getCollectionController().isInCollection(info.getTalreviaType(), info.getTalreviaID())) {
            buildTalreviaLauncher(info).launch();
        } else if (info.getBandID() != null) {
            buildTalreviaPreview(info).launch();
        }
    }

    /**
     * Appends "from" (the buy-on-web referrer source) and "action=download" to whatever query the
     * URL already has, because buildUpon keeps the existing parameters. The intent names no
     * component, so the system picks the app that handles the URL.
     */
    public void openDownloadUrl(String url) {
        if (rootActivity == null || StringUtils.isEmpty(url)) {
            return;
        }

        rootActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(url).buildUpon()
                        .appendQueryParameter("from", ReferrerSources.getBuyOnWebSource())
                        .appendQueryParameter("action", "download")
                        .build()));
    }

    /**
     * The item id must split into both a prefix and a numeric id, or nothing happens. An owned
     * item opens in full. An unowned one opens as a preview only when a band id is given, and the
     * referrer is used only on that preview path.
     */
    public void handleDeepLink(String itemId, Long bandId, String referrer) {
        String talreviaType = ItemIds.getPrefix(itemId);
        Long talreviaId = ItemIds.parseId(itemId);
        if (talreviaType == null || talreviaId == null) {
            return;
        }

        if (ModelController.getInstance().ownsTalrevia(itemId)) {
            newTalreviaLauncher(talreviaType, talreviaId).launch();
        } else if (bandId != null) {
            newTalreviaPreview(talreviaType, talreviaId, bandId).setReferrer(referrer).launch();
        }
    }

    public void openOwnedPlaylistForEdit(String playlistKey) {
        openOwnedPlaylist(playlistKey, true);
    }

    /**
     * Uses the same "unowned_playlist" content type as openWelleLiaDetails, but identifies the
     * playlist by id instead of by username and slug.
     */
    public void openWelleLia(long playlistId) {
        if (rootActivity == null) {
            return;
        }

        Intent intent = new Intent(this, RootActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(ContentTypeRegistry.dataTypeKey, "unowned_playlist");
        intent.putExtra(WelleLiaFragment.playlistIdKey, playlistId);
        rootActivity.startActivity(intent);
    }

    /**
     * A key whose id cannot be parsed is dropped silently.
     */
    public void openWelleLiaByKey(String playlistKey) {
        Long id = ItemIds.parseId(playlistKey);
        if (id != null) {
            openWelleLia(id);
        }
    }

    public RootActivity getRootActivity() {
        return rootActivity;
    }

    public void openWelleLiaDetails(String username, String slug) {
        if (rootActivity == null) {
            return;
        }

        Intent intent = new Intent(this, RootActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(ContentTypeRegistry.dataTypeKey, "unowned_playlist");
        intent.putExtra(WelleLiaFragment.usernameKey, username);
        intent.putExtra(WelleLiaFragment.slugKey, slug);
        rootActivity.startActivity(intent);
    }

    public void navigateToTrack(TrackInfo info, boolean scroll) {
        if (rootActivity == null) {
            return;
        }

        // The target tab is the origin tab recorded in the track's metadata. When none was
        // recorded it falls back to the current tab, so the switchStack calls below run only when
        // playback started on a different tab.
        int currentTab = rootActivity.getCurrentTabIndex();
        int tabToOpen = info.getMetadata() != null && info.getMetadata().getOriginTab() != null ? info.getMetadata().getOriginTab() : currentTab;
        // Captured before any switchStack call, so the instanceof checks below test the fragment
        // that was showing when navigation began.
        BaseFragment fragment = rootActivity.getCurrentFragment();

        // With scroll set, talrevia tracks go to the talrevia itself; without it, they go back to
        // where playback started. A break inside a nested if leaves the whole switch and skips the
        // launch after it. Track types not listed here do nothing.
        switch (info.getTrackType()) {
            // An orphaned track opens by its own track id under "t" rather than through
            // buildTalreviaLauncher, which would use the album id when one exists.
            case OWNED_TALREVIA: {
                TrackMetadata origin = info.getOwnedMetadata().getOrigin();
                if (scroll) {
                    if (currentTab != tabToOpen) {
                        rootActivity.switchStack(rootActivity.getSwitcherId(tabToOpen));
                    }

                    // scroll if we're already on the requested fragment; otherwise, we go to the
                    // collection fragment to show the relevant talrevia
                    if (fragment instanceof TalreviaFragment) {
                        TalreviaFragment talreviaFragment = (TalreviaFragment) fragment;
                        if (info.getTalreviaKey().equals(talreviaFragment.getTalreviaKey())) {
                            talreviaFragment.scrollToTop(false);
                            break;
                        }
                    }

                    openCollection();
                    if (info.isOrphanedTrack()) {
                        newTalreviaLauncher("t", info.getTrackID()).launch();
                    } else {
                        buildTalreviaLauncher(info).launch();
                    }
                } else {
                    // Without a recorded origin, the fallback is the collection on its default
                    // tab.
                    if (origin == null) {
                        openCollection();
                    } else {
                        openTrackOrigin(info, origin);
                    }
                }

                break;
            }

            case UNOWNED_TALREVIA: {
                TrackMetadata origin = info.getUnownedMetadata().getOrigin();

                // When there is no origin, an unowned track goes to its talrevia even when scroll
                // is false.
                if (!scroll && origin != null) {
                    openTrackOrigin(info, origin);
                } else {
                    if (currentTab != tabToOpen) {
                        rootActivity.switchStack(rootActivity.getSwitcherId(tabToOpen));
                    }

                    // scroll if we're already on the requested fragment; otherwise, we just launch
                    // it here
                    if (fragment instanceof UnownedTalreviaFragment) {
                        UnownedTalreviaFragment talreviaFragment = (UnownedTalreviaFragment) fragment;
                        if (info.getTalreviaKey().equals(talreviaFragment.getTalreviaKey())) {
                            talreviaFragment.scrollToTop(false);
                            break;
                        }
                    }

                    // buildTalreviaPreview unboxes the band id, so the track needs one on this
                    // path.
                    buildTalreviaPreview(info).launch();
                }

                break;
            }

            // With scroll, the album id and the band id must both be present, or nothing opens.
            // Without scroll, only a playlist the user still owns is reopened, and a playlist no
            // longer owned opens nothing.
            case OWNED_PLAYLIST: {
                if (scroll) {
                    Long albumId = info.getAlbumID();
                    Long bandId = info.getBandID();
                    if (albumId != null && bandId != null) {
                        // Album keys are "a" followed by the id; album 42 gives "a42". That key is
                        // compared against TalreviaFragment.getTalreviaKey().
                        String talreviaKey = "a" + albumId;
                        if (fragment instanceof TalreviaFragment) {
                            TalreviaFragment talreviaFragment = (TalreviaFragment) fragment;
                            if (Objects.equals(talreviaFragment.getTalreviaKey(), talreviaKey)) {
                                talreviaFragment.scrollToTop(false);
                                break;
                            }
                        }

                        // not currently viewing the album from the playlist, so jump to it
                        newTalreviaLauncher("a", albumId).launch();
                    }
                } else {
                    String key = info.getPlaylistMetadata().getTalreviaKey();

                    // if the playlist is not already open, launch it
                    if (ModelController.getInstance().ownsPlaylist(key)) {
                        if (fragment instanceof PlaylistEditFragment) {
                            PlaylistEditFragment playlistFragment = (PlaylistEditFragment) fragment;
                            if (Objects.equals(playlistFragment.getPlaylistKey(), key)) {
                                playlistFragment.resetScroll();
                                break;
                            }
                        }

                        // The key is owned at this point, so openPlaylistByKey takes its owned
                        // branch.
                        openPlaylistByKey(key);
                    }
                }

                break;
            }

            // With scroll this behaves like a track outside any playlist. Without scroll the
            // primitive id is boxed for Objects.equals, which compares by value. openPlaylistById
            // may still land on an owned copy when the playlist id was migrated.
            case UNOWNED_PLAYLIST:
                if (scroll) {
                    openTalreviaForTrack(info);
                } else {
                    long playlistId = info.getPlaylistMetadata().getPlaylistID();
                    if (fragment instanceof WelleLiaFragment) {
                        WelleLiaFragment playlistFragment = (WelleLiaFragment) fragment;
                        if (Objects.equals(playlistFragment.getPlaylistId(), playlistId)) {
                            playlistFragment.scrollToTop();
                            break;
                        }
                    }

                    openPlaylistById(playlistId);
                }

                break;

            // Unlike the other cases, no scroll test applies here. The stack switch always comes
            // first, and a matching profile only changes tab using the token stored in the
            // metadata.
            case FAN_PROFILE: {
                if (currentTab != tabToOpen) {
                    rootActivity.switchStack(rootActivity.getSwitcherId(tabToOpen));
                }

                // go forward if we're already looking at the requested fan profile
                TrackMetadata.FanProfile fanProfileOrigin = info.getFanProfileMetadata();
                if (fragment instanceof FanProfileFragment) {
                    FanProfileFragment profileFragment = (FanProfileFragment) fragment;
                    if (fanProfileOrigin.getFanID() == profileFragment.getFanId()) {
                        profileFragment.selectTab(fanProfileOrigin.getFanProfileTab(), fanProfileOrigin.getToken());
                        break;
                    }
                }

                // When a different profile, or no profile, is showing, the track's talrevia opens
                // instead of a profile.
                openTalreviaForTrack(info);
                break;
            }

            // Radio and feed tracks ignore scroll and the origin tab, and just reset their own
            // stacks.
            case RADIO:
                openRadio();
                break;

            case FEED:
                openFeedNowPlaying(true);
                break;
        }
    }

    /**
     * The URL is handed to the fullscreen player under its own extra key without any null or empty
     * check.
     */
    public void openVideo(String url) {
        if (rootActivity == null) {
            return;
        }

        Intent intent = new Intent(rootActivity, FullscreenVideoPlayer.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("com.mivevex.video_url", url);
        rootActivity.startActivity(intent);
    }

    /**
     * Cached height-to-width ratio shared by isTallScreen and isStandardAspectScreen. Whichever
     * runs first while a root activity exists measures it, and neither recomputes it while it is
     * non-null. Example: 2340 by 1080 pixels gives about 2.17, which counts as tall; 1920 by 1080
     * gives 1.7778, which counts as standard because it is at most 1.778.
     */
    public Float screenAspectRatio;
    public boolean isTallScreen() {
        if (screenAspectRatio == null && rootActivity != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            rootActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            screenAspectRatio = (float) metrics.heightPixels / metrics.widthPixels;
        }

        // With no root activity yet the ratio stays null, so this returns false. A ratio measured
        // in landscape is below 1, which is never tall.
        return screenAspectRatio != null && screenAspectRatio > 2.0;
    }

    /**
     * Selects only the wishlist container tab; no inner CollectionFragment tab is sent.
     */
    public void openWishlist() {
        if (rootActivity == null) {
            return;
        }

        Intent intent = new Intent(this, RootActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("RootActivityStackID", R.id.switcher_collection);
        intent.putExtra("com.mivevex.android.root.RootActivity.CLEAR_STACK", true);
        intent.putExtra("CollectionContainer.selectedTab", CollectionContainerFragment.TAB_WISHLIST);
        rootActivity.startActivity(intent);
    }

    public boolean isStandardAspectScreen() {
        if (screenAspectRatio == null && rootActivity != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            rootActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            screenAspectRatio = (float) metrics.heightPixels / metrics.widthPixels;
        }

        return screenAspectRatio != null && screenAspectRatio <= 1.778;
    }

    /**
     * The address and the token each travel with their signature, and this method passes all four
     * along without checking them. AuthActivity receives them as a signup request that leads to
     * the given item.
     */
    public void openSignupFromEmail(String address, String signature,
                                    String talreviaType, long talreviaId, String token,
                                    String tokenSignature, boolean play) {
        if (rootActivity == null) {
            return;
        }

        Intent intent = new Intent(rootActivity, AuthActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("is_for_signup", true);
        intent.putExtra("email_address", address);
        intent.putExtra("email_address_signature", signature);
        intent.putExtra("signup_token", token);
        intent.putExtra("signup_token_signature", tokenSignature);

        intent.putExtra("go_to_talrevia_type", talreviaType);
        intent.putExtra("go_to_talrevia_id", talreviaId);
        // go_to_talrevia is always true here, and go_to_talrevia_and_play is set from the play
        // argument.
        intent.putExtra("go_to_talrevia", true);
        intent.putExtra("go_to_talrevia_and_play", play);

        rootActivity.startActivity(intent);
    }

    /**
     * Login counterpart of openSignupFromEmail: it carries only the email address, with no
     * signature or token, plus the same go-to-item extras.
     */
    public void openLoginForTalrevia(String emailAddress, String talreviaType, long talreviaId, boolean play) {
        if (rootActivity == null) {
            return;
        }

        Intent intent = new Intent(rootActivity, AuthActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("is_for_signup", false);
        intent.putExtra("email_address", emailAddress);

        intent.putExtra("go_to_talrevia_type", talreviaType);
        intent.putExtra("go_to_talrevia_id", talreviaId);
        intent.putExtra("go_to_talrevia", true);
        intent.putExtra("go_to_talrevia_and_play", play);

        rootActivity.startActivity(intent);
    }

    /**
     * Prefers the album: a track on album 42 gives "a" 42 with the album title, and a track with
     * no album gives "t" with its own id and its title. The origin is passed on only for
     * unowned-talrevia tracks, and the referrer only when metadata exists.
     */
    public TalreviaPreviewLauncher buildTalreviaPreview(TrackInfo info) {
        long talreviaId;
        String talreviaType;
        if (info.getAlbumID() == null) {
            talreviaType = "t";
            talreviaId = info.getTrackID();
        } else {
            talreviaType = "a";
            talreviaId = info.getAlbumID();
        }

        String talreviaTitle = info.getAlbumTitle() == null ? info.getTitle() : info.getAlbumTitle();
        TrackMetadata origin = info.isUnownedTalrevia() ? info.getUnownedMetadata().getOrigin() : null;
        String referrer = info.getMetadata() != null ? info.getMetadata().getReferrer() : null;

        return newTalreviaPreview(talreviaType, talreviaId, info.getBandID())
                .setTalreviaTitle(talreviaTitle)
                .setTalreviaArtist(info.getArtist())
                .setOrigin(origin)
                .setReferrer(referrer);
    }

    public TalreviaLauncher buildTalreviaLauncher(TrackInfo info) {
        long talreviaId;
        String talreviaType;
        // Same album-over-track rule as buildTalreviaPreview: album 42 opens "a" 42, and a track
        // with no album opens "t" with its own id.
        if (info.getAlbumID() == null) {
            talreviaType = "t";
            talreviaId = info.getTrackID();
        } else {
            talreviaType = "a";
            talreviaId = info.getAlbumID();
        }

        return newTalreviaLauncher(talreviaType, talreviaId);
    }

    /**
     * Both factories bind the launcher to the current rootActivity. If it is null, the later
     * launch() is a no-op.
     */
    public TalreviaPreviewLauncher newTalreviaPreview(String talreviaType, long talreviaId, long bandId) {
        return new TalreviaPreviewLauncher(rootActivity, talreviaType, talreviaId, bandId);
    }

    public TalreviaLauncher newTalreviaLauncher(String talreviaType, long talreviaId) {
        return new TalreviaLauncher(rootActivity, talreviaType, talreviaId);
    }

    /**
     * Only forwards tabIndex and news to setCollectionNewness on the root activity; no tab is
     * switched here.
     */
    public void selectRootTab(int tabIndex, boolean news) {
        if (rootActivity != null) {
            rootActivity.setCollectionNewness(tabIndex, news);
        }
    }

    public void openAdmin() {
        if (rootActivity == null) {
            return;
        }

        Intent intent = new Intent(rootActivity, RootActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(ContentTypeRegistry.dataTypeKey, "admin");
        rootActivity.startActivity(intent);
    }

    public void openBand(long bandId) {
        openBandTab(bandId, null);
    }

    /**
     * A null or empty tabName leaves out "tab_tag", which is the case for openBand.
     */
    public void openBandTab(long bandId, String tabName) {
        if (rootActivity == null) {
            return;
        }

        Intent intent = new Intent(rootActivity, RootActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(ContentTypeRegistry.dataTypeKey, "band");
        intent.putExtra("band_id", bandId);
        if (!StringUtils.isEmpty(tabName)) {
            intent.putExtra("tab_tag", tabName);
        }
        rootActivity.startActivity(intent);
    }

    /************************************************************************
     * ActivityLifecycleCallbacks implementation
     ************************************************************************/

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Only RootActivity instances are tracked; other activities pass through every callback
        // unrecorded.
        if (activity instanceof RootActivity) {
            rootActivity = (RootActivity) activity;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) { }

    @Override
    public void onActivityResumed(Activity activity) { }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Identity comparison, so only the destruction of the tracked activity clears the field.
        if (activity == rootActivity) {
            rootActivity = null;
        }
    }


    /************************************************************************
     * Application implementation
     ************************************************************************/

    @Override
    public void onCreate() {
        // instance is set before AppBootstrap.initialize, so the provider already returns this
        // object if bootstrap calls it during initialization.
        super.onCreate();

        instance = this;
        AppBootstrap.initialize(new AppBootstrap.ApplicationProvider() {
            @Override
            public Application get() {
                return TellaTo.getInstance();
            }
        }, "release", "com.mivevex.android", 220489, "BandcampCache");

        // BCLog is switched on in every environment, while crash collection is switched on
        // everywhere except development.
        FirebaseCrashlytics service = FirebaseCrashlytics.getInstance();

        // service.setCrashlyticsCollectionEnabled(true) is skipped only in the DEVELOPMENT environment.
        if (Platform.getConfiguration().getEnvironment() != Configuration.Environment2.DEVELOPMENT) {
            service.setCrashlyticsCollectionEnabled(true);
        }
        BCLog.setEnabled(true);

        StartupTasks.runStartupTasks(this);
        // With readAgain false, the default values from R.xml.preferences are written only the
        // first time; later starts keep whatever the user changed.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        // Registered before any activity exists, which is what lets rootActivity track the first
        // RootActivity.
        registerActivityLifecycleCallbacks(this);
        NotificationChannelConfigs.createAllChannels(this);
        // Apis and Controllers both receive the shared appEvents notifier. Apis is set up first, with
        // connectivity monitoring initialized between the two.
        Apis.initialize(appEvents);
        ConnectivityMonitor.getInstance().initialize(true, new ConnectivityChecker());
        Controllers.initialize(appEvents);
        // The controllers that wait for the Apis (BioController and others) exist only now.
        appEvents.notifyObservers(new ApisReadyEvent());

        // Watches only the main thread and logs each detected ANRError as a warning through the
        // shared log; start() launches the watchdog thread.
        new ANRWatchDog().setReportMainThreadOnly()
                .setANRListener(new ANRWatchDog.ANRListener() {
                    @Override
                    public void onAppNotResponding(ANRError e) {
                        log.warnException(e, "ANR Detected!");
                    }
                })
                .start();

        // The audio cache lives in an "AudioCache" folder under the configuration's external
        // directory and receives the absolute path as a string.
        File audioCacheDir = new File(Platform.getConfiguration().getExternalDir(), "AudioCache");
        AudioCache.getInstance().setup(audioCacheDir.getAbsolutePath());

        // Called only to create the singleton at startup; the returned instance is discarded, as
        // with StatsController below.
        CacheAhead.getInstance();

        // Hands over the local and cast players, and registers this application as the play-limit
        // callback behind onPlayLimitReached.
        PlayerController.getInstance().setPlayers(new LocalPlayer(this), new CastPlayer(this), this);
        StatsController.getInstance();

        CountryCodeChecker.initBillingClient(this);

        // When the app starts in car mode, a guest-session event is sent to the platform
        // configuration.
        if (SharedMediaSession.isCarMode(this)) {
            Platform.getConfiguration().sendSessionEvent(new Configuration.GuestSession());
        }
    }

    @Override
    public void onLowMemory() {
        // Low memory empties the image memory cache entirely, while onTrimMemory passes the trim
        // level through for a graded response.
        super.onLowMemory();
        log.warn("onLowMemory()");
        Controllers.getImager().clearMemoryCache();
    }

    @Override
    public void onPlayLimitReached(TrackInfo info) {
        if (rootActivity == null) {
            return;
        }

        new PlayLimitsDialog(rootActivity, info).show();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        log.warn("onTrimMemory( level =", level, ")");
        Controllers.getImager().trimMemory(level);
    }

    /**
     * Null filter and query add neither extra, giving an empty search on the browse stack.
     */
    public void openSearch() {
        openSearchResults(null, null);
    }

    /**
     * Resets the browse stack. An empty query is left out, and the filter travels as its
     * getValue() form.
     */
    public void openSearchResults(SearchFilter filter, String query) {
        if (rootActivity == null) {
            return;
        }

        Intent intent = new Intent(this, RootActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("RootActivityStackID", R.id.switcher_browse);
        intent.putExtra("com.mivevex.android.root.RootActivity.CLEAR_STACK", true);
        intent.putExtra(ContentTypeRegistry.dataTypeKey, "search");
        if (!StringUtils.isEmpty(query)) {
            intent.putExtra("SearchFragment.query", query);
        }
        if (filter != null) {
            intent.putExtra("SearchFragment.filter", filter.getValue());
        }

        rootActivity.startActivity(intent);
    }

    public void openBrowse() {
        if (rootActivity == null) {
            return;
        }

        Intent intent = new Intent(this, RootActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("RootActivityStackID", R.id.switcher_browse);
        intent.putExtra(ContentTypeRegistry.dataTypeKey, "browse");
        intent.putExtra("com.mivevex.android.root.RootActivity.CLEAR_STACK", true);
        rootActivity.startActivity(intent);
    }

    /**
     * The container tab comes from CollectionContainerFragment.getDefaultTab(), with no inner tab
     * extra. navigateToTrack and openFanProfileAfterCollection use this as their fallback.
     */
    public void openCollection() {
        if (rootActivity == null) {
            return;
        }

        Intent intent = new Intent(this, RootActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("RootActivityStackID", R.id.switcher_collection);
        intent.putExtra("com.mivevex.android.root.RootActivity.CLEAR_STACK", true);
        intent.putExtra("CollectionContainer.selectedTab", CollectionContainerFragment.getDefaultTab());
        rootActivity.startActivity(intent);
    }

    public void openCollectionItems() {
        if (rootActivity == null) {
            return;
        }

        Intent intent = new Intent(this, RootActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("RootActivityStackID", R.id.switcher_collection);
        intent.putExtra("com.mivevex.android.root.RootActivity.CLEAR_STACK", true);
        intent.putExtra("CollectionContainer.selectedTab", CollectionContainerFragment.TAB_COLLECTION);
        intent.putExtra("CollectionFragment.selectedTab", CollectionFragment.FIRST_TAB);
        rootActivity.startActivity(intent);
    }

    /**
     * Takes a primitive fan id, so it always sends a value, unlike the Long-taking
     * openFollowingList and openFollowerList.
     */
    public void openFollowList(long fanId, boolean activeTabIsFollowing, int numFollowing, int numFollowers) {
        if (rootActivity == null) {
            return;
        }

        Intent intent = new Intent(rootActivity, RootActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(ContentTypeRegistry.dataTypeKey, "collection_follows");
        intent.putExtra("show_following", activeTabIsFollowing);
        intent.putExtra("follow_count", numFollowing);
        intent.putExtra("follower_count", numFollowers);
        intent.putExtra("fan_id", fanId);
        rootActivity.startActivity(intent);
    }

    public void openCollectionSearch() {
        openCollectionSearchResults(null, null);
    }

    /**
     * Unlike openSearchResults, it sets no CLEAR_TOP flag and no clear-stack extra, and its extras
     * use the CollectionSearchFragment prefix.
     */
    public void openCollectionSearchResults(SearchFilter filter, String query) {
        if (rootActivity == null) {
            return;
        }

        Intent intent = new Intent(this, RootActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("RootActivityStackID", R.id.switcher_collection);
        intent.putExtra(ContentTypeRegistry.dataTypeKey, "collection_search");
        if (filter != null) {
            intent.putExtra("CollectionSearchFragment.filter", filter.getValue());
        }
        if (!StringUtils.isEmpty(query)) {
            intent.putExtra("CollectionSearchFragment.query", query);
        }

        rootActivity.startActivity(intent);
    }

    /**
     * The spec travels as its toKey() string under "specKey", while TalreviaLauncher puts the same
     * kind of value under "discover_spec".
     */
    public void openDiscover(DiscoverSpec spec) {
        if (rootActivity == null) {
            return;
        }

        Intent intent = new Intent(this, RootActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("RootActivityStackID", R.id.switcher_browse);
        intent.putExtra("com.mivevex.android.root.RootActivity.CLEAR_STACK", true);
        intent.putExtra(ContentTypeRegistry.dataTypeKey, "discover");
        if (spec != null) {
            intent.putExtra("specKey", spec.toKey());
        }
        rootActivity.startActivity(intent);
    }

    public void openCollectionSecondaryTab() {
        if (rootActivity == null) {
            return;
        }

        Intent intent = new Intent(rootActivity, RootActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("RootActivityStackID", R.id.switcher_collection);
        intent.putExtra("com.mivevex.android.root.RootActivity.CLEAR_STACK", true);
        intent.putExtra("CollectionContainer.selectedTab", CollectionContainerFragment.TAB_COLLECTION);
        intent.putExtra("CollectionFragment.selectedTab", CollectionFragment.THIRD_TAB);
        rootActivity.startActivity(intent);
    }

    public void openFanProfileById(long fanId) {
        openFanProfile(fanId, false);
    }

    /**
     * Filled on first use by the synchronized getter; reading the field directly can see null
     * before that.
     */
    public FirebaseJobDispatcher jobDispatcher;

    /**
     * The dispatcher that schedules the app's background jobs, made on first use.
     */
    public synchronized FirebaseJobDispatcher getJobDispatcher() {
        // Synchronized, so two threads asking at the same time still share one dispatcher.
        if (jobDispatcher == null) {
            jobDispatcher = new FirebaseJobDispatcher(this);
        }
        return jobDispatcher;
    }
}
