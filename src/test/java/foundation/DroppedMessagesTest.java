/*
 * Connects a DroppedMessageRegistry to LocalBrabeVexMetrics and checks where each kind of drop is
 * counted. Each registry call names a client, shared group or consumer and a reason. The metrics
 * keep separate maps for clients and groups. The test reads the counts right after reporting,
 * without waiting, so it relies on the registry handing drops to the metrics in the same call.
 */
package foundation;

import app.cluster4.ClusterIdGenerator;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import config2.ConfigReader;
import extension.DroppedMessageRegistry;
import minetra.LocalBrabeVexMetrics;
import org.junit.jupiter.api.Test;
import publish.PublishMessage;
import publish.PublishMessageBuilder;
import qos.Qos;

import java.util.concurrent.Executors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Drops reported to the registry reach the control center's dropped-message metrics under the
 * right client or group and reason.
 */
class DroppedMessagesTest {

    @Test
    void dropsAreCountedForTheClientOrGroupTheyWereMeantFor() {
        final DroppedMessageRegistry registry = new DroppedMessageRegistry();
        // The metrics take two scheduler arguments, and the same single-thread scheduler is passed
        // for both; it is stopped at the end of the test.
        final ListeningScheduledExecutorService scheduler =
                MoreExecutors.listeningDecorator(Executors.newSingleThreadScheduledExecutor());
        final LocalBrabeVexMetrics metrics = new LocalBrabeVexMetrics(new ConfigReader(), scheduler, scheduler,
                new ClusterIdGenerator("node-a"), registry, new MetricRegistry());
        // initialize is called before any drop is reported, so the metrics are set up before the
        // registry delivers anything.
        metrics.initialize();
        // A single QoS 1 publish on a/b is reused for every reported drop.
        final PublishMessage publish = new PublishMessageBuilder.PacketBuilder().topic("a/b").qos(Qos.AT_LEAST_ONCE).build();

        registry.queueFull("client-1", publish);
        // Two queue-full drops for the same client add up to a count of 2 rather than creating a
        // second entry.
        registry.queueFull("client-1", publish);
        // The memory drop lands in a separate counter of the same client entry, so that counter is
        // 1 while the queue-full count stays 2.
        registry.qos0MemoryExceeded("client-1", publish, 10, 5);
        // A shared-queue drop is keyed by group, so it appears among the group metrics and never
        // among the client metrics.
        registry.sharedQueueFull("group-1", publish);
        // A consumer-queue drop creates an entry in neither the client map nor the group map, as
        // the last two assertions check.
        registry.consumerQueueFull("consumer-1", publish);

        assertEquals(2, metrics.getClientMetrics().get("client-1").getClientQueueFullCount());
        assertEquals(1, metrics.getClientMetrics().get("client-1").getQos0MemoryExceededCount());
        assertTrue(metrics.getGroupMetrics().containsKey("group-1"));
        assertFalse(metrics.getClientMetrics().containsKey("group-1"));
        assertFalse(metrics.getClientMetrics().containsKey("consumer-1"));
        assertFalse(metrics.getGroupMetrics().containsKey("consumer-1"));
        // shutdownNow stops the scheduler's thread.
        scheduler.shutdownNow();
    }
}
