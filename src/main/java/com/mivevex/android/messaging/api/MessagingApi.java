package com.mivevex.android.messaging.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import androidx.core.util.Pair;

import com.mivevex.android.util.Promise;
import com.mivevex.tellato.messaging.data.Comment;
import com.mivevex.tellato.message.data.MessageDetails;
import com.mivevex.tellato.messaging.data.MessageStory;
import com.mivevex.shared.data.CommentToken;
import com.mivevex.shared.data.MessageToken;
import com.mivevex.shared.data.Token;

import io.reactivex.Flowable;

import java.util.List;

/**
 * Interface for the messaging endpoints.
 */
public interface MessagingApi {
    /**
     * Allow the network layer to register for mark-as-read data
     */
    void registerMarkAsReadFlowable(Flowable<List<Token>> markAsReadFlowable);

    /**
     * Gets a list of the bands messages, older than a given message.
     */
    Promise<List<MessageStory>> getMessages(long bandId, @Nullable MessageToken older, long bandImageId, String bandName);

    /**
     * Gets the complete details for a message.
     */
    Promise<MessageDetails> getMessageDetails(@NonNull MessageToken messageId);

    /**
     * Gets all the comments that are older than the given comment.
     */
    Promise<Pair<Boolean, List<Comment>>> getMessageComments(@NonNull MessageToken messageId, @NonNull CommentToken older);

    /**
     * Gets all the known comments that are newer than the given comment.
     */
    Promise<Pair<Boolean, List<Comment>>> getNewMessageComments(@NonNull MessageToken messageId, @Nullable CommentToken newer);

    /**
     * Gets the number of comments that are newer than the given comment.
     */
    Promise<Integer> getNewCommentCount(@NonNull MessageToken messageId, @Nullable CommentToken newer);

    /**
     * Attempts to delete a given message.
     */
    Promise<Void> deleteMessage(@NonNull MessageToken messageId);

    /**
     * Marks a message as dismissed.
     */
    Promise<Void> dismissMessage(@NonNull MessageToken messageId, @Nullable CommentToken latestComment);

    /**
     * Posts a comment to a given message.
     */
    Promise<Comment> postComment(@NonNull MessageToken messageId, @NonNull String text);

    /**
     * Attempts to delete the given comment.
     */
    Promise<Void> deleteComment(@NonNull CommentToken commentId);
}
