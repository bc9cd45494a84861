package backup2;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * The outcome of an export: of one exporter, of one node or of the whole cluster. The code is the
 * form that goes over the wire.
 */
public enum BackupErrorMessage {

    FINISHED(0, "Finished"),
    ALREADY_RUNNING(1, "A backup is already running"),
    ABORTED_BY_REPLICATION(2, "Aborted because a cluster node left or joined"),
    ABORTED_BY_CANCEL(3, "Aborted by cancel"),
    ABORTED_BY_SHUTDOWN(4, "Aborted by shutdown"),
    ABORTED_BY_DISK_SPACE(5, "Aborted because of insufficient disk space"),
    INTERRUPTED_BY_CLIENT_FILE_UPDATE(6, "Interrupted, clients are connected"),
    EXCEPTIONALLY(7, "Failed exceptionally");

    private final int code;
    private final @NotNull String description;

    BackupErrorMessage(final int code, final @NotNull String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public @NotNull String getDescription() {
        return description;
    }

    /**
     * The state of a code; an unknown code gives EXCEPTIONALLY.
     */
    public static @NotNull BackupErrorMessage fromCode(final int code) {
        for (final BackupErrorMessage value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return EXCEPTIONALLY;
    }
}
