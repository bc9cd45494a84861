/*
 * Gives each kind of bucket-executor task a dotted metric name and one Timer, so every caller that
 * asks for the same constant records into the same shared timer.
 */
package app.metrics2;

import com.codahale.metrics.Timer;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Timers of the tasks run on the bucket executors, one per kind of task.
 */
public enum TaskMetrics {

    CLIENT_EVENTS_ADD("client-events.add"),
    CLIENT_EVENTS_GET("client-events.get"),
    CLIENT_EVENTS_EXPIRY("client-events.expiry"),
    CLIENT_EVENTS_CLEANUP("client-events.cleanup"),
    CLIENT_EVENTS_REPLICA_GET("client-events.replica.get"),
    CLIENT_EVENTS_REPLICA_ADD("client-events.replica.add");

    private final @NotNull String metricName;
    /**
     * Created once per constant when the enum is initialized and never replaced, so timings from
     * all threads accumulate in this one instance.
     */
    private final @NotNull Timer timer = new Timer();

    TaskMetrics(final @NotNull String metricName) {
        this.metricName = metricName;
    }

    public @NotNull String metricName() {
        return metricName;
    }

    public @NotNull Timer timer() {
        return timer;
    }
}
