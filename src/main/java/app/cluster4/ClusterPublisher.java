/*
 * Routes publishes to the nodes that own their subscribers. The bucket registry names the owner
 * node for a subscriber or client id, and the cluster messenger sends the request there
 * asynchronously. dispatch sends one request for one subscriber. dispatchBatch groups the clients
 * by owner, sends one request per owner and merges the replies into one map keyed by client id.
 * Both results run their transform on whichever thread completes the reply.
 */
package app.cluster4;

import app.mqtt.response.PublishAck;
import app.mqtt.response.PublishResponse;
import bucket.BucketRegistry;
import cluster5.ClusterMessenger;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.primitives.ImmutableIntArray;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import publish.BatchedPublishRequest;
import publish.PublishMessage;
import publish.TalneMexRequest;
import qualifiers.ClusterQualifier;
import responses.ResponseHandler;
import session.ClientSession;

import javax.inject.Inject;
import javax.inject.Singleton;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands a publish to the node that owns a subscriber's bucket, which puts it into the
 * subscriber's queue (see app.talnemex.TalneMexHandler and PublishBatchHandler).
 */
@Singleton
public class ClusterPublisher {

    private final @NotNull BucketRegistry bucketRegistry;
    private final @NotNull ClusterMessenger messenger;

    @Inject
    public ClusterPublisher(
            @ClusterQualifier final @NotNull BucketRegistry bucketRegistry,
            final @NotNull ClusterMessenger messenger) {
        this.bucketRegistry = bucketRegistry;
        this.messenger = messenger;
    }

    /**
     * Sends the publish for one subscriber (a client id or a shared subscription name).
     *
     * @param qos       the QoS the subscriber gets the message with
     * @param queued    whether the retain flag is kept (retain as published)
     */
    public @NotNull ListenableFuture<PublishResponse> dispatch(
            final @NotNull PublishMessage publish,
            final @NotNull String subscriber,
            final int qos,
            final boolean shared,
            final boolean retained,
            final boolean persistent,
            final boolean queued,
            final @NotNull ImmutableIntArray subscriptionIds) {
        // The request constructor takes qos before subscriber and retained before shared, an order
        // that differs from this method's parameters.
        final TalneMexRequest request = new TalneMexRequest(
                publish, qos, subscriber, retained, shared, persistent, queued, subscriptionIds);
        final String owner = bucketRegistry.getResponsibleNode(subscriber);
        final ListenableFuture<PublishAck> ack = messenger
                .<PublishAck, TalneMexRequest>sendRequestAsync(request, owner, PublishAck.class)
                .submit(new ResponseHandler<>());
        // A null reply becomes PublishAck.FAILED, so callers never get null. A failed future
        // passes through unchanged, since transform only maps successful values.
        return Futures.transform(ack, value -> value == null ? PublishAck.FAILED : value, MoreExecutors.directExecutor());
    }

    /**
     * Sends the publish for many subscribers, one request per owner node. The answer maps each
     * client id to its acknowledgement.
     */
    public @NotNull ListenableFuture<Map<String, PublishResponse>> dispatchBatch(
            final @NotNull PublishMessage publish,
            final @NotNull Map<String, ClientSession> clients) {
        // For example, clients a and b owned by N1 and c owned by N2 give {N1: [a, b], N2: [c]},
        // so exactly two requests are sent.
        final Map<String, ImmutableList.Builder<ClientSession>> byOwner = new HashMap<>();
        for (final Map.Entry<String, ClientSession> entry : clients.entrySet()) {
            byOwner.computeIfAbsent(bucketRegistry.getResponsibleNode(entry.getKey()), owner -> ImmutableList.builder())
                    .add(entry.getValue());
        }
        final List<ListenableFuture<Map>> answers = new ArrayList<>();
        for (final Map.Entry<String, ImmutableList.Builder<ClientSession>> entry : byOwner.entrySet()) {
            final BatchedPublishRequest request = new BatchedPublishRequest(publish, entry.getValue().build());
            answers.add(messenger.<Map, BatchedPublishRequest>sendRequestAsync(request, entry.getKey(), Map.class)
                    .submit(new ResponseHandler<>()));
        }
        // allAsList fails as a whole when any single request fails. An empty clients map sends
        // nothing and yields an empty map.
        return Futures.transform(Futures.allAsList(answers), maps -> {
            final ImmutableMap.Builder<String, PublishResponse> result = ImmutableMap.builder();
            for (final Map<?, ?> map : maps) {
                if (map != null) {
                    // Replies are untyped maps: keys are cast to String and values to
                    // PublishResponse, and a reply holding other types fails the combined future
                    // with ClassCastException.
                    map.forEach((clientId, ack) -> result.put((String) clientId, (PublishResponse) ack));
                }
            }
            // When two replies name the same client id, the last one read wins instead of the
            // build failing.
            return result.buildKeepingLast();
        }, MoreExecutors.directExecutor());
    }
}
