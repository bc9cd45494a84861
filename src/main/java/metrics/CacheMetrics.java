/*
 * Builds a Dropwizard MetricSet of five gauges over a Guava cache, all under the prefix
 * cache.name; forCache and metricsFor only delegate to create, so all three methods give the same
 * set.
 */
package metrics;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.MetricSet;
import com.google.common.cache.Cache;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.HashMap;
import java.util.Map;

/**
 * Gauges over a Guava cache: its size and the counts of its statistics (which count only when the
 * cache was built with recordStats), named "cache.&lt;name&gt;.&lt;value&gt;".
 */
public final class CacheMetrics {

    private CacheMetrics() {
    }

    public static @NotNull MetricSet create(final @NotNull Cache<?, ?> cache, final @NotNull String name) {
        // The map is built anew on each getMetrics call, but every gauge reads the cache lazily,
        // so its value is current when the gauge is read, not when it is registered.
        return () -> {
            final Map<String, Metric> metrics = new HashMap<>();
            final String prefix = MetricRegistry.name("cache", name);
            // MetricRegistry.name joins its parts with dots: for the name users this key is
            // cache.users.size.
            metrics.put(MetricRegistry.name(prefix, "size"), (Gauge<Long>) cache::size);
            // Each statistics gauge calls cache.stats() again, so two gauges read together can
            // come from different snapshots.
            metrics.put(MetricRegistry.name(prefix, "hit-count"), (Gauge<Long>) () -> cache.stats().hitCount());
            metrics.put(MetricRegistry.name(prefix, "miss-count"), (Gauge<Long>) () -> cache.stats().missCount());
            metrics.put(MetricRegistry.name(prefix, "eviction-count"), (Gauge<Long>) () -> cache.stats().evictionCount());
            metrics.put(MetricRegistry.name(prefix, "load-exception-count"), (Gauge<Long>) () -> cache.stats().loadExceptionCount());
            return metrics;
        };
    }

    public static @NotNull MetricSet forCache(final @NotNull Cache<?, ?> cache, final @NotNull String name) {
        return create(cache, name);
    }

    public static @NotNull MetricSet metricsFor(final @NotNull Cache<?, ?> cache, final @NotNull String name) {
        return create(cache, name);
    }
}
