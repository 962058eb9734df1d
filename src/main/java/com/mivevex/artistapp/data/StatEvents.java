package com.mivevex.artistapp.data;

/**
 * The stat events that SyncModule.statRecord sends for the artist app.
 */
public class StatEvents {

    /**
     * The kinds of stat event. The artist app's own list is Metrics.EventType, which is not
     * built with this app, so none is named here.
     */
    public enum EventType {
    }
}
