package cluster.metrics;

import com.codahale.metrics.Gauge;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * A gauge of a transport figure that knows the name it is registered under.
 */
public abstract class IntegerMetric implements Gauge<Integer> {

    public abstract @NotNull String getName();
}
