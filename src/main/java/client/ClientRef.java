package client;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A vector clock: one counter per cluster node, by node name. Stores compare two clocks to tell
 * which write happened first and merge them when a replica wins.
 */
public class ClientRef {

    private final @NotNull HashMap<String, Long> map;

    public ClientRef() {
        this(new HashMap<>());
    }

    public ClientRef(final @NotNull Map<String, Long> map) {
        this.map = map instanceof HashMap ? (HashMap<String, Long>) map : new HashMap<>(map);
    }

    /** The node counters, live (as the serializers store them). */
    public @NotNull HashMap<String, Long> getMap() {
        return map;
    }

    public @NotNull Map<String, Long> getEntries() {
        return map;
    }

    public synchronized @NotNull ClientRef increment(final @NotNull String node) {
        map.merge(node, 1L, Long::sum);
        return this;
    }

    /** The same as {@link #increment(String)}. */
    public @NotNull ClientRef add(final @NotNull String node) {
        return increment(node);
    }

    /** Takes, per node, the higher of this clock's and the other clock's counter. */
    public @NotNull ClientRef merge(final @NotNull ClientRef other) {
        final Map<String, Long> others = other.copy().map;
        synchronized (this) {
            for (final Map.Entry<String, Long> entry : others.entrySet()) {
                map.merge(entry.getKey(), entry.getValue(), Math::max);
            }
        }
        return this;
    }

    /** True when every counter of this clock is at most the other's and at least one is lower. */
    public boolean isBefore(final @NotNull ClientRef other) {
        boolean lower = false;
        final Map<String, Long> ours = copy().map;
        final Map<String, Long> others = other.copy().map;
        for (final Map.Entry<String, Long> entry : ours.entrySet()) {
            final long theirs = others.getOrDefault(entry.getKey(), 0L);
            if (entry.getValue() > theirs) {
                return false;
            }
            if (entry.getValue() < theirs) {
                lower = true;
            }
        }
        for (final Map.Entry<String, Long> entry : others.entrySet()) {
            if (!ours.containsKey(entry.getKey()) && entry.getValue() > 0) {
                lower = true;
            }
        }
        return lower;
    }

    public synchronized @NotNull ClientRef copy() {
        return new ClientRef(new HashMap<>(map));
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ClientRef)) {
            return false;
        }
        return Objects.equals(map, ((ClientRef) o).map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return "ClientRef" + map;
    }
}
