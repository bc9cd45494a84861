package payload;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * A map of byte keys to byte values, kept on disk and read in key order: the engine under the
 * payload and retained message stores (Xodus for FILE_NATIVE, RocksDB for FILE).
 */
public interface OrderedByteStore extends AutoCloseable {

    byte @Nullable [] get(byte @NotNull [] key);

    void put(byte @NotNull [] key, byte @NotNull [] value);

    void delete(byte @NotNull [] key);

    /**
     * Visits the entries in key order, starting at the first key not below fromKey (all when null),
     * until the visitor returns false.
     */
    void forEach(byte @Nullable [] fromKey, @NotNull Visitor visitor);

    void clear();

    @Override
    void close();

    interface Visitor {
        boolean visit(byte @NotNull [] key, byte @NotNull [] value);
    }
}
