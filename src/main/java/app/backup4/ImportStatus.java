package app.backup4;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * The outcome of a restore from a backup file. The code is the form that goes over the wire.
 */
public enum ImportStatus {

    FINISHED(0, "Restore finished"),
    FINISHED_INCOMPLETE(1, "Restore finished, but some data could not be imported"),
    FINISHED_NOTHING_TO_IMPORT(2, "The backup file does not contain any data to restore"),
    ALREADY_RUNNING(3, "A restore is already running"),
    ABORTED_BY_MIN_VERSION(4, "Not all cluster nodes have the minimum version for a restore"),
    FAILED_PREREQUISITES(5, "Restore not possible: clients are connected or tasks are pending"),
    EXCEPTIONALLY(6, "Not able to import stored file");

    private final int code;
    private final @NotNull String message;

    ImportStatus(final int code, final @NotNull String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public @NotNull String getMessage() {
        return message;
    }

    /**
     * The status of a code; an unknown code gives EXCEPTIONALLY.
     */
    public static @NotNull ImportStatus fromCode(final int code) {
        for (final ImportStatus value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return EXCEPTIONALLY;
    }
}
