/*
 * Saves a SlidingWindowStore's settings, its current id and its six histories in a fixed order,
 * then rebuilds a store from them. read builds the store from the first two ints and then fills
 * the maps its history getters return. The history order in writeHistory calls must match the
 * readHistory calls one for one.
 */
package droppedcodec;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import minetra.SlidingWindowStore;

import java.util.Map;

/**
 * Kryo serializer for SlidingWindowStore. Wire order: max size, window interval, current id
 * (nullable), then the six histories, each as a count and its timestamp/value pairs.
 */
public class SlidingWindowStoreSerializer extends Serializer<SlidingWindowStore> {

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final SlidingWindowStore store) {
        // A plain writeInt takes a fixed 4 bytes, unlike the variable-length history counts.
        output.writeInt(store.getMaxSize());
        output.writeInt(store.getWindowInterval());
        // writeString accepts null, which readString gives back as null.
        output.writeString(store.getCurrentId());
        writeHistory(output, store.getInternalErrorHistory());
        writeHistory(output, store.getClientQueueFullHistory());
        writeHistory(output, store.getExtensionPreventedHistory());
        writeHistory(output, store.getQos0MemoryHistory());
        writeHistory(output, store.getQos0ChannelHistory());
        writeHistory(output, store.getMaxPacketSizeHistory());
    }

    @Override
    public @NotNull SlidingWindowStore read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<SlidingWindowStore> type) {
        // Java evaluates arguments left to right, so the first int read is the max size and the
        // second the window interval, as written.
        final SlidingWindowStore store = new SlidingWindowStore(input.readInt(), input.readInt());
        final String currentId = input.readString();
        // With no id on the wire, the store keeps whatever current id its constructor set.
        if (currentId != null) {
            store.setCurrentId(currentId);
        }
        // The histories are filled in place through their getters, so a history getter that
        // returned a copy would lose the data.
        readHistory(input, store.getInternalErrorHistory());
        readHistory(input, store.getClientQueueFullHistory());
        readHistory(input, store.getExtensionPreventedHistory());
        readHistory(input, store.getQos0MemoryHistory());
        readHistory(input, store.getQos0ChannelHistory());
        readHistory(input, store.getMaxPacketSizeHistory());
        return store;
    }

    private static void writeHistory(@NotNull final Output output, @NotNull final Map<Long, Long> history) {
        // a snapshot, so that the count matches the pairs written after it
        final Map<Long, Long> copy = Map.copyOf(history);
        // The count is variable-length; a history of 3 entries takes a one-byte count plus 3 × 16
        // bytes.
        output.writeInt(copy.size(), true);
        for (final Map.Entry<Long, Long> entry : copy.entrySet()) {
            output.writeLong(entry.getKey());
            output.writeLong(entry.getValue());
        }
    }

    private static void readHistory(@NotNull final Input input, @NotNull final Map<Long, Long> history) {
        // Entries are added with put, so a timestamp repeated in the input keeps only its last
        // value.
        final int size = input.readInt(true);
        for (int i = 0; i < size; i++) {
            history.put(input.readLong(), input.readLong());
        }
    }
}
