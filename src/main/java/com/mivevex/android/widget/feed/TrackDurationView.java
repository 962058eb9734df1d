/*
 * Shows "position/duration" as mm:ss for one track. While attached, it observes the player's
 * notifications and refreshes the position off the main thread. setTrackDetails sets the track and
 * resets the position to zero. A state or track change starts an AsyncTask that reads the player
 * and writes the result back on the main thread, unless the track has changed in the meantime.
 */
package com.mivevex.android.widget.feed;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.PlayerStateNotifier;
import com.mivevex.tellato.player.data.TrackInfo;

import java.util.Observable;
import java.util.Observer;

public class TrackDurationView extends TextView implements Observer{

    PlayerController player;
    long trackId;
    long albumId;
    /**
     * Both are in seconds, as buildTimeString treats them.
     */
    float duration;
    float currentPosition;

    public TrackDurationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrackDurationView(Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        player = PlayerController.getInstance();
        PlayerStateNotifier.getInstance().observable.addObserver(this);
        update();
    }

    @Override
    protected void onDetachedFromWindow() {
        PlayerStateNotifier.getInstance().observable.deleteObserver(this);
        player = null;
    }

    public void setTrackDetails(long trackId, long albumId, float duration)
    {
        this.trackId = trackId;
        this.albumId = albumId;
        this.duration = duration;
        this.currentPosition = 0;
        update();
    }

    @Override
    public void update(Observable observable, final Object data) {
        if (data == PlayerStateNotifier.NotificationType.STATE_CHANGED || data == PlayerStateNotifier.NotificationType.TRACK_CHANGED) {
            final boolean newTrack = data == PlayerStateNotifier.NotificationType.TRACK_CHANGED;
            // The player and the track id are copied so that the background read uses the values
            // from notification time; after detach, player is null and nothing runs.
            final PlayerController taskPlayer = player;
            final long taskTrackId = trackId;
            if (taskPlayer == null) {
                return;
            }
            new AsyncTask<Void, Void, Float>() {

                @Override
                protected void onPostExecute(Float position) {
                    // A result for a track that was replaced meanwhile is dropped, but the text is
                    // still redrawn.
                    if (position != null && taskTrackId == trackId) {
                        currentPosition = position;
                    }
                    update();
                }

                @Override
                protected Float doInBackground(Void... params) {
                    TrackInfo track = taskPlayer.getCurrentTrack();
                    // On a state change for this track, the live position is read. On a switch to
                    // another track, the position resets to 0. Any other case returns null and
                    // keeps the current position.
                    if (!newTrack && (track != null) && (track.getTrackID() == taskTrackId)) {
                        return (float) taskPlayer.getCurrentPosition();
                    } else if (newTrack && (track == null || track.getTrackID() != taskTrackId)) {
                        return 0f;
                    }

                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void update()
    {

        setText(buildTimeString(currentPosition) + "/" + buildTimeString(duration));
    }

    private static String buildTimeString(float time)
    {
        // 125.7 s gives 2 minutes and 5 seconds, shown as "02:05"; the fraction is cut off, not
        // rounded.
        int mins = (int) (time / 60.0);
        int secs = (int) (time % 60);
        return String.format("%02d:%02d", mins, secs);
    }
}
