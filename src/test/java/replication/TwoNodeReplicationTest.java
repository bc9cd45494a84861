package replication;

import app.client.Subscription;
import app.session.SessionExpiry;
import app.runtime.Main;
import attributestore.AttributeStore;
import attributestore.CompoundKey;
import attributestore.PrimaryKey;
import bucket.BucketRegistry;
import com.google.common.util.concurrent.Futures;
import com.google.inject.Injector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import qos.Qos;
import services.ClusterService2;
import services.TopicTreeService;
import session.ClientSession;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static cluster.ClusterNodeTest.await;
import static cluster.ClusterNodeTest.ring;
import static cluster.ClusterNodeTest.startTwoPrograms;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Two started programs: an attribute and a subscription written through one node land on the node
 * that owns their key, and the attribute's read and removal reach it from the other node.
 */
class TwoNodeReplicationTest {

    @Test
    void attributes_and_subscriptions_reach_the_other_node(@TempDir final Path home1, @TempDir final Path home2) throws Exception {
        final Injector[] nodes = startTwoPrograms(home1, home2);
        final Injector first = nodes[0];
        final Injector second = nodes[1];
        try {
            // both nodes own buckets of the ring once each has taken the other in
            final BucketRegistry ring1 = ring(first, 2);
            final BucketRegistry ring2 = ring(second, 2);
            assertEquals(Set.of("n1", "n2"), ring2.getNodes());

            // attributes: put through n1 under a key that n2 owns, read and removed through n1
            final AttributeStore attributes1 = first.getInstance(AttributeStore.class);
            final AttributeStore attributes2 = second.getInstance(AttributeStore.class);
            final CompoundKey key = new CompoundKey(new PrimaryKey(false, ownedBy(ring1, "n2", "client-")), "color");
            final byte[] blue = "blue".getBytes(StandardCharsets.UTF_8);
            attributes1.put(key, blue).get(10, TimeUnit.SECONDS);
            assertArrayEquals(blue, attributes2.get(key).get(10, TimeUnit.SECONDS));
            // n2 replicates the write to n1, which holds the key as well
            await(() -> Arrays.equals(blue, Futures.getUnchecked(attributes1.get(key))));
            assertArrayEquals(blue, attributes1.get(key).get(10, TimeUnit.SECONDS));
            assertArrayEquals(blue, attributes1.getRoutedValue(key).get(10, TimeUnit.SECONDS));
            assertArrayEquals(blue, attributes1.getRoutedLatest(key).get(10, TimeUnit.SECONDS));
            assertNull(attributes2.get(key).get(10, TimeUnit.SECONDS));
            assertNull(attributes1.getRoutedValue(key).get(10, TimeUnit.SECONDS));

            // subscriptions: subscribed through n1 into the topic tree of n2, which owns the segment
            final String segment = ownedBy(ring1, "n2", "home/room-");
            first.getInstance(ClusterService2.class).subscribe("sub-1", new Subscription(segment + "/temp/+", Qos.AT_LEAST_ONCE),
                    SessionExpiry.of(false, false, false), null).get(10, TimeUnit.SECONDS);
            final String topic = segment + "/temp/1";
            assertEquals(Set.of("sub-1"), clientIds(second.getInstance(TopicTreeService.class)
                    .getSubscriptions(topic).get(10, TimeUnit.SECONDS).getNonSharedSubscriptions()));
            assertEquals(Set.of("sub-1"), clientIds(first.getInstance(ClusterService2.class)
                    .getNodesForTopic(topic).get(10, TimeUnit.SECONDS).getNonSharedSubscriptions()));
            assertEquals(Set.of(), clientIds(first.getInstance(ClusterService2.class)
                    .getNodesForTopic(segment + "/light/1").get(10, TimeUnit.SECONDS).getNonSharedSubscriptions()));
            // and n2 replicates it into the topic tree of n1
            final TopicTreeService tree1 = first.getInstance(TopicTreeService.class);
            await(() -> clientIds(Futures.getUnchecked(tree1.getSubscriptions(topic)).getNonSharedSubscriptions()).size() == 1);
            assertEquals(Set.of("sub-1"), clientIds(tree1.getSubscriptions(topic).get(10, TimeUnit.SECONDS).getNonSharedSubscriptions()));
        } finally {
            Main.stop(second);
            Main.stop(first);
        }
    }

    /** The first key of the form prefix + i (the first three topic levels, for a topic) that the node owns. */
    private static String ownedBy(final BucketRegistry ring, final String node, final String prefix) {
        for (int i = 0; ; i++) {
            final String key = prefix + i + (prefix.contains("/") ? "/sensors" : "");
            if (node.equals(ring.getResponsibleNode(key))) {
                return key;
            }
        }
    }

    private static Set<String> clientIds(final Iterable<ClientSession> subscribers) {
        final java.util.HashSet<String> ids = new java.util.HashSet<>();
        subscribers.forEach(subscriber -> ids.add(subscriber.getClientId()));
        assertTrue(ids.stream().allMatch(id -> id != null));
        return ids;
    }
}
