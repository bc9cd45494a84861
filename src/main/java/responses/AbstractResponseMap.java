/*
 * Base class that keeps a subclass-supplied map from Integer keys to ClientState2 entries.
 * getFutures returns that same instance, so every caller shares it.
 */
package responses;

import chunk.ClientState2;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Map;

public abstract class AbstractResponseMap<V> {

    private final @NotNull Map<Integer, @NotNull ClientState2<V>> futures;

    protected AbstractResponseMap(final @NotNull Map<Integer, @NotNull ClientState2<V>> futures) {
        this.futures = futures;
    }

    public @NotNull Map<Integer, @NotNull ClientState2<V>> getFutures() {
        return futures;
    }
}
