/*
 * Keeps byte keys and values in one RocksDB database in a given folder, as an ordered byte store.
 * The constructor opens the database, and every read, write and scan goes through that one handle
 * until close releases it together with its options. Each RocksDBException is rethrown unchecked
 * as an IllegalStateException.
 */
package payload;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;

import java.io.File;

/**
 * An {@link OrderedByteStore} in one RocksDB database.
 */
public class RocksByteStore implements OrderedByteStore {

    static {
        // The native RocksDB library has to be loaded before any Options or RocksDB object is
        // created, so it is loaded once when the class initializes.
        RocksDB.loadLibrary();
    }

    private final @NotNull Options options;
    private final @NotNull RocksDB db;

    public RocksByteStore(final @NotNull File folder) {
        //noinspection ResultOfMethodCallIgnored
        folder.mkdirs();
        options = new Options().setCreateIfMissing(true);
        try {
            // If opening fails, the native options object is released before the exception leaves,
            // because no instance exists that could close it later.
            db = RocksDB.open(options, folder.getAbsolutePath());
        } catch (final RocksDBException e) {
            options.close();
            throw new IllegalStateException("Could not open the RocksDB store in " + folder, e);
        }
    }

    /**
     * RocksDB gives null for a key that is absent, so null here means no entry.
     */
    @Override
    public byte @Nullable [] get(final byte @NotNull [] key) {
        try {
            return db.get(key);
        } catch (final RocksDBException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void put(final byte @NotNull [] key, final byte @NotNull [] value) {
        try {
            db.put(key, value);
        } catch (final RocksDBException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void delete(final byte @NotNull [] key) {
        try {
            db.delete(key);
        } catch (final RocksDBException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * With a null fromKey the scan starts at the first key; otherwise seek places it at the first
     * key equal to or after fromKey in RocksDB's key order. The scan ends at the last key, or as
     * soon as the visitor returns false.
     */
    @Override
    public void forEach(final byte @Nullable [] fromKey, final @NotNull Visitor visitor) {
        try (final RocksIterator iterator = db.newIterator()) {
            if (fromKey == null) {
                iterator.seekToFirst();
            } else {
                iterator.seek(fromKey);
            }
            while (iterator.isValid()) {
                if (!visitor.visit(iterator.key(), iterator.value())) {
                    return;
                }
                iterator.next();
            }
        }
    }

    @Override
    public void clear() {
        // The keys are first gathered in memory by a full scan and only then deleted, so the
        // database is never changed while the iterator is still open.
        final java.util.List<byte[]> keys = new java.util.ArrayList<>();
        forEach(null, (key, value) -> keys.add(key));
        for (final byte[] key : keys) {
            delete(key);
        }
    }

    @Override
    public synchronized void close() {
        // isOwningHandle is false once the database has been closed, so a repeated close does
        // nothing; the method is synchronized so two callers cannot close the same handles at
        // once.
        if (db.isOwningHandle()) {
            db.close();
            options.close();
        }
    }
}
