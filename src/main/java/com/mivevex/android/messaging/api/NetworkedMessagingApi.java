/*
 * Turns each messaging call into a FanApi request run by AsyncGsonRequest, then reshapes the
 * parsed response through Promise.map into the type MessagingApi promises. Callers therefore see
 * only domain objects, a count or a bare success. Apart from mark-as-read, each method is one
 * request plus one transform, with no shared state. The mark-as-read path instead subscribes to a
 * stream and sends one request for each list it emits.
 */
package com.mivevex.android.messaging.api;

import android.support.annotation.Nullable;
import androidx.core.util.Pair;

import com.mivevex.android.network.AsyncGsonRequest;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.FanApi;
import com.mivevex.tellato.messaging.data.Comment;
import com.mivevex.tellato.messaging.data.DeleteCommentResponse;
import com.mivevex.tellato.messaging.data.MessageCommentsResponse;
import com.mivevex.tellato.messaging.data.MessageDetails;
import com.mivevex.tellato.messaging.data.MessageDetailsResponse;
import com.mivevex.tellato.messaging.data.MessageStory;
import com.mivevex.tellato.messaging.data.MessagesResponse;
import com.mivevex.tellato.messaging.data.PostCommentResponse;
import com.mivevex.shared.data.CommentToken;
import com.mivevex.shared.data.MessageToken;
import com.mivevex.shared.data.Token;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.util.BCLog;

import io.reactivex.Flowable;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Wraps the messaging API methods with promises. This class should pass
 * all calls up to FanApi transparently.
 */
public class NetworkedMessagingApi implements MessagingApi{
    @Override
    public void registerMarkAsReadFlowable(Flowable<List<Token>> markAsReadFlowable) {
        // Each emitted list is handled on its own and becomes exactly one markAsRead request;
        // nothing here batches tokens across emissions.
        markAsReadFlowable.subscribe(new Consumer<List<Token>>() {
            @Override
            public void accept(@NonNull List<Token> tokens) throws Exception {
                // Groups the tokens into a multimap keyed by request field name, with each token's
                // string form as the value. For example, [comment c1, message m1, message m2]
                // becomes {comment_tokens: [c1], message_tokens: [m1, m2]}. An empty list still
                // yields an empty map, so a request is still sent.
                Flowable.fromIterable(tokens).toMultimap(new Function<Token, String>() {
                    @Override
                    public String apply(@NonNull Token token) throws Exception {
                        // Any token that is not a CommentToken falls into message_tokens, whatever
                        // its other type.
                        if (token instanceof CommentToken) {
                            return "comment_tokens";
                        }
                        return "message_tokens";
                    }
                }, new Function<Token, String>() {
                    @Override
                    public String apply(@NonNull Token token) throws Exception {
                        return token.toString();
                    }
                }).subscribe(new Consumer<Map<String, Collection<String>>>() {
                    @Override
                    public void accept(@NonNull Map<String, Collection<String>> tokenMap) throws Exception {
                        // The outcome is only logged: a debug line on success, a warning on
                        // failure. There is no retry, so this code never resends tokens from a
                        // failed request.
                        AsyncGsonRequest.execute(FanApi.messaging().markAsRead(tokenMap))
                                .addSuccessListener(new Promise.SuccessListener<GsonRequest.GsonResponse>() {
                                    @Override
                                    public void onSuccess(GsonRequest.GsonResponse data) {
                                        BCLog.HTTP_LOG.debug("Sent mark as read data.");
                                    }
                                }).addFailureListener(new Promise.FailureListener() {
                                    @Override
                                    public void onFailure(String message, Throwable err) {
                                        BCLog.HTTP_LOG.warnException(err, "Error sending mark_as_read data:", message);
                                    }
                                });
                    }
                });
            }
        });
    }

    /**
     * The two trailing parameters are never sent to the server; they are only copied onto each
     * returned story.
     */
    @Override
    public Promise<List<MessageStory>> getMessages(long bandId, @Nullable MessageToken older, final long bandImageIdExtra, final String bandNameExtra) {
        return AsyncGsonRequest.execute(FanApi.messaging().messages(bandId, older))
                .map(new Promise.Transformer<MessagesResponse, List<MessageStory>>() {
                    @Override
                    public List<MessageStory> transform(MessagesResponse data) {
                        // The list is presized to the response count, and each story is rebuilt
                        // through the MessageStory copy constructor. For example, three messages
                        // yield three new stories that all carry the same bandImageIdExtra and
                        // bandNameExtra. A response with no messages gives an empty list.
                        final List<MessageStory> result = new ArrayList<>(data.getMessages().size());
                        for(MessageStory s : data.getMessages()){
                            result.add(new MessageStory(s, bandImageIdExtra, bandNameExtra));
                        }
                        return result;
                    }
                });
    }

    @Override
    public Promise<MessageDetails> getMessageDetails(@android.support.annotation.NonNull final MessageToken messageToken) {
        return AsyncGsonRequest.execute(FanApi.messaging().messageDetails(messageToken))
                .map(new Promise.Transformer<MessageDetailsResponse, MessageDetails>() {
                    @Override
                    public MessageDetails transform(MessageDetailsResponse data) {
                        // A response without details throws here instead of building
                        // MessageDetails around null. The token goes into the exception message so
                        // the failing request can be identified.
                        if(data.getDetails() == null) {
                            throw new NullPointerException("No message details provided by API for token: " + messageToken.toString());
                        }
                        // The details are paired with the token that was requested, not one read
                        // back from the response.
                        return new MessageDetails(data.getDetails(), messageToken);
                    }
                });
    }

    @Override
    public Promise<Pair<Boolean, List<Comment>>> getMessageComments(@android.support.annotation.NonNull MessageToken messageToken, @android.support.annotation.NonNull CommentToken older) {
        return AsyncGsonRequest.execute(FanApi.messaging().getOlderComments(messageToken, older))
                .map(new Promise.Transformer<MessageCommentsResponse, Pair<Boolean, List<Comment>>>() {
                    @Override
                    public Pair<Boolean, List<Comment>> transform(MessageCommentsResponse data) {
                        // The first element is the server's flag for whether more older comments
                        // remain; the second is the comment list as returned.
                        return new Pair<>(data.moreCommentsAvailable(), data.getComments());
                    }
                });
    }

    @Override
    public Promise<Pair<Boolean, List<Comment>>> getNewMessageComments(@android.support.annotation.NonNull MessageToken messageToken, @Nullable CommentToken newer) {
        // Uses the same request as getNewCommentCount; a null newer token is handed to FanApi
        // unchanged.
        return AsyncGsonRequest.execute(FanApi.messaging().getNewerComments(messageToken, newer))
                .map(new Promise.Transformer<MessageCommentsResponse, Pair<Boolean, List<Comment>>>() {
                    @Override
                    public Pair<Boolean, List<Comment>> transform(MessageCommentsResponse data) {
                        return new Pair<>(data.moreCommentsAvailable(), data.getComments());
                    }
                });
    }

    @Override
    public Promise<Integer> getNewCommentCount(@android.support.annotation.NonNull MessageToken token, @Nullable CommentToken newest) {
        return AsyncGsonRequest.execute(FanApi.messaging().getNewerComments(token, newest))
                .map(new Promise.Transformer<MessageCommentsResponse, Integer>() {
                    @Override
                    public Integer transform(MessageCommentsResponse data) {
                        // Counts the returned comments plus one when the server reports more, so
                        // the result is a lower bound in that case. For example, 5 comments with
                        // more available gives 6, 5 without gives 5, and none gives 0.
                        return data.getComments().size() + (data.moreCommentsAvailable() ? 1 : 0);
                    }
                });
    }

    @Override
    public Promise<Void> deleteMessage(@android.support.annotation.NonNull MessageToken messageId) {
        // The response body is dropped and the promise resolves to null, so callers learn only
        // whether the delete succeeded.
        return AsyncGsonRequest.execute(FanApi.messaging().deleteMessage(messageId))
                .map(new Promise.Transformer<GsonRequest.GsonResponse, Void>() {
            @Override
            public Void transform(GsonRequest.GsonResponse data) {
                return null;
            }
        });
    }

    @Override
    public Promise<Void> dismissMessage(@android.support.annotation.NonNull MessageToken messageId, @Nullable CommentToken latestComment) {
        // A null latestComment is passed to FanApi as is, and success resolves to null.
        return AsyncGsonRequest.execute(FanApi.messaging().dismissMessage(messageId, latestComment))
                .map(new Promise.Transformer<GsonRequest.GsonResponse, Void>() {
                    @Override
                    public Void transform(GsonRequest.GsonResponse data) {
                        return null;
                    }
                });
    }

    @Override
    public Promise<Comment> postComment(@android.support.annotation.NonNull MessageToken messageId, @android.support.annotation.NonNull String text) {
        // Resolves to the comment as returned in the response, not one built locally from the text
        // sent.
        return AsyncGsonRequest.execute(FanApi.messaging().postComment(messageId, text))
                .map(new Promise.Transformer<PostCommentResponse, Comment>() {
                    @Override
                    public Comment transform(PostCommentResponse data) {
                        return data.getComment();
                    }
                });
    }

    @Override
    public Promise<Void> deleteComment(@android.support.annotation.NonNull CommentToken commentId) {
        // The DeleteCommentResponse body is discarded, and success resolves to null.
        return AsyncGsonRequest.execute(FanApi.messaging().deleteComment(commentId))
                .map(new Promise.Transformer<DeleteCommentResponse, Void>() {
                    @Override
                    public Void transform(DeleteCommentResponse data) {
                        return null;
                    }
                });
    }
}
