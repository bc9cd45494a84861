/*
 * Hands out Dropwizard meters that count sent and retried cluster messages. The metric name chosen
 * for each message class is remembered in two concurrent maps, one per kind. Both public methods
 * go through one helper, which looks up or stores the name and then asks the registry for the
 * meter under that name.
 */
package app.cluster3;

import request.ClusterMessage;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@LazySingleton
public class ClusterMessageMeters {
    public static final String sentPrefix = "com.hivemq.cluster.sent.";
    public static final String retriedPrefix = "com.hivemq.cluster.retried.";
    private final MetricRegistry registry;
    /**
     * Keyed by message class. The value is the full metric name fixed by the first call for that
     * class.
     */
    private final ConcurrentHashMap<Class<? extends ClusterMessage>, String> sentMeters = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Class<? extends ClusterMessage>, String> retriedMeters = new ConcurrentHashMap<>();

    @Inject
    ClusterMessageMeters(MetricRegistry registry) {
        this.registry = registry;
    }

    public Meter meterSent(Class<? extends ClusterMessage> messageClass, String suffix) {
        return this.getOrCreateMeter(messageClass, "com.hivemq.cluster.sent.", this.sentMeters, suffix);
    }

    public Meter meterRetried(Class<? extends ClusterMessage> messageClass, String suffix) {
        return this.getOrCreateMeter(messageClass, "com.hivemq.cluster.retried.", this.retriedMeters, suffix);
    }

    // caches the meter name per message class
    private Meter getOrCreateMeter(Class<? extends ClusterMessage> messageClass, String prefix, Map<Class<? extends ClusterMessage>, String> names, String suffix) {
        // Once a class has a name, later suffixes are ignored. For example, meterSent(A, "x")
        // followed by meterSent(A, "y") both return the meter named "com.hivemq.cluster.sent.x".
        String name = names.get(messageClass);
        if (name == null) {
            // putIfAbsent lets racing first callers agree on one name: the loser takes the name
            // the winner stored instead of its own.
            String prior = names.putIfAbsent(messageClass, prefix + suffix);
            name = prior != null ? prior : prefix + suffix;
        }

        // registry.meter returns the existing meter under this name or creates it, so repeated
        // calls share one meter.
        return this.registry.meter(name);
    }

    public ConcurrentHashMap<Class<? extends ClusterMessage>, String> getSentMeters() {
        return this.sentMeters;
    }

    public ConcurrentHashMap<Class<? extends ClusterMessage>, String> getRetriedMeters() {
        return this.retriedMeters;
    }
}
