/*
 * Starts one node on a free port with only itself as peer and creates persistent sessions for
 * alice and carol with filters that do not overlap. One QoS 1 message is published through the
 * PublishInterceptor. The test then polls alice's queue until the message appears, checks its
 * topic and payload, and checks that carol's queue stays empty.
 */
package messaging;

import app.client.Subscription;
import app.clientsession.PersistenceService;
import app.clientsession.SubscriptionStore2;
import app.mqtt.response.DeliveryStatus;
import app.runtime.Main;
import clientqueue.AsyncPersistence;
import cluster.ClusterNodeTest;
import com.google.common.primitives.ImmutableIntArray;
import com.google.common.util.concurrent.Futures;
import com.google.inject.Injector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import publish.PublishMessage;
import publish.PublishMessageBuilder;
import publish2.PublishInterceptor;
import publish2.PublishService2;
import qos.Qos;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A publish through the started program's publish service reaches the queue of each subscriber
 * whose filter matches, and no other.
 */
class PublishServiceTest {

    @Test
    void a_publish_reaches_the_queue_of_the_matching_subscriber(@TempDir final Path home) throws Exception {
        final int port = ClusterNodeTest.freePort();
        // Node n1 lists only its own address as peer, so it forms a one-node cluster.
        final Injector node = ClusterNodeTest.startProgram(home, "n1", port, "127.0.0.1:" + port);
        try {
            final PersistenceService sessions = node.getInstance(PersistenceService.class);
            final SubscriptionStore2 subscriptions = node.getInstance(SubscriptionStore2.class);
            sessions.createSession("alice", false, 3600, null, null).get(10, TimeUnit.SECONDS);
            sessions.createSession("carol", false, 3600, null, null).get(10, TimeUnit.SECONDS);
            subscriptions.addSubscription("alice", new Subscription("shop/+/orders", Qos.AT_LEAST_ONCE)).get(10, TimeUnit.SECONDS);
            subscriptions.addSubscription("carol", new Subscription("news/#", Qos.AT_LEAST_ONCE)).get(10, TimeUnit.SECONDS);

            final PublishMessage publish = new PublishMessageBuilder.PacketBuilder()
                    .withTopic("shop/berlin/orders")
                    .withQos(Qos.AT_LEAST_ONCE)
                    .withPayload("42".getBytes(StandardCharsets.UTF_8))
                    .build();
            final PublishService2.PublishResult result = node.getInstance(PublishInterceptor.class)
                    .publish(publish, "publisher").get(10, TimeUnit.SECONDS);

            assertEquals(DeliveryStatus.DELIVERED, result.getResult());
            // Only alice's shop/+/orders matches the topic; carol's news/# does not, which gives a
            // count of 1.
            assertEquals(1, result.getCount());
            // the result comes before the delivery (acknowledge-after-persistence is off by default);
            // the queue hands its next publish out with a packet id, as to the connected client
            final AsyncPersistence queues = node.getInstance(AsyncPersistence.class);
            final List<PublishMessage> queued = new ArrayList<>();
            // addAll returns true only when the fetch brought back something, so the wait ends at
            // the first non-empty read of alice's queue, asked for packet id 1.
            ClusterNodeTest.await(() -> queued.addAll(Futures.getUnchecked(
                    queues.fetchByIds("alice", false, ImmutableIntArray.of(1), Long.MAX_VALUE, null))));
            assertEquals(1, queued.size());
            assertEquals("shop/berlin/orders", queued.get(0).getTopic());
            assertArrayEquals("42".getBytes(StandardCharsets.UTF_8), queued.get(0).getPayload());
            // Carol's queue is read once, only after alice's delivery has been seen.
            assertTrue(queues.fetchByIds("carol", false, ImmutableIntArray.of(1), Long.MAX_VALUE, null)
                    .get(10, TimeUnit.SECONDS).isEmpty());
        } finally {
            Main.stop(node);
        }
    }
}
