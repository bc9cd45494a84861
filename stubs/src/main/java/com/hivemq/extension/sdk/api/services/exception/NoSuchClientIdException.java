/*
 * Stand-in for the extension SDK type NoSuchClientIdException (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.exception;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/** No session exists for the given client id. */
public class NoSuchClientIdException extends RuntimeException {

    public NoSuchClientIdException(final @NotNull String clientId, final boolean writableStackTrace) {
        super("No session found for client id " + clientId, null, false, writableStackTrace);
    }
}
