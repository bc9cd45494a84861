/*
 * Outcome of a conditional write: applied tells whether the value was stored, and value holds the
 * replaced payload, which is null when nothing was stored before or the write was rejected.
 */
package attributestore;

import com.hivemq.extension.sdk.api.annotations.Nullable;

public class WriteResult {
    private final byte[] value;
    private final boolean applied;

    public WriteResult(@Nullable final byte[] value, final boolean applied) {
        this.value = value;
        this.applied = applied;
    }

    public byte[] getValue() {
        return value;
    }

    public boolean getApplied() {
        return applied;
    }
}
