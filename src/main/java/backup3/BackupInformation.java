/*
 * Holds the details of one backup under a string id, with its timestamp, state and optional
 * failure reason, compressed size, file name and responsible node, all fixed once it is built.
 * There are two ways to build one: the full constructor takes each field as given, while the
 * encoded-id constructors take a single long, derive both id and timestamp from it through
 * AppTimeZone, and leave size, file name and node null. Equality and hash code look only at the
 * id. The nested BackupState maps each state to a fixed int code and back, and sorts states into
 * restore and in-progress groups.
 */
package backup3;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import responses.AppTimeZone;

/**
 * Every field is final and there are no setters, so a change of state means building a new
 * instance.
 */
public class BackupInformation {

    /**
     * The only field that equals and hashCode use.
     */
    private final @NotNull String id;
    private final long timestamp;
    private final @NotNull BackupState state;
    private final @Nullable String failedReason;
    /**
     * A boxed Long, so it can be null; the encoded-id constructors always leave it null.
     */
    private final @Nullable Long compressedSize;
    private final @Nullable String fileName;
    private final @Nullable String responsibleNode;

    public BackupInformation(
        final @NotNull String id,
        final long timestamp,
        final @NotNull BackupState state,
        final @Nullable String failedReason,
        final @Nullable Long compressedSize,
        final @Nullable String fileName,
        final @Nullable String responsibleNode
    ) {
        this.id = id;
        this.timestamp = timestamp;
        this.state = state;
        this.failedReason = failedReason;
        this.compressedSize = compressedSize;
        this.fileName = fileName;
        this.responsibleNode = responsibleNode;
    }

    /**
     * Same as the three-argument form with a null failure reason.
     */
    public BackupInformation(final long encodedId, final @NotNull BackupState state) {
        this(encodedId, state, null);
    }

    public BackupInformation(final long encodedId, final @NotNull BackupState state, final @Nullable String failedReason) {
        // Both the id and the timestamp come from the one encoded long, so they always stay
        // consistent with each other.
        this.id = AppTimeZone.idFrom(encodedId);
        this.timestamp = AppTimeZone.timestampFrom(encodedId);
        this.state = state;
        this.failedReason = failedReason;
        this.compressedSize = null;
        this.fileName = null;
        this.responsibleNode = null;
    }

    public @NotNull String getId() {
        return id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public @NotNull BackupState getState() {
        return state;
    }

    public @Nullable String getFailedReason() {
        return failedReason;
    }

    public @Nullable Long getCompressedSize() {
        return compressedSize;
    }

    public @Nullable String getFileName() { return fileName;}

    public @Nullable String getResponsibleNode() { return responsibleNode;}

    /**
     * Every field but the id is ignored, so a record whose state has since changed still equals
     * its earlier form; hashCode uses the same field, so the two agree.
     */
    @Override
    public boolean equals(final @NotNull Object o) {
        if (this == o) return true;
        // A null argument fails the instanceof test and gives false, despite the NotNull
        // annotation.
        if (!(o instanceof BackupInformation)) return false;
        final BackupInformation that = (BackupInformation) o;
        return id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "BackupInformation{" +
            "id='" + id + '\'' +
            ", timestamp=" + timestamp +
            ", state=" + state +
            ", failedReason='" + failedReason + '\'' +
            ", compressedSize=" + compressedSize +
            ", fileName='" + fileName + '\'' +
            ", responsibleNode='" + responsibleNode + '\'' +
            '}';
    }

    /**
     * Each constant has its own code, 1 to 7 in declaration order; the code is what fromCode reads
     * back.
     */
    public enum BackupState {
        COMPLETED(1),
        COMPLETED_EMPTY(2),
        IN_PROGRESS(3),
        RESTORE_IN_PROGRESS(4),
        FAILED(5),
        RESTORE_FAILED(6),
        RESTORE_COMPLETED(7);

        private final int code;

        BackupState(final int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        /**
         * Scans values in order and returns the first one with a matching code, e.g. 5 gives
         * FAILED; any code outside 1 to 7, such as 0 or 8, throws IllegalArgumentException.
         */
        public static @NotNull BackupState fromCode(final int code) {
            for (final BackupState state : values()) {
                if (state.getCode() == code) {
                    return state;
                }
            }
            throw new IllegalArgumentException("unknown code " + code + " for backup state");
        }

        /**
         * True for RESTORE_FAILED, RESTORE_IN_PROGRESS and RESTORE_COMPLETED only.
         */
        public boolean isRestoreState() {
            return this == RESTORE_FAILED || this == RESTORE_IN_PROGRESS || this == RESTORE_COMPLETED;
        }

        /**
         * RESTORE_IN_PROGRESS is in both groups, while COMPLETED, COMPLETED_EMPTY and FAILED are
         * in neither.
         */
        public boolean isInProgressState() {
            return this == IN_PROGRESS || this == RESTORE_IN_PROGRESS;
        }
    }

}
