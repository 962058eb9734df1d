package player.queue;

import com.mivevex.tellato.collection.data.CollectionTrackURLInfo;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.PlayerTrackFactory;
import com.mivevex.tellato.player.cache.AudioCache;
import com.mivevex.tellato.player.data.TrackInfo;
import com.mivevex.tellato.player.data.TrackMetadata;
import com.mivevex.shared.util.BCLog;
import app.collection.state.CollectionSyncController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Holds a queue of tracks for the player, along with the default,
 * current and chapter positions within it.
 */
public class TrackQueue {
  public static final BCLog log = BCLog.PLAYER_LOG;
  public static final Random random = new Random();

  public TrackQueue() {
  }

  public static TrackQueue createEmpty() {
    return new TrackQueue(new ArrayList<>());
  }


  public enum Direction { REVERSE, FORWARD }

  /**
   * Returns the first index whose queue item id matches, or null (not -1) when none does.
   */
  public Integer indexOfQueueItem(long queueItemID) {
    synchronized (lock) {
      for (int i=0; i<tracks.size(); ++i) {
        if (tracks.get(i).getQueueItemID() == queueItemID) {
          return i;
        }
      }
      return null;
    }
  }

  /**
   * Returns whether the current track needs to be downloaded to
   * be available for playback offline -- return `true` if player
   * is currently playing unowned content or no local audio file
   * is cached for the current track.
   */
  public boolean needsDownload() {
    TrackInfo current = getCurrentTrack();
    // No current track also counts as needing a download.
    return current == null || !current.isOwned() || !AudioCache.getInstance().isTrackCached(current.getTrackID());
  }

  public boolean isModified() {
    return modified;
  }

  public boolean isExhausted() {
    return exhausted;
  }

  /**
   * Active: a current track is set, so playback has started on this queue.
   */
  public boolean isActive() {
    synchronized (lock) {
      return currentIndex != null;
    }
  }

  /**
   * Resumable: not started and not ended, with a default track to start from (a restored queue).
   */
  public boolean isResumable() {
    synchronized (lock) {
      return currentIndex == null && !exhausted && defaultIndex >= 0 && defaultIndex < tracks.size();
    }
  }

  /**
   * Test for queue tracks exhausted.
   */
  public boolean isAtEnd() {
    synchronized (lock) {
      // No current track, or an index out of range, counts as being at the end.
      if (currentIndex == null || currentIndex < 0 || currentIndex >= tracks.size()) {
        return true;
      } else if (currentIndex == tracks.size() - 1) {
        TrackInfo trackInfo = tracks.get(currentIndex);
        if (trackInfo.hasChapters()) {
          // A null chapter index is read as the first chapter, so a chaptered last track is at its
          // end only on its final chapter.
          int chapterIndex = this.chapterIndex == null ? 0 : this.chapterIndex;
          return chapterIndex == trackInfo.chapterCount() - 1;
        }
        return true;
      } else { // currentIndex < tracks.size()-1
        return false;
      }
    }
  }

  public boolean isFeedTrack() {
    return getCurrentTrackType() == TrackInfo.TrackType.FEED;
  }

  public boolean isOwnedType() {
    TrackInfo.TrackType trackType = getCurrentTrackType();
    return trackType == TrackInfo.TrackType.OWNED_PLAYLIST ||
        trackType == TrackInfo.TrackType.OWNED_TALREVIA;
  }

  public boolean isOwnedAlbum() {
    return getCurrentTrackType() == TrackInfo.TrackType.OWNED_TALREVIA;
  }

  public boolean isPlaylistType() {
    TrackInfo.TrackType trackType = getCurrentTrackType();
    return trackType == TrackInfo.TrackType.OWNED_PLAYLIST ||
        trackType == TrackInfo.TrackType.UNOWNED_PLAYLIST;
  }

  public boolean isRadio() {
    return getCurrentTrackType() == TrackInfo.TrackType.RADIO;
  }

  public boolean isNotOwned() {
    return !isOwnedType();
  }

  public boolean isUnownedAlbum() {
    return getCurrentTrackType() == TrackInfo.TrackType.UNOWNED_TALREVIA;
  }

  public void moveTrack(int fromIndex, int toIndex) {
    synchronized (lock) {
      // toIndex is applied to the list after removal. Example: moving index 0 to 3 in a 5-track
      // list leaves that track at final index 3. currentIndex is adjusted to follow the current track.
      tracks.add(toIndex, tracks.remove(fromIndex));
      if (currentIndex != null) {
        if (currentIndex == fromIndex) {
          currentIndex = toIndex;
        } else if (fromIndex < currentIndex && toIndex >= currentIndex) {
          currentIndex--;
        } else if (fromIndex > currentIndex && toIndex <= currentIndex) {
          currentIndex++;
        }
      }
      modified = true;
    }
  }

  public void removeTrack(TrackInfo track) {
    if (track == null) { return; }
    synchronized (lock) {
      TrackInfo current = getCurrentTrack();
      // The current track is never removed; currentIndex is then recomputed so it follows the
      // current track. With no current track the current index is left as it is.
      if (current != track) {
        tracks.remove(track);
      }
      if (current != null) {
        currentIndex = tracks.indexOf(current);
      }
    }
  }

  public TrackInfo removeTrackAt(int index) {
    synchronized (lock) {
      TrackInfo track = tracks.remove(index);
      if (currentIndex != null && index < currentIndex) {
        currentIndex--;
      }
      modified = true;
      return track;
    }
  }

  /**
   * Remove non-owned tracks, except the current one, from the queue.
   */
  public final void removeUnowned() {
    synchronized (lock) {
      TrackInfo current = getCurrentTrack();
      List<TrackInfo> toRemove = new ArrayList<>();
      for (TrackInfo track : tracks) {
        // The current track stays even when unowned, so playback is not cut off.
        if (!track.equals(current) && track.isUnowned()) {
          toRemove.add(track);
        }
      }
      if (!toRemove.isEmpty()) {
        tracks.removeAll(toRemove);
      }
      // Removals shift positions, so the current index is looked up again; -1 if there was no
      // current track.
      currentIndex = tracks.indexOf(current);
    }
  }

  public void resetPosition(int index) {
    synchronized (lock) {
      defaultIndex = index;
      // Clearing the current index makes the next initCurrentIfUnset or getEffectiveIndex use the
      // new default.
      currentIndex = null;
    }
  }

  public void resetToQueueItem(Long queueItemID) {
    synchronized (lock) {
      if (queueItemID == null) {
        currentIndex = defaultIndex;
      } else {
        Integer index = indexOfQueueItem(queueItemID);
        // An id not in the queue falls back to the default index rather than failing.
        currentIndex = index == null ? defaultIndex : index;
      }
      exhausted = false;
    }
  }

  public void setDefaultIndex(int index) {
    synchronized (lock) {
      defaultIndex = index;
    }
  }

  public void markModified() {
    synchronized (lock) {
      modified = true;
    }
  }

  /**
   * Seek to the next chapter in the current track.
   * <p>
   * Returns `false` if there is no current track or the
   * player seeked to the next chapter; `true` if the track
   * has no chapters or no more chapters to progress to.
   *
   * @return true if queue should advance to the next track
   */
  public boolean seekNextChapter() {
    TrackInfo currentTrack = getCurrentTrack();
    if (currentTrack == null) { return false; }
    // current track has chapters and is not at its last chapter?
    if (currentTrack.hasChapters() &&
        chapterIndex != null && (chapterIndex + 1) < currentTrack.chapterCount()) {
      TrackInfo nextChapter = currentTrack.getChapterTrackInfo(chapterIndex + 1);
      TrackMetadata.Chapter chapter = nextChapter.getChapterMetadata();
      PlayerController.getInstance().seek(chapter.getTimecode());
      return false;
    }
    return true;
  }

  public boolean skipNext() {
    return skipInDirection(Direction.FORWARD);
  }

  /**
   * Returns true only when the next track's play limit is reached. A warning alone shows the
   * notice but still returns false.
   */
  public boolean skipInDirection(Direction d) {
    if (currentIndex == null) {
      // An unset position becomes the default first, so next and previous are taken relative to
      // it.
      initCurrentIfUnset();
    }
    TrackInfo nextTrack;
    switch (d) {
      case FORWARD:
        nextTrack = getNextTrack();
        break;
      case REVERSE:
        nextTrack = getPreviousTrack();
        break;
      default:
        nextTrack = null;
        break;
    }

    ModelController model = ModelController.getInstance();
    PlayerController player = PlayerController.getInstance();
    boolean isLocalPlayback = player.isLocalPlayer();
    // Play limits are checked only for local playback.
    if (nextTrack != null && isLocalPlayback && model.isUnownedTrack(nextTrack)) {
      ModelController.UnownedPlayCount playCountInfo = model.getUnownedPlayCount(nextTrack.getTrackID());
      if (playCountInfo.isOnLastPlay() || playCountInfo.isPlayLimitReached()) {
        player.notifyPlayLimit(nextTrack);
        return playCountInfo.isPlayLimitReached();
      }
    }
    return false;
  }

  /**
   * Rewind within the queue: to the previous track or chapter when
   * within the first seconds of the current one, otherwise to its start.
   *
   * @return true if the rewind was not handled by the queue
   */
  public boolean rewind() {
    TrackInfo current = getCurrentTrack();
    if (current == null) { return true; }

    PlayerController player = PlayerController.getInstance();
    if (player.getLoopState() == PlayerTrackFactory.LoopMode.ONE) { return true; }

    // Seconds into a track or chapter within which rewind goes back one item instead of
    // restarting.
    float thresholdElapsed = 3.0f;
    float position = player.getCurrentPosition();
    int currentIndex = this.currentIndex == null ? 0 : this.currentIndex;

    switch (current.getTrackType()) {
      // Refreshes the album, then falls through to the general rule below.
      case OWNED_TALREVIA:
        ModelController model = ModelController.getInstance();
        CollectionSyncController.getInstance().fetchItemAsync(current.getTalreviaType() + current.getTalreviaID(), null);
        break;
      case UNOWNED_TALREVIA:
        // Example: at index 4, position 1.5s restarts index 3; position 10s restarts index 4 from
        // 0.
        int startIndex = position < thresholdElapsed && currentIndex > 0 ? currentIndex - 1 : currentIndex;
        resetPosition(startIndex);
        player.playQueue(this, 0f, player.isPlaying(), null);
        return false;
      case RADIO:
        int chapterIndex = this.chapterIndex == null ? 0 : this.chapterIndex;
        // On the first chapter there is nothing earlier to seek to, so the caller handles the
        // rewind.
        if (chapterIndex == 0) { return true; }
        float startTime = current.getChapterTrackInfo(chapterIndex).getChapterMetadata().getTimecode();
        float prevTime = current.getChapterTrackInfo(chapterIndex - 1).getChapterMetadata().getTimecode();
        // Example: chapter starts at 120s. At 122s this seeks to the previous chapter's start; at
        // 130s it seeks back to 120s.
        if (position < startTime + thresholdElapsed) {
          // within the first seconds of the chapter: go to the previous chapter
          player.seek(prevTime);
        } else {
          // otherwise go back to the start of the current chapter
          player.seek(startTime);
        }
        return false;
    }

    // Outside the threshold, or on the first track, returns true so the caller restarts the
    // current track.
    if (position < thresholdElapsed && currentIndex > 0) {
      resetPosition(currentIndex - 1);
      player.playQueue(this, 0f, player.isPlaying(), null);
      return false;
    }
    return true;
  }


  /**
   * Returns a new queue with all tracks after the current one
   * shuffled; the current track and those before it keep their
   * positions.
   */
  public TrackQueue shuffle() {
    log.info("TrackQueue - shuffling queue");
    synchronized (lock) {
      List<TrackInfo> prior = new ArrayList<>();
      // copyTracks returns a per-thread list that is reused, so it is copied here. Otherwise a
      // later copyTracks on this thread would clear the new queue's tracks.
      List<TrackInfo> shuffleTracks = new ArrayList<>(copyTracks());
      // If there are no tracks before current index (or currentIndex is null), this should be empty and
      // everything should be shuffled
      Integer initialIndex;
      if (currentIndex != null && currentIndex >= 0 && currentIndex < shuffleTracks.size()) {
        initialIndex = currentIndex;
        // prior includes the current track itself, so it stays at the same index.
        prior.addAll(shuffleTracks.subList(0, currentIndex + 1));
        if ((currentIndex + 1) < shuffleTracks.size()) {
          shuffleTracks = shuffleTracks.subList(currentIndex + 1, shuffleTracks.size());
        } else {
          shuffleTracks.clear();
        }
      } else {
        initialIndex = null;
      }

      // Shuffles only the tracks after current. With no valid current index, the whole queue is
      // shuffled.
      Collections.shuffle(shuffleTracks, random);

      if (!prior.isEmpty()) {
        shuffleTracks.addAll(0, prior);
      }

      TrackQueue shuffled = new TrackQueue(shuffleTracks);
      // The new queue keeps the modified flag but gets its own random queueId.
      shuffled.modified = modified;
      if (initialIndex != null) {
        // Points the new queue at the same current track, found by its queue item id.
        shuffled.resetToQueueItem(shuffleTracks.get(initialIndex).getQueueItemID());
      }
      return shuffled;
    }
  }

  public void initCurrentIfUnset() {
    synchronized (lock) {
      if (currentIndex == null) {
        currentIndex = defaultIndex;
      }
      exhausted = false;
    }
  }

  public void setCurrentIndex(int index) {
    synchronized (lock) {
      currentIndex = index;
      exhausted = false;
    }
  }

  /**
   * Update all queue items with urls from the {@link CollectionTrackURLInfo} mapped object (owned items only).
   */
  public void applyUrls(Map<Long, CollectionTrackURLInfo> urls) {
    synchronized (lock) {
      for (TrackInfo track : tracks) {
        if (track.isOwnedTalrevia()) {
          CollectionTrackURLInfo url = urls.get(track.getTrackID());
          if (url != null) {
            track.getOwnedMetadata().setUrls(url);
          }
        } else if (track.isOwnedPlaylist()) {
          CollectionTrackURLInfo url = urls.get(track.getTrackID());
          if (url != null) {
            track.getPlaylistMetadata().setUrls(url);
          }
        }
      }
    }
  }

  // Updates the chapter index for the given position; true if it changed
  public boolean updateChapter(float time) {
    TrackInfo currentTrack = getCurrentTrack();
    if (currentTrack != null && currentTrack.hasChapters()) {
      int index = currentTrack.getChapterIndexForPosition(time);
      if (chapterIndex == null || chapterIndex != index) {
        chapterIndex = index;
        log.info("TrackQueue - advanced to chapter " + chapterIndex);
        return true;
      }
    }
    return false;
  }

  /**
   * Given a {@code queueItemID} and corresponding {@code trackID} (being the
   * currently playing item), make that item the current track.
   *
   * @param queueItemID the queue item id
   * @param trackID     the current playing trackID
   *
   * @return false if the item already is the current track
   */
  public boolean advanceToQueueItem(long queueItemID, long trackID) {
    // Also returns true when the item is not found, after logging a warning.
    PlayerController p = PlayerController.getInstance();
    synchronized (lock) {
      for (int i = 0; i < tracks.size(); ++i) {
        TrackInfo track = tracks.get(i);
        if (queueItemID == track.getQueueItemID()) {
          if (currentIndex != null && currentIndex == i) { return false; }
          log.info("TrackQueue - advanced to track " + i + ": " + trackID);
          setCurrentIndex(i);
          // Only owned tracks are marked played, and not while casting.
          if (track.isOwned() && !p.isCastActive()) {
            AudioCache.getInstance().markPlayed(trackID);
          }
          // In a personalized queue, unowned tracks other than the new current one are dropped on
          // each advance.
          if (modified) {
            removeUnowned();
          }
          return true;
        }
      }
    }
    log.warn("TrackQueue - current playing track (" + trackID + ") not found in tracks queue");
    return true;
  }

  public void reset() {
    synchronized (lock) {
      defaultIndex = 0;
      currentIndex = null;
      exhausted = true;
    }
  }

  public void enqueue(List<TrackInfo> add) {
    if (add.isEmpty()) { return; }
    synchronized (lock) {
      // To "enqueue" when current tracks are not owned,
      // start a new (owned) queue
      if (!modified && add.get(0).isOwned()) {
        if (isNotOwned()) {
          // Replaces an unowned queue: only the current track is kept, at index 0; with no current
          // track the queue is emptied.
          TrackInfo current = getCurrentTrack();
          tracks.clear();
          if (current != null) {
            tracks.add(current);
            currentIndex = 0;
          }
        }
        modified = true; // mark as personalized queue
      }
      tracks.addAll(add);
    }
  }

  public TrackInfo getLastTrack() {
    synchronized (lock) {
      return tracks.isEmpty() ? null : tracks.get(tracks.size() - 1);
    }
  }

  public float getCurrentDuration() {
    // For a chaptered track this is the duration of the chapter info at position 0.
    TrackInfo track = getCurrentTrackAtPosition(0f);
    return track == null ? 0f : track.getDuration();
  }

  public TrackInfo getCurrentTrack() {
    synchronized (lock) {
      if (currentIndex == null || currentIndex < 0 || currentIndex >= tracks.size()) { return null; }
      return tracks.get(currentIndex);
    }
  }

  public Integer getChapterIndex() {
    synchronized (lock) {
      return chapterIndex;
    }
  }

  public Integer getCurrentIndex() {
    synchronized (lock) {
      return currentIndex;
    }
  }

  public TrackInfo getCurrentTrackAtPosition(float position) {
    synchronized (lock) {
      return currentIndex == null ? null : getTrackAt(currentIndex, position);
    }
  }

  public int getEffectiveIndex() {
    synchronized (lock) {
      return currentIndex == null ? defaultIndex : currentIndex;
    }
  }

  public TrackInfo getEffectiveTrack() {
    synchronized (lock) {
      int index = getEffectiveIndex();
      return index < 0 || index >= tracks.size() ? null : tracks.get(index);
    }
  }

  public int getDefaultIndex() {
    return defaultIndex;
  }

  public TrackInfo getDefaultTrack() {
    return getTrackAt(defaultIndex, 0f);
  }

  public TrackInfo getNextTrack() {
    synchronized (lock) {
      // An unset current index means there is no next or previous track.
      int nextIndex = currentIndex == null ? -1 : currentIndex + 1;
      return nextIndex == -1 ? null : getTrackAt(nextIndex, 0f);
    }
  }

  public TrackInfo.TrackType getCurrentTrackType() {
    // Before playback starts, the type is taken from the default track.
    TrackInfo currentTrack = getCurrentTrackAtPosition(0f);
    if (currentTrack == null) {
      currentTrack = getDefaultTrack();
    }
    return currentTrack == null ? null : currentTrack.getTrackType();
  }


  public int countOwned() {
    synchronized (lock) {
      return (int) tracks.stream().filter(TrackInfo::isOwned).count();
    }
  }

  public TrackInfo getPreviousTrack() {
    synchronized (lock) {
      int previousIndex = currentIndex == null ? -1 : currentIndex - 1;
      return previousIndex == -1 ? null : getTrackAt(previousIndex, 0f);
    }
  }

  public long getPlaybackPosition() {
    // Returns the queue id, not a time position.
    return queueId;
  }

  public int size() {
    synchronized (lock) {
      return tracks.size();
    }
  }

  public List<Long> getTrackIds() {
    synchronized (lock) {
      List<TrackInfo> currentTracks = copyTracks();
      List<Long> trackIds = new ArrayList<>(currentTracks.size());
      for (TrackInfo track : currentTracks) {
        trackIds.add(track.getTrackID());
      }
      return trackIds;
    }
  }

  public TrackInfo getTrackAt(int index, float position) {
    synchronized (lock) {
      if (index < 0 || index >= tracks.size()) { return null; }
      TrackInfo trackInfo = tracks.get(index);
      // A chaptered track yields the chapter's TrackInfo for the given position.
      return trackInfo.hasChapters() ? trackInfo.getChapterTrackInfo(position) : trackInfo;
    }
  }

  /**
   * Create a copy of the tracks list for queue operations,
   * held in a per-thread list that is reused on each call.
   *
   * @return copy of the tracks
   */
  public List<TrackInfo> copyTracks() {
    synchronized (lock) {
      // The returned list is reused per thread. It is cleared by the next copyTracks or
      // getTrackIdsAround call on the same thread, so callers must copy it to keep it.
      List<TrackInfo> copy = threadTracks.get();
      copy.clear();
      copy.addAll(tracks);
      return copy;
    }
  }

  public List<Long> getTrackIdsAround(int preceding, int trailing) {
    synchronized (lock) {
      // An unset current index is treated as 0. Example: index 5, preceding 2, trailing 3 gives
      // indices 3 to 8, clamped to the list bounds.
      int index = currentIndex == null ? 0 : currentIndex;
      // Reuses the copyTracks list, so any list earlier returned by copyTracks on this thread is
      // cleared here.
      List<TrackInfo> currentTracks = threadTracks.get();
      currentTracks.clear();
      if (index >= 0 && index < tracks.size()) {
        int minIndex = Math.max(index - preceding, 0);
        // +1 since subList excludes the last element
        int maxIndex = Math.min(index + trailing + 1, tracks.size());
        currentTracks.addAll(tracks.subList(minIndex, maxIndex));
      }
      List<Long> trackIds = new ArrayList<>(tracks.size());
      for (TrackInfo track : currentTracks) {
        trackIds.add(track.getTrackID());
      }
      return trackIds;
    }
  }


  // -- internal data members --
  public transient final Object lock = new Object();

  public transient final ThreadLocal<List<TrackInfo>> threadTracks = new ThreadLocal<List<TrackInfo>>() {
    @Override
    public List<TrackInfo> initialValue() {
      return new ArrayList<>(25);
    }
  };

  public long queueId;
  public List<TrackInfo> tracks;
  public int defaultIndex;
  public Integer currentIndex;
  public Integer chapterIndex; // current chapter of the current track
  public boolean modified;

  public boolean exhausted;

  // -- construction --

  public TrackQueue(List<TrackInfo> tracks) {
    this(tracks, 0);
  }

  public TrackQueue(List<TrackInfo> tracks, int initialPosition) {
    // Masking the sign bit keeps the random queue id non-negative.
    this(random.nextLong() & Long.MAX_VALUE, tracks, initialPosition);
  }

  public TrackQueue(long queueId, List<TrackInfo> tracks, int initialPosition) {
    this.queueId = queueId;
    // The list is held as given; later changes to it by the caller show in this queue.
    this.tracks = tracks;
    defaultIndex = initialPosition;
    // No current track until initCurrentIfUnset, setCurrentIndex or resetToQueueItem sets one.
    currentIndex = null;
  }
}
