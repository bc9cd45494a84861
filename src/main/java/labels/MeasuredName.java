/*
 * Immutable name carrying the timestamp and count of one measurement; the name handling comes from
 * NamedBase.
 */
package labels;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class MeasuredName extends NamedBase implements Measured {

    private final long timestamp;
    private final int count;

    /**
     * Stores the values as given, with no range checks.
     */
    public MeasuredName(@NotNull final String name, final long timestamp, final int count) {
        super(name);
        this.timestamp = timestamp;
        this.count = count;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int getCount() {
        return count;
    }
}
