package matcher;

import client.ClientRef;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Map;

/**
 * The vector clocks of the clients of a replicated store, by client id.
 */
public interface IdTracker<K> {

    /** Counts one more change by the node; returns a copy of the clock after the change. */
    @NotNull ClientRef increment(@NotNull K key, @NotNull String node);

    @NotNull ClientRef get(@NotNull K key);

    @NotNull ClientRef getOrCreate(@NotNull K key);

    void put(@NotNull K key, @NotNull ClientRef clock);

    void remove(@NotNull K key);

    /** Starts the key's clock again with one change by the node. */
    void reset(@NotNull K key, @NotNull String node);

    @NotNull Map<K, ClientRef> getClocks();
}
