/*
 * Wires the publish path by hand instead of starting the program. A QueueService over a
 * BucketRegistry with no ring nodes serves as the topic tree, a ClusterPublisher subclass records
 * each subscriber and QoS instead of sending, and a PublishService2 routes through a
 * PublishRouterImpl over that publisher. Three subscriptions are entered and one publish to
 * shop/berlin/orders goes through service.publish. The test then checks the delivered status, the
 * count and which subscriber got which QoS.
 */
package messaging;

import app.client.Subscription;
import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;
import app.cluster4.ClusterPublisher;
import app.metrics2.MetricSet;
import app.mqtt.response.DeliveryStatus;
import app.mqtt.response.PublishAck;
import app.mqtt.response.PublishResponse;
import app.replication.providers.QueueService;
import bucket.BucketRegistry;
import com.codahale.metrics.MetricRegistry;
import com.google.common.primitives.ImmutableIntArray;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import config2.ConfigReader;
import matcher.ExecutorProvider;
import net.openhft.hashing.LongHashFunction;
import org.junit.jupiter.api.Test;
import publish.PublishMessage;
import publish.PublishMessageBuilder;
import publish2.PublishRouterImpl;
import publish2.PublishService2;
import qos.Qos;
import session.ClientSession;
import shutdown.ShutdownHookRegistry;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A publish looks its subscribers up in the topic tree and is sent to each one whose filter
 * matches, with that subscriber's QoS.
 */
class PublishRoutingTest {

    @Test
    void a_publish_is_routed_through_the_topic_tree_to_each_matching_subscriber() throws Exception {
        final Properties settings = new Properties();
        settings.setProperty("topic-tree.distribution-level", "1");
        settings.setProperty("persistence.bucket.count", "4");
        settings.setProperty("acknowledge-after-storing-in-persistence", "true");
        settings.setProperty("shared-subscription.shards", "1");
        final ConfigReader config = new ConfigReader(settings);
        // No node on the ring: this node answers every topic tree lookup itself.
        final BucketRegistry buckets = new BucketRegistry("test", LongHashFunction.xx(), null);
        final QueueService topicTree = new QueueService(buckets, null, new ClusterContext(config), config);
        // Each .get() waits until the subscription is in the tree, so all three are in place
        // before the publish.
        topicTree.addSubscription("alice", new Subscription("shop/+/orders", Qos.AT_LEAST_ONCE), (byte) 0, null).get();
        topicTree.addSubscription("bob", new Subscription("shop/#", Qos.AT_MOST_ONCE), (byte) 0, null).get();
        topicTree.addSubscription("carol", new Subscription("news/#", Qos.AT_LEAST_ONCE), (byte) 0, null).get();

        // Maps each client id to the QoS it was sent with. A second send to the same client would
        // overwrite the entry, so the map shows at most one send per client.
        final Map<String, Integer> sent = new ConcurrentHashMap<>();
        // Both dispatch paths are overridden and write to the same map, so the test holds
        // whichever path the router takes for a subscriber. Each path answers DELIVERED at once.
        final ClusterPublisher publisher = new ClusterPublisher(buckets, null) {
            @Override
            public ListenableFuture<PublishResponse> dispatch(final PublishMessage publish, final String subscriber, final int qos,
                                                              final boolean shared, final boolean retained, final boolean persistent,
                                                              final boolean queued, final ImmutableIntArray subscriptionIds) {
                sent.put(subscriber, qos);
                return Futures.immediateFuture(PublishAck.DELIVERED);
            }

            @Override
            public ListenableFuture<Map<String, PublishResponse>> dispatchBatch(final PublishMessage publish,
                                                                               final Map<String, ClientSession> clients) {
                final Map<String, PublishResponse> acks = new HashMap<>();
                clients.forEach((clientId, subscriber) -> {
                    // In the batch path the QoS is read from the subscriber's ClientSession, not
                    // from the publish.
                    sent.put(clientId, subscriber.getQos());
                    acks.put(clientId, PublishAck.DELIVERED);
                });
                return Futures.immediateFuture(acks);
            }
        };
        // The ExecutorProvider registers its shutdown work here; runHooks in the finally block
        // runs that work whether or not the assertions pass.
        final ShutdownHookRegistry hooks = new ShutdownHookRegistry();
        try {
            final PublishService2 service = new PublishService2(null, topicTree, new MetricSet(new MetricRegistry()),
                    new PublishRouterImpl(buckets, publisher), config, null, new ClusterIdGenerator("node-1"), null,
                    new ExecutorProvider(config, hooks));
            final PublishMessage publish = new PublishMessageBuilder.PacketBuilder()
                    .withTopic("shop/berlin/orders")
                    .withQos(Qos.AT_LEAST_ONCE)
                    .withPayload("42".getBytes(StandardCharsets.UTF_8))
                    .build();

            // shop/berlin/orders matches alice's shop/+/orders and bob's shop/#, but not carol's
            // news/#, so the count is 2.
            final PublishService2.PublishResult result = service.publish(publish, "publisher").get(5, TimeUnit.SECONDS);

            assertEquals(DeliveryStatus.DELIVERED, result.getResult());
            assertEquals(2, result.getCount());
            // Bob gets QoS 0 from his subscription even though the publish is QoS 1, so each
            // subscriber's own QoS is used.
            assertEquals(Map.of("alice", 1, "bob", 0), sent);
        } finally {
            hooks.runHooks();
        }
    }
}
