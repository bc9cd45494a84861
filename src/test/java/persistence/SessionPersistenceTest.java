/*
 * Tests that drive PersistenceService, ClientIdGenerator and SubscriptionStore2 taken from a
 * program started on a temporary home folder, waiting on each returned future through get. The
 * first test creates sessions, hands one over to another node and ends another, then stops the
 * program and starts it again on the same folder to read a session back from disk. The second test
 * gives a client a session, then stores and removes its subscriptions. Each run stops its injector
 * in a finally block, so a failed assertion still shuts the program down.
 */
package persistence;

import app.client.Subscription;
import app.clientsession.PersistenceService;
import app.clientsession.SubscriptionStore2;
import app.items.ItemSetHolder;
import app.runtime.Main;
import clients.ClientIdGenerator;
import cluster5.ClusterMessenger;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Injector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import qos.Qos;
import session.ClientSession;
import session.request.OperationResult;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static cluster.ClusterNodeTest.freePort;
import static cluster.ClusterNodeTest.startProgram;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Client sessions and their subscriptions through the services the started program injects.
 */
class SessionPersistenceTest {

    /**
     * Caps each wait at 20 seconds, so a future that never completes fails the test with a
     * TimeoutException instead of hanging it.
     */
    static <T> T get(final com.google.common.util.concurrent.ListenableFuture<T> future) throws Exception {
        return future.get(20, TimeUnit.SECONDS);
    }

    @Test
    void sessions_are_created_taken_over_expired_and_kept_over_a_restart(@TempDir final Path home) throws Exception {
        final int port = freePort();
        // The node lists only its own address as a seed, so it forms a cluster of one; the same
        // home, name and port are used again for the restart below.
        Injector injector = startProgram(home, "n1", port, "127.0.0.1:" + port);
        try {
            final PersistenceService sessions = injector.getInstance(PersistenceService.class);
            final String node = injector.getInstance(ClusterMessenger.class).getClusterName();
            // The true flag is what isCleanStart reports back below, and the 60 is the expiry
            // interval checked after the restart.
            assertEquals(OperationResult.SUCCESS, get(sessions.createSession("client-1", true, 60, null, null)));
            ClientSession session = get(sessions.getRetained("client-1"));
            assertTrue(session.isCleanStart()); // connected
            assertEquals(node, session.getConnectedNode());
            // the client connects again through another node, which takes the session over
            assertEquals(OperationResult.SUCCESS, get(sessions.createGroupSession("client-1", true, "other-node", 60, null, null)));
            // After the takeover, the retained session names the node given to createGroupSession
            // instead of the local cluster name.
            assertEquals("other-node", get(sessions.getRetained("client-1")).getConnectedNode());

            assertEquals(OperationResult.SUCCESS, get(sessions.createSession("client-2", true, 60, null, null)));
            assertTrue(get(sessions.containsClient("client-2")));
            // disconnected with session expiry 0: the session has ended
            get(sessions.setSession("client-2", false, 0));
            // With false and 0, getRetained still returns a session object, but its flag reads
            // false and containsClient no longer finds the client.
            assertFalse(get(sessions.getRetained("client-2")).isCleanStart());
            assertFalse(get(sessions.containsClient("client-2")));

            // client ids that the node assigns carry its id and a counter, so they never repeat
            final ClientIdGenerator ids = injector.getInstance(ClientIdGenerator.class);
            final String assigned = ids.generate();
            // Expected form: the prefix, the cluster name, the counter 0 for the first call, then
            // 32 lowercase hex digits; the id is passed as the failure message.
            assertTrue(assigned.matches("hmq_" + node + "_0_[0-9a-f]{32}"), assigned);
            // The second call carries counter 1, so the counter moves on with each call.
            assertTrue(ids.generate().startsWith("hmq_" + node + "_1_"));
        } finally {
            // The first program is stopped before the second one starts on the same home folder
            // and port.
            Main.stop(injector);
        }
        injector = startProgram(home, "n1", port, "127.0.0.1:" + port);
        try {
            // client-1 was left with expiry 60, so it should be read back after the restart with
            // that interval unchanged.
            final ClientSession session = get(injector.getInstance(PersistenceService.class).getRetained("client-1"));
            assertNotNull(session);
            assertEquals(60, session.getSessionExpiryInterval());
        } finally {
            Main.stop(injector);
        }
    }

    @Test
    void subscriptions_of_a_client_are_added_listed_and_removed(@TempDir final Path home) throws Exception {
        // Started with only a home folder and none of the cluster arguments the other test passes.
        final Injector injector = startProgram(home);
        try {
            // subscriptions are kept for clients that have a session
            assertEquals(OperationResult.SUCCESS,
                    get(injector.getInstance(PersistenceService.class).createSession("client-1", true, 60, null, null)));
            // Subscriptions are stored only after the session exists, because the store keeps them
            // for clients that have one.
            final SubscriptionStore2 subscriptions = injector.getInstance(SubscriptionStore2.class);
            get(subscriptions.addSubscription("client-1", new Subscription("a/b", Qos.AT_LEAST_ONCE)));
            get(subscriptions.addSubscription("client-1", new Subscription("c/#", Qos.AT_MOST_ONCE)));
            // topics compares only topic filters as a set, so the QoS levels and the order of
            // adding are not checked.
            assertEquals(ImmutableSet.of("a/b", "c/#"), topics(get(subscriptions.getClientSession("client-1"))));
            get(subscriptions.removeSubscription("client-1", "a/b"));
            // Removing by filter "a/b" leaves only "c/#".
            assertEquals(ImmutableSet.of("c/#"), topics(get(subscriptions.getClientSession("client-1"))));
        } finally {
            Main.stop(injector);
        }
    }

    /**
     * Casts each item of the holder to Subscription, so a holder of any other item type throws
     * ClassCastException; the result is a set, so equality ignores order.
     */
    private static ImmutableSet<String> topics(final ItemSetHolder<?> subscriptions) {
        final ImmutableSet.Builder<String> topics = ImmutableSet.builder();
        subscriptions.getItems().forEach(subscription -> topics.add(((Subscription) subscription).getTopicFilter()));
        return topics.build();
    }
}
