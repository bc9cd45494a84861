package scan;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * One page of a scan over the cluster (sessions or subscriptions by client id).
 */
public class ScanResult<T> {

    private final @NotNull T result;
    private final @Nullable String cursor;

    public ScanResult(final @NotNull T result) {
        this(result, null);
    }

    public ScanResult(final @NotNull T result, final @Nullable String cursor) {
        this.result = result;
        this.cursor = cursor;
    }

    /** Where the next page starts; null on the last page. */
    public @Nullable String getCursor() {
        return cursor;
    }

    public @NotNull T getResult() {
        return result;
    }
}
