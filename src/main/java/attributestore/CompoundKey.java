/*
 * Value key that pairs a required PrimaryKey with an optional secondary key string. Equality and
 * hashing cover both parts, and a null secondary key matches only another null one. In the store,
 * a null secondary key addresses the primary entry itself, as isPrimaryOlder and
 * purgeOlderSecondaryKeys show.
 */
package attributestore;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * A key made of a primary key and an optional secondary key.
 */
public class CompoundKey {

    private final PrimaryKey primaryKey;
    private final String secondaryKey;

    public CompoundKey(@NotNull final PrimaryKey primaryKey,
                       @Nullable final String secondaryKey) {
        // A null primary key fails at construction with a NullPointerException, because routing
        // and clock lookup both read it.
        Preconditions.checkNotNull(primaryKey, "primary key must not be null");

        this.primaryKey = primaryKey;

        this.secondaryKey = secondaryKey;
    }

    public @NotNull PrimaryKey getPrimaryKey() {
        return primaryKey;
    }

    public @Nullable String getSecondaryKey() {
        return secondaryKey;
    }

    @Override
    public String toString() {
        return "CompoundKey{" +
                "primaryKey=" + primaryKey +
                ", secondaryKey='" + secondaryKey + '\'' +
                '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final CompoundKey entry = (CompoundKey) o;

        if (!primaryKey.equals(entry.primaryKey)) return false;
        return secondaryKey != null ? secondaryKey.equals(entry.secondaryKey) : entry.secondaryKey == null;
    }

    @Override
    public int hashCode() {
        int result = primaryKey.hashCode();
        result = 31 * result + (secondaryKey != null ? secondaryKey.hashCode() : 0);
        return result;
    }
}
