/*
 * Payload persistence over an OrderedByteStore, using 9-byte keys of a type byte plus a big-endian
 * long id. A payload record's value is an 8-byte reference count followed by the bytes, and a link
 * record's value is the 8-byte payload id. put and addReferences read the record, change it and
 * write it back, so they and removeUnreferenced are synchronized on the store object to keep those
 * steps from interleaving. removeUnreferenced deletes payloads whose count is at most zero,
 * together with the links that point at them.
 */
package payload;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The payload persistence over an {@link OrderedByteStore}. Keys: 0 and the payload id for a
 * payload (value: references as 8 bytes, then the payload), 1 and the publish id for a link
 * (value: the payload id).
 */
public abstract class AbstractPayloadStore implements PayloadPersistence, AutoCloseable {

    public static final @NotNull String PERSISTENCE_NAME = "payload_store";
    public static final @NotNull String PERSISTENCE_VERSION = "040000";

    private static final byte PAYLOAD = 0;
    private static final byte LINK = 1;

    protected final @NotNull OrderedByteStore store;

    protected AbstractPayloadStore(final @NotNull OrderedByteStore store) {
        this.store = store;
    }

    /**
     * Example: type PAYLOAD and id 5 give the bytes 00, then 00 00 00 00 00 00 00 05.
     */
    private static byte @NotNull [] key(final byte type, final long id) {
        return ByteBuffer.allocate(9).put(type).putLong(id).array();
    }

    @Override
    public synchronized void put(final long payloadId, final byte @NotNull [] payload) {
        final byte[] old = store.get(key(PAYLOAD, payloadId));
        // A new payload starts at 0 references; an existing one keeps its counter while its bytes
        // are replaced.
        final long references = old == null ? 0 : ByteBuffer.wrap(old).getLong();
        store.put(key(PAYLOAD, payloadId), ByteBuffer.allocate(8 + payload.length).putLong(references).put(payload).array());
    }

    @Override
    public byte @Nullable [] get(final long payloadId) {
        final byte[] value = store.get(key(PAYLOAD, payloadId));
        if (value == null) {
            return null;
        }
        // Strips the 8-byte counter in front of the payload.
        final byte[] payload = new byte[value.length - 8];
        System.arraycopy(value, 8, payload, 0, payload.length);
        return payload;
    }

    @Override
    public synchronized long addReferences(final long payloadId, final long count) {
        final byte[] value = store.get(key(PAYLOAD, payloadId));
        // With no record yet, a record holding only the counter and an empty payload is created; a
        // later put keeps that count. For example, addReferences(7, 2) then put(7, p) leaves 2
        // references.
        final byte[] updated = value == null ? new byte[8] : value;
        final ByteBuffer buffer = ByteBuffer.wrap(updated);
        final long references = buffer.getLong(0) + count;
        buffer.putLong(0, references);
        store.put(key(PAYLOAD, payloadId), updated);
        return references;
    }

    @Override
    public void link(final long publishId, final long payloadId) {
        store.put(key(LINK, publishId), ByteBuffer.allocate(8).putLong(payloadId).array());
    }

    @Override
    public @Nullable Long getPayloadId(final long publishId) {
        final byte[] value = store.get(key(LINK, publishId));
        return value == null ? null : ByteBuffer.wrap(value).getLong();
    }

    @Override
    public @NotNull SortedMap<Long, byte[]> getPage(final @Nullable Long fromId, final int max) {
        final TreeMap<Long, byte[]> page = new TreeMap<>();
        // A null fromId starts at the lone PAYLOAD byte, which sorts before every payload key. The
        // visit stops at the first key of another type, that is a link, or once max entries are
        // collected.
        store.forEach(fromId == null ? new byte[]{PAYLOAD} : key(PAYLOAD, fromId), (key, value) -> {
            if (key[0] != PAYLOAD || page.size() >= max) {
                return false;
            }
            final byte[] payload = new byte[value.length - 8];
            System.arraycopy(value, 8, payload, 0, payload.length);
            // The id is read back from key bytes 1 to 8.
            page.put(ByteBuffer.wrap(key, 1, 8).getLong(), payload);
            return true;
        });
        return page;
    }

    @Override
    public synchronized int removeUnreferenced() {
        final List<Long> unreferenced = new ArrayList<>();
        final List<byte[]> links = new ArrayList<>();
        store.forEach(null, (key, value) -> {
            // Counts of zero and below both count as unreferenced.
            if (key[0] == PAYLOAD && ByteBuffer.wrap(value).getLong() <= 0) {
                unreferenced.add(ByteBuffer.wrap(key, 1, 8).getLong());
            }
            return true;
        });
        if (unreferenced.isEmpty()) {
            return 0;
        }
        // The second pass starts at the LINK prefix and collects each link whose stored payload id
        // is among the unreferenced ones.
        store.forEach(new byte[]{LINK}, (key, value) -> {
            if (unreferenced.contains(ByteBuffer.wrap(value).getLong())) {
                links.add(key);
            }
            return true;
        });
        // Deletions run only after both scans have finished, never inside a visitor.
        for (final Long payloadId : unreferenced) {
            store.delete(key(PAYLOAD, payloadId));
        }
        for (final byte[] link : links) {
            store.delete(link);
        }
        return unreferenced.size();
    }

    @Override
    public void close() {
        store.close();
    }
}
