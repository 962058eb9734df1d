package com.mivevex.artistapp.data;

/**
 * The details of a band message or direct-message thread (message_deets, dm_deets, post_message).
 */
public class MessageDeets {

    /**
     * A comment on a message (message_comments).
     */
    public static class Comment {
    }
}
