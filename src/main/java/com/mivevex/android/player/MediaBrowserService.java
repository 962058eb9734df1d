/*
 * Serves a browsable media tree to media-browser clients: a root with four tabs, sort options
 * under the collection and playlist tabs, then collection, playlist, download or radio items, and
 * finally the tracks of an album or playlist. onGetRoot checks the caller and picks the normal or
 * suggested root, and onLoadChildren matches the parent id to build each level from
 * ModelController data, tagging items with tap-event extras and media ids that MediaIds builds and
 * parses. onCreate has to run before any client connects, because it creates the shared media
 * session, sets the session token, creates callerValidator, registers the two receivers and starts
 * the radio fetch. Radio items are held in a shared list that showRadioEpisodes refills from
 * either the fetch callback or observer updates. onDestroy undoes the receiver and observer
 * registrations.
 */
package com.mivevex.android.player;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.imager.model.Image;
import com.mivevex.tellato.collection.data.CollectionEntry;
import com.mivevex.tellato.collection.data.CollectionTrack;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.tellato.playlist.data.Playlist;
import com.mivevex.tellato.playlist.data.PlaylistEntry;
import com.mivevex.tellato.radio.data.RadioEpisode;
import com.mivevex.tellato.radio.data.RadioEpisodeList;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.playlist2.PlaylistArtCache;
import androidx.core.content.ContextCompat;
import format.TextFormatter;
import app.collection.model.ItemIds;
import androidx.media.MediaBrowserServiceCompat;
import app.radio2.RadioController;
import collection.order.CollectionSort;
import collection.order.DownloadCollectionSort;
import collection.order.UpdatedCollectionSort;
import app.stats.StatsController;
import app.collection.state.CollectionSyncController;
import util.StringUtils;
import androidx.core.util.Pair;
import app.player.CallerValidator;

public class MediaBrowserService extends MediaBrowserServiceCompat implements Observer, RadioController.EpisodeListCallback {

    // We can receive one of these constants as a String in the extras of
    // an intent of type com.google.android.gms.car.media.STATUS
    private static final String ANDROID_AUTO_STATUS_CONNECTED = "media_connected";

    /**
     * Shared player log, read through getLog so the static isServiceRunning can use it without a
     * service instance.
     */
    public static final BCLog LOG = BCLog.PLAYER_LOG;

    /**
     * Created in onCreate; onGetRoot dereferences it, so it must be set before the first client
     * asks for a root.
     */
    public CallerValidator callerValidator;

    /**
     * True from the episode fetch started in onCreate until onEpisodeList answers; while it is
     * true, update does not refresh the Radio tab from the cache.
     */
    public boolean radioRequested;

    /**
     * Children of the Radio tab, sent as they stand when that tab is loaded, and emptied and
     * refilled by showRadioEpisodes; until the first episode list arrives it is empty.
     */
    public final List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
    /**
     * Only logs car connection changes: any status other than the connected constant, including a
     * missing extra (null), is logged as a disconnect.
     */
    public final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("media_connection_status");
            if (ANDROID_AUTO_STATUS_CONNECTED.equals(status)) {
                getLog().debug("Connected to Android Auto");
            } else {
                getLog().debug("Disconnected from Android Auto");
            }
        }
    };

    /**
     * Any broadcast it receives makes clients reload the root's children, the four tabs; only the
     * root id is notified, not the deeper tab ids.
     */
    public final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyChildrenChanged("com.mivevex.android.MediaBrowserRoot");
        }
    };

    /**
     * Checks if the Service is currently running.
     *
     * @return true if it's running, false if not.
     */
    public static boolean isServiceRunning() {
        // Scans the services the system reports as running and stops at the first whose class name
        // equals this class; the app instance supplies the context.
        boolean running = false;
        ActivityManager manager =
                (ActivityManager) TellaTo.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(MediaBrowserService.class.getName())) {
                running = true;
                break;
            }
        }
        getLog().debug("isRunning: " + running);

        return running;
    }

    public static BCLog getLog() {
        return LOG;
    }

    // Top-Level Options

    public final List<MediaBrowserCompat.MediaItem> getCollectionOptions() {
        // Four browsable entries passed icon id 0, whose media ids are exact ids that
        // onLoadChildren maps to a collection sort, so these strings must stay in step with those
        // branches.
        List<MediaBrowserCompat.MediaItem> options = new ArrayList<>();

        // A-Z
        options.add(createTabItem(
                getString(R.string.android_auto_option_az),
                0,
                "com.mivevex.android.TabCollectionAZ"));

        // Latest
        options.add(createTabItem(
                getString(R.string.android_auto_option_latest),
                0,
                "com.mivevex.android.TabCollectionRecentlyAdded"));

        // Most Played
        options.add(createTabItem(
                getString(R.string.android_auto_option_most_played),
                0,
                "com.mivevex.android.TabCollectionMostPlayed"
        ));

        // Recently Played
        options.add(createTabItem(
                getString(R.string.android_auto_option_recently_played),
                0,
                "com.mivevex.android.TabCollectionRecentlyPlayed"
        ));

        return options;
    }

    /**
     * Same four labels as the collection options, but the ids lead to playlist sorts; "Latest"
     * maps to the modification-date sort in onLoadChildren.
     */
    public final List<MediaBrowserCompat.MediaItem> getPlaylistOptions() {
        List<MediaBrowserCompat.MediaItem> options = new ArrayList<>();

        // A-Z
        options.add(createTabItem(
                getString(R.string.android_auto_option_az),
                0,
                "com.mivevex.android.TabPlaylistsAZ"));

        // Latest
        options.add(createTabItem(
                getString(R.string.android_auto_option_latest),
                0,
                "com.mivevex.android.TabPlaylistsLatest"));

        // Most Played
        options.add(createTabItem(
                getString(R.string.android_auto_option_most_played),
                0,
                "com.mivevex.android.TabPlaylistsMostPlayed"
        ));

        // Recently Played
        options.add(createTabItem(
                getString(R.string.android_auto_option_recently_played),
                0,
                "com.mivevex.android.TabPlaylistsRecentlyPlayed"
        ));

        return options;
    }


    // Top-Level Tabs

    public final MediaBrowserCompat.MediaItem getCollectionTab() {
        // Each tab's media id is matched exactly in onLoadChildren, and the root branch lists the
        // tabs in the order collection, playlists, downloads, radio.
        return createTabItem(
                getString(R.string.android_auto_tab_collection),
                R.drawable.ic_and_collection_white_80_dp,
                "com.mivevex.android.TabCollection");
    }

    public final MediaBrowserCompat.MediaItem getPlaylistsTab() {
        return createTabItem(
                getString(R.string.android_auto_tab_playlists),
                R.drawable.cassette,
                "com.mivevex.android.TabPlaylists");
    }

    public final MediaBrowserCompat.MediaItem getDownloadsTab() {
        return createTabItem(
                getString(R.string.android_auto_tab_downloads),
                R.drawable.ic_and_downloads_white_80_dp,
                "com.mivevex.android.TabDownloads");
    }

    public final MediaBrowserCompat.MediaItem getRadioTab() {
        return createTabItem(
                getString(R.string.android_auto_tab_radio),
                R.drawable.ic_and_radio_white_80_dp,
                "com.mivevex.android.TabRadio");
    }


    public final List<MediaBrowserCompat.MediaItem> getCollectionItems(CollectionSort sort, String tapEvent) {
        // Ids come from the model already sorted by the given sort, and each is looked up again
        // for its entry, so the item list keeps that order.
        List<String> talreviaIds = ModelController.getInstance().getCollectionIds(sort);

        List<MediaBrowserCompat.MediaItem> itemList = new ArrayList<>();

        for (String talreviaId : talreviaIds) {
            CollectionEntry entry = ModelController.getInstance().getCollectionEntry(talreviaId);
            String talreviaType = entry.getTalreviaType();

            final Bundle extras = new Bundle();
            // One tap event name per list, chosen by the calling branch, is carried in every
            // item's extras.
            extras.putString("AndroidAutoTapEvent", tapEvent);

            // The id has the shape talreviaPattern expects: type "a" and id 123 give
            // "talrevia_a123", which parseTalreviaId reads back as ("a", 123) when the album is
            // browsed.
            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                    .setTitle(entry.getTitle())
                    .setSubtitle(entry.getArtist())
                    .setMediaId("talrevia_" + talreviaType + entry.getTalreviaID())
                    .setExtras(extras);

            Long artId = entry.getArtID();
            // Entries without an art id get no icon; otherwise the artwork URL for that id becomes
            // the icon URI.
            if (artId != null) {
                builder.setIconUri(Uri.parse(Artwork.getUrlForMediaDescription(artId)));
            }

            MediaDescriptionCompat description = builder.build();

            // Only albums ("a") are browsable. Browsing one reaches the talrevia branch of
            // onLoadChildren and lists its tracks. Standalone tracks are playable only.
            int flags = talreviaType.equals("a")
                    ? MediaBrowserCompat.MediaItem.FLAG_BROWSABLE | MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
                    : MediaBrowserCompat.MediaItem.FLAG_PLAYABLE;

            itemList.add(new MediaBrowserCompat.MediaItem(description, flags));
        }

        return itemList;
    }

    public final List<MediaBrowserCompat.MediaItem> getDownloadItems(DownloadCollectionSort sort, String tapEvent) {
        // Download ids mix playlist query ids with collection ids; query ids are given the
        // playlist description, whose media id is "talrevia_q" plus the id, and the local type
        // "q".
        List<String> talreviaIds = ModelController.getInstance().getCachedCollectionIds(sort);

        List<MediaBrowserCompat.MediaItem> itemList = new ArrayList<>();

        for (String talreviaId : talreviaIds) {
            MediaDescriptionCompat description;
            String talreviaType;

            if (ItemIds.isQueryId(talreviaId)) {
                description = createPlaylistDescription(talreviaId, tapEvent);
                talreviaType = "q";
            } else {
                CollectionEntry entry = ModelController.getInstance().getCollectionEntry(talreviaId);
                talreviaType = entry.getTalreviaType();

                final Bundle extras = new Bundle();
                extras.putString("AndroidAutoTapEvent", tapEvent);

                MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                        .setTitle(entry.getTitle())
                        .setSubtitle(entry.getArtist())
                        .setMediaId("talrevia_" + talreviaType + entry.getTalreviaID())
                        .setExtras(extras);

                Long artId = entry.getArtID();
                if (artId != null) {
                    builder.setIconUri(Uri.parse(Artwork.getUrlForMediaDescription(artId)));
                }

                description = builder.build();
            }

            // Albums and playlists are browsable as well as playable, opening their track lists in
            // onLoadChildren; type "t", for example, gets FLAG_PLAYABLE alone.
            int flags = talreviaType.equals("a") || talreviaType.equals("q")
                    ? MediaBrowserCompat.MediaItem.FLAG_BROWSABLE | MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
                    : MediaBrowserCompat.MediaItem.FLAG_PLAYABLE;

            itemList.add(new MediaBrowserCompat.MediaItem(description, flags));
        }

        return itemList;
    }

    public final List<MediaBrowserCompat.MediaItem> getPlaylistItems(UpdatedCollectionSort sort, String tapEvent) {
        // Keys come sorted by the given order, so the resulting items keep it.
        List<String> talreviaIds = ModelController.getInstance().getPlaylistKeys(sort);

        List<MediaBrowserCompat.MediaItem> itemList = new ArrayList<>();

        for (String talreviaId : talreviaIds) {
            // Keys come from the playlist list, and the description is looked up again by the
            // playlist's talrevia key.
            Playlist playlist = ModelController.getInstance().getPlaylistByKey(talreviaId, true);
            MediaDescriptionCompat description = createPlaylistDescription(playlist.getTalreviaKey(), tapEvent);
            // Unlike the download list, playlists here are playable only, so clients are not
            // offered their track list from these tabs.
            itemList.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }

        return itemList;
    }


    // Creating Items

    public final MediaDescriptionCompat createPlaylistDescription(String talreviaKey,
                                                                  String tapEvent) {
        // The entry supplies title, track count, duration and the numeric id used in the
        // "talrevia_q" media id.
        final PlaylistEntry entry = ModelController.getInstance().getPlaylistEntry(talreviaKey);

        final Bundle extras = new Bundle();
        extras.putString("AndroidAutoTapEvent", tapEvent);

        String subtitle;
        // The subtitle includes the duration only once the collection sync controller has a sync
        // date; before that it shows just the track count.
        if (CollectionSyncController.getInstance().hasSyncDate()) {
            subtitle = TextFormatter.getInstance().formatTrackCountAndDuration(
                    getBaseContext(),
                    entry.getTrackCount(),
                    entry.getDuration(),
                    true
            );
        } else {
            subtitle = TextFormatter.getInstance().formatTrackCount(getBaseContext(), entry.getTrackCount());
        }

        // The icon is a bitmap from the playlist art cache rather than a URI; the root load
        // preloads that cache for every playlist key.
        return new MediaDescriptionCompat.Builder()
                .setTitle(entry.getTitle())
                .setSubtitle(subtitle)
                .setMediaId("talrevia_q" + entry.getTalreviaID())
                .setIconBitmap(PlaylistArtCache.getInstance().get(getBaseContext(), entry))
                .setExtras(extras)
                .build();
    }

    public final MediaBrowserCompat.MediaItem createTabItem(String label, int iconId, String mediaId) {
        // Tabs and sort options are browsable only, never playable, and carry their icon as a
        // bitmap decoded from the given drawable resource.
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setTitle(label)
                .setMediaId(mediaId)
                .setIconBitmap(BitmapFactory.decodeResource(getResources(), iconId))
                .build();
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    public final MediaBrowserCompat.MediaItem createRadioItem(RadioEpisode episode) {
        // Radio items always use track id 0, so an episode whose show id is 42 gets "radio_42_0",
        // which parseRadioId reads back as (42, 0).
        String itemId = MediaIds.createRadioId(episode, 0);
        Uri imageUri = Uri.parse(Image.getURLForRadioImage(episode.getImageIdWithFallback()));

        final Bundle extras = new Bundle();
        // Every radio item carries the same fixed tap event, unlike collection items, whose event
        // depends on the tab.
        extras.putString("AndroidAutoTapEvent", "tap_bcweekly_play_android_auto");

        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setTitle(episode.getTitle())
                .setSubtitle(episode.getSubtitle())
                .setIconUri(imageUri)
                .setMediaId(itemId)
                .setExtras(extras)
                .build();
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    public static final class MediaIds {
        /**
         * Media ids for collection items have the form "talrevia_<type><id>" with an optional
         * "_<trackId>". The type is "a", "t" or "q". For example, "talrevia_a123_456" gives groups
         * "a", "123" and "456", and "talrevia_t789" leaves group 3 empty. Ids built in this class
         * must keep this shape, or onLoadChildren and the parse methods will not recognise them.
         */
        public static final Pattern talreviaPattern = Pattern.compile("talrevia_([atq])(\\d+)(?:_(\\d+))?");
        /**
         * Matches the ids createRadioId builds: two decimal groups, show id then track id.
         */
        public static final Pattern radioPattern = Pattern.compile("radio_(\\d+)_(\\d+)");

        /**
         * Creates a media id for a talrevia.
         *
         * @param trackInfo The track contained within the talrevia.
         * @return talrevia_at#_t# if the talrevia is an album. talrevia_tt# when it's just a standalone track.
         */
        public static String createTalreviaId(TrackInfo trackInfo) {
            // With an album, "talrevia_a" + albumId + "_" + trackId; album 123 and track 456 give
            // "talrevia_a123_456". Without one, "talrevia_t" + trackId, so track 789 gives
            // "talrevia_t789".
            if (trackInfo.getAlbumID() != null)
                return "talrevia_a" + trackInfo.getAlbumID() + "_" + trackInfo.getTrackID();
            else
                return "talrevia_t" + trackInfo.getTrackID();

        }

        public static String createRadioId(RadioEpisode episode, long trackId) {
            return "radio_" + episode.getShowId() + "_" + trackId;
        }

        public static Pair<Long, Long> parseRadioId(String mediaId) {
            // matches() needs the whole id to fit, so a talrevia id or any other string returns
            // null; Long.valueOf throws NumberFormatException if a digit group is out of long
            // range.
            Matcher matcher = radioPattern.matcher(mediaId);
            if (matcher.matches()) {
                return new Pair<>(Long.valueOf(matcher.group(1)), Long.valueOf(matcher.group(2)));
            }
            return null;
        }

        /**
         * Parses the trackId from the mediaId.
         * talrevia_at#_t# if the talrevia is an album. talrevia_tt# when it's just a standalone track.
         *
         * @param mediaId The mediaId from a talrevia.
         * @return track id
         */
        public static Long parseTrackId(String mediaId) {
            // Returns only the optional third group: "talrevia_a123_456" gives 456, while
            // "talrevia_t789" or an id that does not match gives null.
            Matcher matcher = talreviaPattern.matcher(mediaId);
            if (matcher.matches() && !StringUtils.isEmpty(matcher.group(3)))
                return Long.valueOf(matcher.group(3));

            return null;
        }

        /**
         * Parses the talrevia data from the mediaId.
         *
         * @param mediaId The mediaId from a talrevia.
         * @return Pair containing the talrevia type and the album/track id.
         */
        public static Pair<String, Long> parseTalreviaId(String mediaId) {
            // Returns the type and the second group, ignoring any trailing item part:
            // "talrevia_q55_7" gives ("q", 55). Groups 1 and 2 are required by the pattern, so a
            // match always yields both.
            Matcher matcher = talreviaPattern.matcher(mediaId);
            if (matcher.matches()) {
                String type = matcher.group(1);
                String album = matcher.group(2);

                if (type != null && album != null) {
                    return new Pair<>(type, Long.valueOf(album));
                }
            }

            return null;
        }
    }

    // BrowserRoot

    /**
     * This is called when a client sends a request for the root hierarchy
     * when initially connecting.
     *
     * @param clientPackageName The package name of the client requesting data.
     * @param clientUid         The uid of the client requesting data.
     * @param rootHints         root hint bundle passed by the client, may be null.
     * @return The root to browse from, or null if the client is not allowed to connect.
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        getLog().debug("onGetRoot");

        // Unknown callers get null, which refuses the connection; known callers get the suggested
        // root when their hints set the suggested flag, otherwise the main root, and missing hints
        // count as a normal request.
        if (!callerValidator.isKnownCaller(this, clientPackageName, clientUid)) {
            return null;
        }

        // Suggested Media Request
        boolean suggested = rootHints != null
                && rootHints.getBoolean("android.service.media.extra.SUGGESTED", false);
        if (suggested) {
            return new BrowserRoot("com.mivevex.android.Suggested", new Bundle());
        }

        return new BrowserRoot("com.mivevex.android.MediaBrowserRoot", new Bundle());
    }

    // Providing Content

    @SuppressLint("Range")
    @Override
    public void onLoadChildren(String parentId,
                               final Result<List<MediaBrowserCompat.MediaItem>> result) {
        getLog().debug("onLoadChildren");

        // This check comes before any parent id is examined, so a logged-out user gets no children
        // at any level; the session shows an error state with the authentication-expired code and
        // the result is null.
        if (!Login.getInstance().isLoggedIn()) {
            PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                    .setState(PlaybackStateCompat.STATE_ERROR, 0, 0)
                    .setErrorMessage(PlaybackStateCompat.ERROR_CODE_AUTHENTICATION_EXPIRED,
                            getString(R.string.android_auto_logged_out_error))
                    .build();
            SharedMediaSession.getInstance().getOrCreateMediaSession(this).setPlaybackState(state);

            result.sendResult(null);
            return;
        }

        // Suggested Media Request
        if (parentId.equals("com.mivevex.android.Suggested")) {
            // The suggested root lists the collection by play count, the same order as Most Played
            // but with its own tap event.
            List<MediaBrowserCompat.MediaItem> itemList = getCollectionItems(
                    CollectionSort.PLAY_COUNT, "tap_suggested_play_android_auto");
            result.sendResult(itemList);
            return;
        }

        // Parsed before the fixed-id checks because it is only used by the last branch. For every
        // tab or root id it is null, so those ids never reach the talrevia branch.
        Pair<String, Long> data = MediaIds.parseTalreviaId(parentId);

        if (parentId.equals("com.mivevex.android.MediaBrowserRoot")) {
            // The result is detached and then sent within this same call, after the art preload
            // returns; the preload fills the cache that createPlaylistDescription reads for
            // playlist icons.
            result.detach();
            // Pre-cache the art for all the playlists
            PlaylistArtCache.getInstance().preload(getBaseContext(), ModelController.getInstance().getPlaylistKeys());
            List<MediaBrowserCompat.MediaItem> tabs = new ArrayList<>(4);
            tabs.add(getCollectionTab());
            tabs.add(getPlaylistsTab());
            tabs.add(getDownloadsTab());
            tabs.add(getRadioTab());
            result.sendResult(tabs);
        } else if (parentId.equals("com.mivevex.android.TabCollection")) {
            result.sendResult(getCollectionOptions());
        } else if (parentId.equals("com.mivevex.android.TabPlaylists")) {
            result.sendResult(getPlaylistOptions());
        } else if (parentId.equals("com.mivevex.android.TabCollectionAZ")) {
            List<MediaBrowserCompat.MediaItem> collection = getCollectionItems(
                    CollectionSort.ALPHABETICAL_ARTIST, "tap_az_talrevia_play_android_auto");
            result.sendResult(collection);
        } else if (parentId.equals("com.mivevex.android.TabCollectionMostPlayed")) {
            List<MediaBrowserCompat.MediaItem> collection = getCollectionItems(
                    CollectionSort.PLAY_COUNT, "tap_most_played_talrevia_play_android_auto");
            result.sendResult(collection);
        } else if (parentId.equals("com.mivevex.android.TabCollectionRecentlyAdded")) {
            List<MediaBrowserCompat.MediaItem> collection = getCollectionItems(
                    CollectionSort.ADDED_DATE, "tap_recently_added_talrevia_play_android_auto");
            result.sendResult(collection);
        } else if (parentId.equals("com.mivevex.android.TabCollectionRecentlyPlayed")) {
            result.sendResult(getCollectionItems(
                    CollectionSort.PLAY_DATE, "tap_recently_played_talrevia_play_android_auto"));
        } else if (parentId.equals("com.mivevex.android.TabPlaylistsAZ")) {
            List<MediaBrowserCompat.MediaItem> playlist = getPlaylistItems(
                    UpdatedCollectionSort.ALPHABETICAL_TITLE, "tap_az_playlist_play_android_auto");
            result.sendResult(playlist);
        } else if (parentId.equals("com.mivevex.android.TabPlaylistsMostPlayed")) {
            List<MediaBrowserCompat.MediaItem> playlist = getPlaylistItems(
                    UpdatedCollectionSort.PLAY_COUNT, "tap_most_played_playlist_play_android_auto");
            result.sendResult(playlist);
        } else if (parentId.equals("com.mivevex.android.TabPlaylistsLatest")) {
            List<MediaBrowserCompat.MediaItem> playlist = getPlaylistItems(
                    UpdatedCollectionSort.MOD_DATE, "tap_latest_playlist_play_android_auto");
            result.sendResult(playlist);
        } else if (parentId.equals("com.mivevex.android.TabPlaylistsRecentlyPlayed")) {
            List<MediaBrowserCompat.MediaItem> playlist = getPlaylistItems(
                    UpdatedCollectionSort.PLAY_DATE, "tap_recently_played_playlist_play_android_auto");
            result.sendResult(playlist);
        } else if (parentId.equals("com.mivevex.android.TabDownloads")) {
            DownloadCollectionSort sort = DownloadCollectionSort.defaultSort();
            List<MediaBrowserCompat.MediaItem> downloads = getDownloadItems(sort, "tap_downloads_talrevia_play_android_auto");
            result.sendResult(downloads);
        } else if (parentId.equals("com.mivevex.android.TabRadio")) {
            // If the fetch started in onCreate has not answered yet this sends an empty list;
            // showRadioEpisodes later notifies this id so clients load it again.
            result.sendResult(items);
        } else if (data != null && data.second != null) {
            // Only ids matching talreviaPattern reach here, e.g. "talrevia_a123" or
            // "talrevia_q55"; fixed tab and root ids parse to null.
            List<MediaBrowserCompat.MediaItem> collection = new ArrayList<>();

            if (data.first.equals("q")) {
                // A playlist that cannot be found yields an empty list rather than an error.
                Playlist playlist = ModelController.getInstance().getPlaylist(data.second, true);
                if (playlist == null) {
                    result.sendResult(collection);
                    return;
                }
                // Child ids keep the parent's type and id and append the playlist item id, so
                // "talrevia_q55" lists "talrevia_q55_7" and similar: parseTrackId reads it, and a
                // playlist starts at the item with that id.
                for (CollectionTrack t : playlist.getTracks()) {
                    MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                            .setTitle(t.getTitle())
                            .setMediaId("talrevia_" + data.first + data.second + "_" + t.getPlaylistItemID());

                    MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(builder.build(),
                            MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);

                    collection.add(item);
                }
                result.sendResult(collection);
                return;
            }

            // The entry key is the type letter plus the id, so the parent "talrevia_a123" looks up
            // "a123". Only "a" items are marked browsable elsewhere, but any type that reaches
            // here is looked up the same way.
            for (CollectionTrack t : ModelController.getInstance().getCollectionItem(data.first + data.second).getTracks()) {
                MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                        .setTitle(t.getTitle())
                        .setMediaId("talrevia_" + data.first + data.second + "_" + t.getID());

                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(builder.build(),
                        MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);

                collection.add(item);
            }

            result.sendResult(collection);
        }
    }

    @Override
    public void onCreate() {
        // The shared session must exist before its token is set, and setSessionToken is what links
        // browser clients to that session.
        super.onCreate();
        getLog().debug("MediaBrowserService onCreate");

        // Registered as exported, so broadcasts sent by other apps can reach it.
        ContextCompat.registerReceiver(this, connectionReceiver,
                new IntentFilter("com.google.android.gms.car.media.STATUS"), ContextCompat.RECEIVER_EXPORTED);

        ContextCompat.registerReceiver(this, refreshReceiver, new IntentFilter("AutoRefresh"), 4);

        MediaSessionCompat mediaSession = SharedMediaSession.getInstance().getOrCreateMediaSession(this);

        setSessionToken(mediaSession.getSessionToken());

        callerValidator = new CallerValidator(this);

        // In car mode current playback is paused. If no session is active yet, a placeholder state
        // is published (STATE_NONE at position 1 with speed 1, allowing play and play-from-search)
        // before the session is activated, and a connection event is recorded.
        if (SharedMediaSession.isCarMode(getBaseContext())) {
            PlayerController.getInstance().pause();

            if (!SharedMediaSession.getInstance().isSessionActive()) {
                PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
                stateBuilder.setBufferedPosition(1L);
                stateBuilder.setState(PlaybackStateCompat.STATE_NONE, 1L, 1);
                stateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH);
                mediaSession.setPlaybackState(stateBuilder.build());
                mediaSession.setActive(true);
            }

            StatsController.getInstance().recordEvent("android_auto_connected");
        }

        // The flag is set before the fetch starts, so playing events delivered while the fetch is
        // running do not refresh from the cache; the observer is added after the fetch is started,
        // and polling is refreshed last.
        radioRequested = true;
        RadioController radioController = RadioController.getInstance();
        radioController.fetchLatestEpisodeList(this);

        radioController.getObservable().addObserver(this);

        radioController.refreshPolling();
    }

    @Override
    public void onDestroy() {
        // Undoes the registrations from onCreate; unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        unregisterReceiver(connectionReceiver);
        unregisterReceiver(refreshReceiver);

        RadioController.getInstance().getObservable().deleteObserver(this);

        super.onDestroy();
    }

    // Updates the items that populate the Radio tab in Android Auto.
    public final void showRadioEpisodes(RadioEpisodeList episodeList) {
        // Clearing first means each new list replaces the old one rather than adding to it, so
        // episodes are not repeated; the Radio tab id is then notified so clients call
        // onLoadChildren for it again.
        items.clear();
        for (RadioEpisode episode : episodeList.getEpisodes()) {
            MediaBrowserCompat.MediaItem item = createRadioItem(episode);
            items.add(item);
        }
        notifyChildrenChanged("com.mivevex.android.TabRadio");
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only playing events that arrive after the initial fetch has answered refresh the Radio
        // tab, and only from the cached list; a null cache leaves the tab unchanged.
        if (arg instanceof RadioController.RadioPlayingEvent && !radioRequested) {
            RadioEpisodeList cachedList = RadioController.getInstance().getCachedEpisodes();
            if (cachedList != null) {
                showRadioEpisodes(cachedList);
            }
        }
    }

    @Override
    public void onEpisodeList(RadioEpisodeList l, Throwable t) {
        // The flag is cleared on success and on failure, so later playing events can still fill
        // the tab from the cache after a failed fetch; an error or a null list leaves the items as
        // they were.
        radioRequested = false;
        if (t != null || l == null) {
            getLog().error("Android Auto - there was an error requesting radio episodes");
        } else {
            showRadioEpisodes(l);
        }
    }
}
