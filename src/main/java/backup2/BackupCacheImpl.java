/*
 * Keeps the latest known BackupInformation for each backup id in one of two stores: in-progress
 * backups go into a plain map capped at a configured count, and all others go into a Guava cache
 * that drops entries after a configured number of seconds or when it grows past the same count.
 * addBackup moves an id from one store to the other based on its state. removeBackup clears the id
 * from both stores. getAll merges both stores into one immutable snapshot. Cache statistics are
 * published to the metric registry.
 */
package backup2;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableMap;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import metrics.CacheMetrics;
import backup3.BackupInformation;
import config2.ConfigReader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * Implementation of {@link BackupCache} that holds state of backups until their state changes.
 */
@LazySingleton
public class BackupCacheImpl implements BackupCache {

    /**
     * Holds backups whose state is not in progress; each entry expires ttl seconds after its last
     * write, and the cache evicts entries once it holds more than maxSize.
     */
    private final @NotNull Cache<String, BackupInformation> cache;
    /**
     * In-progress backups never expire here; they leave only through addBackup with a finished
     * state or through removeBackup.
     */
    private final @NotNull Map<String, BackupInformation> backups = new ConcurrentHashMap<>();
    /**
     * The same limit caps the cache and the in-progress map.
     */
    private final int maxSize;

    @Inject
    public BackupCacheImpl(final @NotNull ConfigReader configReader, final @NotNull MetricRegistry metricRegistry) {
        maxSize = configReader.getInt("data-export.state-cache.size");
        final int ttl = configReader.getInt("data-export.state-cache.ttl");
        cache = CacheBuilder.newBuilder()
                .expireAfterWrite(ttl, TimeUnit.SECONDS)
                .maximumSize(maxSize)
                .recordStats()
                .build();
        // Hit and miss statistics are only available because the builder above calls recordStats.
        metricRegistry.registerAll(CacheMetrics.create(cache, "internal.export-states"));
    }

    @Override
    public void addBackup(final @NotNull BackupInformation backupInformation) {
        Preconditions.checkNotNull(backupInformation, "backup information must not be null");
        // Each branch removes the id from the other store, so addBackup leaves an id in at most
        // one store; getAll relies on this because ImmutableMap.Builder.build throws on duplicate
        // keys.
        if (backupInformation.getState().isInProgressState()) {
            //remove from cache
            cache.invalidate(backupInformation.getId());
            //add to backups if there is enough space left
            if (backups.size() < maxSize || backups.containsKey(backupInformation.getId())) {
                backups.put(backupInformation.getId(), backupInformation);
            }
        } else {
            cache.put(backupInformation.getId(), backupInformation);
            //remove from backups
            backups.remove(backupInformation.getId());
        }
    }

    @Override
    public void removeBackup(final @NotNull String backupId) {
        cache.invalidate(backupId);
        backups.remove(backupId);
    }


    @Override
    public @NotNull Map<String, BackupInformation> getAll() {
        // The live view no longer shows expired entries, so the snapshot only contains finished
        // backups that are still within their ttl.
        final ConcurrentMap<String, BackupInformation> asMap = cache.asMap();
        final ImmutableMap.Builder<String, BackupInformation> builder = ImmutableMap.builder();
        builder.putAll(asMap);
        builder.putAll(backups);
        return builder.build();
    }
}
