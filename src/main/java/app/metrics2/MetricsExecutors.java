package app.metrics2;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * The tasks of the cluster message handlers, by the name they run under on the keyed executor.
 */
public enum MetricsExecutors {

    PUBLISH;

    private final @NotNull String taskName = name().toLowerCase().replace('_', '-');

    /** The name the task runs under on its executor (its timer and log name). */
    public @NotNull String getName() {
        return taskName;
    }
}
