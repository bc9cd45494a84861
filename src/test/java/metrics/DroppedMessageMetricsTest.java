package metrics;

import app.runtime.Main;
import cluster.ClusterNodeTest;
import cluster5.ClusterMessenger;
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
import java.util.concurrent.TimeUnit;

import static cluster.ClusterNodeTest.await;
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
        final Injector[] nodes = ClusterNodeTest.startTwoPrograms(home1, home2);
        final Injector first = nodes[0];
        final Injector second = nodes[1];
        try {
            await(() -> first.getInstance(ClusterMessenger.class).getMembers().size() == 2);
            // the broker on the second node reports drops
            final PublishMessage message = new PublishMessageBuilder.PacketBuilder()
                    .withTopic("a/b").withQos(Qos.AT_LEAST_ONCE).withPayload(new byte[]{1}).build();
            final DroppedMessageRegistry drops = second.getInstance(DroppedMessageRegistry.class);
            drops.queueFull("client-1", message);
            drops.queueFull("client-1", message);
            drops.sharedQueueFull("group-1", message);
            final BrabeVexMetrics local = second.getInstance(BrabeVexMetrics.class);
            assertTrue(local.getLastDroppedTime(BrabeVexReason.CLIENT_MESSAGE_QUEUE_FULL) > 0);

            final BrabeVexMetricsView view = first.getInstance(BrabeVexMetricsView.class);
            view.refreshCluster().get(10, TimeUnit.SECONDS);
            assertEquals(2, view.getClientMetrics().get("client-1").getClientQueueFullCount());
            assertEquals(1, view.getSharedGroupMetrics().get("group-1").getSharedClientQueueFullCount());

            view.resetCluster().get(10, TimeUnit.SECONDS);
            assertTrue(local.getClientMetrics().isEmpty());
            assertTrue(local.getGroupMetrics().isEmpty());
        } finally {
            Main.stop(second);
            Main.stop(first);
        }
    }
}
