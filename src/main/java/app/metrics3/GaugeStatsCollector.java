/*
 * Reads four gauges (current, peak, minimum, maximum) from the metric registry and copies their
 * values into one GaugeStats object, returned as an already completed future. The same GaugeStats
 * instance is reused and overwritten on every call, so a caller holding an earlier result sees it
 * change when collect runs again.
 */
package app.metrics3;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.metrics2.MetricNames;
import dashboard.metrics.GaugeStats;

import javax.inject.Inject;

@LazySingleton
public class GaugeStatsCollector implements MetricCollector<GaugeStats> {

    @NotNull
    private final MetricRegistry registry;

    @NotNull
    private final GaugeStats stats;

    @Inject
    public GaugeStatsCollector(@NotNull final MetricRegistry registry) {
        this.registry = registry;
        this.stats = new GaugeStats();
    }

    @Override
    @NotNull
    public ListenableFuture<GaugeStats> collect() {

        final Gauge currentGauge = registry.getGauges().get(MetricNames.STATS_CURRENT.getName());
        final Gauge peakGauge = registry.getGauges().get(MetricNames.STATS_PEAK.getName());
        final Gauge minimumGauge = registry.getGauges().get(MetricNames.STATS_MINIMUM.getName());
        final Gauge maximumGauge = registry.getGauges().get(MetricNames.STATS_MAXIMUM.getName());

        // Each value becomes a long through Number, so Integer or Double gauges both work, and a
        // gauge holding 7.9 is stored as 7. A missing gauge or a null value becomes 0.
        stats.setCurrent(currentGauge != null && currentGauge.getValue() != null ? ((Number) currentGauge.getValue()).longValue() : 0);
        stats.setPeak(peakGauge != null && peakGauge.getValue() != null ? ((Number) peakGauge.getValue()).longValue() : 0);
        stats.setMinimum(minimumGauge != null && minimumGauge.getValue() != null ? ((Number) minimumGauge.getValue()).longValue() : 0);
        stats.setMaximum(maximumGauge != null && maximumGauge.getValue() != null ? ((Number) maximumGauge.getValue()).longValue() : 0);

        return Futures.immediateFuture(stats);
    }
}
