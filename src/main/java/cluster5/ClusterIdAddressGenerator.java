/*
 * Packs the cluster id into a JGroups UUID address and reads it back. createAddress writes the
 * id's UTF-8 bytes big-endian into the low 64 bits and leaves the high 64 bits zero. IDs shorter
 * than 8 bytes are zero-padded and get the version added into the last byte. toClusterId reverses
 * this by turning the low bits back into text and trimming the padding, and getVersion reads the
 * low 4 bits.
 */
package cluster5;

import app.cluster4.ClusterIdGenerator;

import com.google.common.base.Charsets;
import com.google.common.primitives.Longs;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import org.jgroups.Address;
import org.jgroups.stack.AddressGenerator;
import org.jgroups.util.UUID;

@LazySingleton
public class ClusterIdAddressGenerator implements AddressGenerator {

    /**
     * A single shared exception instance, built once when the class loads and rethrown for every
     * ID that is too long.
     */
    private static final IllegalArgumentException TOO_LONG_ERROR =
            new IllegalArgumentException("Cluster IDs must not be longer than 8Byte.");

    /**
     * Passed as the version by generateAddress, so generated short-ID addresses end in 2.
     */
    private static final byte ADDRESS_OFFSET = 2;
    private final ClusterIdGenerator clusterConfig;

    @Inject
    public ClusterIdAddressGenerator(final ClusterIdGenerator clusterConfig) {
        this.clusterConfig = clusterConfig;
    }

    @Override
    public Address generateAddress() {
        return createAddress(ADDRESS_OFFSET);
    }

    public Address createAddress(final byte version) {
        long mostSigBits = 0;
        final long leastSigBits;
        final String clusterId = clusterConfig.getClusterId();

        final byte[] bytes = clusterId.getBytes(Charsets.UTF_8);

        // The limit counts UTF-8 bytes, not characters, so an ID with multibyte characters can be
        // rejected with fewer than 8 characters.
        if (bytes.length > 8) {
            throw TOO_LONG_ERROR;
        }

        if (bytes.length == 8) {
            // An exact 8-byte ID fills every byte, so no version is added.
            leastSigBits = Longs.fromByteArray(bytes);
        } else {
            // shorter IDs are zero-padded to 8 bytes
            final byte[] bytes2 = new byte[8];
            System.arraycopy(bytes, 0, bytes2, 0, bytes.length);
            // Example: "ab" becomes 61 62 00 00 00 00 00 00, which gives 0x6162000000000000, and
            // adding version 2 gives 0x6162000000000002.
            leastSigBits = Longs.fromByteArray(bytes2) + version;
        }

        return new UUID(mostSigBits, leastSigBits);
    }

    public @Nullable String toClusterId(final UUID address) {
        final long leastSigBits = address.getLeastSignificantBits();
        // trim strips trailing characters at or below space, such as the zero padding and the
        // version byte. For example, 61 62 00 00 00 00 00 02 decodes back to "ab".
        return new String(Longs.toByteArray(leastSigBits), Charsets.UTF_8).trim();
    }

    public static byte getVersion(final @NotNull UUID address) {
        // Keeps only the low nibble, so an address built as 0x...02 yields 2.
        return (byte) (address.getLeastSignificantBits() & 0xf);
    }

}
