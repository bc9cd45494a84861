/*
 * Kryo serializer for SeltaZa trace recordings. Writing stores the filter id, start and expiry
 * times converted to longs by UiUtils, the aborted and stopped flags, the topic and client-id sets
 * as class-tagged objects, and then a count followed by one code per packet type. Reading takes
 * the same fields in the same order and rebuilds a PacketFilter from them. The injected factory
 * then creates the recording from that filter and the two flags.
 */
package serializers;

import app.core.UiUtils;
import app.filter.PacketFilter;
import app.widget.PacketType;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;

import java.time.LocalDateTime;

import javax.inject.Inject;

import tracing.SeltaZa;
import tracing.SeltaZaFactory;

public class TraceSerializer extends Serializer {
    private final SeltaZaFactory traceService;

    @Inject
    public TraceSerializer(SeltaZaFactory traceService) {
        this.traceService = traceService;
    }

    public void writeValue(Kryo kryo, Output output, SeltaZa o) {
        output.writeString(o.getConfig().getId());
        // Both times pass through UiUtils on write and on read, so those two conversions must stay
        // inverse to each other.
        output.writeLong(UiUtils.toEpochMillis(o.getConfig().getStartTime()));
        output.writeLong(UiUtils.toEpochMillis(o.getConfig().getExpiryTime()));
        output.writeBoolean(o.isAborted());
        output.writeBoolean(o.isStopped());

        kryo.writeClassAndObject(output, o.getConfig().getTopics());
        kryo.writeClassAndObject(output, o.getConfig().getClientIds());

        ImmutableSet packetTypes = o.getConfig().getPacketTypes();
        // Packet types are stored as a count plus integer codes rather than as classes. For
        // example, a set of two types writes the int 2 followed by two codes.
        output.writeInt(packetTypes.size());
        for (Object packetType : packetTypes) {
            PacketType msgType = PacketType.fromType((Class) packetType);

            // A packet type class with no PacketType mapping aborts the write with
            // IllegalArgumentException, after part of the record has already been written.
            if (msgType == null) {
                throw new IllegalArgumentException("Unknown trace message type");
            }

            output.writeInt(msgType.getCode());
        }
    }

    @SuppressWarnings("unchecked")
    public SeltaZa readValue(Kryo kryo, Input input, Class<SeltaZa> type) {
        String id = input.readString();
        LocalDateTime startTime = UiUtils.toLocalDateTime(input.readLong());
        LocalDateTime expiryTime = UiUtils.toLocalDateTime(input.readLong());

        boolean aborted = input.readBoolean();
        boolean stopped = input.readBoolean();
        // Both sets are cast to ImmutableSet, so they must be read back as that type.
        ImmutableSet<String> topics = (ImmutableSet<String>) kryo.readClassAndObject(input);
        ImmutableSet<String> clientIds = (ImmutableSet<String>) kryo.readClassAndObject(input);

        ImmutableSet.Builder builder = ImmutableSet.builder();
        int size = input.readInt();

        for (int i = 0; i < size; i++) {
            // A code with no PacketType mapping aborts the read with IllegalArgumentException.
            final PacketType msgType = PacketType.fromCode(input.readInt());
            if (msgType == null) {
                throw new IllegalArgumentException("Unknown trace message id");
            }

            // Each code is turned back into its class, which is what the filter builder receives.
            builder.add(msgType.getType());
        }

        final PacketFilter filter = new PacketFilter.Builder()
                .setId(id)
                .setStartTime(startTime)
                .setExpiryTime(expiryTime)
                .addAllClientIds(clientIds)
                .addAllTopics(topics)
                .addAllPacketTypes(builder.build()).build();

        return traceService.createRecording(filter, aborted, stopped);
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return readValue(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object o) {
        writeValue(kryo, output, (SeltaZa) o);
    }
}
