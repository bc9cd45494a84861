/*
 * Immutable key whose identity is its string together with its internal flag.
 */
package attributestore;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * A primary key acts as the 'namespace' and group for a set of secondary keys.
 */
public class PrimaryKey {
    private final boolean internal;

    private final String key;

    public PrimaryKey(final boolean internal, @NotNull final String key) {
        Preconditions.checkNotNull(key, "key must not be null");

        this.internal = internal;

        this.key = key;
    }

    public boolean isInternal() {
        return internal;
    }

    public @NotNull String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "PrimaryKey{" +
                "internal=" + internal +
                ", key='" + key + '\'' +
                '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final PrimaryKey that = (PrimaryKey) o;

        // The flag is part of equality and the hash, so PrimaryKey(true, "a") and
        // PrimaryKey(false, "a") differ here. AttributeStoreImpl routes and keeps clocks by
        // getKey() alone, so there they share an owner and a clock.
        if (internal != that.internal) return false;
        return key.equals(that.key);
    }

    @Override
    public int hashCode() {
        int result = (internal ? 1 : 0);
        result = 31 * result + key.hashCode();
        return result;
    }
}
