/*
 * Reads one counter from the metric registry and pairs its current count with the current
 * wall-clock time in a CounterSample, delivered as an already completed future.
 */
package app.metrics3;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.metrics2.MetricNames;
import dashboard.metrics.CounterSample;

import javax.inject.Inject;

@LazySingleton
public class CounterSampleCollector implements MetricCollector<CounterSample> {

    @NotNull
    private final MetricRegistry registry;

    @Inject
    public CounterSampleCollector(@NotNull final MetricRegistry registry) {
        this.registry = registry;
    }

    @Override
    @NotNull
    public ListenableFuture<CounterSample> collect() {

        final Counter metric = registry.getCounters().get(MetricNames.COUNTER.getName());

        // An unregistered counter yields a completed future whose value is null, so callers must
        // handle a null sample.
        final CounterSample result = (metric != null) ? new CounterSample(System.currentTimeMillis(), metric.getCount()) : null;

        return Futures.immediateFuture(result);
    }
}
