/*
 * Stand-in for the extension SDK type IterationCallback (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.general;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Called once for every value of an iteration.
 *
 * @param <T> the type of the iterated values
 */
public interface IterationCallback<T> {

    void iterate(@NotNull IterationContext context, @NotNull T value);
}
