package app.cluster4;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import config2.ConfigReader;

import java.security.SecureRandom;

/**
 * The id of this node in the cluster: the setting "cluster.node-id" or, without it, a random id of
 * five letters and digits drawn once per process. Ids are at most 8 bytes, since the node's JGroups
 * address carries them (see cluster5.ClusterIdAddressGenerator).
 */
@Singleton
public class ClusterIdGenerator {

    public static final @NotNull String NODE_ID_SETTING = "cluster.node-id";

    private static final char[] ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
    private static final int LENGTH = 5;

    private final @NotNull String clusterId;

    @Inject
    public ClusterIdGenerator(final @NotNull ConfigReader configReader) {
        final String configured = configReader.getString(NODE_ID_SETTING);
        this.clusterId = configured == null || configured.isBlank() ? random() : configured.trim();
    }

    public ClusterIdGenerator(final @NotNull String clusterId) {
        this.clusterId = clusterId;
    }

    private static @NotNull String random() {
        final SecureRandom random = new SecureRandom();
        final char[] id = new char[LENGTH];
        for (int i = 0; i < LENGTH; i++) {
            id[i] = ALPHABET[random.nextInt(ALPHABET.length)];
        }
        return new String(id);
    }

    public @NotNull String getClusterId() {
        return clusterId;
    }

    public @NotNull String generate() {
        return clusterId;
    }
}
