package app.metrics2;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * The tasks of the client session persistence, by the name they run under.
 */
public enum TaskName {

    CLIENT_CONNECT_ENQUEUE,
    CLIENT_CONNECT_GET,
    CLIENT_CONNECT_NEXT,
    CLIENT_CONNECT_PERSIST,
    CLIENT_DISCONNECT,
    CLIENT_SESSION_CLEANUP,
    CLIENT_SESSION_CONTAINS,
    CLIENT_SESSION_EXPIRY_CHECK,
    CLIENT_SESSION_FORCE_PUT,
    CLIENT_SESSION_FORCE_REPLICATE,
    CLIENT_SESSION_GET_ALL,
    CLIENT_SESSION_GET_ENTRIES,
    CLIENT_SESSION_GET_FILTERED,
    CLIENT_SESSION_GET_LOCAL_IDS,
    CLIENT_SESSION_MERGE,
    CLIENT_SESSION_NODE_LEFT,
    CLIENT_SESSION_PAGE,
    CLIENT_SESSION_PENDING_WILLS,
    CLIENT_SESSION_REMOVE,
    CLIENT_SESSION_REMOVE_REPLICA,
    CLIENT_SESSION_REPLICATE,
    CLIENT_SESSION_SET_TTL;

    private final @NotNull String taskName = name().toLowerCase().replace('_', '-');

    /** The name the task runs under on its executor (its timer and log name). */
    public @NotNull String getName() {
        return taskName;
    }
}
