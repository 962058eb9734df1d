/*
 * Pairs a message token with a comment token in final fields; only the message token has a getter,
 * the comment token is read through its public field.
 */
package app.token;

import com.mivevex.shared.data.CommentToken;
import com.mivevex.shared.data.MessageToken;

public class CommentMessageTokens {
    public final MessageToken messageToken;
    public final CommentToken commentToken;

    public CommentMessageTokens(MessageToken messageToken, CommentToken commentToken) {
        this.messageToken = messageToken;
        this.commentToken = commentToken;
    }

    public MessageToken getMessageToken() {
        return messageToken;
    }
}
