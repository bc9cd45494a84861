package storage;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * How a persistence keeps its data: in the program's own file format (FILE_NATIVE, on Xodus) or
 * in RocksDB (FILE).
 */
public enum PersistenceType {

    FILE_NATIVE,
    FILE;

    /**
     * The type of a configuration value, by name and ignoring case; an unknown or missing value
     * gives FILE_NATIVE, the default of both settings.
     */
    public static @NotNull PersistenceType fromString(final @Nullable String value) {
        if (value != null) {
            for (final PersistenceType type : values()) {
                if (type.name().equalsIgnoreCase(value.trim())) {
                    return type;
                }
            }
        }
        return FILE_NATIVE;
    }

    public static @NotNull PersistenceType fromName(final @Nullable String value) {
        return fromString(value);
    }
}
