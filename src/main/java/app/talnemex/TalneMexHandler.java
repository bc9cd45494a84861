/*
 * Handles one forwarded publish aimed at a single client, whose id the request carries as its
 * topic. The work runs on a keyed executor under that id. It is deduplicated through a cache keyed
 * by client id and publish id, checked for ownership, and queued through the persistence layer.
 * The cache holds IN_PROGRESS while the queue write is pending and the final answer afterwards,
 * which is replayed to non-persistent duplicates. Failures and wrong-owner cases remove the entry
 * so a retry is processed again, and shared publishes skip the session lookup and expiry.
 */
package app.talnemex;

import handler.RequestHandler;

import responses.ResponseCallback;
import responses.ResponseStatus;

import config2.ConfigReader;
import config2.ConnectionRegistry;

import consumer.SharedSubscriptionServiceImpl;

import metrics.CacheMetrics;
import app.metrics2.MetricNames;
import app.metrics2.MetricSet;
import app.metrics2.MetricsExecutors;

import app.cluster4.ClusterIdGenerator;

import clientqueue.AsyncPersistence;

import extension.DroppedMessageRegistry;

import app.mqtt.response.PublishAck;

import qos.Qos;

import publish.PublishMessage;
import publish.PublishMessageBuilder;

import persistence.ClientSessionPersistence;

import payload.PayloadReader;

import matcher.ExecutorProvider;
import matcher.KeyedExecutor;

import bucket.BucketRegistry;

import publish.TalneMexRequest;

import qualifiers.ClusterQualifier;

import session.ClientSession;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the delivery of {@link TalneMexRequest} received from another node in the cluster
 */@LazySingleton
public class TalneMexHandler implements RequestHandler<TalneMexRequest> {

    private static final Logger log = LoggerFactory.getLogger(TalneMexHandler.class);

    private final @NotNull ClientSessionPersistence sessionStore;
    private final @NotNull AsyncPersistence publisher;
    private final @NotNull DroppedMessageRegistry deliveryTracker;
    private final @NotNull MetricSet metricsRegistry;
    private final @NotNull KeyedExecutor executorService;
    private final @NotNull ExecutorProvider nodeTopology;
    private final @NotNull PayloadReader payloadReader;
    /**
     * Maps a client id to the cluster id of the node that owns it; compared with the local id
     * before any delivery.
     */
    private final @NotNull BucketRegistry ownerLookup;
    private final @NotNull ClusterIdGenerator localNode;
    /**
     * Keys have the form clientId_publishId; entries expire after the configured seconds without
     * access and are capped at the configured size.
     */
    @VisibleForTesting final Cache<String, PublishAck> publishIdCache;
    private Counter incomingCounter;
    private final ConnectionRegistry timeoutSupplier;

    @Inject
    TalneMexHandler(final @NotNull ClientSessionPersistence sessionStore,
                          final @NotNull AsyncPersistence publisher,
                          final @NotNull ConfigReader configReader,
                          final MetricRegistry registry,
                          final @NotNull DroppedMessageRegistry deliveryTracker,
                          final @NotNull MetricSet metricsRegistry,
                          final ExecutorProvider nodeTopology,
                          final @NotNull PayloadReader payloadReader,
                          final @NotNull @ClusterQualifier BucketRegistry ownerLookup,
                          final @NotNull ClusterIdGenerator localNode,
                          final @NotNull ConnectionRegistry timeoutSupplier) {
        this.sessionStore = sessionStore;
        this.publisher = publisher;
        this.deliveryTracker = deliveryTracker;
        this.metricsRegistry = metricsRegistry;
        // recordStats is needed for the cache metrics registered at the end of the constructor.
        this.publishIdCache = CacheBuilder.newBuilder()
                .expireAfterAccess(configReader.getInt("cluster.publish_id_cache.duration"), TimeUnit.SECONDS)
                .maximumSize(configReader.getLong("cluster.publish_id_cache.size"))
                .recordStats()
                .concurrencyLevel(configReader.getInt("cluster.thread-pool.size.maximum"))
                .build();
        // Requests are submitted under the client id; the queue callback later runs on the
        // executor nodeTopology returns for that same id.
        this.executorService = nodeTopology.getKeyedExecutor();
        this.nodeTopology = nodeTopology;
        this.payloadReader = payloadReader;
        this.ownerLookup = ownerLookup;
        this.localNode = localNode;
        this.timeoutSupplier = timeoutSupplier;

        // Incremented only for shared publishes delivered to queues whose id starts with
        // "consumer#" and has a non-empty share name.
        this.incomingCounter = registry.counter(MetricNames.INCOMING_CONSUMER_MESSAGES.getName());
        // Registers metrics built from the dedup cache under the name publish-deduplication.
        registry.registerAll(CacheMetrics.forCache(publishIdCache, "publish-deduplication"));
    }

    @Override
    public void handle(final @NotNull TalneMexRequest request, final @NotNull ResponseCallback response, final @NotNull String fromNode) {

        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");
        Preconditions.checkNotNull(fromNode, "Sender must not be null");

        // The task catches its own exceptions so each request still gets a reply; it returns null
        // because the submitted function must yield a value.
        executorService.submit(request.getTopic(), ignored -> {
            try {
                if (log.isTraceEnabled()) {
                    log.trace("Received cluster PUBLISH for client '{}' from node {}.", request.getTopic(), fromNode);
                }

                processPublish(request, response);
            } catch (final Exception e) {
                log.error("Exception in cluster publish request handling ", e);
                // Removing the entry keeps a retry from being answered with a stale IN_PROGRESS.
                publishIdCache.invalidate(request.getTopic() + "_" + request.getSender().getPublishId());
                response.reply(PublishAck.FAILED);
            }
            return null;
        }, MetricsExecutors.PUBLISH.getName());
    }

    private void processPublish(final TalneMexRequest request, final @NotNull ResponseCallback response) {
        final String topic = request.getTopic();
        final PublishMessage sender = request.getSender();
        // Example: client c1 and publish id 42 give the key c1_42.
        final String publishId = topic + "_" + sender.getPublishId();

        final PublishAck presentResult = publishIdCache.getIfPresent(publishId);
        // Persistent requests never replay a cached answer and always take the full path. A
        // duplicate arriving while the first is still being queued gets IN_PROGRESS.
        if (presentResult != null && !request.isPersistent()) {
            response.reply(presentResult);
            metricsRegistry.getDuplicatePublishMeter().mark();
            return;
        }

        final String owner = ownerLookup.getOwner(topic);
        // Another node owns this client, so the sender gets NOT_RESPONSIBLE and any entry cached
        // here is dropped.
        if (!owner.equals(localNode.getClusterId())) {
            response.reply(ResponseStatus.NOT_RESPONSIBLE);
            publishIdCache.invalidate(publishId);
            return;
        }

        // Marked before the async queue write so duplicates arriving in between are answered
        // rather than queued twice.
        publishIdCache.put(publishId, PublishAck.IN_PROGRESS);


        // Publishes for a shared subscription skip the session checks and are queued without an expiry.
        if (request.isShared()) {
            deliverToQueue(request, sender, publishId, response, null);
            return;
        }

        // Example: sequence number 2 with onward QoS 0 gives min 0, so the publish counts as QoS
        // 0; sequence number 1 with onward QoS 2 gives 1.
        final boolean qosZero = Math.min(request.getSequenceNumber(), sender.getOnwardQos().getQosNumber()) == 0;

        ClientSession clientSession = sessionStore.getSession(topic, true, false);

        // True only when a session exists and isCleanStart returns true.
        final boolean clientSessionIsNotExpired = clientSession != null && clientSession.isCleanStart();

        // A QoS 0 publish ends as NOT_CONNECTED unless that condition holds.
        if (qosZero && !clientSessionIsNotExpired) {
            markNotConnected(publishId, response);
            return;
        }

        // For QoS above 0, only a missing session stops delivery; isCleanStart is not consulted.
        if (clientSession == null) {
            markNotConnected(publishId, response);
            return;
        }

        // The override may be null; deliverToQueue then falls back to the default expiry.
        deliverToQueue(request, sender, publishId, response, clientSession.getExpiryOverride());
    }

    private void deliverToQueue(final TalneMexRequest request,
                                final PublishMessage sender,
                                final String publishId,
                                final ResponseCallback responseCallback,
                                final Long expiryOverride) {

        final String clientId = request.getTopic();

        final ListenableFuture<Void> queueFuture;
        if (request.isShared()) {
            // Shared publishes use the simple send, which takes no expiry argument.
            queueFuture = publisher.sendPublishSimple(clientId, buildPublish(request), false);
        } else {
            // The default expiry is fetched only when the override is null.
            queueFuture = publisher.sendPublish(clientId, buildPublish(request), false, false, Objects.requireNonNullElseGet(expiryOverride, timeoutSupplier::getDefaultExpiry));
        }

        Futures.addCallback(queueFuture, new FutureCallback<Void>() {
            @Override
            public void onSuccess(final Void aVoid) {
                delivered(aVoid);
            }

            @Override
            public void onFailure(@NotNull final Throwable throwable) {
                // Replies FAILED, drops the cache entry so a retry runs again, and records the
                // message as dropped.
                responseCallback.reply(ResponseStatus.FAILED);
                publishIdCache.invalidate(publishId);

                deliveryTracker.messageDropped(clientId, request.getSender(), request.isRetained());

                log.error("Failed to queue publish for client {} on topic {}", clientId, sender.getTopic(), throwable);
            }

            public void delivered(final Void ignored) {
                // Besides the global counter, a per-share counter whose name embeds the parsed
                // share name is incremented.
                if (request.isShared() && clientId.startsWith("consumer#")) {
                    SharedSubscriptionServiceImpl.SubscriptionKey subscriptionKey = SharedSubscriptionServiceImpl.parseKey(clientId);
                    if (subscriptionKey.getShareName().length() > 0) {
                        incomingCounter.inc();
                        metricsRegistry.getRegistry().counter("com.hivemq.extension.consumer.messages.incoming." + subscriptionKey.getShareName() + ".count").inc();
                    }
                }
                // Replying before caching means a duplicate arriving in between still sees
                // IN_PROGRESS.
                responseCallback.reply(PublishAck.DELIVERED);
                publishIdCache.put(publishId, PublishAck.DELIVERED);
            }
        }, nodeTopology.getExecutor(request.getTopic()));

    }

    @NotNull
    private PublishMessage buildPublish(final TalneMexRequest request) {
        // Each built publish adds one reference to the shared payload before it is queued.
        payloadReader.incrementReferenceCount(request.getSender().getPayloadId(), 1L, request.getSender().getPublishId());

        final PublishMessage sender = request.getSender();
        final var packetBuilder = new PublishMessageBuilder.PacketBuilder()
                .fromPublish(sender)
                .retain(sender.isRetain() && request.isQueued())
                .subscriptionIdentifiers(request.getSubscriptionIds());

        // Example: sender QoS 2 and sequence number 1 give QoS 1, used for both qos and onward
        // QoS.
        final int qos = Math.min(sender.getQos().getQosNumber(), request.getSequenceNumber());
        packetBuilder.qos(Qos.valueOf(qos))
                .onwardQos(Qos.valueOf(qos));
        if (qos == 0) {
            // QoS 0 messages carry packet identifier 0.
            packetBuilder.packetIdentifier(0);
        }
        return packetBuilder.build();
    }

    private void markNotConnected(final @NotNull String publishId, final ResponseCallback response) {
        response.reply(PublishAck.NOT_CONNECTED);
        // Cached so a non-persistent duplicate gets the same NOT_CONNECTED answer without another
        // session lookup.
        publishIdCache.put(publishId, PublishAck.NOT_CONNECTED);
    }
}
