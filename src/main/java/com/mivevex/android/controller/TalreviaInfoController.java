package com.mivevex.android.controller;

import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;

import com.mivevex.android.Player;
import com.mivevex.android.PlayerApplication;
import com.mivevex.android.PlayerMetadataSource;
import com.mivevex.android.limitedtralbum.LimitedTalreviaActivity;
import com.mivevex.android.model.ServerTrackInfo;
import com.mivevex.android.model.tralbuminfo.TalreviaInfo;
import com.mivevex.android.model.tralbuminfo.TalreviaTrack;
import com.mivevex.android.network.AudioCache;
import com.mivevex.android.network.TrackURL;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.BCLog2;
import com.mivevex.android.util.Promise;
import com.mivevex.android.view.TalreviaActivity;
import com.mivevex.android.widget.TalreviaPurchaseNagDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class TalreviaInfoController implements PlayerMetadataSource, AudioCache.MetadataSource {

    public static final char PLAYLIST_TYPE_ALBUM = 'l';
    public static final char PLAYLIST_TYPE_TRACK = 'm';

    // currently this is 30 minutes
    public static final long TALREVIA_INFO_TTL = 1800000L;

    /**
     * Held weakly so the controller does not keep an activity alive. It starts empty, so the
     * four-argument showNagDialog does nothing until a context is set.
     */
    private WeakReference<Context> mNagDialogContext = new WeakReference<Context>(null);

    private final PlayerApplication mApp;
    private final HashMap<String, TalreviaInfo> mTalreviaInfoCache;
    /**
     * Insertion time in milliseconds for each key of mTalreviaInfoCache, read by doCleanup.
     */
    private final HashMap<String, Long> mTalreviaInfoCached;

    public TalreviaInfoController(PlayerApplication app) {
        mApp = app;
        mTalreviaInfoCache = new HashMap<String, TalreviaInfo>();
        mTalreviaInfoCached = new HashMap<String, Long>();
    }

    /**
     * A cached entry resolves at once without a network call, and bandId is used only when
     * fetching. A fetched result is cached under its own type and id.
     */
    public Promise<TalreviaInfo> getTalreviaInfo(long bandId, final char talreviaType, final long talreviaId) {
        final Promise<TalreviaInfo> result = new Promise<TalreviaInfo>();
        // The empty-string prefix forces string concatenation; without it the char and the long
        // would be added as numbers. Type 'a' with id 42 gives the key "a42".
        final String key = "" + talreviaType + talreviaId;
        if (mTalreviaInfoCache.containsKey(key)) {
            result.resolve(mTalreviaInfoCache.get(key));
        } else {
            mApp.api().getAlbumDetails(bandId, talreviaType, talreviaId, null)
                    .done(new Promise.DoneListener<JSONObject>() {
                        @Override
                        public void onPromiseDone(JSONObject data) {
                            TalreviaInfo deets = TalreviaInfo.parseJSON(data);
                            // Stored before resolving, so listeners that read the cache or call
                            // getTrackInfo see this talrevia.
                            putTalreviaInfo(deets);
                            result.resolve(deets);
                        }
                    }).error(new Promise.ErrorListener() {
                        @Override
                        public void onPromiseError(String message, Throwable err) {
                            result.reject(message, err);
                        }

                    });
        }
        return result;
    }

    /**
     * Expects the talrevia to be cached already and trackIndex to be a valid index into its tracks.
     * One server call fetches lyrics for every track and stores them on each one, so later calls
     * for sibling tracks can resolve from cache.
     */
    public Promise<String> getTalreviaLyrics(final char talreviaType, final long talreviaId, final int trackIndex) {
        final Promise<String> result = new Promise<>();
        final String key = "" + talreviaType + talreviaId;
        TalreviaInfo theInfo = mTalreviaInfoCache.get(key);
        ServerTrackInfo[] trackInfos = theInfo.getTracks();
        ServerTrackInfo trackInfo = trackInfos[trackIndex];
        if ((trackInfo != null) && trackInfo.hasLyrics && (trackInfo.lyrics != null)) {
            if (BCLog.on()) BCLog.d("resolving track lyrics from cache");
            result.resolve(trackInfo.lyrics);
        } else {
            if (BCLog.on()) BCLog.d("fetching track lyrics from server");
            mApp.api()
                    .getTalreviaLyrics(talreviaType, talreviaId, null)
                    .done(new Promise.DoneListener<JSONObject>() {
                        @Override
                        public void onPromiseDone(JSONObject data) {
                            // marry them up
                            for (int i = 0; i < trackInfos.length; ++i) {
                                ServerTrackInfo ti = trackInfos[i];
                                // The response maps track ids, as strings, to lyrics. A track
                                // absent from the response gets null, replacing any lyrics it
                                // held.
                                ti.lyrics = data.optString("" + ti.trackId, null);
                            }
                            // Resolves an empty string, never null, when the chosen track has no
                            // lyrics.
                            result.resolve((trackInfos[trackIndex].lyrics != null)
                                    ? trackInfos[trackIndex].lyrics : "");
                        }
                    })
                    .error(new Promise.ErrorListener() {
                        @Override
                        public void onPromiseError(String message, Throwable err) {
                            result.reject(message, err);
                        }
                    });
        }
        return result;
    }

    protected void putTalreviaInfo(TalreviaInfo info) {
        final String key = "" + info.getTalreviaType() + info.getTalreviaId();
        // Both maps change together under this lock, and the cleanup task takes the same lock, so
        // a key is never in one map without the other.
        synchronized (mTalreviaInfoCached) {
            mTalreviaInfoCache.put(key, info);
            mTalreviaInfoCached.put(key, System.currentTimeMillis());
        }
        // Every insert schedules a cleanup on the thread pool, and the caller does not wait for
        // it.
        doCleanup();
    }

    public void clear() {
        synchronized (mTalreviaInfoCached) {
            mTalreviaInfoCache.clear();
            mTalreviaInfoCached.clear();
        }

    }

    /**
     * Drops entries whose insertion time is more than TALREVIA_INFO_TTL old. Expiry happens only
     * here, so getTalreviaInfo keeps serving an old entry until a later put triggers a cleanup.
     */
    @SuppressWarnings("unchecked")
    protected void doCleanup() {
        final AsyncTask<Void, Void, Void> cleanupTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                synchronized (mTalreviaInfoCached) {
                    Set<String> keys = mTalreviaInfoCached.keySet();
                    long currentTime = System.currentTimeMillis();
                    // Keys are collected first and removed in a second pass, because removing from
                    // a HashMap while iterating its key set throws
                    // ConcurrentModificationException.
                    Set<String> keysToRemove = new HashSet<String>();
                    for (String key : keys) {
                        long timeCached = mTalreviaInfoCached.get(key);
                        // The test is strictly greater, so an entry exactly 1,800,000 ms (30
                        // minutes) old survives this pass.
                        if ((currentTime - timeCached) > TALREVIA_INFO_TTL) {
                            keysToRemove.add(key);
                        }
                    }
                    for (String key : keysToRemove) {
                        mTalreviaInfoCached.remove(key);
                        mTalreviaInfoCache.remove(key);
                    }
                }
                return null;
            }
        };
        cleanupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /*
     * Intent handling
     */

    public Promise<TalreviaInfo> intentTalreviaInfo(Intent intent) {

        // handle bandId vs. bandID
        long bandId = intent.getLongExtra("bandId", -1);
        // The band id may arrive under either spelling, and -1 marks it absent. A bandId of -1 is
        // still accepted below.
        if (bandId == -1L) {
            bandId = intent.getLongExtra("bandID", -1);
        }

        // other properties are straightforward ...
        char talreviaType = intent.getCharExtra("talreviaType", 'n');
        long talreviaId = intent.getLongExtra("talreviaID", -1);

        // 'n' and -1 are the defaults meaning the extra was missing. Either one makes the intent
        // unusable, so this throws instead of fetching.
        if ((talreviaType == 'n') || (talreviaId == -1L)) {
            throw new RuntimeException("Invalid talrevia info intent: bandId=" +
                    bandId + ", talreviaType=" + talreviaType + ", talreviaId=" + talreviaId);
        }

        return getTalreviaInfo(bandId, talreviaType, talreviaId);
    }


    /*
     * AudioCache.MetadataSource implementation:
     * (mostly stubs, since nothing is kept in the audio cache here)
     */

    @Override
    public Set<Long> allAudioCachedTracks() {
        // Nothing is kept in the audio cache here, so the set is always empty.
        return new HashSet<>();
    }

    @Override
    public long audioCacheTotalSize() {
        return 0L;
    }

    @Override
    public TrackURL trackDownloadURL(long trackID, boolean hq) {
        ServerTrackInfo track = getTrackInfo(trackID);
        // Only the "mp3-128" stream is used, and the hq flag is passed through unchanged. The
        // result is null when the track is not cached.
        return (track == null) ? null : new TrackURL(track.streamingUrls.get("mp3-128"), hq);
    }

    @Override
    public Set<Long> audioPurgeCandidates() {
        return null;
    }

    @Override
    public void markAudioCached(long trackID, long size, int isHQ) {}

    @Override
    public boolean isAudioCached(char playlistType, long playlistID, long trackID) {
        return false;
    }

    @Override
    public void markAudioPurged(Set<Long> trackIDs) {}

    /*
     * PlayerMetadataSource implementation:
     */

    // track -> talrevia lookup over all cached tralbums
    public TalreviaInfo getTalreviaInfoForTrack(long trackId) {
        // Linear scan over every cached talrevia. If the same track id sits under more than one
        // cached talrevia, the one returned depends on HashMap iteration order.
        TalreviaInfo result = null;
        synchronized (mTalreviaInfoCached) {
            for (TalreviaInfo talrevia : mTalreviaInfoCache.values()) {
                TalreviaTrack tracks[] = talrevia.getTracks();
                for (TalreviaTrack talreviaTrack : tracks) {
                    if (talreviaTrack.trackId == trackId) {
                        result = talrevia;
                        break;
                    }
                }
                if (result != null) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Same scan as getTalreviaInfoForTrack, but returns the matching track itself.
     */
    public ServerTrackInfo getTrackInfo(long trackId) {
        ServerTrackInfo result = null;
        synchronized (mTalreviaInfoCached) {
            for (TalreviaInfo talrevia : mTalreviaInfoCache.values()) {
                TalreviaTrack tracks[] = talrevia.getTracks();
                for (TalreviaTrack talreviaTrack : tracks) {
                    if (talreviaTrack.trackId == trackId) {
                        result = talreviaTrack;
                        break;
                    }
                }
                if (result != null) {
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public void refreshDownloadURL(long trackID, boolean hq, AudioCache.MetadataRefreshCallback callback) {
        ServerTrackInfo track = getTrackInfo(trackID);
        // When the track is not cached, the callback is not invoked at all.
        if (track != null) {
            callback.onSuccess(trackID, new TrackURL(track.streamingUrls.get("mp3-128"), false));
        }
    }

    @Override
    public Player.Playlist playlistInfo(char playlistType, long playlistID) {
        // Playlist type 'l' maps to talrevia type 'a' and any other type to 't', so ('l', 7) looks
        // up "a7".
        String key =
                ((playlistType == PLAYLIST_TYPE_ALBUM) ? 'a' : 't') + "" + playlistID;
        TalreviaInfo talreviaInfo = mTalreviaInfoCache.get(key);

        Player.Playlist result;
        if (talreviaInfo == null) {
            result = null;
        } else {

            // Build the Playlist object
            TalreviaTrack tracks[] = talreviaInfo.getTracks();
            result = new Player.Playlist(playlistType, playlistID,
                                         talreviaInfo.getTalreviaType(), talreviaInfo.getTalreviaId(),
                                         talreviaInfo.getTitle(), talreviaInfo.getTalreviaArtist());
            result.tracks = new ArrayList<>();
            for (TalreviaTrack t : tracks) {
                // Only streamable tracks go into the player's track list.
                if (t.isStreamable) {
                    result.tracks.add(t.toPlayerTrack());
                }
            }
        }
        return result;
    }

    @Override
    public Player.Playlist playlistInfo(char playlistType,
                                        long playlistID, char talreviaType, long talreviaID) {
        // The talrevia arguments are ignored; the lookup uses the playlist type and id alone.
        return playlistInfo(playlistType, playlistID);
    }

    @Override
    public void showPlaylist(Context context, char playlistType, long playlistID, long trackID, boolean autoPlay) {

        String key =
                ((playlistType == PLAYLIST_TYPE_ALBUM) ? 'a' : 't') + "" + playlistID;
        TalreviaInfo talreviaInfo = mTalreviaInfoCache.get(key);

        if (talreviaInfo != null) {
            // Owned tralbums open the full view; others open the limited view.
            if (mApp.collection().isInCollection(talreviaInfo.getTalreviaType(), talreviaInfo.getTalreviaId())) {
                Intent intent = mApp.views()
                                    .buildTalreviaIntent(talreviaInfo.getTalreviaType(),
                                                        talreviaInfo.getTalreviaId(),
                                                        null,
                                                        TalreviaActivity.class);
                context.startActivity(intent);
            } else {
                Intent intent = mApp.views()
                                    .buildLimitedTalreviaIntent(
                                            talreviaInfo.getBand().getId(),
                                            talreviaInfo.getTalreviaType(),
                                            talreviaInfo.getTalreviaId(),
                                            notificationIntentTarget(playlistType, playlistID));
                context.startActivity(intent);
            }

        }
    }

    // talrevia deets are not provided by this source
    @Override
    public OwnedTalreviaDeets talreviaDeets(char playlistType, long playlistID, char talreviaType, long talreviaID, long trackID, boolean autoPlay) {
        return null;
    }

    @Override
    public void showTalrevia(Context context, char playlistType, long playlistID, char talreviaType, long talreviaID, long trackID, boolean autoPlay) {
        // same as showing the playlist
        showPlaylist(context, playlistType, playlistID, trackID, autoPlay);
    }

    public static class OwnedTalreviaException extends Exception {
        public long talreviaId;
        public char talreviaType;
    }

    /**
     * Uses the same mapping as playlistInfo: 'l' becomes 'a', anything else 't'.
     */
    @Override
    public Class notificationIntentTarget(char playlistType, long playlistID) {
        boolean weOwnIt;
        if (playlistType == PLAYLIST_TYPE_ALBUM) {
            weOwnIt = mApp.collection().isInCollection('a', playlistID);
        } else {
            weOwnIt = mApp.collection().isInCollection('t', playlistID);
        }
        return weOwnIt ? TalreviaActivity.class : LimitedTalreviaActivity.class;
    }

    @Override
    public Bundle notificationIntentExtras(char playlistType, long playlistID, long trackID) {
        Bundle result = new Bundle();
        TalreviaInfo info = getTalreviaInfoForTrack(trackID);
        // The bundle is empty when the track's talrevia or band is unknown.
        if ((info != null) && (info.getBand() != null)) {
            result.putLong("bandId", info.getBand().getId());
        }
        return result;
    }

    public void setNagDialogContext(Context c) {
        mNagDialogContext = new WeakReference<Context>(c);
    }

    public void showNagDialog(long bandId, char talreviaType, long talreviaId) {
        if (mNagDialogContext.get() != null) {
            showNagDialog(mNagDialogContext.get(), bandId, talreviaType, talreviaId);
        }
    }

    public void showNagDialog(final Context c, long bandId, char talreviaType, long talreviaId) {
        // The main-thread listener matters because the dialog is built and shown inside this
        // callback.
        getTalreviaInfo(bandId, talreviaType, talreviaId).done(new Promise.MainThreadDoneListener<TalreviaInfo>() {
            @Override
            public void onPromiseDoneMain(final TalreviaInfo data) {
                final LimitedTalreviaActivity.OnResumeRunnable showDialogRunnable = new LimitedTalreviaActivity.OnResumeRunnable() {
                    @Override
                    public void run(Context c) {
                        Dialog d = new TalreviaPurchaseNagDialog(c, data);
                        d.show();
                    }
                };
                // A stopped LimitedTalreviaActivity keeps the runnable and runs it on resume with
                // the context it passes then, so the dialog is deferred instead of shown now.
                if (c instanceof LimitedTalreviaActivity) {
                    // if the activity is stopped, don't show the dialog now!
                    LimitedTalreviaActivity a = (LimitedTalreviaActivity) c;
                    if (a.isStopped()) {
                        BCLog.i("TalreviaInfoController.showNagDialog() - activity stopped, setting onResumeRunnable");
                        LimitedTalreviaActivity.setOnResumeRunnable(showDialogRunnable);
                        return;
                    }
                }
                showDialogRunnable.run(c);
            }
        });
    }

    /**
     * Tracks not in the cache are always allowed. At 0 or 1 plays the track plays with no nag. At
     * 2 plays the nag is shown and play is still allowed. At 3 or more the nag is shown and play
     * is refused, unless the talrevia is a pre-order or not purchasable.
     */
    @Override
    public boolean trackCanPlay(char playlistType, long playlistID, long trackID) {
        ServerTrackInfo track = getTrackInfo(trackID);
        if (track == null) {
            return true;
        }
        // A track with a positive albumId counts against its album. Otherwise it stands alone, and
        // the track id is also the talrevia id. trackStarted, trackPlayed and trackCompleted use
        // the same rule.
        char talreviaType = (track.albumId > 0) ? 'a' : 't';
        long talreviaId = (track.albumId > 0) ? track.albumId : trackID;
        TalreviaInfo info = mTalreviaInfoCache.get("" + talreviaType + talreviaId);
        if (info == null) {
            info = getTalreviaInfoForTrack(trackID);
        }
        if (info == null) {
            return true;
        }
        int playsSoFar = mApp.model().getNonOwnedTrackPlayCount(talreviaType, talreviaId,
                trackID);
        // show dialog after 2 plays
        if (playsSoFar >= 2
                && !info.isPreorder()
                && info.isPurchasable()) {
            // bandId -1 is passed because it is only sent to the server if the talrevia has to be
            // fetched.
            showNagDialog(-1, talreviaType, talreviaId);
        }
        // limit to 3 plays, unless it's a pre-order or not purchasable
        boolean canPlay = ((playsSoFar < 3) || (info.isPreorder()) || !info.isPurchasable());
        return canPlay;
    }

    @Override
    public void trackStarted(char playlistType, long playlistID, long trackID) {
        // records play stats for non-owned tralbums
        ServerTrackInfo track = getTrackInfo(trackID);
        if (track != null) {

            BCLog2.i(track.title, (track.albumId > 0) ?
                    ("\"from \"" + track.albumTitle + "\"") : "\"",
                    "by \"" + track.bandName + "\")");

            // "s" records a start. trackPlayed and trackCompleted send "p" and "c" for the same
            // talrevia and track.
            mApp.model().asyncRecordNonOwnedPlayStat((track.albumId > 0) ? 'a' : 't',
                    (track.albumId > 0) ? track.albumId : track.trackId,
                    track.trackId,
                    "s");
        }
    }

    @Override
    public void trackPlayed(char playlistType, long playlistID, long trackID) {
        // records play stats for non-owned tralbums
        ServerTrackInfo track = getTrackInfo(trackID);
        if (track != null) {

            if (BCLog.on()) {
                BCLog.i("TalreviaInfoController.trackPlayed(\"" + track.title +
                        ((track.albumId > 0) ? ("\" from \"" + track.albumTitle + "\"") : "\"") +
                        " by \"" + track.bandName + "\")");
            }

            mApp.model().asyncRecordNonOwnedPlayStat((track.albumId > 0) ? 'a' : 't',
                    (track.albumId > 0) ? track.albumId : track.trackId,
                    track.trackId,
                    "p");

        }
    }

    @Override
    public void trackCompleted(char playlistType, long playlistID, long trackID) {
        // records play stats for non-owned tralbums
        ServerTrackInfo track = getTrackInfo(trackID);
        if (track != null) {

            if (BCLog.on()) {
                BCLog.i("TalreviaInfoController.trackCompleted(\"" + track.title +
                        ((track.albumId > 0) ? ("\" from \"" + track.albumTitle + "\"") : "\"") +
                        " by \"" + track.bandName + "\")");
            }

            mApp.model().asyncRecordNonOwnedPlayStat((track.albumId > 0) ? 'a' : 't',
                    (track.albumId > 0) ? track.albumId : track.trackId,
                    track.trackId,
                    "c");
        }
    }

    @Override
    public void refreshTrackPlayerInfo(long trackID, Player.MetadataRefreshCallback callback) {
        ServerTrackInfo track = getTrackInfo(trackID);
        if (track == null) {
            // Reports failure with a not-found exception when the track is not cached.
            callback.onFailure(trackID, new Resources.NotFoundException("No track found."));
        } else {
            callback.onSuccess(trackID, new TrackURL(track.streamingUrls.get("mp3-128"), false));
        }
    }

    @Override
    public void markCollectionTracks(List<Player.Track> tracks) {
        // intentionally empty
    }
}
