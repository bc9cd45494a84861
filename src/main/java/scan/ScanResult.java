package scan;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * One page of a scan over the cluster (sessions or subscriptions by client id).
 */
public class ScanResult<T> {

    private final @NotNull T result;

    public ScanResult(final @NotNull T result) {
        this.result = result;
    }

    public @NotNull T getResult() {
        return result;
    }
}
