/*
 * Kryo serializer for AllowJoinRequest that stores only the node id as a single string and
 * rebuilds the request from it.
 */
package codec.value;

import cluster3.AllowJoinRequest;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Serializer for AllowJoinRequest
 */
public class StringValueSerializer extends Serializer<AllowJoinRequest> {

    @Override
    public void write(@NotNull final Kryo kryo,
                      final Output output,
                      final AllowJoinRequest value) {
        // The bytes are identical to those of the other node-id requests, so only the class the
        // caller asks Kryo to read decides which request comes back.
        output.writeString(value.getNodeId());
    }

    @Override
    @NotNull
    public AllowJoinRequest read(@NotNull final Kryo kryo,
                             final Input input,
                             @NotNull final Class<AllowJoinRequest> type) {
        final String nodeId = input.readString();

        return new AllowJoinRequest(nodeId);
    }
}
