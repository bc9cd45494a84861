/*
 * Starts real programs with explicit peer lists and checks that stored data moves to the nodes
 * that should hold it as membership changes. The first test writes a session, subscription,
 * attribute, retained message and queued message on a lone node, then starts a second node and
 * reads everything back there. The other two pick a client id by scanning "client-0", "client-1"
 * and so on against BucketRegistry rings with one replica, create the session, then either add a
 * fourth node or stop a third and wait until the expected node has the session. Rings built
 * locally use the same xx hash so they predict where keys go.
 */
package cluster;

import app.client.Subscription;
import app.clientsession.PersistenceService;
import app.clientsession.SubscriptionStore2;
import app.mqtt.base.UserProperties2;
import app.mqtt.response.DeliveryStatus;
import app.runtime.Main;
import attributestore.AttributeStore;
import attributestore.CompoundKey;
import attributestore.PrimaryKey;
import bucket.BucketRegistry;
import clientqueue.AsyncPersistence;
import com.google.common.primitives.ImmutableIntArray;
import com.google.inject.Injector;
import org.junit.jupiter.api.Test;
import net.openhft.hashing.LongHashFunction;
import org.junit.jupiter.api.io.TempDir;
import persistence.ClientSessionPersistence;
import publish.PublishMessage;
import publish.PublishMessageBuilder;
import publish2.PublishService2;
import qos.Qos;
import retained2.TelmeLin;
import retained3.RetainedStore;
import session.request.OperationResult;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static cluster.ClusterNodeTest.await;
import static cluster.ClusterNodeTest.freePort;
import static cluster.ClusterNodeTest.ring;
import static cluster.ClusterNodeTest.startProgram;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Started programs: what the first node stored while alone (a client session, its subscription, a
 * retained message, a session attribute, a message queued for the client, the topic tree segment) is handed
 * over to the second node when it joins and owns or backs up its keys; when a node leaves, the keys it held are
 * handed over to their new holder.
 */
class DataHandOverTest {

    @Test
    void data_of_the_lone_node_is_handed_over_to_the_joining_node(@TempDir final Path home1, @TempDir final Path home2) throws Exception {
        final int port1 = freePort();
        final int port2 = freePort();
        // Both addresses are listed from the start, so the first node already names the port the
        // second one will use.
        final String peers = "127.0.0.1:" + port1 + ",127.0.0.1:" + port2;
        final Injector first = startProgram(home1, "n1", port1, peers);
        // Left null until started, so the finally block stops only nodes that exist.
        Injector second = null;
        try {
            // a topic whose topic tree segment the second node will own
            final BucketRegistry ring = new BucketRegistry("two nodes", LongHashFunction.xx(), null);
            Set.of("n1", "n2").forEach(ring::addNode);
            final String topic = ClusterNodeTest.ownedBy(ring, "n2", "a/");
            assertEquals(OperationResult.SUCCESS, first.getInstance(PersistenceService.class)
                    .createSession("client-1", false, 3600, null, null).get(10, TimeUnit.SECONDS));
            assertNotNull(first.getInstance(SubscriptionStore2.class)
                    .addSubscription("client-1", new Subscription(topic, Qos.AT_LEAST_ONCE)).get(10, TimeUnit.SECONDS));
            // The attribute key pairs the client's primary key with the name "color".
            final CompoundKey color = new CompoundKey(new PrimaryKey(false, "client-1"), "color");
            first.getInstance(AttributeStore.class).put(color, "blue".getBytes(StandardCharsets.UTF_8)).get(10, TimeUnit.SECONDS);
            final long now = System.currentTimeMillis();
            first.getInstance(RetainedStore.class).put(new TelmeLin("home/1", Qos.AT_LEAST_ONCE,
                    "on".getBytes(StandardCharsets.UTF_8), now, null, null, null, UserProperties2.EMPTY,
                    null, 60L, false), "home/1", now, false, 60);
            // a message queued for the offline subscriber
            assertEquals(DeliveryStatus.DELIVERED, first.getInstance(PublishService2.class).publish(new PublishMessageBuilder.PacketBuilder()
                    .withTopic(topic).withQos(Qos.AT_LEAST_ONCE).withPayload("42".getBytes(StandardCharsets.UTF_8)).build(), null)
                    .get(10, TimeUnit.SECONDS).getResult());

            // The second node starts only after every write, so whatever it returns must have been
            // handed over.
            second = startProgram(home2, "n2", port2, peers);
            final BucketRegistry ring2 = ring(second, 2);
            // with one replica of each key, the second of two nodes owns or backs up every key
            assertNotNull(second.getInstance(ClientSessionPersistence.class).getSession("client-1", false, false));
            assertEquals(1, second.getInstance(SubscriptionStore2.class).getLocalSubscriptions("client-1").getItems().size());
            assertArrayEquals("on".getBytes(StandardCharsets.UTF_8), second.getInstance(RetainedStore.class).get("home/1").getPayload());
            assertArrayEquals("blue".getBytes(StandardCharsets.UTF_8), second.getInstance(AttributeStore.class).get(color).get(10, TimeUnit.SECONDS));
            // Asks for message id 1, the only message queued for the client.
            final List<PublishMessage> queued = second.getInstance(AsyncPersistence.class)
                    .fetchByIds("client-1", false, ImmutableIntArray.of(1), Long.MAX_VALUE, null).get(10, TimeUnit.SECONDS);
            assertEquals(1, queued.size());
            assertArrayEquals("42".getBytes(StandardCharsets.UTF_8), queued.get(0).getPayload());
            // the topic tree segment came along: the joining node routes a publish to the subscriber
            assertEquals(DeliveryStatus.DELIVERED, second.getInstance(PublishService2.class).publish(new PublishMessageBuilder.PacketBuilder()
                    .withTopic(topic).withQos(Qos.AT_LEAST_ONCE).withPayload("43".getBytes(StandardCharsets.UTF_8)).build(), null)
                    .get(10, TimeUnit.SECONDS).getResult());
        } finally {
            if (second != null) {
                Main.stop(second);
            }
            Main.stop(first);
        }
    }

    @Test
    void the_joining_node_gets_the_keys_that_only_other_nodes_than_the_coordinator_hold(@TempDir final Path home1, @TempDir final Path home2,
                                                                                      @TempDir final Path home3, @TempDir final Path home4) throws Exception {
        // All four ports are reserved up front so every node, including the one started later,
        // gets the same peer list.
        final int[] ports = {freePort(), freePort(), freePort(), freePort()};
        final String peers = "127.0.0.1:" + ports[0] + ",127.0.0.1:" + ports[1] + ",127.0.0.1:" + ports[2] + ",127.0.0.1:" + ports[3];
        final Injector first = startProgram(home1, "n1", ports[0], peers);
        final Injector second = startProgram(home2, "n2", ports[1], peers);
        final Injector third = startProgram(home3, "n3", ports[2], peers);
        Injector fourth = null;
        try {
            final BucketRegistry ring1 = ring(first, 3);
            // a client held by n2 and n3 only, which n4 will hold
            final BucketRegistry ring4 = new BucketRegistry("four nodes", LongHashFunction.xx(), null);
            Set.of("n1", "n2", "n3", "n4").forEach(ring4::addNode);
            String clientId = null;
            // Scans ids from "client-0" upward: an id is taken only when the live three-node ring
            // keeps it off n1 and the four-node ring gives it to n4, so the coordinator never
            // holds the session n4 must receive.
            for (int i = 0; clientId == null; i++) {
                if (!ring1.nodesFor("client-" + i, 1, false).contains("n1") && ring4.nodesFor("client-" + i, 1, false).contains("n4")) {
                    clientId = "client-" + i;
                }
            }
            // Created through n1 although n1 does not hold this client.
            assertEquals(OperationResult.SUCCESS, first.getInstance(PersistenceService.class)
                    .createSession(clientId, false, 3600, null, null).get(10, TimeUnit.SECONDS));

            fourth = startProgram(home4, "n4", ports[3], peers);
            final ClientSessionPersistence sessions4 = fourth.getInstance(ClientSessionPersistence.class);
            // A final copy so the lambda below can capture the id.
            final String id = clientId;
            // Hand-over happens after the new node has started, so the check polls instead of
            // reading once.
            await(() -> sessions4.getSession(id, false, false) != null);
            assertNotNull(sessions4.getSession(clientId, false, false));
        } finally {
            if (fourth != null) {
                Main.stop(fourth);
            }
            Main.stop(third);
            Main.stop(second);
            Main.stop(first);
        }
    }

    @Test
    void when_a_node_leaves_its_keys_are_handed_over_to_their_new_holder(@TempDir final Path home1, @TempDir final Path home2,
                                                                        @TempDir final Path home3) throws Exception {
        final int port1 = freePort();
        final int port2 = freePort();
        final int port3 = freePort();
        final String peers = "127.0.0.1:" + port1 + ",127.0.0.1:" + port2 + ",127.0.0.1:" + port3;
        final Injector first = startProgram(home1, "n1", port1, peers);
        final Injector second = startProgram(home2, "n2", port2, peers);
        final Injector third = startProgram(home3, "n3", port3, peers);
        try {
            final BucketRegistry ring1 = ring(first, 3);
            final BucketRegistry ring2 = ring(second, 3);
            // a client held by n1 and n3 (owner and backup), not by n2
            String clientId = null;
            // With three nodes and one replica each key has two holders, so an id whose holders
            // exclude n2 is held by n1 and n3.
            for (int i = 0; clientId == null; i++) {
                if (!ring1.nodesFor("client-" + i, 1, false).contains("n2")) {
                    clientId = "client-" + i;
                }
            }
            assertEquals(OperationResult.SUCCESS, first.getInstance(PersistenceService.class)
                    .createSession(clientId, false, 3600, null, null).get(10, TimeUnit.SECONDS));
            final ClientSessionPersistence sessions2 = second.getInstance(ClientSessionPersistence.class);
            // The second node starts without the session, so finding it later proves the
            // hand-over.
            assertNull(sessions2.getSession(clientId, false, false));

            // With n3 gone only n1 and n2 remain, so n2 becomes the new holder of the chosen
            // client.
            Main.stop(third);
            final String id = clientId;
            await(() -> sessions2.getSession(id, false, false) != null);
            assertNotNull(sessions2.getSession(clientId, false, false));
        } finally {
            // The third node is stopped here as well so it also goes down when the test fails
            // before the earlier stop.
            Main.stop(third);
            Main.stop(second);
            Main.stop(first);
        }
    }
}
