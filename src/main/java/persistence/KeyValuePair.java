package persistence;

import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * Two keys read together: in a sorted table, the key before (previous) and the key after (next)
 * an entry; either may be missing.
 */
public class KeyValuePair<K, V> {

    private final @Nullable K key;
    private final @Nullable V value;

    public KeyValuePair(final @Nullable K key, final @Nullable V value) {
        this.key = key;
        this.value = value;
    }

    public @Nullable K getKey() {
        return key;
    }

    public @Nullable V getValue() {
        return value;
    }

    public @Nullable K getPrevKey() {
        return key;
    }

    public @Nullable K getPrevious() {
        return key;
    }

    public @Nullable V getNextKey() {
        return value;
    }

    public @Nullable V getNext() {
        return value;
    }
}
