/*
 * Stand-in for the extension SDK type Async (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.async;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Handle of an output that was made asynchronous.
 *
 * @param <T> the output type
 */
public interface Async<T> {

    /** The output that was made asynchronous. */
    @NotNull T getOutput();

    /** Ends the asynchronous phase: the output is used as it is now. */
    void resume();
}
