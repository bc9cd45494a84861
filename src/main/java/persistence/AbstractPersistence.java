package persistence;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import config2.ConfigReader;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.PersistentEntityStoreConfig;
import jetbrains.exodus.entitystore.PersistentEntityStores;
import jetbrains.exodus.env.EnvironmentConfig;
import jetbrains.exodus.env.Environments;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import storage.DataDirectory;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Base of the control center's tables (clients, retained messages): a snapshot of the cluster's
 * items kept as Xodus entities in {@code <data>/persistence/<name>}, in the entity store named by
 * the last part of the snapshot path. Each reload starts from an empty store, which the subclass
 * then fills; queries read it while it is open.
 */
public abstract class AbstractPersistence implements AutoCloseable {

    private static final @NotNull Logger log = LoggerFactory.getLogger(AbstractPersistence.class);

    protected final @NotNull ConfigReader configReader;
    protected final @NotNull MetricsRegistry metricsRegistry;
    /** The open store, or null before the first reload and after closing. */
    protected final @NotNull AtomicReference<PersistentEntityStore> entityStore = new AtomicReference<>();
    /** The same reference, under the name some subclasses read it by. */
    protected final @NotNull AtomicReference<PersistentEntityStore> persistenceProvider = entityStore;

    private final @NotNull File folder;
    private final @NotNull String storeName;

    protected AbstractPersistence(final @NotNull ConfigReader configReader,
                                  final @NotNull DataDirectory dataDirectory,
                                  final @NotNull MetricsRegistry metricsRegistry,
                                  final @NotNull String name,
                                  final @NotNull String snapshotPath) {
        this.configReader = configReader;
        this.metricsRegistry = metricsRegistry;
        this.folder = new File(new File(dataDirectory.getDataFolder(), "persistence"), name);
        this.storeName = new File(snapshotPath).getName();
        metricsRegistry.registerFolderSize(name, folder);
    }

    /** Replaces the snapshot by an empty one, to be filled by a reload. */
    protected synchronized void prepareReload() {
        closeStore();
        try {
            FileUtils.deleteDirectory(folder);
        } catch (final IOException e) {
            log.warn("Could not delete the old snapshot in {}.", folder.getAbsolutePath(), e);
        }
        entityStore.set(PersistentEntityStores.newInstance(
                new PersistentEntityStoreConfig()
                        .setEntityIterableCacheSize(configReader.getInt("control-center.information.persistence.entity.iterable.cache.size"))
                        .setEntityIterableCacheThreadCount(configReader.getInt("control-center.information.persistence.entity.iterable.cache.thread_count"))
                        .setGatherStatistics(configReader.getBoolean("control-center.information.persistence.gather.statistics"))
                        .setManagementEnabled(configReader.getBoolean("control-center.information.persistence.management")),
                Environments.newInstance(folder, environmentConfig()),
                storeName));
    }

    /** Starts a new snapshot, as a reload of this table begins. */
    protected void ensureStarted() {
        prepareReload();
    }

    private @NotNull EnvironmentConfig environmentConfig() {
        final EnvironmentConfig config = new EnvironmentConfig();
        config.setManagementEnabled(configReader.getBoolean("control-center.information.persistence.environment.jmx"));
        config.setGcFilesDeletionDelay(configReader.getInt("control-center.information.persistence.environment.gc.deletion.delay"));
        config.setGcRunPeriod(configReader.getInt("control-center.information.persistence.environment.gc.run.period"));
        config.setGcFilesInterval(configReader.getInt("control-center.information.persistence.environment.gc.files.interval"));
        config.setGcFileMinAge(configReader.getInt("control-center.information.persistence.environment.gc.min.age"));
        config.setLogSyncPeriod(configReader.getLong("control-center.information.persistence.environment.sync.period"));
        config.setLogDurableWrite(configReader.getBoolean("control-center.information.persistence.environment.durable.writes"));
        return config;
    }

    private void closeStore() {
        final @Nullable PersistentEntityStore store = entityStore.getAndSet(null);
        if (store != null) {
            final jetbrains.exodus.env.Environment environment = store.getEnvironment();
            store.close();
            if (environment.isOpen()) {
                environment.close();
            }
        }
    }

    @Override
    public synchronized void close() {
        closeStore();
    }
}
