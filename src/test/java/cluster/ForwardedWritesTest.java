/*
 * Checks that writes made on a node that does not own the key reach the owner, using two programs
 * whose second node's ring picks keys owned by n1. One test publishes a retained message through
 * n2, waits until both nodes return it, then publishes an empty retained payload and waits until
 * both return null. The other creates a session on n1 for a client that n1 owns, adds a
 * subscription through n2, and checks the subscription that comes back. Both tests stop the second
 * node before the first.
 */
package cluster;

import app.client.Subscription;
import app.clientsession.PersistenceService;
import app.clientsession.SubscriptionStore2;
import app.runtime.Main;
import bucket.BucketRegistry;
import cluster.sessions.TopicSubscription;
import com.google.common.util.concurrent.Futures;
import com.google.inject.Injector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import publish.PublishMessageBuilder;
import publish2.PublishService2;
import qos.Qos;
import retained3.AsyncRetainedStore;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static cluster.ClusterNodeTest.await;
import static cluster.ClusterNodeTest.ownedBy;
import static cluster.ClusterNodeTest.ring;
import static cluster.ClusterNodeTest.startTwoPrograms;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Two started programs: writes made on the node that does not own the key reach the owner, and the
 * owner's answer comes back.
 */
class ForwardedWritesTest {

    @Test
    void a_retained_message_published_on_node2_is_stored_on_its_owner_node1_and_its_deletion_too(@TempDir final Path home1,
                                                                                                 @TempDir final Path home2) throws Exception {
        final Injector[] nodes = startTwoPrograms(home1, home2);
        final Injector first = nodes[0];
        final Injector second = nodes[1];
        try {
            // The ring is read from the second node, the one whose writes must be forwarded.
            final BucketRegistry buckets = ring(second, 2);
            // Picks a topic starting with "site/" that the two-node ring gives to n1, so the
            // publish on n2 has to cross to the owner.
            final String topic = ownedBy(buckets, "n1", "site/");
            final PublishService2 publisher = second.getInstance(PublishService2.class);
            publisher.publish(new PublishMessageBuilder.PacketBuilder().withTopic(topic).withQos(Qos.AT_LEAST_ONCE).withRetain(true)
                    .withPayload("on".getBytes(StandardCharsets.UTF_8)).build(), "publisher").get(10, TimeUnit.SECONDS);
            // Both nodes are checked, so the message must be readable on the owner and on the node
            // that published it.
            for (final Injector node : nodes) {
                final AsyncRetainedStore retained = node.getInstance(AsyncRetainedStore.class);
                // Futures.getUnchecked blocks on the future and rethrows failures unchecked, so it
                // can be used inside the wait lambda.
                await(() -> Futures.getUnchecked(retained.getAsync(topic)) != null);
                assertArrayEquals("on".getBytes(StandardCharsets.UTF_8), retained.getAsync(topic).get().getPayload());
            }

            // A retained publish with an empty payload deletes the retained message for the topic.
            publisher.publish(new PublishMessageBuilder.PacketBuilder().withTopic(topic).withQos(Qos.AT_LEAST_ONCE).withRetain(true)
                    .withPayload(new byte[0]).build(), "publisher").get(10, TimeUnit.SECONDS);
            for (final Injector node : nodes) {
                final AsyncRetainedStore retained = node.getInstance(AsyncRetainedStore.class);
                await(() -> Futures.getUnchecked(retained.getAsync(topic)) == null);
                assertNull(retained.getAsync(topic).get());
            }
        } finally {
            Main.stop(second);
            Main.stop(first);
        }
    }

    @Test
    void a_subscription_added_on_node2_for_a_client_of_node1_answers_with_the_subscription(@TempDir final Path home1,
                                                                                          @TempDir final Path home2) throws Exception {
        final Injector[] nodes = startTwoPrograms(home1, home2);
        final Injector first = nodes[0];
        final Injector second = nodes[1];
        try {
            final BucketRegistry buckets = ring(second, 2);
            // A client id that the ring places on n1, so the subscription added through n2 has to
            // be forwarded.
            final String clientId = ownedBy(buckets, "n1", "client-");
            // The session is created on its owner first, so the subscription has a session to
            // attach to.
            first.getInstance(PersistenceService.class).createSession(clientId, false, 3600, null, null).get(10, TimeUnit.SECONDS);

            final TopicSubscription added = second.getInstance(SubscriptionStore2.class)
                    .addSubscription(clientId, new Subscription("site/#", Qos.AT_LEAST_ONCE)).get(10, TimeUnit.SECONDS);
            assertNotNull(added);
            // The returned subscription carries the same topic filter, showing the owner's answer
            // travelled back to n2.
            assertEquals("site/#", added.getTopic().getTopic());
        } finally {
            Main.stop(second);
            Main.stop(first);
        }
    }
}
