/*
 * One named item of an attribute bundle, with the long clock that AttributeStoreImpl uses as the
 * item's timestamp when settling concurrent bundle merges.
 */
package attributestore;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.Arrays;

/**
 * A named attribute value together with its clock.
 */
public class VersionedAttribute {

    private final String name;
    private final byte[] value;

    private final long clock;

    public VersionedAttribute(@Nullable final String name,
                              @Nullable final byte[] value,
                              final long clock) {
        // A present name and a present value must both be non-empty. With the rule below, (null,
        // null, 5) is allowed, while ("a", null, 5) and ("", bytes, 5) throw
        // IllegalArgumentException.
        if (name != null) {
            Preconditions.checkArgument(name.length() > 0);
        }

        if (value != null) {
            Preconditions.checkArgument(value.length > 0);
        }

        //value can only be null when name is null
        Preconditions.checkArgument(name == null || value != null);

        this.name = name;
        this.value = value;

        this.clock = clock;
    }

    public @Nullable String getName() {
        return name;
    }

    public @Nullable byte[] getValue() {
        return value;
    }

    public long getClock() {
        return clock;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final VersionedAttribute that = (VersionedAttribute) o;

        if (clock != that.clock) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        // Values compare by content through Arrays.equals, and hashCode uses Arrays.hashCode to
        // stay consistent with it.
        return Arrays.equals(value, that.value);

    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + Arrays.hashCode(value);
        result = 31 * result + (int) (clock ^ (clock >>> 32));
        return result;
    }
}
