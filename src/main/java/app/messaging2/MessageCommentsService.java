/*
 * Implements the comments API by passing a request built by the shared MessagingApi instance to
 * GsonRequests.execute, then mapping the parsed response into the value callers want. Paged
 * comment calls turn the response into a Pair of the more-available flag and the comment list.
 * Hide and delete calls drop the body and resolve to null, so callers only see success or failure.
 * markAsRead is the exception: it returns nothing, sends one request for every token list its
 * stream emits, and logs the outcome instead of reporting it.
 */
package app.messaging2;

import com.mivevex.android.util.Promise;
import com.mivevex.tellato.messaging.data.DeprecatedComment;
import com.mivevex.tellato.messaging.data.DeprecatedDeleteCommentResponse;
import com.mivevex.tellato.messaging.data.DeprecatedMessageCommentsResponse;
import com.mivevex.tellato.messaging.data.DeprecatedMessageDetails;
import com.mivevex.tellato.messaging.data.DeprecatedMessageDetailsResponse;
import com.mivevex.tellato.messaging.data.DeprecatedMessageStory;
import com.mivevex.tellato.messaging.data.DeprecatedMessagesResponse;
import com.mivevex.tellato.messaging.data.DeprecatedPostCommentResponse;
import com.mivevex.shared.data.CommentToken;
import com.mivevex.shared.data.MessageToken;
import com.mivevex.shared.data.Token;
import com.mivevex.shared.util.BCLog;

import app.api.MessagingApi;
import app.download.ErrorResponse;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import app.network.GsonRequests;
import io.reactivex.Flowable;
import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class MessageCommentsService implements MessageCommentsApi {
    @Override
    public Promise<Pair<Boolean, List<DeprecatedComment>>> getCommentsPage(MessageToken messageToken, CommentToken commentToken) {
        return GsonRequests.execute(MessagingApi.getInstance().getCommentsPage(messageToken, commentToken))
            .map(new Promise.Transformer<DeprecatedMessageCommentsResponse, Pair<Boolean, List<DeprecatedComment>>>() {
                @Override
                public Pair<Boolean, List<DeprecatedComment>> transform(DeprecatedMessageCommentsResponse response) {
                    return new Pair<>(response.moreCommentsAvailable(), response.getComments());
                }
            });
    }

    @Override
    public Promise<DeprecatedComment> postComment(MessageToken messageToken, String message) {
        return GsonRequests.execute(MessagingApi.getInstance().postComment(messageToken, message))
            .map(new Promise.Transformer<DeprecatedPostCommentResponse, DeprecatedComment>() {
                @Override
                public DeprecatedComment transform(DeprecatedPostCommentResponse response) {
                    return response.getComment();
                }
            });
    }

    @Override
    public Promise<Pair<Boolean, List<DeprecatedComment>>> getCommentsAfter(MessageToken messageToken, CommentToken commentToken) {
        return GsonRequests.execute(MessagingApi.getInstance().getCommentsAfter(messageToken, commentToken))
            .map(new Promise.Transformer<DeprecatedMessageCommentsResponse, Pair<Boolean, List<DeprecatedComment>>>() {
                @Override
                public Pair<Boolean, List<DeprecatedComment>> transform(DeprecatedMessageCommentsResponse response) {
                    return new Pair<>(response.moreCommentsAvailable(), response.getComments());
                }
            });
    }

    @Override
    public Promise<Void> hideComment(MessageToken messageToken, CommentToken commentToken) {
        return GsonRequests.execute(MessagingApi.getInstance().hideComment(messageToken, commentToken))
            .map(new Promise.Transformer<ErrorResponse, Void>() {
                @Override
                public Void transform(ErrorResponse response) {
                    return null;
                }
            });
    }

    @Override
    public Promise<Integer> countComments(MessageToken messageToken, CommentToken commentToken) {
        return GsonRequests.execute(MessagingApi.getInstance().getCommentsAfter(messageToken, commentToken))
            .map(new Promise.Transformer<DeprecatedMessageCommentsResponse, Integer>() {
                @Override
                public Integer transform(DeprecatedMessageCommentsResponse response) {
                    return response.getComments().size() + (response.moreCommentsAvailable() ? 1 : 0);
                }
            });
    }

    @Override
    public Promise<List<DeprecatedMessageStory>> getMessageStories(final long bandId, MessageToken messageToken, final long bandImageId, final String band_name) {
        return GsonRequests.execute(MessagingApi.getInstance().getMessages(bandId, messageToken))
            .map(new Promise.Transformer<DeprecatedMessagesResponse, List<DeprecatedMessageStory>>() {
                @Override
                public List<DeprecatedMessageStory> transform(DeprecatedMessagesResponse response) {
                    // Sized to the response, so the copy loop never has to grow the list.
                    List<DeprecatedMessageStory> messages = new ArrayList<>(response.getMessages().size());
                    for (DeprecatedMessageStory story : response.getMessages()) {
                        messages.add(new DeprecatedMessageStory(story, bandImageId, band_name));
                    }
                    return messages;
                }
            });
    }

    @Override
    public Promise<DeprecatedMessageDetails> getMessageDetails(final MessageToken token) {
        return GsonRequests.execute(MessagingApi.getInstance().getMessageDetails(token))
            .map(new Promise.Transformer<DeprecatedMessageDetailsResponse, DeprecatedMessageDetails>() {
                @Override
                public DeprecatedMessageDetails transform(DeprecatedMessageDetailsResponse response) {
                    // A response without details becomes a NullPointerException that names the
                    // token, so no details object is ever built around null.
                    if (response.getDetails() == null) {
                        throw new NullPointerException("No message details provided by API for token: " + token.toString());
                    }
                    return new DeprecatedMessageDetails(response.getDetails(), token);
                }
            });
    }

    @Override
    public void markAsRead(Flowable<List<Token>> tokenStream) {
        tokenStream.subscribe(new Consumer<List<Token>>() {
            @Override
            public void accept(List<Token> tokens) {
                // Group the token strings by kind (comment or message) before sending them
                Flowable.fromIterable(tokens).toMultimap(new Function<Token, String>() {
                    @Override
                    public String apply(Token token) {
                        // Any token that is not a CommentToken is filed under message_tokens. A
                        // key appears in the map only when the list holds at least one token of
                        // that kind.
                        if (token instanceof CommentToken) {
                            return "comment_tokens";
                        } else {
                            return "message_tokens";
                        }
                    }
                }, new Function<Token, String>() {
                    @Override
                    public String apply(Token token) {
                        // The server receives each token's string form, and duplicates within one
                        // list stay duplicated inside their group's collection.
                        return token.toString();
                    }
                }).subscribe(new Consumer<Map<String, Collection<String>>>() {
                    @Override
                    public void accept(Map<String, Collection<String>> maps) {
                        // Sends one request per emitted list, even an empty one, which yields an
                        // empty map. Failures are only logged, so a lost request is not retried
                        // here.
                        GsonRequests.execute(MessagingApi.getInstance().markAsRead(maps))
                            .addSuccessListener(new Promise.SuccessListener<ErrorResponse>() {
                                @Override
                                public void onSuccess(ErrorResponse errorResponse) {
                                    BCLog.HTTP_LOG.debug("Sent mark as read data.");
                                }
                            })
                            .addFailureListener(new Promise.FailureListener() {
                                @Override
                                public void onFailure(String message, Throwable throwable) {
                                    BCLog.HTTP_LOG.warnException(throwable, "Error sending mark_as_read data:", message);
                                }
                            });
                    }
                });
            }
        });
    }

    @Override
    public Promise<Void> deleteMessage(MessageToken messageToken) {
        return GsonRequests.execute(MessagingApi.getInstance().deleteMessage(messageToken))
                .map(new Promise.Transformer<ErrorResponse, Void>() {
                    @Override
                    public Void transform(ErrorResponse response) {
                        return null;
                    }
                });
    }

    @Override
    public Promise<Void> deleteComment(CommentToken commentToken) {
        return GsonRequests.execute(MessagingApi.getInstance().deleteComment(commentToken))
                .map(new Promise.Transformer<DeprecatedDeleteCommentResponse, Void>() {
                    @Override
                    public Void transform(DeprecatedDeleteCommentResponse response) {
                        return null;
                    }
                });
    }
}
