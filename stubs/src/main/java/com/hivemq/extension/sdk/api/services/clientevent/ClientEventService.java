/*
 * Stand-in for the extension SDK type ClientEventService (outside code that is not served), written from its
 * callers in this program: only the members they call or implement.
 */
package com.hivemq.extension.sdk.api.services.clientevent;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.general.IterationCallback;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/** Lets extensions iterate the event history of a client. */
public interface ClientEventService {

    @NotNull CompletableFuture<Void> iterateEventsForClient(
            @NotNull String clientId,
            long startTimestamp,
            long endTimestamp,
            @NotNull IterationCallback<ClientEvent> callback);

    @NotNull CompletableFuture<Void> iterateEventsForClient(
            @NotNull String clientId,
            long startTimestamp,
            long endTimestamp,
            @NotNull IterationCallback<ClientEvent> callback,
            @NotNull Executor executor);
}
