/*
 * Remembers where playback stopped within long resumable tracks, one database row per context type
 * and id, so the context can be resumed later. Logout events from the app wipe all rows. Once the
 * player service is ready, player events drive the rest: a finished track deletes its row, and
 * playing events, throttled to one per five seconds, save the position of long tracks or delete
 * the row of short resumable ones. Writes run on AsyncTask executors, while getResumeInfo reads on
 * the caller's thread.
 */
package com.mivevex.android.playback;

import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.mivevex.android.TellaTo;
import com.mivevex.android.auth.event.LoggedOutEvent;
import com.mivevex.android.model.ContextTrackResume;
import com.mivevex.android.playback.model.Resumable;
import com.mivevex.android.playback.model.ResumableTrack;
import com.mivevex.android.player.PlayerService;
import com.mivevex.android.player.SharedMediaSession;
import com.mivevex.android.shared.player.PlaybackController;
import com.mivevex.android.shared.player.Track;
import com.mivevex.android.shared.player.events.TrackFinishedEvent;
import com.mivevex.android.shared.player.events.TrackPlayingEvent;
import com.mivevex.tellato.model.ModelController;

import java.util.Observable;
import java.util.Observer;

public class ContextTrackResumeController implements Observer, PlayerServiceProvider.Callback {

    /**
     * 600000 milliseconds is ten minutes; it is compared directly with track.getDuration().
     */
    private static final long MINIMUM_DURATION_FOR_RESUME = 600000;
    /**
     * Minimum gap in milliseconds between TrackPlayingEvents that get handled.
     */
    private static final long MINIMUM_TIME_BETWEEN_EVENTS = 5000;
    /**
     * Stored positions keep the exact second; this offset is applied only to what getResumeInfo
     * returns.
     */
    private static final int RESUME_OFFSET_SECONDS = -5;
    private PlaybackController mPlayer;
    /**
     * Set in onReady, so a playing event within five seconds of the service becoming ready is
     * skipped.
     */
    private long mLastEventTime;

    public ContextTrackResumeController() {
        TellaTo.appEvents.addObserver(this);
        SharedMediaSession.getInstance().getPlayerService(this);
    }

    @Nullable
    public ContextTrackResume getResumeInfo(Resumable resumable) {
        if (resumable == null) {
            return null;
        }
        return getResumeInfo(resumable.getResumableType(), resumable.getResumableId());
    }

    @Nullable
    public ContextTrackResume getResumeInfo(String contextType, long contextId) {
        // Only context types "a", "t" and "w" are looked up; any other type returns null without
        // reading the database. A null contextType throws NullPointerException here.
        if (!(contextType.equals("a") || contextType.equals("t") || contextType.equals("w"))) {
            return null;
        }
        ContextTrackResume resume = ContextTrackResume.get(ModelController.getInstance().getReadableDatabase(), contextType, contextId);
        if (resume != null) {
            resume.offsetResumeAt(RESUME_OFFSET_SECONDS);
        }
        return resume;
    }


    /**
     * currentPosition is in seconds, so the track must have played at least 5 seconds and last at
     * least ten minutes.
     */
    private boolean isRipeForResumption(Track track, long currentPosition) {
        return track != null
                && track instanceof ResumableTrack
                && currentPosition >= 5
                && track.getDuration() >= MINIMUM_DURATION_FOR_RESUME;
    }

    /**
     * Resumable tracks shorter than ten minutes must not keep a saved position, so their row is
     * removed.
     */
    private boolean shouldBeFlushed(Track track, long currentPosition) {
        return track instanceof ResumableTrack
                && track.getDuration() < MINIMUM_DURATION_FOR_RESUME;
    }

    private void recordContextTrackResume(Track currentTrack, long currentPosition) {
        if (currentTrack instanceof ResumableTrack) {
            ResumableTrack resumable = (ResumableTrack) currentTrack;
            final String type = resumable.getResumableType();
            final long id = resumable.getResumableId();
            // getId is given the position back in milliseconds (seconds times 1000).
            final long trackId = resumable.getId(currentPosition * 1000);
            final int resumeAt = (int) Math.floor(currentPosition);
            // All values are captured on the calling thread, so the background insert stores the
            // state as of this event.
            final long modDate = System.currentTimeMillis();
            new AsyncTask<ContextTrackResume, Void, Void>() {
                @Override
                protected Void doInBackground(ContextTrackResume... params) {
                    ContextTrackResume resume = params[0];
                    resume.insertOrUpdate(ModelController.getInstance().getWritableDatabase());
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ContextTrackResume(type, id, trackId, resumeAt, modDate));
        }
    }

    private void deleteContextTrackResume(Track currentTrack) {
        if (currentTrack instanceof ResumableTrack) {
            ResumableTrack resumable = (ResumableTrack) currentTrack;
            final String type = resumable.getResumableType();
            final long id = resumable.getResumableId();
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    ContextTrackResume.delete(ModelController.getInstance().getWritableDatabase(), type, id);
                }
            });
        }
    }

    /**
     * Removes every stored row in the background; update calls it on logout.
     */
    public void clear() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                ContextTrackResume.clear(ModelController.getInstance().getWritableDatabase());
            }
        });
    }

    @Override
    public void onReady(PlayerService service) {
        // Playing events are handled only after this registration, and that handling depends on
        // mPlayer being set here.
        mPlayer = PlaybackController.getInstance();
        mLastEventTime = System.currentTimeMillis();
        mPlayer.getEventTarget().addObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof LoggedOutEvent) {
            clear();
        } else if (data instanceof TrackFinishedEvent) {
            Track track = ((TrackFinishedEvent) data).getTrack();
            deleteContextTrackResume(track);
        } else if (data instanceof TrackPlayingEvent) {
            long currentTime = System.currentTimeMillis();
            // Example: if the last handled event was at 0 s, an event at 3 s is dropped and one at
            // 6 s is handled.
            if (currentTime - mLastEventTime < MINIMUM_TIME_BETWEEN_EVENTS) {
                return;
            }
            mLastEventTime = System.currentTimeMillis();
            Track currentTrack = mPlayer.getQueue().getCurrentTrack();
            // The player position is in milliseconds; for example, 754321 becomes 754 seconds.
            long currentPosition = mPlayer.getCurrentPosition() / 1000;
            if (currentTrack != null) {
                // Long tracks less than 5 seconds in match neither branch, so their stored row is
                // left as it is.
                if (isRipeForResumption(currentTrack, currentPosition)) {
                    recordContextTrackResume(currentTrack, currentPosition);
                } else if (shouldBeFlushed(currentTrack, currentPosition)) {
                    deleteContextTrackResume(currentTrack);
                }
            }
        }
    }

}
