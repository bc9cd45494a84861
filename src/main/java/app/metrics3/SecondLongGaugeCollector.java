/*
 * Reads a second long gauge by name from the metric registry and returns its value as a Long
 * inside an already completed future.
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
public class SecondLongGaugeCollector implements MetricCollector<Long> {

    @NotNull
    private final MetricRegistry registry;

    @Inject
    public SecondLongGaugeCollector(@NotNull final MetricRegistry registry) {
        this.registry = registry;
    }

    @Override
    @NotNull
    public ListenableFuture<Long> collect() {

        final Gauge gauge = registry.getGauges().get(MetricNames.SECOND_LONG_GAUGE.getName());

        // Any Number is converted with longValue, so Integer and Double gauges both work, and 4.8
        // becomes 4. A missing gauge gives 0.
        final Long result = (gauge != null) ? ((Number) gauge.getValue()).longValue() : 0L;

        return Futures.immediateFuture(result);
    }
}
