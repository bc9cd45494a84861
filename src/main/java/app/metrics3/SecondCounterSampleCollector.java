/*
 * Reads a second counter from the metric registry and pairs its count with the current wall-clock
 * time in a CounterSample, delivered as an already completed future.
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
public class SecondCounterSampleCollector implements MetricCollector<CounterSample> {

    @NotNull
    private final MetricRegistry registry;

    @Inject
    public SecondCounterSampleCollector(@NotNull final MetricRegistry registry) {
        this.registry = registry;
    }

    @Override
    @NotNull
    public ListenableFuture<CounterSample> collect() {

        final Counter in = registry.getCounters().get(MetricNames.SECOND_COUNTER.getName());

        // The timestamp is taken at collection time, not at the counter's last update. An
        // unregistered counter gives a null value inside the future.
        final CounterSample result = (in != null) ? new CounterSample(System.currentTimeMillis(), in.getCount()) : null;

        return Futures.immediateFuture(result);
    }
}
