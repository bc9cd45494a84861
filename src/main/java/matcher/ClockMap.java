package matcher;

import client.ClientRef;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Set;

/**
 * The vector clocks of a replicated store's entries, by key.
 */
public interface ClockMap<K> {

    @NotNull Set<K> keys();

    /** The clock of the key; a key without one gets a new empty clock, which is stored. */
    @NotNull ClientRef get(@NotNull K key);

    /** A copy of the key's clock (empty when it has none); changing it changes nothing stored. */
    @NotNull ClientRef getCopy(@NotNull K key);

    void put(@NotNull K key, @NotNull ClientRef clock);

    void remove(@NotNull K key);

    /** Counts one more change by the node in the key's clock; returns a copy of the clock after the change. */
    @NotNull ClientRef increment(@NotNull K key, @NotNull String node);

    /** As increment; returns a copy of the clock after the change. */
    @NotNull ClientRef incrementAndGet(@NotNull K key, @NotNull String node);
}
