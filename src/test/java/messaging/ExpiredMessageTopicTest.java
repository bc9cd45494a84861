/*
 * Starts a single node with the expired-messages topic turned on and creates two sessions with no
 * live connection. The session "sleeper" subscribes to "sensors/#" and "watcher" subscribes to
 * "$expired/#". A QoS 1 publish with a one-second expiry goes into the sleeper's queue, and the
 * test waits past that expiry. Fetching from the sleeper's queue then returns nothing, and the
 * watcher's queue receives a copy under "$expired/" with the same payload. The copy carries a user
 * property whose value is the sleeper's client id.
 */
package messaging;

import app.client.Subscription;
import app.clientsession.PersistenceService;
import app.clientsession.SubscriptionStore2;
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
 * With the expired-messages topic on, a message that expires in the queue of an offline client is
 * republished under "$expired/" and reaches the queue of a subscriber of that topic.
 */
class ExpiredMessageTopicTest {

    @Test
    void a_message_expired_in_a_client_queue_is_republished_under_the_expired_topic(@TempDir final Path home) throws Exception {
        final int port = ClusterNodeTest.freePort();
        final Injector node = ClusterNodeTest.startProgram(home, "n1", port, "127.0.0.1:" + port,
                "mqtt-addons.expired-messages-topic.enabled=true");
        try {
            final PersistenceService sessions = node.getInstance(PersistenceService.class);
            final SubscriptionStore2 subscriptions = node.getInstance(SubscriptionStore2.class);
            // Each pair holds a client id and its topic filter; no client connects, so matching
            // messages stay in the session queues.
            for (final String[] client : new String[][]{{"sleeper", "sensors/#"}, {"watcher", "$expired/#"}}) {
                sessions.createSession(client[0], false, 3600, null, null).get(10, TimeUnit.SECONDS);
                subscriptions.addSubscription(client[0], new Subscription(client[1], Qos.AT_LEAST_ONCE)).get(10, TimeUnit.SECONDS);
            }

            final PublishMessage publish = new PublishMessageBuilder.PacketBuilder()
                    .withTopic("sensors/t1")
                    .withQos(Qos.AT_LEAST_ONCE)
                    .withMessageExpiryInterval(1)
                    .withPayload("21.5".getBytes(StandardCharsets.UTF_8))
                    .build();
            node.getInstance(PublishInterceptor.class).publish(publish, "publisher").get(10, TimeUnit.SECONDS);
            // Sleeping 2100 ms leaves more than a second of margin past the one-second expiry.
            Thread.sleep(2100);

            // the offline client comes back: its expired message is not handed out but republished
            final AsyncPersistence queues = node.getInstance(AsyncPersistence.class);
            // The expiry is expected to take effect when the queue is read, so the sleeper gets
            // nothing back.
            assertTrue(queues.fetchByIds("sleeper", false, ImmutableIntArray.of(1), Long.MAX_VALUE, null)
                    .get(10, TimeUnit.SECONDS).isEmpty());
            final List<PublishMessage> queued = new ArrayList<>();
            // The republished copy may arrive after the sleeper's fetch returns, so the watcher's
            // fetch is repeated until it yields a message.
            ClusterNodeTest.await(() -> queued.addAll(Futures.getUnchecked(
                    queues.fetchByIds("watcher", false, ImmutableIntArray.of(1), Long.MAX_VALUE, null))));
            assertEquals(1, queued.size());
            assertEquals("$expired/sensors/t1", queued.get(0).getTopic());
            assertArrayEquals("21.5".getBytes(StandardCharsets.UTF_8), queued.get(0).getPayload());
            // The copy names the client whose queue held the expired message, as the value of one
            // of its user properties.
            assertTrue(queued.get(0).getUserProperties().asList().stream().anyMatch(p -> p.getValue().equals("sleeper")));
        } finally {
            Main.stop(node);
        }
    }
}
