/*
 * Compares a comment's fan id with the id from the bio controller: one check reports a match, the
 * other its exact opposite.
 */
package app.filter;

import api.Controllers;

import com.mivevex.tellato.messaging.data.DeprecatedComment;

public class CommentOwnership {

    public static boolean isByCurrentFan(DeprecatedComment c) {
        return c.getFanId() == Controllers.getBioController().getId();
    }

    public static boolean isByOtherFan(DeprecatedComment c) {
        return c.getFanId() != Controllers.getBioController().getId();
    }

}
