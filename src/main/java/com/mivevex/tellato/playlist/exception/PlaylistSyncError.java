package com.mivevex.tellato.playlist.exception;

/**
 * Exception for an error during playlist synchronization.
 */
public class PlaylistSyncError extends Exception {
    /**
     * Create an exception with the given error message.
     * @param errorMsg The error message of the exception
     */
    public PlaylistSyncError(String errorMsg) {
        // The message is returned by getMessage(); no cause is attached.
        super(errorMsg);
    }
}
