/*
 * Pairs a stored payload, possibly null, with its timestamp; AttributeStoreImpl compares the
 * timestamp to decide whether an incoming write is newer.
 */
package attributestore;

import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.Arrays;

public class TimestampedValue {
    private final byte[] value;
    private final long timestamp;

    public TimestampedValue(@Nullable final byte[] value, final long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }

    public @Nullable byte[] getValue() {
        return value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final TimestampedValue that = (TimestampedValue) o;

        if (timestamp != that.timestamp) return false;
        // Arrays.equals compares byte contents, so distinct arrays with equal bytes and the same
        // timestamp make equal instances, and two null values also match.
        return Arrays.equals(value, that.value);

    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(value);
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        return result;
    }
}
