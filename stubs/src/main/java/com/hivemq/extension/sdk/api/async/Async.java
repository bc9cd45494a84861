/*
 * Stand-in for the extension SDK type Async (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.async;

/**
 * Handle of an output that was made asynchronous.
 *
 * @param <T> the output type
 */
public interface Async<T> {
}
