package payload;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.SortedMap;

/**
 * Stores the payloads of publishes on disk under their payload id, each with the number of
 * references (queued publishes) to it, and which payload each publish id refers to.
 */
public interface PayloadPersistence {

    /**
     * Stores the payload; the references already counted for the id are kept.
     */
    void put(long payloadId, byte @NotNull [] payload);

    byte @Nullable [] get(long payloadId);

    /**
     * Adds count (may be negative) to the references of the payload.
     *
     * @return the references now counted
     */
    long addReferences(long payloadId, long count);

    /**
     * Records that the publish refers to the payload.
     */
    void link(long publishId, long payloadId);

    /**
     * @return the payload id the publish refers to, or null if none is recorded
     */
    @Nullable Long getPayloadId(long publishId);

    /**
     * At most max payloads in the order of their ids, starting at fromId (all when null).
     */
    @NotNull SortedMap<Long, byte[]> getPage(@Nullable Long fromId, int max);

    /**
     * Removes the payloads without references and the publishes' links to them.
     *
     * @return the number of payloads removed
     */
    int removeUnreferenced();

    void close();
}
