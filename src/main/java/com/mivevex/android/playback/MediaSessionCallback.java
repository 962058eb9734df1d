package com.mivevex.android.playback;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import androidx.core.util.Pair;
import android.text.TextUtils;

import com.mivevex.android.bcweekly.model.BCWeeklyShow;
import com.mivevex.android.collection.CollectionController;
import com.mivevex.android.collection.event.CollectionSyncEvent;
import com.mivevex.android.playback.model.MasterTrack;
import com.mivevex.android.playback.model.TrackMetadata;
import com.mivevex.android.shared.player.Player;
import com.mivevex.android.shared.player.Queue;
import com.mivevex.android.shared.player.Track;
import com.mivevex.android.shared.player.events.QueueContentsChangedEvent;
import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;
import com.mivevex.android.talrevia.model.OwnedTalreviaTrack;
import com.mivevex.android.util.Promise;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Bridges media session transport commands to the Player and Queue, and mirrors the queue contents
 * into the session whenever a QueueContentsChangedEvent arrives.
 */
class MediaSessionCallback extends MediaSessionCompat.Callback implements Observer {
  private static final BCLog log = BCLog.playerLog;

  @NonNull private final Player mPlayer;
  @NonNull private final Queue mQueue;
  @NonNull private final MediaSessionCompat mSession;

  public MediaSessionCallback(@NonNull Player player, @NonNull MediaSessionCompat session, Context context) {
    mPlayer = player;
    mQueue = player.getQueue();
    mQueue.getEventTarget().addObserver(this);
    mSession = session;
  }

  /**
   * Rebuilds the whole session queue. A plain track gives one item, and a BCWeeklyShow gives one
   * item per segment. The title ends up as the last non-empty album name, or the show title.
   */
  private void updateQueue() {
    List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
    String queueTitle = null;
    boolean isMasterTrack = false;

    for (Track t : mQueue.getTracks()) {
      // A MasterTrack that is not a BCWeeklyShow gives no item here. The count then falls short,
      // so the session queue is left unchanged.
      if (t instanceof TrackMetadata && !(t instanceof MasterTrack)) {
        TrackMetadata data = ((TrackMetadata) t);

        if (!TextUtils.isEmpty(data.getAlbumName(0))) {
          // only update if there's actually a value present
          queueTitle = data.getAlbumName(0);
        }

        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
            .setTitle(data.getTitle(0))
            .setMediaId(MediaBrowserService.createMediaId(data))
            .setSubtitle(data.getTrackArtistName(0))
            .build();

        MediaSessionCompat.QueueItem item = new MediaSessionCompat.QueueItem(description, data.getId(0));
        queue.add(item);
      } else if (t instanceof BCWeeklyShow) {
        isMasterTrack = true;
        // These casts assume every BCWeeklyShow is also a MasterTrack and a TrackMetadata.
        // Otherwise they throw ClassCastException.
        MasterTrack masterTrack = (MasterTrack) t;
        TrackMetadata data = (TrackMetadata) t;
        BCWeeklyShow show = (BCWeeklyShow) t;

        queueTitle = show.title;
        long nextTimeCode = 0;

        // Walks segments from timecode 0 until getNextTrackTimecode returns -1. The do-while still
        // emits the first segment when there is no next one.
        do {
          MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
              .setTitle(data.getTitle(nextTimeCode))
              .setMediaId(MediaBrowserService.createMediaId((BCWeeklyShow) t, nextTimeCode))
              .setSubtitle(data.getTrackArtistName(nextTimeCode))
              .build();

          MediaSessionCompat.QueueItem item = new MediaSessionCompat.QueueItem(description, data.getId(nextTimeCode));
          queue.add(item);

          nextTimeCode = masterTrack.getNextTrackTimecode(nextTimeCode);
        } while (nextTimeCode != -1);
      }
    }

    // don't set the queue if not all the tracks in the queue produced a queue item
    if (mQueue.getTracks().size() == queue.size() || isMasterTrack) {
      // A show expands to several items, so the track count can't match. isMasterTrack bypasses
      // the count check for that case.
      mSession.setQueueTitle(queueTitle);
      mSession.setQueue(queue);
    }
  }

  @Override
  public void onPlayFromMediaId(final String mediaId, Bundle extras) {
    // A media id parses as either a talrevia key or show details. When neither matches, the request
    // is ignored.
    Pair<Character,Long> talreviaKey = MediaBrowserService.getTalreviaKey(mediaId);
    Pair<Long,Long> bcweeklyDetails = MediaBrowserService.getBCWeeklyDetails(mediaId);

    if (talreviaKey == null && bcweeklyDetails == null) {
      return;
    }

    if (talreviaKey != null) {
      final Long trackId = MediaBrowserService.getStartingTrackId(mediaId);
      final OwnedTalreviaDeets talrevia = Controllers.model().talreviaDeets(talreviaKey.first, talreviaKey.second, -1, false);
      // syncDate is in seconds. Anything synced more than 15*60 = 900 seconds ago, or never
      // synced, is refreshed before playing.
      if (talrevia == null || talrevia.syncDate < (System.currentTimeMillis() / 1000) - 15*60) {
        // Album deets are not synced or the sync was too long ago, so sync before starting playback.
        Controllers.collection().updateCollectionItem(talreviaKey.first, talreviaKey.second, new CollectionController.SyncCollectionCallback() {
          @Override
          public void onSync(CollectionSyncEvent event) {
            // If the sync returned no item, this falls back to the locally cached deets.
            OwnedTalreviaDeets deets = (event.requestItem != null ? event.requestItem : talrevia);
            if (deets != null) {
              playDeets(deets, trackId);
            }
          }
        });
      } else {
        playDeets(talrevia, trackId);
      }
    } else if (bcweeklyDetails != null) {
      playBCWeekly(bcweeklyDetails.first, bcweeklyDetails.second);
    }
  }

  private void playDeets(OwnedTalreviaDeets deets, @Nullable Long trackId) {
    deets.prepareQueue(mPlayer.getQueue());
    if (trackId != null) {
      OwnedTalreviaTrack track = deets.track(trackId);
      // trackNumber is 1-based and queue indexes are 0-based, so track 3 plays index 2.
      mPlayer.getQueue().setCurrentTrack((int) (track.trackNumber - 1), true);
    } else {
      mPlayer.getQueue().nextTrack();
    }
  }

  private void playBCWeekly(final long showId, final long fromTimecode) {
    Controllers.bcweekly().getShow(showId).done(new Promise.MainThreadDoneListener<BCWeeklyShow>() {
      @Override public void onPromiseDoneMain(final BCWeeklyShow data) {
        data.prepareQueue(mQueue);
        mQueue.setCurrentTrack(0, true, (int) fromTimecode);
      }
    });
  }

  /**
   * For a show, the id selects a segment and playback seeks within the show. For plain tracks, the
   * matching queue index becomes current.
   */
  @Override public void onSkipToQueueItem(long id) {
    int index = 0;
    List<Track> tracks = mQueue.getTracks();

    for (Track t : tracks) {
      if (t instanceof BCWeeklyShow) {
        BCWeeklyShow show = (BCWeeklyShow) t;
        long timecode = show.track(id).timecode;

        // Segment timecodes are seconds and seekTo takes milliseconds.
        mPlayer.seekTo((int) timecode*1000);
      } else if (t instanceof TrackMetadata) {
        TrackMetadata data = (TrackMetadata) t;

        if (data.getId(0) == id) {
          mQueue.setCurrentTrack(index, true);
          break;
        }
      }

      index++;
    }
  }

  // Nothing else to seek out context when override the play command.
  // Just try to continue playing the current queue, else try to start
  // queue from one end or the other
  @Override
  public void onPlay() {
    if (mQueue.getCurrentTrack() == null) {
      // make sure next is non-null before trying previous because next can return null
      if (mQueue.nextTrack() == null) {
        mQueue.previousTrack();
      }
    } else {
      mPlayer.resume();
    }
  }

  @Override public void onSkipToNext() {
    Track t = mQueue.getCurrentTrack();
    if (t != null && t instanceof MasterTrack) {
      MasterTrack mt = (MasterTrack) t;
      // Segment navigation works inside a show first. A -1 means there is no further segment, so
      // this falls through to the next queue track.
      long nextTrackTimecode = mt.getNextTrackTimecode(mPlayer.getCurrentPosition());

      if (nextTrackTimecode != -1) {
        mPlayer.seekTo((int) nextTrackTimecode);
        return;
      }
    }
    
    mQueue.nextTrack();
  }

  @Override public void onSkipToPrevious() {
    Track t = mQueue.getCurrentTrack();
    if (t != null && t instanceof MasterTrack) {
      MasterTrack mt = (MasterTrack) t;
      // Same as skipping forward: -1 means no earlier segment, so this moves to the previous queue
      // track.
      long prevTrackTimecode = mt.getPreviousTrackTimecode(mPlayer.getCurrentPosition());

      if (prevTrackTimecode != -1) {
        mPlayer.seekTo((int) prevTrackTimecode);
        return;
      }
    }

    mQueue.previousTrack();
  }

  @Override public void onRewind() {
    super.onRewind();

    List<Track> tracks = mQueue.getTracks();
    int currentTrackIndex = mQueue.getCurrentTrackIndex();

    if (!tracks.isEmpty()) {
      // without a current track, restart the last track of the queue
      if (currentTrackIndex < 0) {
        currentTrackIndex = tracks.size() - 1;
      }
      // Rewind restarts the chosen track from position 0 rather than seeking backwards.
      mQueue.setCurrentTrack(currentTrackIndex, true, 0);
    }
  }

  @Override
  public void onPause() {
    mPlayer.pause();
  }

  @Override
  public void onStop() {
    // Stop empties the queue instead of only halting the player.
    mQueue.clear();
  }

  @Override
  public void onSeekTo(long pos) {
    mPlayer.seekTo((int) pos);
  }

  @Override
  public void update(Observable observable, Object data) {
    if (data instanceof QueueContentsChangedEvent) {
      updateQueue();
    }
  }
}
