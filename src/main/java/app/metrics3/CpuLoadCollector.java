/*
 * Reads a CPU gauge from the metric registry by its fixed name and returns its value as an already
 * completed future.
 */
package app.metrics3;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;

@LazySingleton
public class CpuLoadCollector implements MetricCollector<Long> {

    private final MetricRegistry registry;

    @Inject
    public CpuLoadCollector(final MetricRegistry registry) {
        this.registry = registry;
    }

    @Override
    @NotNull
    public ListenableFuture<Long> collect() {

        final Gauge gauge = registry.getGauges().get("com.hivemq.system.os.global.cpu.total.total");

        if (gauge != null) {
            // The cast requires the gauge to hold a Long, and any other number type throws
            // ClassCastException here.
            return Futures.immediateFuture((Long) gauge.getValue());
        }

        // -1 is returned only when no gauge with that name is registered.
        return Futures.immediateFuture(-1L);
    }
}
