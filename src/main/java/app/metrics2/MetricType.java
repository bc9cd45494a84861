package app.metrics2;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * The tasks of the client session subscription persistence, by the name they run under.
 */
public enum MetricType {

    ADD_BATCHED_SUBSCRIPTIONS,
    ADD_SUBSCRIPTION,
    APPLY_BATCH_SUBSCRIPTIONS,
    APPLY_DELETE_SESSION,
    APPLY_REMOVE_SUBSCRIPTION,
    APPLY_REMOVE_SUBSCRIPTIONS,
    APPLY_SUBSCRIPTION,
    APPLY_SUBSCRIPTIONS,
    CLEAR_SUBSCRIPTIONS,
    FILTER_SUBSCRIPTIONS,
    FILTER_SUBSCRIPTIONS_MAP,
    GET_ALL_SUBSCRIPTIONS,
    GET_CLIENT_SESSION,
    PURGE_SUBSCRIPTIONS,
    REMOVE_BATCHED_SUBSCRIPTIONS,
    REMOVE_CLIENT_SESSION,
    REMOVE_SUBSCRIPTIONS_BY_FILTER,
    REMOVE_TOPIC,
    RESET_VECTOR_CLOCK,
    SYNC_CLIENT_SESSIONS;

    private final @NotNull String taskName = name().toLowerCase().replace('_', '-');

    /** The name the task runs under on its executor (its timer and log name). */
    public @NotNull String getName() {
        return taskName;
    }
}
