/*
 * Routes a publish to its recipients through the cluster publisher. Plain recipients go either as
 * one batch, resolved by BatchedPublishCallback, or as one dispatch per client. Shared
 * subscription keys each get one dispatch. Each per-recipient response is handed to
 * MergeMinorityChecker together with its own ack future. These ack futures are joined with
 * allAsList, so a list is produced only when every one of them succeeds.
 */
package publish2;

import bucket.BucketRegistry;
import app.cluster4.ClusterPublisher;
import publish.PublishMessage;
import app.mqtt.response.PublishAck;
import app.mqtt.response.PublishResponse;
import qualifiers.ClusterQualifier;
import session.ClientSession;

import com.google.common.collect.ImmutableList;
import com.google.common.primitives.ImmutableIntArray;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PublishRouterImpl implements PublishRouter {
    private final @NotNull BucketRegistry config;
    private final @NotNull ClusterPublisher dispatcher;

    @Inject
    public PublishRouterImpl(@ClusterQualifier @NotNull BucketRegistry config, @NotNull ClusterPublisher dispatcher) {
        this.config = config;
        this.dispatcher = dispatcher;
    }

    @Override
    public @NotNull ListenableFuture<List<PublishAck>> distribute(@NotNull Map<String, ClientSession> clients, @NotNull PublishMessage publish, boolean isShared) {
        // Batching is chosen only when the shared flag is set and there are more recipients than
        // the configured threshold. With a threshold of 10, 11 clients go as one batch and 10 go
        // one by one.
        if (isShared && clients.size() > config.getThreshold()) {
            return this.distributeBatched(clients, publish);
        } else {
            return this.distributeIndividually(clients, publish);
        }
    }

    private @NotNull ListenableFuture<List<PublishAck>> distributeBatched(
            @NotNull Map<String, ClientSession> clients,
            @NotNull PublishMessage publish) {
        // The returned future is completed by BatchedPublishCallback, which may resend individual
        // publishes through this router's sendPublish or distribute.
        ListenableFuture<Map<String, PublishResponse>> batchedFuture = dispatcher.dispatchBatch(publish, clients);
        SettableFuture<List<PublishAck>> future = SettableFuture.create();
        Futures.addCallback(batchedFuture, new BatchedPublishCallback(publish, clients, this, future), MoreExecutors.directExecutor());
        return future;
    }

    private @NotNull ListenableFuture<List<PublishAck>> distributeIndividually(
            @NotNull Map<String, ClientSession> clients,
            @NotNull PublishMessage publish) {
        ImmutableList.Builder<ListenableFuture<PublishAck>> resultBuilder = ImmutableList.builder();
        for (var entry : clients.entrySet()) {
            // Each client is sent the publish with its session's QoS, retain-as-published flag and
            // subscription ids, and the shared flag off.
            var session = entry.getValue();
            var response = sendPublish(
                    publish, entry.getKey(),
                    session.getQos(), false,
                    session.isRetainAsPublished(),
                    session.getSubscriptionIds()
            );
            SettableFuture<PublishAck> ackFuture = SettableFuture.create();
            // The ack futures follow the map's iteration order. An empty map yields a future that
            // completes at once with an empty list.
            resultBuilder.add(ackFuture);

            Futures.addCallback(response, new MergeMinorityChecker(entry.getKey(), publish, ackFuture), MoreExecutors.directExecutor());
        }
        return Futures.allAsList(resultBuilder.build());
    }

    @Override
    public @NotNull ListenableFuture<List<PublishAck>> distributeToShared(@NotNull Set<String> keys, @NotNull PublishMessage publish) {
        ImmutableList.Builder<ListenableFuture<PublishAck>> resultBuilder = ImmutableList.builder();
        for (var key : keys) {
            SettableFuture<PublishAck> ackFuture = SettableFuture.create();
            // Shared keys are always sent with QoS 1, the shared flag and retain-as-published set,
            // and no subscription identifiers.
            var response = sendPublish(publish, key, 1, true, true, ImmutableIntArray.of());
            resultBuilder.add(ackFuture);
            Futures.addCallback(response, new MergeMinorityChecker(key, publish, ackFuture), MoreExecutors.directExecutor());
        }
        return Futures.allAsList(resultBuilder.build());
    }

    /**
     * Sends a publish message to a single recipient
     *
     * @param publish             The message to send
     * @param clientId            The recipient of the message
     * @param qos                 The QoS of the recipient
     * @param isShared            Whether the message is sent to a shared subscription
     * @param isRetainAsPublished The retain-as-published flag of the recipient
     * @param subscriptionIds     The subscription identifiers of the recipient
     * @return A future indicating the result of sending the publish
     */
    @Override
    public @NotNull ListenableFuture<PublishResponse> sendPublish(
            @NotNull PublishMessage publish,
            @NotNull String clientId,
            int qos,
            boolean isShared,
            boolean isRetainAsPublished,
            @NotNull ImmutableIntArray subscriptionIds) {
        // The two extra dispatch arguments after isShared are always false here.
        return dispatcher.dispatch(publish, clientId, qos, isShared, false, false, isRetainAsPublished, subscriptionIds);
    }
}
