/*
 * Stand-in for the extension SDK type IterationFailedException (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.exception;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/** An iteration could not be completed. */
public class IterationFailedException extends RuntimeException {

    public IterationFailedException(final @NotNull String message) {
        super(message);
    }
}
