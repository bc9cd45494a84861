/*
 * Keeps one ClientRef clock per key in a ConcurrentHashMap and serves both the ClockMap and the
 * IdTracker views of it. get and increment create an empty clock on first use, so a key shows up
 * in keys() as soon as it is read through get; getCopy and getClocks read without creating.
 * increment changes the stored clock in place and hands back a copy, while reset replaces the
 * clock with a new one holding one change by the node.
 */
package matcher;

import client.ClientRef;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The vector clocks of a replicated store's entries, held in memory by key. A key's clock is
 * changed only on the single writer of the key's bucket; readers get copies.
 */
public abstract class VectorClockStore<K> implements ClockMap<K>, IdTracker<K> {

    private final @NotNull Map<K, ClientRef> clocks = new ConcurrentHashMap<>();

    @Override
    public @NotNull Set<K> keys() {
        return Collections.unmodifiableSet(clocks.keySet());
    }

    @Override
    public @NotNull ClientRef get(final @NotNull K key) {
        // computeIfAbsent stores the new empty clock, so this call adds the key; the returned
        // object is the live stored clock, not a copy, and changes to it change the store.
        return clocks.computeIfAbsent(key, k -> new ClientRef());
    }

    @Override
    public @NotNull ClientRef getOrCreate(final @NotNull K key) {
        return get(key);
    }

    @Override
    public @NotNull ClientRef getCopy(final @NotNull K key) {
        final ClientRef clock = clocks.get(key);
        return clock != null ? clock.copy() : new ClientRef();
    }

    @Override
    public void put(final @NotNull K key, final @NotNull ClientRef clock) {
        clocks.put(key, clock);
    }

    @Override
    public void remove(final @NotNull K key) {
        clocks.remove(key);
    }

    @Override
    public @NotNull ClientRef increment(final @NotNull K key, final @NotNull String node) {
        return get(key).increment(node).copy();
    }

    @Override
    public @NotNull ClientRef incrementAndGet(final @NotNull K key, final @NotNull String node) {
        return increment(key, node);
    }

    @Override
    public void reset(final @NotNull K key, final @NotNull String node) {
        clocks.put(key, new ClientRef().increment(node));
    }

    @Override
    public @NotNull Map<K, ClientRef> getClocks() {
        return Collections.unmodifiableMap(clocks);
    }
}
