/*
 * Builds the dropped-message registry and connects it to Dropwizard counters. Each reason in the
 * table is mapped to a counter name. get() creates every counter up front and then adds a client
 * drop listener that increments the counter for each reported drop's reason.
 */
package dropped;

import app.metrics2.MetricName;
import app.metrics2.MetricNames;
import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import extension.DroppedMessageRegistry;
import minetra.BrabeVexReason;

import javax.inject.Inject;
import javax.inject.Provider;
import java.util.Map;

/**
 * The one registry of dropped messages (bound as a singleton). Each drop at a client counts under
 * the dropped.message.* counter of its reason, which the dropped messages chart samples.
 */
public class DroppedMessageRegistryProvider implements Provider<DroppedMessageRegistry> {

    /**
     * Both extension-prevented reasons, inbound and outbound, share one counter, so that counter
     * reports their sum.
     */
    private static final Map<BrabeVexReason, MetricName<Counter>> COUNTERS = Map.of(
            BrabeVexReason.CLIENT_MESSAGE_QUEUE_FULL, MetricNames.DROPPED_MESSAGE_CLIENT_QUEUE_FULL,
            BrabeVexReason.QOS_0_MEMORY_EXCEEDED, MetricNames.DROPPED_MESSAGE_QOS_0_MEMORY_EXCEEDED,
            BrabeVexReason.QOS_0_CHANNEL_NOT_WRITABLE, MetricNames.DROPPED_MESSAGE_QOS_0_CHANNEL_NOT_WRITABLE,
            BrabeVexReason.MAX_PACKET_SIZE_EXCEEDED, MetricNames.DROPPED_MESSAGE_MAX_PACKET_SIZE_EXCEEDED,
            BrabeVexReason.EXTENSION_PREVENTED_INBOUND, MetricNames.DROPPED_MESSAGE_EXTENSION_PREVENTED,
            BrabeVexReason.EXTENSION_PREVENTED_OUTBOUND, MetricNames.DROPPED_MESSAGE_EXTENSION_PREVENTED,
            BrabeVexReason.INTERNAL_ERROR, MetricNames.DROPPED_MESSAGE_INTERNAL_ERROR);

    private final MetricRegistry metricRegistry;

    @Inject
    public DroppedMessageRegistryProvider(final MetricRegistry metricRegistry) {
        this.metricRegistry = metricRegistry;
    }

    @Override
    public DroppedMessageRegistry get() {
        // Each call builds a fresh registry with its own listener; only the singleton binding
        // keeps it to one.
        final DroppedMessageRegistry registry = new DroppedMessageRegistry();
        // MetricRegistry.counter returns the counter already registered under a name or creates
        // it, so this makes all the counters exist at zero before the first drop.
        COUNTERS.values().forEach(name -> metricRegistry.counter(name.getName()));
        // The counter is looked up by name on every drop; two drops with QOS_0_MEMORY_EXCEEDED
        // raise that counter by 2.
        registry.addClientDropListener((clientId, message, reason, qos, sharedSubscription) ->
                metricRegistry.counter(COUNTERS.get(reason).getName()).inc());
        return registry;
    }
}
