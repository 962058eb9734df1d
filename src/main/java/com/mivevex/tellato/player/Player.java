/*
 * Declares the contract a playback backend fulfils, typed LOCAL or CAST through getPlayerType. It
 * is switched on and off with activate and deactivate, starts from a TrackQueue plus a
 * PlaybackStatus passed to playTracks, and exposes transport controls and state queries.
 */
package com.mivevex.tellato.player;

import player.queue.TrackQueue;

public interface Player {

    enum PlayerType {
        LOCAL,
        CAST
    }

    void activate();

    void deactivate();

    PlayerType getPlayerType();

    void playTracks(TrackQueue queue, PlayerTrackFactory.PlaybackStatus status);

    TrackQueue backfillQueue();

    void backfilledQueue();

    void stop();

    void pause();

    void resume();

    void seek(float position);

    void setLoop(PlayerTrackFactory.LoopMode loop);

    void setPlaybackRate(float rate);

    float getCurrentPosition();

    float getAvailableDuration();

    boolean isPlaying();

    boolean isPaused();

    boolean isBuffering();

    boolean isStopped();

    PlayerTrackFactory.PlayerState getState();

    void nextTrack();

    void backTrack();

    void queueUpdated();

    boolean isPlayingQueue(long queueHash);
}
