/*
 * Keeps byte keys and values in one store of its own Xodus environment, which is an ordered byte
 * store without duplicate keys. Each get or scan runs in a read-only transaction, and each put or
 * delete runs in a write transaction of its own. clear takes an exclusive transaction. Every key
 * and value handed out is a copied byte array, so callers never hold Xodus buffers.
 */
package payload;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import jetbrains.exodus.ArrayByteIterable;
import jetbrains.exodus.ByteIterable;
import jetbrains.exodus.env.Cursor;
import jetbrains.exodus.env.Environment;
import jetbrains.exodus.env.EnvironmentConfig;
import jetbrains.exodus.env.Environments;
import jetbrains.exodus.env.Store;
import jetbrains.exodus.env.StoreConfig;

import java.io.File;
import java.util.Arrays;

/**
 * An {@link OrderedByteStore} in one Xodus environment with one store.
 */
public class XodusByteStore implements OrderedByteStore {

    private final @NotNull Environment environment;
    private final @NotNull Store store;

    public XodusByteStore(final @NotNull File folder, final @NotNull String name, final @NotNull EnvironmentConfig config) {
        environment = Environments.newInstance(folder, config);
        // The store is opened in a write transaction because openStore creates it when the
        // environment has none yet.
        store = environment.computeInTransaction(txn -> environment.openStore(name, StoreConfig.WITHOUT_DUPLICATES, txn));
    }

    private static byte @NotNull [] bytes(final @NotNull ByteIterable iterable) {
        // The iterable's backing array is copied and cut to getLength, so the caller gets an array
        // of exactly the entry's size that it alone holds.
        return Arrays.copyOf(iterable.getBytesUnsafe(), iterable.getLength());
    }

    @Override
    public byte @Nullable [] get(final byte @NotNull [] key) {
        final ByteIterable value = environment.computeInReadonlyTransaction(txn -> store.get(txn, new ArrayByteIterable(key)));
        return value == null ? null : bytes(value);
    }

    @Override
    public void put(final byte @NotNull [] key, final byte @NotNull [] value) {
        environment.executeInTransaction(txn -> store.put(txn, new ArrayByteIterable(key), new ArrayByteIterable(value)));
    }

    @Override
    public void delete(final byte @NotNull [] key) {
        environment.executeInTransaction(txn -> store.delete(txn, new ArrayByteIterable(key)));
    }

    /**
     * With a null fromKey the cursor starts at the first entry. Otherwise getSearchKeyRange puts
     * it on the first key equal to or greater than fromKey and returns null when there is none,
     * which leaves the loop unentered. Return ends the read-only transaction as soon as the
     * visitor returns false.
     */
    @Override
    public void forEach(final byte @Nullable [] fromKey, final @NotNull Visitor visitor) {
        environment.executeInReadonlyTransaction(txn -> {
            try (final Cursor cursor = store.openCursor(txn)) {
                boolean found = fromKey == null ? cursor.getNext() : cursor.getSearchKeyRange(new ArrayByteIterable(fromKey)) != null;
                while (found) {
                    if (!visitor.visit(bytes(cursor.getKey()), bytes(cursor.getValue()))) {
                        return;
                    }
                    found = cursor.getNext();
                }
            }
        });
    }

    @Override
    public void clear() {
        // The exclusive transaction keeps other transactions from interleaving while the cursor
        // walks the store and deletes the entry it stands on.
        environment.executeInExclusiveTransaction(txn -> {
            try (final Cursor cursor = store.openCursor(txn)) {
                while (cursor.getNext()) {
                    cursor.deleteCurrent();
                }
            }
        });
    }

    @Override
    public void close() {
        // Checking isOpen first lets close be called more than once without error.
        if (environment.isOpen()) {
            environment.close();
        }
    }
}
