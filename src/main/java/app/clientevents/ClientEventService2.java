/*
 * Declares the client event operations other code depends on. These cover recording an event for a
 * client from its kind and Detail, handling add and get requests that answer through a
 * ResponseCallback, querying one client's events as a CompletableFuture, and disconnecting clients
 * chosen by an id set or a StringMatcher. Methods that return futures complete asynchronously.
 */
package app.clientevents;

import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import matcher.StringMatcher;
import responses.ResponseCallback;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

public interface ClientEventService2 {

    /**
     * Takes the same kind and Detail types that ClientEventImpl holds.
     */
    void publishEvent(@NotNull String clientId, @NotNull ClientEventKind type, @NotNull ClientEventImpl.Detail detail);

    void publish(@NotNull ClientEventsAddRequest request, @NotNull ResponseCallback callback);

    @NotNull CompletableFuture<@NotNull EventsResult> queryClientEvents(@NotNull String id, long now, long from);

    void sendPacket(@NotNull ClientEventsGetRequest request, @NotNull ResponseCallback callback);

    @NotNull ListenableFuture<?> disconnectClients(@NotNull Set<String> disconnectRequests, @NotNull StringMatcher matcher);

    void sendRequest(@NotNull ReplicaData replicaData, @NotNull ResponseCallback callback);

    @NotNull ListenableFuture<Void> forceDisconnect(@NotNull StringMatcher matcher);

    @NotNull ListenableFuture<Void> disconnectAll();
}
