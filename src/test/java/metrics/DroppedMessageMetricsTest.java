/*
 * Each test starts real program nodes through ClusterNodeTest, causes drops either by reporting
 * them straight to the drop registry or by overfilling a client queue through AsyncPersistence,
 * and then reads the counts from the local drop metrics, from the cluster-wide view, or from the
 * MetricRegistry counters. The first test records drops on the second node and reads them through
 * the first node's view. It then resets through that view and checks the second node's own maps.
 * The other two tests overfill a queue whose size a setting fixes, on one node and then on two.
 * Every test stops its nodes in a finally block.
 */
package metrics;

import app.clientsession.PersistenceService;
import app.metrics2.MetricNames;
import app.runtime.Main;
import clientqueue.AsyncPersistence;
import cluster.ClusterNodeTest;
import cluster5.ClusterMessenger;
import com.codahale.metrics.MetricRegistry;
import com.google.inject.Injector;
import extension.DroppedMessageRegistry;
import metrics.dropped.BrabeVexMetricsView;
import minetra.BrabeVexMetrics;
import minetra.BrabeVexReason;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import publish.PublishMessage;
import publish.PublishMessageBuilder;
import qos.Qos;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static cluster.ClusterNodeTest.await;
import static cluster.ClusterNodeTest.ownedBy;
import static cluster.ClusterNodeTest.ring;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Dropped messages counted per client and per shared group where the broker reports them, and
 * refreshed and cleared across the cluster as the control center's view does.
 */
class DroppedMessageMetricsTest {

    @Test
    void drops_on_one_node_are_refreshed_and_cleared_across_the_cluster(@TempDir final Path home1,
                                                                       @TempDir final Path home2) throws Exception {
        // startTwoPrograms hands back one injector per node, indexed in start order.
        final Injector[] nodes = ClusterNodeTest.startTwoPrograms(home1, home2);
        final Injector first = nodes[0];
        final Injector second = nodes[1];
        try {
            // The refresh below asks the cluster for counts, so the test first waits until the
            // first node's messenger lists both members.
            await(() -> first.getInstance(ClusterMessenger.class).getMembers().size() == 2);
            // the broker on the second node reports drops
            final PublishMessage message = new PublishMessageBuilder.PacketBuilder()
                    .withTopic("a/b").withQos(Qos.AT_LEAST_ONCE).withPayload(new byte[]{1}).build();
            // The drops are recorded on the second node, while the view is read on the first, so
            // the counts can only arrive there through the cluster refresh.
            final DroppedMessageRegistry drops = second.getInstance(DroppedMessageRegistry.class);
            // Two reports for the same client add up, which is why client-1 is expected at 2 after
            // the refresh.
            drops.queueFull("client-1", message);
            drops.queueFull("client-1", message);
            // A shared-group drop is kept apart from the client counts and is expected at 1 under
            // group-1.
            drops.sharedQueueFull("group-1", message);
            final BrabeVexMetrics local = second.getInstance(BrabeVexMetrics.class);
            // A positive last-drop time shows the local metrics recorded the drop under the
            // full-queue reason before any refresh ran.
            assertTrue(local.getLastDroppedTime(BrabeVexReason.CLIENT_MESSAGE_QUEUE_FULL) > 0);

            final BrabeVexMetricsView view = first.getInstance(BrabeVexMetricsView.class);
            // refreshCluster returns a future, and get bounds the wait to ten seconds, so the
            // assertions only read the view once the refresh has finished.
            view.refreshCluster().get(10, TimeUnit.SECONDS);
            assertEquals(2, view.getClientMetrics().get("client-1").getClientQueueFullCount());
            assertEquals(1, view.getSharedGroupMetrics().get("group-1").getSharedClientQueueFullCount());

            // The reset is started from the first node but checked on the second node's local
            // metrics, which shows that the clear reaches the node that holds the drops.
            view.resetCluster().get(10, TimeUnit.SECONDS);
            assertTrue(local.getClientMetrics().isEmpty());
            assertTrue(local.getGroupMetrics().isEmpty());
        } finally {
            // Nodes are stopped in the reverse of their start order.
            Main.stop(second);
            Main.stop(first);
        }
    }

    @Test
    void drops_at_a_full_client_queue_count_under_their_reason_for_the_chart_and_for_clients(@TempDir final Path home) throws Exception {
        // With a queue size of 1, the first queued message fits and every later one is dropped.
        final Injector node = ClusterNodeTest.startProgram(home, "shared-subscription.queue-size=1");
        try {
            // The session for c1 is created and awaited before any publish is queued for it.
            node.getInstance(PersistenceService.class).createSession("c1", false, 3600, null, null).get(10, TimeUnit.SECONDS);
            // a client queue holds one message (shared-subscription.queue-size), the three after it are dropped
            for (int i = 1; i <= 4; i++) {
                // Each publish has its own topic and publish id, and each is awaited before the
                // next. With a queue size of 1, publish 1 is kept and 2, 3 and 4 are dropped,
                // giving 3.
                node.getInstance(AsyncPersistence.class).sendPublish("c1", new PublishMessageBuilder.PacketBuilder()
                        .withTopic("q/" + i).withQos(Qos.AT_LEAST_ONCE).withPayload(new byte[]{1})
                        .withClusterId("n1").withPublishId(i).build(), false, true, 3600).get(10, TimeUnit.SECONDS);
            }
            final MetricRegistry registry = node.getInstance(MetricRegistry.class);
            // The same three drops count under the full-queue reason and under the total for
            // clients.
            assertEquals(3, registry.getCounters().get(MetricNames.DROPPED_MESSAGE_CLIENT_QUEUE_FULL.getName()).getCount());
            assertEquals(3, registry.getCounters().get(MetricNames.DROPPED_MESSAGES_FOR_CLIENTS.getName()).getCount());

            final BrabeVexMetrics local = node.getInstance(BrabeVexMetrics.class);
            // writeSnapshot copies the current count into the sliding window, so the newest
            // history entry holds 3.
            local.writeSnapshot();
            assertEquals(3L, local.getSlidingWindowStore().getClientQueueFullHistory().lastEntry().getValue());
        } finally {
            Main.stop(node);
        }
    }

    @Test
    void a_drop_at_a_full_client_queue_counts_once_in_a_cluster(@TempDir final Path home1, @TempDir final Path home2) throws Exception {
        // Here the queue size is 2, so of five publishes the first two fit and three are dropped.
        final Injector[] nodes = ClusterNodeTest.startTwoPrograms(home1, home2, "shared-subscription.queue-size=2");
        try {
            ring(nodes[1], 2);
            // The client id comes from ownedBy over the first node's ring with node n1 and prefix
            // slow-, so its queue sits on n1 as the comment below describes.
            final String clientId = ownedBy(ring(nodes[0], 2), "n1", "slow-");
            nodes[0].getInstance(PersistenceService.class).createSession(clientId, false, 3600, null, null).get(10, TimeUnit.SECONDS);
            // the queue on n1 holds two, the three after them are dropped there (the last two added as a batch);
            // n2 holds its backup copy
            final List<PublishMessage> publishes = new ArrayList<>();
            // The five publishes get ids 1 to 5 and topics q/1 to q/5.
            for (int i = 1; i <= 5; i++) {
                publishes.add(new PublishMessageBuilder.PacketBuilder().withTopic("q/" + i).withQos(Qos.AT_LEAST_ONCE)
                        .withPayload(new byte[]{1}).withClusterId("n1").withPublishId(i).build());
            }
            final AsyncPersistence queues = nodes[0].getInstance(AsyncPersistence.class);
            // The first three are sent one at a time. Publishes 1 and 2 fill the queue of two, and
            // publish 3 is the first drop.
            for (int i = 0; i < 3; i++) {
                queues.sendPublish(clientId, publishes.get(i), false, true, 3600).get(10, TimeUnit.SECONDS);
            }
            // Publishes 4 and 5 go in as one batch through sendPublishes, and both are dropped,
            // bringing the total to 3.
            queues.sendPublishes(clientId, publishes.subList(3, 5), false, 3600).get(10, TimeUnit.SECONDS);
            // The counter is summed over both nodes. A total of exactly 3 shows the backup copy on
            // n2 adds no drops of its own.
            long dropped = 0;
            for (final Injector node : nodes) {
                dropped += node.getInstance(MetricRegistry.class).getCounters().get(MetricNames.DROPPED_MESSAGES_FOR_CLIENTS.getName()).getCount();
            }
            assertEquals(3, dropped);
        } finally {
            Main.stop(nodes[1]);
            Main.stop(nodes[0]);
        }
    }
}
