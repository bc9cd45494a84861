/*
 * Stores a Protocol as a single byte holding its value and restores it through Protocol.fromValue.
 */
package queuecodec;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import protocol.Protocol;

/**
 * Kryo serializer for Protocol: its protocol level.
 */
public class ProtocolMessageSerializer extends Serializer<Protocol> {

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final Protocol protocol) {
        // writeByte keeps only the low eight bits, so a protocol value must fit in one byte to
        // round-trip.
        output.writeByte(protocol.getValue());
    }

    @Override
    public @NotNull Protocol read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<Protocol> type) {
        return Protocol.fromValue(input.readByte());
    }
}
