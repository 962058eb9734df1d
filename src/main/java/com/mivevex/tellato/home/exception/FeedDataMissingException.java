/*
 * Unchecked exception that carries only a message, so methods that throw it need not declare it.
 */
package com.mivevex.tellato.home.exception;

public class FeedDataMissingException extends RuntimeException {

    public FeedDataMissingException(String message) {
        super(message);
    }
}
