/*
 * Stand-in for the extension SDK type IterationContext (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.general;

/** The state of an iteration that is handed to each {@link IterationCallback} call. */
public interface IterationContext {

    /** Stops the iteration: no further values are handed to the callback. */
    void abortIteration();
}
