/*
 * Reads one counter from the metric registry and returns its count as an already completed future.
 */
package app.metrics3;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.metrics2.MetricNames;

import javax.inject.Inject;

@LazySingleton
public class LongCounterCollector implements MetricCollector<Long> {

    @NotNull
    private final MetricRegistry registry;

    @Inject
    public LongCounterCollector(@NotNull final MetricRegistry registry) {
        this.registry = registry;
    }

    @Override
    @NotNull
    public ListenableFuture<Long> collect() {

        final Counter counter = registry.getCounters().get(MetricNames.LONG_COUNTER.getName());

        // A missing counter yields 0, the same as a registered counter that was never incremented,
        // so callers cannot tell the two apart.
        final Long result = (counter != null) ? counter.getCount() : 0L;

        return Futures.immediateFuture(result);
    }
}
