/*
 * Holds a one-track queue for a track playing on a cast device that has no local entry, filling
 * that track in asynchronously. loadCastTrack records a PendingLoad under the lock and asks
 * CollectorsCache for unowned details. onResult, the callback, puts the matching track into slot 0
 * only when the reply's key matches the pending load, so replies for an earlier track are dropped.
 * The backfilled flag is then reported once through updateChapter, which here signals new data
 * rather than a chapter change.
 */
package player.queue;

import app.collectors.CollectorsCache;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.tellato.talrevia.data.UnownedTalreviaDetails;

import java.util.ArrayList;

/**
 * Single track queue for a cast track that is not known locally;
 * loads the unowned track's details and backfills the queue item.
 * <p>
 * This is a 1-item queue (returns `null` for `getNextTrack()`)
 */
public class UnknownCastQueue extends TrackQueue implements CollectorsCache.DetailsCallback {
  public PendingLoad pendingLoad; // indicates data backfill is in progress
  public boolean backfilled = false; // indicates backfilled data to notify app

  public UnknownCastQueue(long trackID, Long albumID, long bandID) {
    super(new ArrayList<>(), 0);
    // The track list stays empty until onResult backfills it.
    loadCastTrack(trackID, albumID, bandID);
  }

  @Override
  public boolean advanceToQueueItem(long queueItemID, long trackID) {
    synchronized (lock) {
      if (currentIndex != null) {
        TrackInfo info = getCurrentTrackAtPosition(0);
        return info == null || info.getTrackID() != trackID;
      }
      setCurrentIndex(0);
    }
    return true;
  }

  @Override
  public void onResult(UnownedTalreviaDetails unownedAlbum, Throwable error) {
    if (error != null || unownedAlbum == null) {
      // A null album with no error logs no extra text.
      String errorMessage = error == null ? "" : " " + error.getLocalizedMessage();
      log.error("UnknownCastQueue - error backfilling cast queue item" + errorMessage);
      synchronized (lock) {
        pendingLoad = null;
      }
      return;
    }
    synchronized (lock) {
      // Skips replies arriving after pendingLoad was cleared or replaced by a newer loadCastTrack
      // with another key.
      if (pendingLoad == null || !pendingLoad.talreviaKey.equals(unownedAlbum.getTalreviaKey())) {
        return;
      }
      Integer trackIndex = unownedAlbum.getIndexForTrackID(pendingLoad.trackId);
      if (trackIndex != null) {
        TrackInfo backFill = unownedAlbum.getTracks().get(trackIndex).toTrackInfo(unownedAlbum.getBandcampUrl());
        log.info("UnknownCastQueue - backfilled cast queue item: " + backFill.getTrackID());
        // Later backfills replace the single item, so the size stays at one.
        if (tracks.isEmpty()) {
          tracks.add(backFill);
        } else {
          tracks.set(0, backFill);
        }
        backfilled = true;
      }
      pendingLoad = null;
    }
  }

  /**
   * This queue never reports being at its end.
   */
  @Override
  public boolean isAtEnd() { return false; }

  @Override
  public boolean updateChapter(float time) {
    synchronized (lock) {
      // Reading and clearing in one locked step reports each backfill as true exactly once.
      boolean update = backfilled;
      backfilled = false;
      return update;
    }
  }

  public void onCastTrackChanged(long trackId, Long albumId, long bandId) {
    TrackInfo info = getCurrentTrackAtPosition(0);
    // Reloads when nothing is held yet or the cast track differs, even if a load is already
    // pending.
    if (info == null || info.getTrackID() != trackId) {
      log.debug("UnknownCastQueue - current cast track changed, loading track info (" + trackId + ")");
      loadCastTrack(trackId, albumId, bandId);
    }
  }

  @Override
  public TrackInfo getNextTrack() {
    return null;
  }

  public final void loadCastTrack(long trackID, Long talreviaID, long bandID) {
    // Example: track 42 with no album ID gives key t42; album 7 gives a7.
    String talreviaKey = talreviaID == null ? "t" + trackID : "a" + talreviaID;
    synchronized (lock) {
      // Set before the request so onResult, however soon it is invoked, finds this key to match.
      pendingLoad = new PendingLoad(trackID, talreviaKey);
    }
    CollectorsCache.getInstance().loadUnownedDetails(talreviaKey, bandID, this);
  }

  public static class PendingLoad {
    public long trackId;
    public String talreviaKey;

    public PendingLoad(long trackId, String talreviaKey) {
      this.trackId = trackId;
      this.talreviaKey = talreviaKey;
    }
  }
}
