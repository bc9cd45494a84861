package app.metrics2;

import com.codahale.metrics.Metric;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * The name of a metric in the registry, typed by the kind of metric registered under it.
 *
 * @param <T> the kind of metric
 */
public final class MetricName<T extends Metric> {

    private final @NotNull String name;

    private MetricName(final @NotNull String name) {
        this.name = name;
    }

    public static <T extends Metric> @NotNull MetricName<T> of(final @NotNull String name) {
        return new MetricName<>(name);
    }

    public @NotNull String getName() {
        return name;
    }

    /**
     * The name as the registry knows it.
     */
    public @NotNull String metricName() {
        return name;
    }

    @Override
    public @NotNull String toString() {
        return name;
    }
}
