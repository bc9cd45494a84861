/*
 * Pairs a name with an immutable map so that a group of entries, such as one topic tree segment's
 * clients, can be passed as one value.
 */
package tree;

import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * A named map, for example one topic tree segment with its subscriptions.
 */
public class NamedMap<K, V> {

    private final @NotNull String name;
    private final @NotNull ImmutableMap<K, V> map;

    public NamedMap(final @NotNull String name, final @NotNull ImmutableMap<K, V> map) {
        this.name = name;
        this.map = map;
    }

    public @NotNull String getName() {
        return name;
    }

    public @NotNull ImmutableMap<K, V> getMap() {
        return map;
    }

    /**
     * Prints only the entry count, not the entries, so logging a large segment stays short. The
     * class has no equals override, so two NamedMaps with equal contents remain distinct in a set.
     */
    @Override
    public @NotNull String toString() {
        return "NamedMap{" + name + ", " + map.size() + " entries}";
    }
}
