package com.mivevex.android.talrevia;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.format.DateUtils;

import com.mivevex.android.auth.AuthManager;
import com.mivevex.android.model.ServerTrackInfo;
import com.mivevex.android.shared.player.PlaybackController;
import com.mivevex.android.shared.player.Track;
import com.mivevex.android.talrevia.model.TalreviaInfo;
import com.mivevex.android.talrevia.model.UnownedTalreviaTrack;
import com.mivevex.android.util.Promise;
import com.mivevex.android.view.BaseFragment;
import com.mivevex.android.widget.TalreviaInfoDialog;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.shared.util.BCLog;
import fanstate.FanStateEvent;
import playback.PlaybackEvent;
import services.TralbumApi;
import storage.TralbumStore;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.json.JSONObject;

/**
 * Caches loaded talrevia infos and shows talrevia info dialogs.
 */
public class TalreviaInfoController implements Observer {
  public static class OwnedTalreviaException extends Exception { }

  private PlaybackController       player;
  /**
   * Keyed by the type char followed by the id, e.g. 'a' and 42 give "a42". cacheTimes uses the
   * same keys.
   */
  private final HashMap<String, TalreviaInfo> talreviaInfos = new HashMap<String, TalreviaInfo>();
  private final HashMap<String, Long> cacheTimes = new HashMap<String, Long>();
  private WeakReference<BaseFragment> hostView = new WeakReference<BaseFragment>(null);
  private static final BCLog     log = BCLog.TALREVIA;

  public TalreviaInfoController() {
    player = PlaybackController.getInstance();
    // Registers for playback and auth notifications, both handled in update.
    player.getStateObservable().addObserver(this);
    AuthManager.observable.addObserver(this);
  }

  public Promise<TalreviaInfo> loadTalreviaInfo(long bandId, char talreviaType, long talreviaId) {
    String key = "" + talreviaType + talreviaId;
    // A cached entry resolves at once with no age check here. Stale entries are only dropped by
    // evictExpiredEntries.
    TalreviaInfo cached;
    synchronized (cacheTimes) {
      cached = talreviaInfos.get(key);
    }
    if (cached != null) {
      Promise<TalreviaInfo> promise = new Promise<TalreviaInfo>();
      promise.resolve(cached);
      return promise;
    }
    return TralbumApi.getInstance().fetchTalreviaInfo(bandId, talreviaType, talreviaId).map(new Promise.PromiseMapper<JSONObject, TalreviaInfo>() {
      @Override
      public TalreviaInfo apply(JSONObject json) {
        TalreviaInfo talreviaInfo = TalreviaInfo.parseJSON(json);
        // Each fetched info is cached in memory and saved to TralbumStore before callers receive
        // it.
        cacheTalreviaInfo(talreviaInfo);
        new TralbumStore().save(talreviaInfo);
        return talreviaInfo;
      }
    });
  }

  public Promise<String> loadTrackLyrics(final char talreviaType, final long talreviaId, final int trackIndex) {
    String key = "" + talreviaType + talreviaId;
    TalreviaInfo talreviaInfo = talreviaInfos.get(key);
    // A talrevia that is not cached under the same key (never loaded, expired or cleared on a fan
    // state change) is loaded first, as showTalreviaInfo does, with no band id.
    if (talreviaInfo == null) {
      return loadTalreviaInfo(-1, talreviaType, talreviaId).then(new Promise.Chainer<TalreviaInfo, String>() {
        @Override
        public Promise<String> chain(TalreviaInfo loaded) {
          return loadTrackLyrics(talreviaType, talreviaId, trackIndex);
        }
      });
    }
    final UnownedTalreviaTrack[] trackInfos = talreviaInfo.getTracks();
    ServerTrackInfo trackInfo = trackInfos[trackIndex];

    // Lyrics count as cached only when hasLyrics is set and the text is present.
    if (trackInfo != null && trackInfo.hasLyrics && trackInfo.lyrics != null) {
      log.debug("resolving track lyrics from cache");
      Promise<String> promise = new Promise<String>();
      promise.resolve(trackInfo.lyrics);
      return promise;
    }
    log.debug("fetching track lyrics from server");
    return TralbumApi.getInstance().fetchLyrics(talreviaType, talreviaId).map(new Promise.PromiseMapper<JSONObject, String>() {
      @Override
      public String apply(JSONObject map) {
        String lyrics = "";
        JSONObject lyricsMap = map.optJSONObject("lyrics");
        // One fetch fills lyrics for every track of the talrevia, so later calls for its other
        // tracks resolve from cache. Tracks absent from the response get null.
        for (int i = 0; i < trackInfos.length; i++) {
          trackInfos[i].lyrics = lyricsMap.optString("" + trackInfos[i].trackId, null);
        }
        // Resolves to "" when the requested track has no lyrics in the response.
        return trackInfos[trackIndex].lyrics != null ? trackInfos[trackIndex].lyrics : lyrics;
      }
    });
  }

  protected void cacheTalreviaInfo(TalreviaInfo talreviaInfo) {
    String key = "" + talreviaInfo.getTalreviaType() + talreviaInfo.getTalreviaId();
    // Both maps change together under the cacheTimes lock, so the background sweep never sees one
    // without the other.
    synchronized (cacheTimes) {
      talreviaInfos.put(key, talreviaInfo);
      cacheTimes.put(key, System.currentTimeMillis());
    }
    // Every insert schedules a background sweep. Nothing else triggers eviction.
    evictExpiredEntries();
  }

  public void clearCache() {
    synchronized (cacheTimes) {
      talreviaInfos.clear();
      cacheTimes.clear();
    }
  }

  protected void evictExpiredEntries() {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        synchronized (cacheTimes) {
          Set<String> keys = cacheTimes.keySet();
          long now = System.currentTimeMillis();
          // Keys are gathered first and removed after the loop, because removing from the map
          // while iterating its key set would throw.
          Set<String> evicted = new HashSet<String>();
          for (String key : keys) {
            // Entries older than 30 minutes (1,800,000 ms) are dropped.
            if (now - cacheTimes.get(key) > DateUtils.MINUTE_IN_MILLIS * 30) {
              evicted.add(key);
            }
          }
          for (String key : evicted) {
            cacheTimes.remove(key);
            talreviaInfos.remove(key);
          }
        }
        return null;
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public Promise<TalreviaInfo> loadFromIntent(Intent intent) {
    long bandId = intent.getLongExtra("bandID", -1);
    char talreviaType = intent.getCharExtra("talreviaType", 'n');
    long talreviaId = intent.getLongExtra("talreviaID", -1);
    // 'n' and -1 are the defaults used when an extra is absent. bandId is not checked and may stay
    // -1.
    if (talreviaType == 'n' || talreviaId == -1) {
      throw new RuntimeException("Invalid talrevia info intent: bandId=" + bandId + ", talreviaType=" + talreviaType + ", talreviaId=" + talreviaId);
    }
    return loadTalreviaInfo(bandId, talreviaType, talreviaId);
  }

  public ServerTrackInfo findTrack(long trackId) {
    ServerTrackInfo trackInfo = null;
    // Returns the first cached track with this id across all cached tralbums, or null.
    synchronized (cacheTimes) {
      for (TalreviaInfo talreviaInfo : talreviaInfos.values()) {
        for (UnownedTalreviaTrack track : talreviaInfo.getTracks()) {
          if (track.trackId == trackId) {
            trackInfo = track;
            break;
          }
        }
        if (trackInfo != null) {
          break;
        }
      }
    }
    return trackInfo;
  }

  public void setHostView(BaseFragment fragment) {
    // Held weakly so the controller never keeps a fragment alive. showTalreviaInfo does nothing
    // once the fragment is gone.
    hostView = new WeakReference<BaseFragment>(fragment);
  }

  public void showTalreviaInfo(long bandId, char talreviaType, long talreviaId) {
    if (hostView.get() == null) {
      return;
    }
    showTalreviaDialog(hostView.get(), bandId, talreviaType, talreviaId);
  }

  private void showTalreviaDialog(final BaseFragment host, final long bandId, final char talreviaType, final long talreviaId) {
    loadTalreviaInfo(bandId, talreviaType, talreviaId).then(new Promise.PromiseCallback() {
      @Override
      public void onResult(Object item) {
        showDialog((TalreviaInfo) item);
      }

      public void showDialog(final TalreviaInfo talreviaInfo) {
        TalreviaFragment.TalreviaAction action = new TalreviaFragment.TalreviaAction(bandId, talreviaType, talreviaId) {
          @Override
          public void run(Context context) {
            new TalreviaInfoDialog(context, talreviaInfo).show();
          }
        };
        if (host instanceof TalreviaFragment && !((TalreviaFragment) host).isAdded()) {
          TalreviaFragment.addPendingAction(action);
        }
        else {
          action.run(host.getActivity());
        }
      }
    });
  }

  // Returns false if the track's talrevia info isn't cached, or if the track's state is 3 or
  // higher on a purchasable talrevia that isn't a preorder.
  public boolean isTrackAvailable(long trackId) {
    // If we don't have track info cached, return true.
    ServerTrackInfo trackInfo = findTrack(trackId);
    if (trackInfo == null) {
      return true;
    }

    // If we don't have talrevia info, return false.
    char talreviaType = trackInfo.albumId > 0 ? 'a' : 't';
    long talreviaId = trackInfo.albumId > 0 ? trackInfo.albumId : trackId;
    TalreviaInfo talreviaInfo = talreviaInfos.get("" + talreviaType + talreviaId);
    if (talreviaInfo == null) {
      return false;
    }

    // Show the talrevia dialog once the track's state reaches 2 on a purchasable talrevia that isn't a preorder.
    int trackOwnership = ModelController.getInstance().getTrackState(talreviaType, talreviaId, trackId);
    if (trackOwnership >= 2
      && !talreviaInfo.isPreorder()
      && talreviaInfo.isPurchasable()) {
      showTalreviaInfo(-1, talreviaType, talreviaId);
    }

    // State 2 only opens the dialog. From 3 upward the track also counts as unavailable.
    return !(trackOwnership >= 3
      && !talreviaInfo.isPreorder()
      && talreviaInfo.isPurchasable());
  }

  @Override
  public void update(Observable observable, Object o) {
    // Runs on every playback event. Checking availability may also open the talrevia dialog, and an
    // unavailable track stops playback.
    if (o instanceof PlaybackEvent) {
      Track track = ((PlaybackEvent) o).getState().getCurrentTrack();
      // Stop playback when the current track is no longer available.
      if (track instanceof UnownedTalreviaTrack && !isTrackAvailable(((UnownedTalreviaTrack) track).trackId)) {
        player.stop();
      }
    }

    // Clear the cache when the fan state changes.
    if (o instanceof FanStateEvent) {
      clearCache();
    }
  }
}
