/*
 * Final-field Jackson model of one backup: its id, creation time, lifecycle state, and optionally
 * a failure reason or file size. JSON binds by name through the PROPERTIES creator, which marks
 * id, createdAt and state as required, while failReason and bytes may be absent and then arrive as
 * null. BackupList carries these records in list form and BackupWrapper carries a single one, each
 * under its own key.
 */
package backup4;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.serializer.DateTimeConverter;

import io.swagger.v3.oas.annotations.media.Schema;

public class Backup {

    @JsonProperty("id")
    @Schema(description = "The id of this backup")
    private final @NotNull String id;

    /**
     * Held as a primitive long, but the schema presents it as a date-time string;
     * DateTimeConverter's serializer and deserializer convert between the two.
     */
    @JsonProperty("createdAt")
    @JsonSerialize(using = DateTimeConverter.DateTimeSerializer.class)
    @JsonDeserialize(using = DateTimeConverter.DateTimeDeserializer.class)
    @Schema(type = "string", format = "date-time", description = "Time the backup was created at")
    private final long createdAt;

    /**
     * allowableValues repeats the six BackupState constants by name, so adding or renaming a
     * constant there needs the same change here to keep the schema accurate.
     */
    @JsonProperty("state")
    @Schema(
            description = "The current state of the backup",
            type = "string",
            allowableValues = {"COMPLETED", "RESTORE_COMPLETED", "IN_PROGRESS", "RESTORE_IN_PROGRESS", "FAILED", "RESTORE_FAILED"}
    )
    private final @NotNull BackupState state;

    /**
     * Stored as given; the constructor does not tie its presence to a failed state.
     */
    @JsonProperty("failReason")
    @Schema(description = "The reason why this backup failed, only present for failed backups.", nullable = true)
    private final @Nullable String failReason;

    /**
     * Boxed, so an unknown size can be null rather than zero.
     */
    @JsonProperty("bytes")
    @Schema(description = "The size of this backup file in bytes.", nullable = true)
    private final @Nullable Long bytes;


    /**
     * Assigns the values unchanged, with no cross-checks between state, failReason and bytes.
     */
    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    public Backup(final @JsonProperty(value = "id", required = true) @NotNull String id,
                  final @JsonProperty(value = "createdAt", required = true) long createdAt,
                  final @JsonProperty(value = "state", required = true) @NotNull BackupState state,
                  final @JsonProperty(value = "failReason") @Nullable String failReason,
                  final @JsonProperty(value = "bytes") @Nullable Long bytes) {
        this.id = id;
        this.createdAt = createdAt;
        this.state = state;
        this.failReason = failReason;
        this.bytes = bytes;

    }

    public @NotNull String getId() {
        return id;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public @NotNull BackupState getState() {
        return state;
    }

    public @Nullable String getFailReason() {
        return failReason;
    }

    public @Nullable Long getBytes() {
        return bytes;
    }
}
