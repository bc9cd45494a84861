/*
 * A single test that runs the program twice on the same home folder. The first run creates session
 * "willer" with a will: topic wills/willer, QoS AT_LEAST_ONCE, payload "gone", retain flag true
 * and message expiry 60. The second run reads that will back through LocalClientSessionStore and
 * LocalClientDetails. It then creates session "watcher" subscribed to wills/#, marks willer
 * disconnected through storeWithMeta, and polls watcher's queue until the will arrives.
 */
package persistence;

import app.client.Subscription;
import app.clientsession.PersistenceService;
import app.clientsession.SubscriptionStore2;
import app.mqtt.base.UserProperties2;
import app.runtime.Main;
import clientqueue.AsyncPersistence;
import clients.ConnectionDetails;
import clients.LocalClientDetails;
import cluster.ClusterNodeTest;
import com.google.common.primitives.ImmutableIntArray;
import com.google.common.util.concurrent.Futures;
import com.google.inject.Injector;
import connection.ConnectionData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import publish.PublishMessage;
import qos.Qos;
import session.ClientSession;
import sessionstore.LocalClientSessionStore;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The will a client connects with is stored with its session, is there again after a restart, and
 * is published to the subscribers of its topic when the client disconnects.
 */
class SessionWillTest {

    @Test
    void the_will_survives_a_restart_and_is_published_on_disconnect(@TempDir final Path home) throws Exception {
        final int port = ClusterNodeTest.freePort();
        final byte[] payload = "gone".getBytes(StandardCharsets.UTF_8);
        Injector node = ClusterNodeTest.startProgram(home, "n1", port, "127.0.0.1:" + port);
        try {
            // The future is awaited before the stop, so the session and its will are written
            // before the program shuts down; the 3600 expiry is checked again in the second run.
            node.getInstance(PersistenceService.class).createSession("willer", false, 3600,
                    new ConnectionData("NOT_SET", "wills/willer", Qos.AT_LEAST_ONCE, payload, true, 0, 60,
                            null, null, null, null, UserProperties2.EMPTY), null).get(10, TimeUnit.SECONDS);
        } finally {
            Main.stop(node);
        }
        node = ClusterNodeTest.startProgram(home, "n1", port, "127.0.0.1:" + port);
        try {
            // Read straight from the local store of the restarted program, so the data can only
            // have come from disk.
            final ClientSession stored = node.getInstance(LocalClientSessionStore.class).getClientSession("willer");
            assertNotNull(stored);
            assertNotNull(stored.getClientData());
            final ConnectionData will = stored.getClientData().getConnectionData();
            assertEquals("wills/willer", will.getTopic());
            assertEquals(60, will.getMessageExpiryInterval());
            final ConnectionDetails details = node.getInstance(LocalClientDetails.class).getSession("willer").getConnectionDetails();
            assertNotNull(details);
            assertEquals("wills/willer", details.getWillTopic());
            // AT_LEAST_ONCE is reported as the number 1.
            assertEquals(1, details.getWillQos());
            assertTrue(details.isWillRetained());

            final PersistenceService sessions = node.getInstance(PersistenceService.class);
            sessions.createSession("watcher", false, 3600, null, null).get(10, TimeUnit.SECONDS);
            node.getInstance(SubscriptionStore2.class).addSubscription("watcher", new Subscription("wills/#", Qos.AT_LEAST_ONCE))
                    .get(10, TimeUnit.SECONDS);
            // as the health check disconnects the clients of an unreachable node: with will, expiry not set
            sessions.storeWithMeta("willer", stored.getConnectedNode(), true, Long.MAX_VALUE, null).get(10, TimeUnit.SECONDS);
            // The 3600 set at creation is still there, so the Long.MAX_VALUE passed to
            // storeWithMeta is not stored as the session expiry.
            assertEquals(3600, node.getInstance(LocalClientSessionStore.class).getClientSession("willer").getSessionExpiryInterval());

            final AsyncPersistence queues = node.getInstance(AsyncPersistence.class);
            final List<PublishMessage> queued = new ArrayList<>();
            // await repeats the fetch until addAll reports that something was added; packet id 1
            // hands out the first message queued for watcher.
            ClusterNodeTest.await(() -> queued.addAll(Futures.getUnchecked(
                    queues.fetchByIds("watcher", false, ImmutableIntArray.of(1), Long.MAX_VALUE, null))));
            assertEquals("wills/willer", queued.get(0).getTopic());
            // The payload bytes must match exactly, not just the topic.
            assertArrayEquals(payload, queued.get(0).getPayload());
        } finally {
            Main.stop(node);
        }
    }
}
