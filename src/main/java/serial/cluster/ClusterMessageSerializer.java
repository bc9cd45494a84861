/*
 * Kryo serializer for ClusterMessage. It writes the enabled flag and the node id string, then the
 * message bytes only when present, with their length first. decode tells whether the message was
 * written by checking if an int can still be read, so a null message needs no marker.
 */
package serial.cluster;

import messaging.ClusterMessage;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

public class ClusterMessageSerializer extends Serializer {
    @Override
    public @Nullable Object read(final  @NotNull Kryo kryo, final @NotNull Input input, final @NotNull  Class aClass) {
        return decode(kryo, input, aClass);
    }

    public @Nullable ClusterMessage decode(final @NotNull  Kryo kryo, final @NotNull Input input, final @NotNull  Class<ClusterMessage> aClass) {
        final boolean enabled = input.readBoolean();
        final String clusterNodeId = input.readString();
        // When not enough bytes remain for an int after the node id, encode skipped the message,
        // and null is passed on. Example: a 3-byte message is written as int 3 followed by those 3
        // bytes, and here 3 is read and then exactly 3 bytes.
        if (input.canReadInt()) {
            final int messageLength = input.readInt();
            final byte[] message = input.readBytes(messageLength);
            return new ClusterMessage(enabled, clusterNodeId, message);
        } else {
            return new ClusterMessage(enabled, clusterNodeId, null);
        }
    }

    @Override
    public void write(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull Object o) {
        encode(kryo, output, (ClusterMessage) o);
    }

    public void encode(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull ClusterMessage message) {
        output.writeBoolean(message.isEnabled());
        output.writeString(message.getClusterNodeId());
        final byte[] msgBytes = message.getMessage();
        // A null message writes nothing more. An empty array still writes length 0, so it decodes
        // as an empty array, not null.
        if (msgBytes != null) {
            output.writeInt(msgBytes.length);
            output.writeBytes(msgBytes);
        }
    }
}
