package metrics;

import com.codahale.metrics.Timer;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Timers of the tasks that run on the bucket lanes for the cluster's scheduled checks.
 */
public enum SchedulerHolder {

    pool("cluster.health-check");

    private final @NotNull String metricName;
    private final @NotNull Timer timer = new Timer();

    SchedulerHolder(final @NotNull String metricName) {
        this.metricName = metricName;
    }

    public @NotNull String metricName() {
        return metricName;
    }

    public @NotNull Timer get() {
        return timer;
    }
}
