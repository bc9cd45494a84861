package metrics;

import app.cluster4.ClusterIdGenerator;
import app.metrics2.MetricNames;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.MoreExecutors;
import config2.ConfigReader;
import extension.DroppedMessageRegistry;
import minetra.BrabeVexReason;
import minetra.LocalBrabeVexMetrics;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import publish.PublishMessage;
import publish.PublishMessageBuilder;
import qos.Qos;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Dropped messages counted per client and per shared group as the broker reports them, and the
 * node's sliding window sampled from the broker-wide counters.
 */
class DroppedMessageMetricsTest {

    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    @AfterEach
    void stop() {
        scheduler.shutdownNow();
    }

    @Test
    void drops_reported_by_the_broker_are_counted_per_client_and_group() {
        final DroppedMessageRegistry registry = new DroppedMessageRegistry();
        final MetricRegistry metricRegistry = new MetricRegistry();
        final LocalBrabeVexMetrics metrics = new LocalBrabeVexMetrics(new ConfigReader(),
                MoreExecutors.listeningDecorator(scheduler), MoreExecutors.newDirectExecutorService(),
                new ClusterIdGenerator("node-a"), registry, metricRegistry);
        metrics.initialize();

        final PublishMessage message = new PublishMessageBuilder.PacketBuilder()
                .withTopic("a/b").withQos(Qos.AT_LEAST_ONCE).withPayload(new byte[]{1}).build();
        registry.queueFull("client-1", message);
        registry.queueFull("client-1", message);
        registry.qos0MemoryExceeded("client-2", message, 10, 5);
        registry.sharedQueueFull("group-1", message);

        assertEquals(2, metrics.getClientMetrics().get("client-1").getClientQueueFullCount());
        assertEquals(1, metrics.getClientMetrics().get("client-2").getQos0MemoryExceededCount());
        assertEquals(1, metrics.getGroupMetrics().get("group-1").getSharedClientQueueFullCount());
        assertTrue(metrics.getLastDroppedTime(BrabeVexReason.CLIENT_MESSAGE_QUEUE_FULL) > 0);

        metrics.clearClientMetrics();
        assertFalse(metrics.getClientMetrics().containsKey("client-1"));

        // the node's window samples the broker-wide counter of its reason
        metricRegistry.counter(MetricNames.DROPPED_MESSAGE_CLIENT_QUEUE_FULL.getName()).inc(7);
        metrics.writeSnapshot();
        assertEquals(7L, metrics.getSlidingWindowStore().getClientQueueFullHistory().lastEntry().getValue());
        assertEquals("node-a", metrics.getSlidingWindowStore().getCurrentId());
    }
}
