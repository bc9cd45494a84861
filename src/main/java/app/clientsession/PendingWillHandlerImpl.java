/*
 * Keeps at most one pending will per client in a concurrent map and publishes it through the
 * publish service, either at once or from a single scheduler thread after the delay. sendWill
 * first cancels any earlier will of the client, then publishes or schedules. cancelWill removes
 * the entry and cancels its task. The scheduled task publishes only if its own entry is still in
 * the map, so a cancel or a newer will stops it even when the task cancel comes too late.
 * getPendingWills copies the map into a snapshot.
 */
package app.clientsession;

import app.cluster4.ClusterIdGenerator;
import app.futures.FutureUtils;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import connection.ConnectionData;

import publish.PublishMessage;
import publish.PublishMessageBuilder;
import publish2.PublishService2;

import session.ClientInfo;
import session.ClientSession;

import sessionstore.LocalClientSessionStore;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Publishes the will of a disconnected client (the connect data its session carries) once the will
 * delay has passed, at the latest when the session expires, and at once without a delay. Until then
 * the will is listed as pending and a reconnect cancels it.
 */
@Singleton
public class PendingWillHandlerImpl implements PendingWillHandler {

    private final @NotNull Provider<PublishService2> publishService;
    private final @NotNull ClusterIdGenerator nodeIdProvider;
    /**
     * One daemon thread runs every delayed will, so the tasks run one after another and do not
     * keep the JVM alive.
     */
    private final @NotNull ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setNameFormat("pending-will-%d").setDaemon(true).build());
    private final @NotNull Map<String, Scheduled> pending = new ConcurrentHashMap<>();

    @Inject
    public PendingWillHandlerImpl(final @NotNull Provider<PublishService2> publishService,
                                  final @NotNull ClusterIdGenerator nodeIdProvider,
                                  final @NotNull LocalClientSessionStore sessionStore) {
        this.publishService = publishService;
        this.nodeIdProvider = nodeIdProvider;
        // The store lists the waiting wills of its buckets from this handler.
        sessionStore.setPendingWillHandler(this);
    }

    @Override
    public void sendWill(final @NotNull String clientId, final @NotNull ClientSession session) {
        final ClientInfo clientData = session.getClientData();
        if (clientData == null) {
            return;
        }
        final ConnectionData will = clientData.getConnectionData();
        // The wait is the shorter of the will delay and the session expiry, in seconds, never
        // below zero. A will delay of 30 with a session expiry of 10 waits 10 s, and a zero or
        // negative result publishes at once.
        final long delay = Math.max(0, Math.min(will.getDelayInterval(), session.getSessionExpiryInterval()));
        // Drops an earlier will of the same client before this one is stored or sent, so a client
        // has at most one will pending.
        cancelWill(clientId);
        if (delay == 0) {
            publish(clientId, will);
            return;
        }
        final Scheduled scheduled = new Scheduled(new PendingWill(clientId, System.currentTimeMillis() + delay * 1000L));
        // The entry is put before the task is scheduled, so the task finds it unless it was
        // cancelled or replaced meanwhile. Until schedule returns, future is still null, and
        // cancelWill then only removes the entry.
        pending.put(clientId, scheduled);
        scheduled.future = scheduler.schedule(() -> {
            // Two-argument remove succeeds only for this very Scheduled, so a will replaced by a
            // newer sendWill or removed by cancelWill is not published.
            if (pending.remove(clientId, scheduled)) {
                publish(clientId, will);
            }
        }, delay, TimeUnit.SECONDS);
    }

    @Override
    public void cancelWill(final @NotNull String clientId) {
        final Scheduled scheduled = pending.remove(clientId);
        if (scheduled != null && scheduled.future != null) {
            // Passing false lets a will that is already being published finish instead of
            // interrupting it.
            scheduled.future.cancel(false);
        }
    }

    @Override
    public @NotNull Map<String, PendingWill> getPendingWills() {
        // A fresh HashMap, so callers get a snapshot that later sends and cancels do not change.
        final Map<String, PendingWill> wills = new HashMap<>();
        for (final Map.Entry<String, Scheduled> entry : pending.entrySet()) {
            wills.put(entry.getKey(), entry.getValue().will);
        }
        return wills;
    }

    private void publish(final @NotNull String clientId, final @NotNull ConnectionData will) {
        final PublishMessage message = new PublishMessageBuilder.PacketBuilder()
                .withClusterId(nodeIdProvider.generate())
                .withTopic(will.getTopic())
                .withQoS(will.getQos())
                .withRetain(will.isRetain())
                .withPayload(will.getPayload())
                .withPayloadFormatIndicator(will.getPayloadFormatIndicator())
                .withMessageExpiryInterval(will.getMessageExpiryInterval())
                .withResponseTopic(will.getResponseTopic())
                .withCorrelationData(will.getCorrelationData())
                .withContentType(will.getContentType())
                .withUserProperties(will.getProperties())
                .build();
        // A failure of the asynchronous publish is only logged with the client id.
        FutureUtils.logFailure(publishService.get().publish(message, clientId),
                "Failed to publish the will of client " + clientId);
    }

    private static class Scheduled {

        private final @NotNull PendingWill will;
        /**
         * Volatile because it is set on the calling thread after scheduling and read by cancelWill
         * on any thread.
         */
        private volatile @Nullable ScheduledFuture<?> future;

        private Scheduled(final @NotNull PendingWill will) {
            this.will = will;
        }
    }
}
