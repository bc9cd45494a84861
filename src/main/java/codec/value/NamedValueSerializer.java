/*
 * Kryo serializer for IsNodeConnectedRequest that stores only the node id as a single string and
 * rebuilds the request from that string.
 */
package codec.value;

import cluster3.IsNodeConnectedRequest;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Serializer for IsNodeConnectedRequest
 */
public class NamedValueSerializer extends Serializer<IsNodeConnectedRequest> {

    @Override
    public void write(@NotNull final Kryo kryo,
                      final Output output,
                      final IsNodeConnectedRequest value) {
        // Kryo's writeString accepts null and readString returns it, so a null node id
        // round-trips; an empty id stays empty.
        output.writeString(value.getNodeId());
    }

    @Override
    @NotNull
    public IsNodeConnectedRequest read(@NotNull final Kryo kryo,
                             final Input input,
                             @NotNull final Class<IsNodeConnectedRequest> type) {
        final String nodeId = input.readString();

        return new IsNodeConnectedRequest(nodeId);
    }
}
