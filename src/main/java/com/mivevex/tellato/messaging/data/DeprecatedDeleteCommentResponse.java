/*
 * Response type for deleting a comment; it adds nothing to ErrorResponse.
 */
package com.mivevex.tellato.messaging.data;

import app.download.ErrorResponse;

@Deprecated
public class DeprecatedDeleteCommentResponse extends ErrorResponse {
}
