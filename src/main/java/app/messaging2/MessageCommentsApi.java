/*
 * Declares the asynchronous operations on message comments, message stories, message details, read
 * state and deletion, each returning a Promise except markAsRead, which consumes a stream of token
 * lists. Paged comment calls resolve to a Pair whose first value says whether more comments exist
 * and whose second holds the fetched comments.
 */
package app.messaging2;

import com.mivevex.android.util.Promise;
import com.mivevex.tellato.messaging.data.DeprecatedComment;
import com.mivevex.tellato.messaging.data.DeprecatedMessageDetails;
import com.mivevex.tellato.messaging.data.DeprecatedMessageStory;
import com.mivevex.shared.data.CommentToken;
import com.mivevex.shared.data.MessageToken;
import com.mivevex.shared.data.Token;

import io.reactivex.Flowable;
import androidx.core.util.Pair;

import java.util.List;

public interface MessageCommentsApi {
    Promise<Pair<Boolean, List<DeprecatedComment>>> getCommentsPage(MessageToken messageToken, CommentToken commentToken);

    Promise<DeprecatedComment> postComment(MessageToken messageToken, String message);

    Promise<Pair<Boolean, List<DeprecatedComment>>> getCommentsAfter(MessageToken messageToken, CommentToken commentToken);

    Promise<Void> hideComment(MessageToken messageToken, CommentToken commentToken);

    Promise<Integer> countComments(MessageToken messageToken, CommentToken commentToken);

    Promise<List<DeprecatedMessageStory>> getMessageStories(long bandId, MessageToken messageToken, long bandImageId, String band_name);

    Promise<DeprecatedMessageDetails> getMessageDetails(MessageToken messageToken);

    /**
     * Returns nothing to the caller; implementations decide when each emitted list of tokens is
     * sent.
     */
    void markAsRead(Flowable<List<Token>> tokenStream);

    Promise<Void> deleteMessage(MessageToken messageToken);

    Promise<Void> deleteComment(CommentToken commentToken);
}
