/*
 * Reads one gauge by name from the metric registry and returns its value as an Integer inside an
 * already completed future.
 */
package app.metrics3;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.metrics2.MetricNames;

import javax.inject.Inject;

@LazySingleton
public class IntGaugeCollector implements MetricCollector<Integer> {

    @NotNull
    private final MetricRegistry registry;

    @Inject
    public IntGaugeCollector(@NotNull final MetricRegistry registry) {
        this.registry = registry;
    }

    @Override
    @NotNull
    public ListenableFuture<Integer> collect() {

        final Gauge gauge = registry.getGauges().get(MetricNames.INT_GAUGE.getName());

        // Any Number is narrowed with intValue, so a Long above Integer.MAX_VALUE loses its high
        // bits and can turn negative. A missing gauge gives 0.
        final Integer result = (gauge != null) ? ((Number) gauge.getValue()).intValue() : 0;

        return Futures.immediateFuture(result);
    }
}
