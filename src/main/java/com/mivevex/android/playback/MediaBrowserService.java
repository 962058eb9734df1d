/*
 * Publishes the user's collection, downloads and radio episodes as a browsable media tree for
 * media browser clients. onGetRoot checks the caller and returns either the normal or the
 * suggested root id. onLoadChildren maps each parent id to a list: the root gives three tabs, the
 * collection tab gives three sorted sub-tabs, the sort and download tabs query ModelController,
 * the radio tab returns the cached episodeItems, and any other id is parsed as an album or track
 * id to list its tracks. episodeItems is filled by an observer that is registered in onCreate and
 * removed in onDestroy. Media ids are built and parsed by the static helpers at the end, so the
 * string formats on both sides must stay in step.
 */
package com.mivevex.android.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.core.util.Pair;
import androidx.media.MediaBrowserServiceCompat;

import com.mivevex.android.R;
import com.mivevex.android.bcweekly.model.BCWeeklyShow;
import com.mivevex.android.imager.Imager;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.playback.model.TrackMetadata;
import com.mivevex.android.shared.player.PlaybackController;
import com.mivevex.android.shared.player.Player;
import com.mivevex.android.talrevia.model.OwnedTalreviaTrack;
import com.mivevex.tellato.bcweekly.data.BCWeeklyEpisode;
import com.mivevex.tellato.bcweekly.data.BCWeeklyEpisodeList;
import com.mivevex.tellato.collection.data.CollectionEntry;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.Logger;
import episodes.EpisodeController;
import analytics.Analytics;
import services.AppServices;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaBrowserService extends MediaBrowserServiceCompat {

    private static final BCLog LOG = BCLog.playback;
    public static Logger logger = new Logger( "MediaBrowserService" );

    /**
     * Tab ids are handed to clients as media ids and come back as parentId in onLoadChildren,
     * where they are compared with equals before any pattern parsing is tried.
     */
    private static final String TAB_COLLECTION = "com.mivevex.android.TabCollection";
    private static final String TAB_COLLECTION_AZ = "com.mivevex.android.TabCollectionAZ";
    private static final String TAB_COLLECTION_MOST_PLAYED = "com.mivevex.android.TabCollectionMostPlayed";
    private static final String TAB_COLLECTION_RECENTLY_ADDED = "com.mivevex.android.TabCollectionRecentlyAdded";
    private static final String TAB_DOWNLOADS = "com.mivevex.android.TabDownloads";
    private static final String TAB_RADIO = "com.mivevex.android.TabRadio";
    /**
     * onGetRoot returns one of these two ids as the root, and onLoadChildren branches on whichever
     * the client sends back.
     */
    private static final String MEDIA_BROWSER_ROOT = "com.mivevex.android.MediaBrowserRoot";
    private static final String MEDIA_BROWSER_SUGGESTED = "com.mivevex.android.Suggested";
    /**
     * Id formats: "talrevia_a123_456" is type 'a', id 123 and track 456, and the track part is
     * optional. "bcweekly_7_0" is show 7, episode 0.
     */
    private static final Pattern collectionBandPattern = Pattern.compile( "collection_band_(\\d+)" );
    /**
     * matches() needs the whole string to fit, so "talrevia_a12x" is rejected; group 1 is the type
     * letter, group 2 the id and group 3 the optional track, which is null when absent.
     */
    private static final Pattern talreviaPattern = Pattern.compile( "talrevia_(a|t)(\\d+)(?:_(\\d+))?" );
    /**
     * Group 1 is the show id and group 2 the episode number; used by parseBcWeeklyId.
     */
    private static final Pattern bcWeeklyPattern = Pattern.compile( "bcweekly_(\\d+)_(\\d+)" );

    /**
     * Cached radio list, rebuilt by episodeListObserver and returned as-is for TAB_RADIO; it stays
     * empty until the observer first runs.
     */
    private List<MediaItem> episodeItems = new ArrayList<>();
    /**
     * Created in onCreate and used by onGetRoot, so onGetRoot relies on onCreate having run first.
     */
    private CallerValidator callerValidator;

    @Override
    public void onCreate() {
        super.onCreate();
        // Both receivers are unregistered in onDestroy; the connection receiver only logs and
        // records analytics.
        this.registerReceiver( connectionReceiver, new IntentFilter( "com.google.android.gms.car.media.STATUS" ) );
        this.registerReceiver( refreshReceiver, new IntentFilter( "AutoRefresh" ) );
        PlaybackController.getInstance().addListener( event -> onPlayerEvent( event ) );
        // If the service starts while already in car mode, the controller is started with an empty
        // list at index 0, tagged with the connection event name.
        if ( TellaToPlayerService.isCarMode( getBaseContext() )) {
            PlaybackController.getInstance().play( new ArrayList<>(), 0, "android_auto_connected" );
        }
        callerValidator = new CallerValidator( this );
        // Registers the episode observer and then asks for a refresh, so the refreshed list
        // reaches episodeItems.
        subscribeToEpisodes();
    }

    private void onPlayerEvent( Player player ) {
        mediaItemId( player.getController().getTrackMetadata() );
    }

    /**
     * Builds one flat list for a sort order and filter; each item carries tapevent in its extras
     * under "AndroidAutoTapEvent". An empty id list gives an empty list.
     */
    private List<MediaItem> loadCollectionItems( ModelController.CollectionSortType sortType,
                                                 ModelController.CollectionFilter collectionFilter, String tapevent ) {
        // First, get the ids. They are small objects so we can get them all at once.
        List<String> collectionIds = ModelController.getInstance().getCollectionIds(sortType,
                collectionFilter);

        // Then go through the ids, instantiating and populating the entries one at a time.
        List<MediaItem> items = new ArrayList<>();
        for ( String id: collectionIds ) {
            CollectionEntry ce = ModelController.getInstance().getEntry( id );
            // The type letter sets both the media id prefix and whether the item can be opened.
            char type = ce.getTalreviaType();

            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
            Bundle extras = new Bundle();
            extras.putString( "AndroidAutoTapEvent", tapevent );
            // Album 789 of type 'a' gives "talrevia_a789", which parseTalreviaId matches in
            // onLoadChildren.
            builder.setTitle( ce.getTitle() ).setSubtitle( ce.getArtist() ).setMediaId( "talrevia_" + type + ce.getTalreviaID() ).setExtras( extras );
            // Art id is optional; without it the item has no icon.
            Long artId = ce.getArtID();
            if ( null != artId ) {
                builder.setIconUri( Uri.parse( Artwork.getUrlForMediaDescription( artId )));
            }
            MediaDescriptionCompat description = builder.build();
            int browsability = MediaItem.FLAG_PLAYABLE;
            // Albums ('a') are browsable as well as playable, so a client can open one and
            // onLoadChildren lists its tracks; any other type is only playable.
            if ( type == 'a' ) {
                browsability = MediaItem.FLAG_BROWSABLE | MediaItem.FLAG_PLAYABLE;
            }
            items.add( new MediaItem( description, browsability ));
        }

        return items;
    }

    /**
     * Only the exact value "media_connected" counts as connected; any other value, including a
     * missing extra, is logged as a disconnect.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String connectionStatus = intent.getStringExtra( "media_connection_status" );
            if ( "media_connected".equals( connectionStatus ) ) {
                LOG.info( "Connected to Android Auto" );
                Analytics.getInstance().logEvent( "android_auto_connected" );
            } else{
                LOG.info( "Disconnected from Android Auto" );
            }
        }
    };

    /**
     * An "AutoRefresh" broadcast tells clients to reload the root level.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ) {
            notifyChildrenChanged( MEDIA_BROWSER_ROOT );
        }
    };

    /**
     * The cache is cleared first, so any data that is not an episode list leaves the radio tab
     * empty; TAB_RADIO is notified in every case so clients reload it.
     */
    private final Observer episodeListObserver = new Observer() {
        @Override
        public void update( Observable observable, Object data ) {
            episodeItems.clear();

            if ( data instanceof BCWeeklyEpisodeList ) {
                BCWeeklyEpisodeList episodeList = (BCWeeklyEpisodeList) data;
                if ( !episodeList.getEpisodes().isEmpty() ) {
                    for ( BCWeeklyEpisode episode : episodeList.getEpisodes() ) {
                        episodeItems.add( episodeToMediaItem( episode ) );
                    }
                }
            }

            notifyChildrenChanged(TAB_RADIO);
        }
    };

    private void subscribeToEpisodes() {
        EpisodeController.getInstance().getObservable().addObserver( episodeListObserver );
        EpisodeController.getInstance().refresh();
    }

    /**
     * The media id uses episode number 0, so an episode of show 7 gets "bcweekly_7_0". The icon
     * URL is the imager base plus "/img/", the image id and "_16.jpg".
     */
    private MediaItem episodeToMediaItem( BCWeeklyEpisode episode ) {
        String mediaId = episodeMediaId( episode, 0 );
        Uri iconUri = Uri.parse(Imager.getBaseUrl() + "/img/" + episode.getImageId() + "_16.jpg");

        Bundle extras = new Bundle();
        extras.putString( "AndroidAutoTapEvent", "tap_bcweekly_play_android_auto" );
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                .setTitle( episode.getTitle() )
                .setSubtitle( episode.getSubtitle() )
                .setIconUri( iconUri )
                .setMediaId( mediaId )
                .setExtras( extras );
        MediaDescriptionCompat description = builder.build();
        // Episodes are marked both browsable and playable.
        return new MediaItem( description, MediaItem.FLAG_BROWSABLE | MediaItem.FLAG_PLAYABLE );
    }

    /***************** MediaBrowserService overrides *****************/
    @Override
    public void onDestroy() {
        // Releases the receivers and the observer that onCreate registered, before the superclass
        // tears down.
        this.unregisterReceiver( connectionReceiver );
        this.unregisterReceiver( refreshReceiver );
        EpisodeController.getInstance().getObservable().deleteObserver( episodeListObserver );
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot( String clientPackageName, int clientUid, Bundle rootHints ) {
        // Returning null refuses the connection, so the client gets no tree.
        if ( !callerValidator.validate( this, clientPackageName, clientUid ) ) {
            return null;
        }

        // rootHints may be null; a missing EXTRA_SUGGESTED flag counts as false.
        boolean isSuggested = rootHints != null && rootHints.getBoolean( BrowserRoot.EXTRA_SUGGESTED, false );
        if ( isSuggested ) {
            return new BrowserRoot( MEDIA_BROWSER_SUGGESTED, new Bundle() );
        } else {
            return new BrowserRoot( MEDIA_BROWSER_ROOT, new Bundle() );
        }
    }

    @Override
    public void onLoadChildren( final String parentId, final Result<List<MediaItem>> result ) {
        // Without a logged-in user, report an authentication error and browse nothing.
        if ( !AppServices.getLoginManager().isLoggedIn() ) {
            PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                    .setState( PlaybackStateCompat.STATE_ERROR, 0L, 0.0F )
                    .setErrorMessage( PlaybackStateCompat.ERROR_CODE_AUTHENTICATION_EXPIRED, "Please log in to use Bandcamp" )
                    .build();
            // The error state is pushed only when a player is active; the client still receives a
            // null result either way.
            Player player = PlaybackController.getInstance().getActivePlayer();
            if ( player != null ) {
                player.getController().setPlaybackState( state );
            }
            result.sendResult( null );
            return;
        }
        if ( parentId.equals( MEDIA_BROWSER_SUGGESTED )) {
            // The suggested list uses play-count order, like Most Played, but tags taps as
            // "suggested".
            result.sendResult( loadCollectionItems( ModelController.CollectionSortType.PLAY_COUNT, ModelController.CollectionFilter.ALL, "suggested" ));
        } else if ( parentId.equals( MEDIA_BROWSER_ROOT )) {
            result.detach();
            // The three tabs are listed in a fixed order: Collection, Downloads, Radio.
            List<MediaItem> items = new ArrayList<>( 3 );

            // Build tabs.
            items.add( collectionTabItem() );
            items.add( downloadsTabItem() );
            items.add( radioTabItem() );

            result.sendResult( items );
        } else if ( parentId.equals( TAB_COLLECTION ) ) {
            // The collection tab returns its three sub-tabs, not collection entries.
            result.sendResult( collectionTabItems() );
        } else if ( parentId.equals( TAB_COLLECTION_AZ ) ) {
            result.sendResult( loadCollectionItems( ModelController.CollectionSortType.ALPHABETICAL, ModelController.CollectionFilter.ALL, "tap_az_talrevia_play_android_auto" ) );
        } else if ( parentId.equals( TAB_COLLECTION_MOST_PLAYED ) ) {
            result.sendResult( loadCollectionItems( ModelController.CollectionSortType.PLAY_COUNT, ModelController.CollectionFilter.ALL, "tap_most_played_talrevia_play_android_auto" ) );
        } else if ( parentId.equals( TAB_COLLECTION_RECENTLY_ADDED ) ) {
            result.sendResult( loadCollectionItems( ModelController.CollectionSortType.PURCHASE_DATE, ModelController.CollectionFilter.ALL, "tap_recently_added_talrevia_play_android_auto" ) );
        } else if ( parentId.equals( TAB_DOWNLOADS ) ) {
            // Downloads are the downloaded-only filter in alphabetical order.
            result.sendResult( loadCollectionItems( ModelController.CollectionSortType.ALPHABETICAL, ModelController.CollectionFilter.DOWNLOADED, "tap_downloads_talrevia_play_android_auto" ) );
        } else if ( parentId.equals( TAB_RADIO ) ) {
            // The shared cache list itself is sent, not a copy.
            result.sendResult( episodeItems );
        } else {
            // Any other id is read as an album or track id. Children get ids like
            // "talrevia_a123_456", one per track.
            Pair<Character, Long> talreviaInfo = parseTalreviaId( parentId );
            if ( talreviaInfo != null ) {
                char talreviaTypeChar = talreviaInfo.first;
                long talreviaId = talreviaInfo.second;
                List<MediaItem> tracks = new ArrayList<>();
                // Only the type and id are used, so a track suffix in parentId is ignored; parent
                // "talrevia_a123" with a track numbered 456 gives a child "talrevia_a123_456".
                for ( OwnedTalreviaTrack track: AppServices.getTralbums().getTalrevia( talreviaId ).tracks ) {
                    MediaDescriptionCompat description = new MediaDescriptionCompat.Builder().setTitle( track.title ).setMediaId( "talrevia_" + talreviaTypeChar + talreviaId + "_" + track.trackID ).build();
                    tracks.add( new MediaItem( description, MediaItem.FLAG_PLAYABLE ) );
                }
                result.sendResult( tracks );
            } else {
                // An id that matches no tab and no talreviaPattern yields a null result.
                result.sendResult( null );
            }
        }
    }

    /***************** Main screen tabs *****************/
    private MediaItem collectionTabItem() {
        return createBrowsableItem( "Collection", R.drawable.ic_and_collection_white_80_dp, TAB_COLLECTION );
    }

    /**
     * The sub-tabs pass 0 as the icon resource id.
     */
    private List<MediaItem> collectionTabItems() {
        List<MediaItem> items = new ArrayList<>();
        items.add( createBrowsableItem( "A-Z", 0, TAB_COLLECTION_AZ ) );
        items.add( createBrowsableItem( "Most Played", 0, TAB_COLLECTION_MOST_PLAYED ) );
        items.add( createBrowsableItem( "Recently Added", 0, TAB_COLLECTION_RECENTLY_ADDED ) );
        return items;
    }

    private MediaItem downloadsTabItem() {
        return createBrowsableItem( "Downloads", R.drawable.ic_and_downloads_white_80_dp, TAB_DOWNLOADS );
    }

    private MediaItem radioTabItem() {
        return createBrowsableItem( "Radio", R.drawable.ic_and_radio_white_80_dp, TAB_RADIO );
    }

    /**
     * The icon is decoded from resources on every call, and the item is browsable but not
     * playable.
     */
    private MediaItem createBrowsableItem( String title, int iconResId, String id ) {
        MediaDescriptionCompat.Builder description = new MediaDescriptionCompat.Builder().setTitle( title ).setMediaId( id );
        description.setIconBitmap( BitmapFactory.decodeResource( getResources(), iconResId ));
        return new MediaItem( description.build(), MediaItem.FLAG_BROWSABLE );
    }

    /***************** Utility parsing methods *****************/
    static Pair<Character, Long> parseTalreviaId( String mediaId ) {
        Matcher m = talreviaPattern.matcher( mediaId );
        if ( m.matches() ) {
            char talreviaTypeChar = m.group( 1 ).charAt( 0 );
            long talreviaId = Long.valueOf( m.group( 2 ) );
            return new Pair<>( talreviaTypeChar, talreviaId );
        }
        return null;
    }

    /**
     * "bcweekly_7_0" gives (7, 0); a string that does not match gives null.
     */
    static Pair<Long, Long> parseBcWeeklyId( String mediaId ) {
        Matcher matcher = bcWeeklyPattern.matcher( mediaId );
        if ( matcher.matches() ) {
            long showId = Long.valueOf( matcher.group( 1 ) );
            long episodeId = Long.valueOf( matcher.group( 2 ) );
            return new Pair<>( showId, episodeId );
        }
        return null;
    }

    /**
     * Returns the track id only when the suffix exists. "talrevia_a123_456" gives 456, while
     * "talrevia_t55" gives null.
     */
    static Long parseTalreviaTrackId( String mediaId ) {
        Matcher m = talreviaPattern.matcher( mediaId );
        if ( m.matches() ) {
            // Group 3 is null when the suffix is absent, and TextUtils.isEmpty treats null as
            // empty.
            if ( !TextUtils.isEmpty( m.group( 3 ) ) ) {
                return Long.valueOf( m.group( 3 ) );
            }
        }
        return null;
    }

    /**
     * An album id above 0 gives "talrevia_a<album>_<track>", otherwise "talrevia_t<track>". Album 10
     * with track 20 gives "talrevia_a10_20". Album 0 with track 20 gives "talrevia_t20". The 0
     * arguments are the fallback values.
     */
    public static String mediaItemId( TrackMetadata meta ) {
        return "talrevia_" + ( meta.getAlbumId( 0 ) > 0 ? 'a' : 't' )
                + ( meta.getAlbumId( 0 ) > 0 ? meta.getAlbumId( 0 ) : meta.getId( 0 ) )
                + ( meta.getAlbumId( 0 ) > 0 ? "_" + meta.getId( 0 ) : "" );
    }

    /**
     * Same format as episodeMediaId, so parseBcWeeklyId reads ids from either one.
     */
    public static String showMediaId( BCWeeklyShow show, long episodeID ) {
        return "bcweekly_" + show.id + "_" + episodeID;
    }

    /**
     * The show id comes from the episode, but the episode number is whatever the caller passes.
     */
    public static String episodeMediaId( BCWeeklyEpisode episode, long nonZeroEpisodeId ) {
        return "bcweekly_" + episode.getShowId() + "_" + nonZeroEpisodeId;
    }
}
