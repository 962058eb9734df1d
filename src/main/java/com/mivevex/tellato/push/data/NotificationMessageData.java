/*
 * Holds the message-specific details Gson parses from a push notification's data field: message
 * type and class, a message token, and comment, message and band IDs. The private constructor
 * leaves Gson's reflection as the way to build one, and every method only reads a field.
 */
package com.mivevex.tellato.push.data;

import com.google.gson.annotations.JsonAdapter;

import com.mivevex.shared.data.MessageToken;

/**
 * A parsed push notification's data field containing the
 * details of a notification message, for message notifications.
 */
public class NotificationMessageData
{
    private String mMessageType;
    @JsonAdapter(MessageToken.TokenTypeAdapter.class)
    private MessageToken mMessageToken;
    private long mCommentId;
    private long mMessageId;
    private String mMessageClass;
    private long mBandId;

    private NotificationMessageData() {}

    public long getBandId()
    {
        return mBandId;
    }

    public long getCommentId()
    {
        return mCommentId;
    }

    public String getMessageClass()
    {
        return mMessageClass;
    }

    public long getMessageId()
    {
        return mMessageId;
    }

    public MessageToken getMessageToken()
    {
        return mMessageToken;
    }

    public String getMessageType()
    {
        return mMessageType;
    }
}
