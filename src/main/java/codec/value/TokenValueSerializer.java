/*
 * Kryo serializer for LeaveReplicationInProgressRequest that stores only the node id as a single
 * string and rebuilds the request from it.
 */
package codec.value;

import cluster3.LeaveReplicationInProgressRequest;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * Serializer for LeaveReplicationInProgressRequest
 */
public class TokenValueSerializer extends Serializer<LeaveReplicationInProgressRequest> {

    @Override
    public void write(@NotNull final Kryo kryo,
                      final Output output,
                      final LeaveReplicationInProgressRequest value) {
        output.writeString(value.getNodeId());
    }

    @Override
    @NotNull
    public LeaveReplicationInProgressRequest read(@NotNull final Kryo kryo,
                             final Input input,
                             @NotNull final Class<LeaveReplicationInProgressRequest> type) {
        // The single string is the whole payload, so nothing else may be written before or after
        // it without changing write as well.
        final String nodeId = input.readString();

        return new LeaveReplicationInProgressRequest(nodeId);
    }
}
