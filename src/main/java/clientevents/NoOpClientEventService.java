/*
 * Client event service for a node where client events are off. Every method returns at once and
 * keeps no state. Local calls get an empty EventsResult or a future already completed with null.
 * Every cluster request that reaches it (add, get, replica data) is answered on its callback with
 * NOT_RESPONSIBLE.
 */
package clientevents;

import app.clientevents.ClientEventImpl;
import app.clientevents.ClientEventKind;
import app.clientevents.ClientEventService2;
import app.clientevents.ClientEventsAddRequest;
import app.clientevents.ClientEventsGetRequest;
import app.clientevents.EventsResult;
import app.clientevents.ReplicaData;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import matcher.StringMatcher;
import responses.ResponseCallback;
import responses.ResponseStatus;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * The client event service while client events are disabled: it records nothing, finds no events,
 * and answers the cluster requests for client events as not responsible.
 */
public class NoOpClientEventService implements ClientEventService2 {

    /**
     * The event is dropped, so no later query can find it.
     */
    @Override
    public void publishEvent(final @NotNull String clientId, final @NotNull ClientEventKind type,
                             final @NotNull ClientEventImpl.Detail detail) {
    }

    @Override
    public void publish(final @NotNull ClientEventsAddRequest request, final @NotNull ResponseCallback callback) {
        // Replies on the callback at once instead of ignoring the request, so each request gets
        // exactly one answer.
        callback.reply(ResponseStatus.NOT_RESPONSIBLE);
    }

    @Override
    public @NotNull CompletableFuture<@NotNull EventsResult> queryClientEvents(final @NotNull String id, final long now,
                                                                             final long from) {
        // Already completed, so anything chained on it runs straight away; id, now and from are
        // not read.
        return CompletableFuture.completedFuture(EventsResult.empty());
    }

    @Override
    public void sendPacket(final @NotNull ClientEventsGetRequest request, final @NotNull ResponseCallback callback) {
        callback.reply(ResponseStatus.NOT_RESPONSIBLE);
    }

    @Override
    public @NotNull ListenableFuture<?> disconnectClients(final @NotNull Set<String> disconnectRequests,
                                                         final @NotNull StringMatcher matcher) {
        // Completed with null without disconnecting anyone; the matcher and the request set are
        // not read.
        return Futures.immediateFuture(null);
    }

    @Override
    public void sendRequest(final @NotNull ReplicaData replicaData, final @NotNull ResponseCallback callback) {
        callback.reply(ResponseStatus.NOT_RESPONSIBLE);
    }

    @Override
    public @NotNull ListenableFuture<Void> forceDisconnect(final @NotNull StringMatcher matcher) {
        return Futures.immediateFuture(null);
    }

    @Override
    public @NotNull ListenableFuture<Void> disconnectAll() {
        return Futures.immediateFuture(null);
    }
}
