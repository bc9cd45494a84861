package cluster.metrics;

import com.codahale.metrics.Gauge;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * A gauge of a transport figure read when the gauge is read; knows the name it is registered
 * under.
 */
public abstract class LongGauge implements Gauge<Long> {

    public abstract @NotNull Long currentValue();

    public abstract @NotNull String metricName();

    @Override
    public Long getValue() {
        return currentValue();
    }
}
