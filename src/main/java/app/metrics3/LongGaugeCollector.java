/*
 * Reads one gauge from the metric registry and returns its value as a Long inside an already
 * completed future.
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
public class LongGaugeCollector implements MetricCollector<Long> {

    @NotNull
    private final MetricRegistry registry;

    @Inject
    public LongGaugeCollector(@NotNull final MetricRegistry registry) {
        this.registry = registry;
    }

    @Override
    @NotNull
    public ListenableFuture<Long> collect() {

        final Gauge gauge = registry.getGauges().get(MetricNames.LONG_GAUGE.getName());

        // This casts directly instead of going through Number, so the gauge must hold a Long, and
        // an Integer gauge throws ClassCastException. A missing gauge gives 0.
        final Long result = (gauge != null) ? (Long) gauge.getValue() : 0L;

        return Futures.immediateFuture(result);
    }
}
