/*
 * Read-only view of a message entry: its details, comment, index and deleted flag.
 */
package app.messaging.model;

import com.mivevex.tellato.messaging.data.DeprecatedComment;
import com.mivevex.tellato.messaging.data.DeprecatedMessageDetails;

public interface MessageContent {

    public DeprecatedMessageDetails getMessageDetails();
    public DeprecatedComment getComment();
    public int getIndex();
    public boolean isDeleted();

}
