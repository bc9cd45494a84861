/*
 * Starts a one-node program, creates sessions for alice and bob and adds three subscriptions
 * through SubscriptionStore2. The subscriptions are read back two ways: filters reads the client's
 * items from the store, and subscribers asks ClusterService2 for the non-shared subscribers of a
 * topic. Removing one of alice's filters is then checked in both views.
 */
package messaging;

import app.client.Subscription;
import app.clientsession.PersistenceService;
import app.clientsession.SubscriptionStore2;
import app.runtime.Main;
import cluster.ClusterNodeTest;
import com.google.inject.Injector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import qos.Qos;
import services.ClusterService2;
import session.ClientSession;

import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Subscriptions of a started program: a client's subscriptions in the subscription store, which
 * also enters them in the cluster's topic tree, where the subscribers of a topic are found,
 * wildcards included.
 */
class SubscriptionStoreTest {

    private static Set<String> filters(final SubscriptionStore2 store, final String clientId) throws Exception {
        // The items come back untyped and are each cast to Subscription; an item of any other type
        // would fail with a ClassCastException.
        final Set<?> items = store.getClientSession(clientId).get(10, TimeUnit.SECONDS).getItems();
        return items.stream().map(item -> ((Subscription) item).getTopicFilter()).collect(Collectors.toSet());
    }

    private static Set<String> subscribers(final ClusterService2 topicTree, final String topic) throws Exception {
        // Only non-shared subscriptions are read, and the client ids go into a set, so a client
        // matched by more than one filter is listed once.
        return topicTree.getNodesForTopic(topic).get(10, TimeUnit.SECONDS).getNonSharedSubscriptions().stream()
                .map(ClientSession::getClientId).collect(Collectors.toSet());
    }

    @Test
    void subscriptions_are_added_listed_removed_and_found_by_topic(@TempDir final Path home) throws Exception {
        final int port = ClusterNodeTest.freePort();
        final Injector node = ClusterNodeTest.startProgram(home, "n1", port, "127.0.0.1:" + port);
        try {
            final PersistenceService sessions = node.getInstance(PersistenceService.class);
            final SubscriptionStore2 store = node.getInstance(SubscriptionStore2.class);
            for (final String clientId : new String[]{"alice", "bob"}) {
                sessions.createSession(clientId, false, 3600, null, null).get(10, TimeUnit.SECONDS);
            }
            store.addSubscription("alice", new Subscription("shop/+/orders", Qos.AT_LEAST_ONCE)).get(10, TimeUnit.SECONDS);
            store.addSubscription("alice", new Subscription("news", Qos.AT_MOST_ONCE)).get(10, TimeUnit.SECONDS);
            store.addSubscription("bob", new Subscription("shop/#", Qos.AT_MOST_ONCE)).get(10, TimeUnit.SECONDS);
            assertEquals(Set.of("shop/+/orders", "news"), filters(store, "alice"));

            final ClusterService2 topicTree = node.getInstance(ClusterService2.class);
            // shop/berlin/orders matches alice's shop/+/orders and bob's shop/#. shop/berlin has
            // two levels, so it matches only shop/#, because shop/+/orders needs a third level.
            // news matches alice's exact filter.
            assertEquals(Set.of("alice", "bob"), subscribers(topicTree, "shop/berlin/orders"));
            assertEquals(Set.of("bob"), subscribers(topicTree, "shop/berlin"));
            assertEquals(Set.of("alice"), subscribers(topicTree, "news"));

            store.removeSubscription("alice", "shop/+/orders").get(10, TimeUnit.SECONDS);
            assertEquals(Set.of("news"), filters(store, "alice"));
            // The removal also reaches the topic tree: alice no longer receives this topic, though
            // she keeps "news".
            assertEquals(Set.of("bob"), subscribers(topicTree, "shop/berlin/orders"));
        } finally {
            Main.stop(node);
        }
    }
}
