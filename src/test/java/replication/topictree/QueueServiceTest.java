/*
 * Builds a QueueService for a one-node cluster whose messenger is a dynamic proxy, then checks
 * topic matching through subscribe, getNodesForTopic and unsubscribe. Non-shared subscribers come
 * back as client sessions and shared ones as group-prefixed keys. A helper reduces the client
 * sessions to their ids so the tests can compare plain sets.
 */
package replication.topictree;

import app.client.Subscription;
import app.cluster4.ClusterContext;
import app.replication.providers.QueueService;
import app.replication.providers.SplitSubscriptions;
import app.session.SessionExpiry;
import bucket.BucketRegistry;
import cluster5.ClusterMessenger;
import config2.ConfigReader;
import net.openhft.hashing.LongHashFunction;
import org.junit.jupiter.api.Test;
import qos.Qos;
import session.ClientSession;

import java.lang.reflect.Proxy;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * On a single node, which owns every segment, subscriptions go into the local topic tree and a
 * publish topic finds the subscribers whose filters match it, wildcard segments included.
 */
class QueueServiceTest {

    private static QueueService singleNode() {
        final BucketRegistry registry = new BucketRegistry("test", LongHashFunction.xx(), null);
        registry.addNode("A");
        // Replication finds no other node, so nothing is sent.
        final ClusterMessenger messenger = (ClusterMessenger) Proxy.newProxyInstance(QueueServiceTest.class.getClassLoader(),
                new Class<?>[]{ClusterMessenger.class}, (proxy, method, args) -> {
                    // Only three messenger methods are answered; any other call throws
                    // AssertionError, so a test that reaches further into the cluster layer fails
                    // at once.
                    switch (method.getName()) {
                        case "getLocalNodeId":
                        case "getClusterName":
                            // Local node id and cluster name are both A, the same id as the node
                            // added to the registry.
                            return "A";
                        case "queryKeys":
                            return Set.of("A");
                        default:
                            throw new AssertionError("not expected: " + method);
                    }
                });
        return new QueueService(registry, messenger, new ClusterContext(new ConfigReader()), new ConfigReader());
    }

    @Test
    void subscribers_are_found_for_matching_topics_until_they_unsubscribe() throws Exception {
        final QueueService service = singleNode();
        // Plain flags for c1 and c2; c3 below gets a true first flag and the group g, and ends up
        // as a shared subscription.
        final SessionExpiry flags = SessionExpiry.of(false, false, false);

        assertTrue(service.subscribe("c1", new Subscription("home/kitchen/temp/+", Qos.AT_LEAST_ONCE), flags, null).get().isSubscribed());
        // Subscribing c1 to the same filter again reports isSubscribed false, so a duplicate is
        // not counted as new.
        assertFalse(service.subscribe("c1", new Subscription("home/kitchen/temp/+", Qos.AT_LEAST_ONCE), flags, null).get().isSubscribed());
        assertTrue(service.subscribe("c2", new Subscription("+/kitchen/#", Qos.AT_MOST_ONCE), flags, null).get().isSubscribed());
        service.subscribe("c3", new Subscription("home/kitchen/temp/+", Qos.AT_MOST_ONCE), SessionExpiry.of(true, false, false), "g").get();

        // home/kitchen/temp/1 matches c1 through the single-level + and c2 through +/kitchen/#;
        // c3's subscription appears only among the shared keys, as group/filter.
        final SplitSubscriptions found = service.getNodesForTopic("home/kitchen/temp/1").get();
        assertEquals(Set.of("c1", "c2"), clientIds(found));
        assertEquals(Set.of("g/home/kitchen/temp/+"), found.getSharedSubscriptionKeys());
        // office/kitchen has two levels, so c1's four-level filter misses it, while c2's filter
        // catches it, with # matching zero further levels here.
        assertEquals(Set.of("c2"), clientIds(service.getNodesForTopic("office/kitchen").get()));

        // After the exact filter is unsubscribed, c1 no longer matches while c2 is untouched.
        service.unsubscribe("c1", "home/kitchen/temp/+", null).get();
        assertEquals(Set.of("c2"), clientIds(service.getNodesForTopic("home/kitchen/temp/1").get()));
    }

    /**
     * Collects the client ids of the non-shared subscribers only; shared subscriptions are checked
     * separately through their keys.
     */
    private static Set<String> clientIds(final SplitSubscriptions subscriptions) {
        final java.util.HashSet<String> ids = new java.util.HashSet<>();
        for (final ClientSession subscriber : subscriptions.getNonSharedSubscriptions()) {
            ids.add(subscriber.getClientId());
        }
        return ids;
    }
}
