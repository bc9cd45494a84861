package app.metrics2;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * The tasks of the attribute store, by the name they run under on its keyed executor.
 */
public enum AttributeStoreExecutors {

    ADD_SECONDARY_KEYS,
    CONDITIONAL_PUT,
    DELETE_ALL,
    GET,
    GET_ITEM_BUNDLE,
    GET_LATEST,
    MERGE_BUNDLE,
    MERGE_DELETE,
    MERGE_PUT,
    QUERY_PAGE;

    private final @NotNull String taskName = name().toLowerCase().replace('_', '-');

    /** The name the task runs under on its executor (its timer and log name). */
    public @NotNull String executor() {
        return taskName;
    }
}
