/*
 * Wraps one MessageToken in a final field, readable through the field or getMessageToken().
 */
package app.token;

import com.mivevex.shared.data.MessageToken;

public class MessageTokenHolder {
    public final MessageToken messageToken;

    public MessageTokenHolder(MessageToken messageToken) {
        this.messageToken = messageToken;
    }

    public MessageToken getMessageToken() {
        return messageToken;
    }
}
