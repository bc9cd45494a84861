/*
 * Builds the Xodus environment configuration for the bucket persistences from the
 * xodus.persistence.environment settings. Each call returns a new EnvironmentConfig.
 */
package persistence;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import config2.ConfigReader;
import jetbrains.exodus.env.EnvironmentConfig;

/**
 * The Xodus environment settings of the persistences, from the xodus.persistence.environment.*
 * configuration.
 */
public final class XodusEnvironments {

    private XodusEnvironments() {
    }

    public static @NotNull EnvironmentConfig createConfig(final @NotNull ConfigReader config) {
        final EnvironmentConfig environmentConfig = new EnvironmentConfig();
        environmentConfig.setManagementEnabled(config.getBoolean("xodus.persistence.environment.jmx"));
        environmentConfig.setGcFilesDeletionDelay(config.getInt("xodus.persistence.environment.gc.deletion.delay"));
        environmentConfig.setGcRunPeriod(config.getInt("xodus.persistence.environment.gc.run.period"));
        environmentConfig.setGcFilesInterval(config.getInt("xodus.persistence.environment.gc.files.interval"));
        environmentConfig.setGcFileMinAge(config.getInt("xodus.persistence.environment.gc.min.age"));
        environmentConfig.setLogSyncPeriod(config.getLong("xodus.persistence.environment.sync.period"));
        environmentConfig.setLogDurableWrite(config.getBoolean("xodus.persistence.environment.durable.writes"));
        // The log cache is shared by all environments of the process.
        environmentConfig.setLogCacheShared(true);
        // Because the log cache is shared, this percentage sets the memory of the one cache that
        // all environments use.
        environmentConfig.setMemoryUsagePercentage(config.getInt("xodus.persistence.environment.log-cache.memory-percentage"));
        // The comparison ignores case, so rename and RENAME both turn on renaming. Any other value
        // leaves Xodus's default garbage collection file handling.
        if ("RENAME".equalsIgnoreCase(config.getString("xodus.persistence.environment.gc.type"))) {
            environmentConfig.setGcRenameFiles(true);
        }
        return environmentConfig;
    }
}
