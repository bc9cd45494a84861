/*
 * Stand-in for the extension SDK type DoNotImplementException (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.exception;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/** Thrown when an extension hands in its own implementation of a type that only the server may implement. */
public class DoNotImplementException extends RuntimeException {

    public DoNotImplementException(final @NotNull String typeName) {
        super(typeName + " must not be implemented by an extension");
    }
}
