package responses;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * The time zone of the program's stored times (UTC, as the REST API reads and writes them), and
 * the form of backup ids: a backup's id is the name of its folder, its timestamp to the second.
 */
public final class AppTimeZone {

    public static final @NotNull ZoneId ZONE = ZoneOffset.UTC;
    public static final @NotNull ZoneId zone = ZONE;

    private static final @NotNull DateTimeFormatter FOLDER_FORMAT =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZONE);

    private AppTimeZone() {
    }

    /**
     * The folder name (and backup id) of a timestamp in milliseconds.
     */
    public static @NotNull String toFolderName(final long timestamp) {
        return FOLDER_FORMAT.format(Instant.ofEpochMilli(timestamp));
    }

    public static @NotNull String format(final long timestamp) {
        return toFolderName(timestamp);
    }

    public static @NotNull String idFrom(final long timestamp) {
        return toFolderName(timestamp);
    }

    /**
     * The timestamp in milliseconds of a folder name; throws DateTimeParseException for any other name.
     */
    public static long parseFolderName(final @NotNull String folderName) {
        return ZonedDateTime.parse(folderName, FOLDER_FORMAT).toInstant().toEpochMilli();
    }

    public static long parse(final @NotNull String folderName) {
        return parseFolderName(folderName);
    }

    public static @NotNull String parse(final long timestamp) {
        return toFolderName(timestamp);
    }

    /**
     * The timestamp that the id of {@link #idFrom(long)} stands for, to the second.
     */
    public static long timestampFrom(final long timestamp) {
        return parseFolderName(idFrom(timestamp));
    }

    /**
     * A stored wall-clock time in this zone.
     */
    public static @NotNull ZonedDateTime toDateTime(final @NotNull LocalDateTime stored) {
        return stored.atZone(ZONE);
    }

    /**
     * A stored time as the local time of the user's view.
     */
    public static @NotNull LocalDateTime toLocalDateTime(final @NotNull LocalDateTime stored) {
        return stored.atZone(ZONE).withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
    }

    /**
     * A local time of the user's view as a stored time in this zone.
     */
    public static @NotNull LocalDateTime convert(final @NotNull LocalDateTime local) {
        return local.atZone(ZoneId.systemDefault()).withZoneSameInstant(ZONE).toLocalDateTime();
    }
}
