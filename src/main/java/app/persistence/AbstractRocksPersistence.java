package app.persistence;

import app.runtime.PersistenceFolderProvider;
import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import config2.ConfigReader;
import core.PersistenceContext;
import org.rocksdb.BlockBasedTableConfig;
import org.rocksdb.BloomFilter;
import org.rocksdb.LRUCache;
import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.slf4j.Logger;

import java.io.File;

/**
 * Base of the persistences kept in RocksDB: one database per bucket, in the folder
 * {@code <data>/persistence/<name>/<version tag>/bucket-<index>}. The databases are opened by
 * {@link #initialize()} and closed with the other persistences on shutdown.
 */
public abstract class AbstractRocksPersistence implements AutoCloseable {

    protected final @NotNull PersistenceFolderProvider persistenceFolderProvider;
    protected final @NotNull PersistenceContext persistenceContext;
    protected final @NotNull MetricRegistry metricRegistry;
    protected final @NotNull ConfigReader configReader;

    private final int bucketCount;
    private final int memtableSizePortion;
    private final int blockCacheSizePortion;
    private final int blockSize;
    private final boolean bloomFilter;

    protected @NotNull RocksDB @NotNull [] databases = new RocksDB[0];
    private final @NotNull Options[] options;
    private LRUCache blockCache;
    protected volatile boolean closed;

    /**
     * @param memtableSizePortion   the memtables of all buckets together take this part (1/n) of
     *                              the heap size; 0 keeps the RocksDB default
     * @param blockCacheSizePortion the shared block cache takes this part (1/n) of the heap size;
     *                              0 keeps the RocksDB default
     * @param blockSize             the block size in bytes; 0 keeps the RocksDB default
     * @param bloomFilter           whether the tables get a bloom filter for point lookups
     */
    protected AbstractRocksPersistence(
            final @NotNull PersistenceFolderProvider persistenceFolderProvider,
            final @NotNull PersistenceContext persistenceContext,
            final @NotNull MetricRegistry metricRegistry,
            final @NotNull ConfigReader configReader,
            final int bucketCount,
            final int memtableSizePortion,
            final int blockCacheSizePortion,
            final int blockSize,
            final boolean bloomFilter) {
        this.persistenceFolderProvider = persistenceFolderProvider;
        this.persistenceContext = persistenceContext;
        this.metricRegistry = metricRegistry;
        this.configReader = configReader;
        this.bucketCount = bucketCount;
        this.memtableSizePortion = memtableSizePortion;
        this.blockCacheSizePortion = blockCacheSizePortion;
        this.blockSize = blockSize;
        this.bloomFilter = bloomFilter;
        this.options = new Options[bucketCount];
    }

    protected abstract @NotNull String getName();

    protected abstract @NotNull String getVersionTag();

    protected abstract @NotNull Options createOptions();

    protected abstract @NotNull Logger getLogger();

    /**
     * Called once after all buckets are open, to rebuild in-memory state from the stored data.
     */
    protected abstract void recoverState();

    public int getBucketCount() {
        return bucketCount;
    }

    public int bucketCount() {
        return bucketCount;
    }

    /**
     * Opens the database of every bucket and registers this persistence for closing on shutdown.
     */
    protected void initialize() {
        RocksDB.loadLibrary();
        final File folder = persistenceFolderProvider.getSubFolder(getName(), getVersionTag());
        final long maxMemory = Runtime.getRuntime().maxMemory();
        blockCache = blockCacheSizePortion > 0 ? new LRUCache(maxMemory / blockCacheSizePortion) : null;
        final RocksDB[] opened = new RocksDB[bucketCount];
        for (int i = 0; i < bucketCount; i++) {
            final Options bucketOptions = createOptions();
            if (memtableSizePortion > 0) {
                bucketOptions.setWriteBufferSize(Math.max(1 << 16, maxMemory / memtableSizePortion / bucketCount));
            }
            final BlockBasedTableConfig tableConfig = new BlockBasedTableConfig();
            if (blockCache != null) {
                tableConfig.setBlockCache(blockCache);
            }
            if (blockSize > 0) {
                tableConfig.setBlockSize(blockSize);
            }
            if (bloomFilter) {
                tableConfig.setFilterPolicy(new BloomFilter(10));
            }
            bucketOptions.setTableFormatConfig(tableConfig);
            options[i] = bucketOptions;
            final File bucketFolder = new File(folder, "bucket-" + i);
            try {
                opened[i] = RocksDB.open(bucketOptions, bucketFolder.getAbsolutePath());
            } catch (final RocksDBException e) {
                getLogger().error("Could not open the {} persistence in {}.", getName(), bucketFolder.getAbsolutePath(), e);
                for (int j = 0; j < i; j++) {
                    opened[j].close();
                    options[j].close();
                }
                bucketOptions.close();
                if (blockCache != null) {
                    blockCache.close();
                }
                throw new IllegalStateException("Could not open the " + getName() + " persistence", e);
            }
        }
        databases = opened;
        persistenceContext.register(this);
        recoverState();
    }

    /**
     * Deletes every entry of one bucket.
     */
    public void clearBucket(final int bucketIndex) throws RocksDBException {
        final RocksDB database = databases[bucketIndex];
        try (final org.rocksdb.RocksIterator iterator = database.newIterator()) {
            iterator.seekToFirst();
            if (!iterator.isValid()) {
                return;
            }
            final byte[] first = iterator.key();
            iterator.seekToLast();
            final byte[] last = iterator.key();
            database.deleteRange(first, last);
            database.delete(last);
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        for (final RocksDB database : databases) {
            if (database != null) {
                database.close();
            }
        }
        for (final Options bucketOptions : options) {
            if (bucketOptions != null) {
                bucketOptions.close();
            }
        }
        if (blockCache != null) {
            blockCache.close();
        }
    }
}
