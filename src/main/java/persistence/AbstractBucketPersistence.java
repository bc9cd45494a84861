/*
 * Opens a configured number of Xodus environments, one folder per bucket, each holding one store
 * named after the queue, and closes them together. Subclasses supply the queue name, version,
 * store config and logger. The buckets array stays empty until initialize has opened every bucket,
 * so clearBucket and loadQueues only work after it. After opening, initialize registers the folder
 * size metric, then registers this object with the persistence context, and only then calls
 * loadQueues. close takes effect once, through the stopped flag.
 */
package persistence;

import app.runtime.PersistenceFolderProvider;
import buckets.Bucket;
import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import config2.ConfigReader;
import core.PersistenceContext;
import jetbrains.exodus.env.Cursor;
import jetbrains.exodus.env.Environment;
import jetbrains.exodus.env.Environments;
import jetbrains.exodus.env.Store;
import jetbrains.exodus.env.StoreConfig;
import org.slf4j.Logger;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base of the persistences kept in Xodus, split into buckets: one environment per bucket in
 * {@code <data>/persistence/<queue name>/<version>/<queue name>_bucket_<index>}, each with one
 * store named after the queue. {@link #initialize()} opens them and lets the subclass rebuild its
 * in-memory state ({@link #loadQueues()}); they are closed with the other persistences.
 */
public abstract class AbstractBucketPersistence implements AutoCloseable {

    protected final @NotNull ConfigReader configReader;
    protected final @NotNull MetricsRegistry metricsRegistry;
    protected final @NotNull PersistenceFolderProvider persistenceFolderProvider;
    protected final @NotNull MetricRegistry metricRegistry;
    protected final @NotNull PersistenceContext persistenceContext;

    /**
     * Read once from the configuration key the subclass names. It fixes how many bucket folders
     * are opened: 4 gives _bucket_0 to _bucket_3.
     */
    protected final int bucketCount;
    /**
     * Empty until initialize assigns the opened buckets, so close before initialize has nothing to
     * close.
     */
    protected @NotNull Bucket @NotNull [] buckets = new Bucket[0];
    protected final @NotNull AtomicBoolean stopped = new AtomicBoolean(false);

    protected AbstractBucketPersistence(final @NotNull ConfigReader configReader,
                                        final @NotNull MetricsRegistry metricsRegistry,
                                        final @NotNull PersistenceFolderProvider persistenceFolderProvider,
                                        final @NotNull MetricRegistry metricRegistry,
                                        final @NotNull PersistenceContext persistenceContext,
                                        final @NotNull String bucketCountKey,
                                        @SuppressWarnings("unused") final boolean openEagerly) {
        this.configReader = configReader;
        this.metricsRegistry = metricsRegistry;
        this.persistenceFolderProvider = persistenceFolderProvider;
        this.metricRegistry = metricRegistry;
        this.persistenceContext = persistenceContext;
        this.bucketCount = configReader.getInt(bucketCountKey);
    }

    protected abstract @NotNull String getQueueName();

    protected abstract @NotNull String getVersion();

    protected abstract @NotNull StoreConfig getStoreConfig();

    protected abstract @NotNull Logger getLogger();

    /** Rebuilds the in-memory state from the stores, once all buckets are open. */
    protected abstract void loadQueues();

    public int getBucketCount() {
        return bucketCount;
    }

    protected void initialize() {
        final File folder = persistenceFolderProvider.getSubFolder(getQueueName(), getVersion());
        // Buckets are collected in a local array and published only after the loop. If opening one
        // throws, the field keeps its earlier value.
        final Bucket[] opened = new Bucket[bucketCount];
        for (int i = 0; i < bucketCount; i++) {
            final File bucketFolder = new File(folder, getQueueName() + "_bucket_" + i);
            final Environment environment =
                    Environments.newInstance(bucketFolder, XodusEnvironments.createConfig(configReader));
            // A write transaction is used because openStore creates the store when it does not
            // exist yet, with the subclass's store config.
            final Store store = environment.computeInTransaction(
                    txn -> environment.openStore(getQueueName(), getStoreConfig(), txn));
            opened[i] = new Bucket(environment, store);
        }
        buckets = opened;
        getLogger().debug("Opened {} buckets of the {} persistence in {}.", bucketCount, getQueueName(), folder);
        metricsRegistry.registerFolderSize(getQueueName(), folder);
        // Registering with the persistence context before loadQueues means the buckets are closed
        // with the other persistences even if loading fails afterwards.
        persistenceContext.register(this);
        loadQueues();
    }

    /** Removes every entry of the bucket. */
    public void clearBucket(final int bucketIndex) {
        // bucketIndex must lie between 0 and bucketCount - 1 after initialize; otherwise, and
        // before initialize, this throws ArrayIndexOutOfBoundsException.
        final Bucket bucket = buckets[bucketIndex];
        bucket.getEnvironment().executeInExclusiveTransaction(txn -> {
            try (final Cursor cursor = bucket.getStore().openCursor(txn)) {
                while (cursor.getNext()) {
                    cursor.deleteCurrent();
                }
            }
        });
    }

    @Override
    public void close() {
        // compareAndSet lets only the first call go on, so later calls return without touching
        // closed environments.
        if (!stopped.compareAndSet(false, true)) {
            return;
        }
        for (final Bucket bucket : buckets) {
            if (bucket != null) {
                bucket.close();
            }
        }
    }
}
