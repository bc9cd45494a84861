/*
 * Reads every feature section from the ConfigReader once, in the constructor, and keeps the
 * results as fixed values next to the reader itself. Each getter returns one of these stored
 * objects, several under more than one name, so no getter reads the settings again. A missing key
 * or an unparsable number among those read here makes ConfigReader throw from the constructor. For
 * booleans, ConfigReader treats any text other than "true", ignoring case, as false.
 */
package config2;

import app.cluster4.ClusterContext;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * The configuration as a whole: the {@link ConfigReader} with the internal settings, and the
 * feature sections that are read from it (client events, the MQTT add-on topics, the cluster
 * replication and the backup import).
 */
public class ConfigContext {

    private final @NotNull ConfigReader reader;
    private final @NotNull ClientEventsConfig clientEvents;
    private final @NotNull AddonsConfig addons;
    private final @NotNull ClusterConfig cluster;
    private final @NotNull ImportConfig importConfig;
    private final @NotNull ClusterContext clusterContext;

    public ConfigContext(final @NotNull ConfigReader reader) {
        this.reader = reader;
        // The retention is the larger of the max and min lifetimes, so min acts as a floor: max
        // 1000 and min 5000 give 5000, while max 8000 and min 5000 give 8000.
        this.clientEvents = new ClientEventsConfig(reader.getBoolean(ConfigurationDefaults.clientEventsEnabled),
                Math.max(reader.getLong(ConfigurationDefaults.clientEventsLifetimeMax), reader.getLong(ConfigurationDefaults.clientEventsLifetimeMin)));
        this.addons = new AddonsConfig(
                reader.getBoolean(ConfigurationDefaults.mqttAddonsExpiredMessagesTopicEnabled),
                reader.getBoolean(ConfigurationDefaults.mqttAddonsDroppedMessagesTopicEnabled),
                reader.getBoolean(ConfigurationDefaults.mqttAddonsDeadMessagesTopicEnabled));
        // The replica count is parsed as an int, so text such as "2.5" throws
        // NumberFormatException here.
        this.cluster = new ClusterConfig(new ReplicationConfig(reader.getInt(ConfigurationDefaults.clusterReplicationReplicaCount)));
        this.importConfig = new ImportConfig(reader.getLong(ConfigurationDefaults.dataBackupImportPerThreadMemory));
        // ClusterContext.of receives the whole reader rather than values read here.
        this.clusterContext = ClusterContext.of(reader);
    }

    /**
     * getConfigReader, reader, getProperties and getInternalConfigs are four names for the same
     * reader instance.
     */
    public @NotNull ConfigReader getConfigReader() {
        return reader;
    }

    public @NotNull ConfigReader reader() {
        return reader;
    }

    public @NotNull ConfigReader getProperties() {
        return reader;
    }

    public @NotNull ConfigReader getInternalConfigs() {
        return reader;
    }

    public @NotNull ClusterContext getClusterContext() {
        return clusterContext;
    }

    public @NotNull ClientEventsConfig getClientEventsConfig() {
        return clientEvents;
    }

    /**
     * Returns the same object as getClientEventsConfig.
     */
    public @NotNull ClientEventsConfig getEventHistory() {
        return clientEvents;
    }

    public @NotNull AddonsConfig getAddons() {
        return addons;
    }

    public @NotNull ClusterConfig cluster() {
        return cluster;
    }

    /**
     * Despite its general name, this returns only the backup import section.
     */
    public @NotNull ImportConfig getConfig() {
        return importConfig;
    }

    public static class ClientEventsConfig {
        private final boolean enabled;
        private final long retentionMillis;

        /**
         * The nested sections have package-private constructors, so only code in this package,
         * such as the ConfigContext constructor, can make them.
         */
        ClientEventsConfig(final boolean enabled, final long retentionMillis) {
            this.enabled = enabled;
            this.retentionMillis = retentionMillis;
        }

        public boolean isEnabled() {
            return enabled;
        }

        /**
         * How long client events are kept: "client-events.lifetime.max", at least
         * "client-events.lifetime.min" (ms).
         */
        public long getRetentionMillis() {
            return retentionMillis;
        }
    }

    public static class AddonsConfig {
        private final boolean expiredTopicEnabled;
        private final boolean droppedTopicEnabled;
        private final boolean deadTopicEnabled;

        AddonsConfig(final boolean expiredTopicEnabled, final boolean droppedTopicEnabled, final boolean deadTopicEnabled) {
            this.expiredTopicEnabled = expiredTopicEnabled;
            this.droppedTopicEnabled = droppedTopicEnabled;
            this.deadTopicEnabled = deadTopicEnabled;
        }

        public boolean isExpiredTopicEnabled() {
            return expiredTopicEnabled;
        }

        public boolean isDroppedTopicEnabled() {
            return droppedTopicEnabled;
        }

        public boolean isDeadTopicEnabled() {
            return deadTopicEnabled;
        }
    }

    public static class ClusterConfig {
        private final @NotNull ReplicationConfig replication;

        ClusterConfig(final @NotNull ReplicationConfig replication) {
            this.replication = replication;
        }

        public @NotNull ReplicationConfig replication() {
            return replication;
        }
    }

    public static class ReplicationConfig {
        private final int replicaCount;

        /**
         * Stores the value as read, with no range check, so zero or a negative count passes
         * through.
         */
        ReplicationConfig(final int replicaCount) {
            this.replicaCount = replicaCount;
        }

        public int replicaCount() {
            return replicaCount;
        }
    }

    /**
     * The backup import: each import thread is given this many bytes of heap.
     */
    public static class ImportConfig {
        private final long perThreadMemory;

        /**
         * No check is made on the value, so zero or a negative byte count is stored as read.
         */
        ImportConfig(final long perThreadMemory) {
            this.perThreadMemory = perThreadMemory;
        }

        public long getPerThreadMemory() {
            return perThreadMemory;
        }
    }
}
