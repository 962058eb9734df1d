/*
 * Routes the queue list's actions to the player, to navigation and to a "more" menu for the queue.
 * Selecting a track or adding tracks first collapses the now-playing view, if there is one, and
 * then navigates. Changing track asks the player to play the chosen queue item. The menu action
 * reads the current queue to build the menu, and attaches a clear action that asks for
 * confirmation first; it adds an add-to-playlist action only when the queue owns at least one
 * track.
 */
package com.mivevex.android.nowplaying;

import android.app.AlertDialog;

import androidx.annotation.StringRes;

import activity.BaseActivity;
import api.Controllers;
import app.collection.menu.TalreviaActions;
import app.nowplaying.QueueMoreMenuFragment;
import app.stats.StatsController;
import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.data.TrackInfo;
import player.queue.TrackQueue;

/**
 * Connects queue adapter callbacks with player control
 */
public class QueueCallbacks implements QueueAdapter.QueueActions {
    /**
     * The owning fragment; its activity hosts the menu and its context builds the confirmation
     * dialog.
     */
    private final QueueFragment fragment;

    public QueueCallbacks(QueueFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTrackSelected(TrackInfo trackInfo, boolean isFullPress) {
        // The now-playing view may be absent, so it is collapsed only when present; isFullPress is
        // passed to navigation unchanged.
        NowPlayingView nowPlayingView = Controllers.getNowPlayingController().getNowPlayingView();
        if (nowPlayingView != null) {
            nowPlayingView.setExpanded(false);
        }
        TellaTo.getInstance().navigateToTrack(trackInfo, isFullPress);
    }

    @Override
    public void onChangeTrack(long queueItemId) {
        // The argument is a queue item id, not a list position.
        PlayerController.getInstance().playQueueItem(queueItemId);
    }

    @Override
    public void onAddTracks() {
        NowPlayingView nowPlayingView = Controllers.getNowPlayingController().getNowPlayingView();
        if (nowPlayingView != null) {
            nowPlayingView.setExpanded(false);
        }
        TellaTo.getInstance().openCollection();
    }

    @Override
    public void onShowMenu() {
        BaseActivity baseActivity = fragment.getBaseActivityOrNull();
        // Without an attached activity there is nowhere to show the menu, so nothing happens.
        if (baseActivity == null) {
            return;
        }

        final TrackQueue queue = PlayerController.getInstance().getQueue();
        // With no queue there is nothing to clear or save, so no menu is shown.
        if (queue == null) {
            return;
        }

        // The owned count and modified flag both go to the menu; the same count decides below
        // whether add-to-playlist is offered.
        final int queueSize = queue.countOwned();
        final QueueMoreMenuFragment menuFragment = new QueueMoreMenuFragment(queue.isModified(), queueSize);

        menuFragment.setClearQueueListener(view -> {
            // The message is chosen when clear is tapped, not when the menu opens, so it reflects
            // the player state at that moment.
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireContext(), R.style.DialogTheme);
            AlertDialog alertDialog = builder.setMessage(clearMessageRes())
                    .setNegativeButton(R.string.dialog_string_cancel, (dialog1, which) -> dialog1.dismiss())
                    .setPositiveButton(R.string.dialog_string_ok, (dialog1, which) -> {
                        // Only the OK button clears the player and records the stats event; cancel
                        // just dismisses.
                        PlayerController.getInstance().clearPlayer();
                        StatsController.getInstance().recordEvent("queue_view_clear");
                        dialog1.dismiss();
                    }).create();
            alertDialog.show();
        });

        // With zero owned tracks no add-to-playlist listener is set.
        if (queueSize > 0) {
            menuFragment.setAddToPlaylistListener(view -> TalreviaActions.addQueueToPlaylist(baseActivity, queue, baseActivity.getSupportFragmentManager()));
        }
        menuFragment.show(baseActivity.getSupportFragmentManager(), null);
    }

    /**
     * Picks the alert message for the clear queue action, depending on whether the queue
     * has been modified and whether it is still playing.
     *
     * @return The Resource ID of the alert message to display
     */
    @StringRes
    private int clearMessageRes() {
        PlayerController controller = PlayerController.getInstance();
        TrackQueue trackQueue = controller.getQueue();

        // For example, a modified queue that is playing and not exhausted gets
        // queue_clear_queue_alert, the same queue paused gets the stopped message, and a null or
        // unmodified queue gets the now-playing message.
        if (trackQueue != null && trackQueue.isModified()) {
            if (controller.isPlaying() && !trackQueue.isExhausted()) {
                // Modified queue that is still playing
                return R.string.queue_clear_queue_alert;
            } else {
                // Modified queue that is stopped or has ended
                return R.string.queue_clear_stopped_queue_alert;
            }
        } else {
            // No queue, or a queue that has not been modified
            return R.string.queue_clear_now_playing_alert;
        }
    }
}
