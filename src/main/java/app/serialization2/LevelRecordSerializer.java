/*
 * Stores a cluster state request as the number of its cluster state and rebuilds it by mapping
 * that number back through ClusterNodeState.fromNumber; write and read only forward to encode and
 * decode.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import cluster3.ClusterStateRequest;
import cluster4.ClusterNodeState;

public class LevelRecordSerializer extends Serializer<ClusterStateRequest> {


    public LevelRecordSerializer() {
    }

    @Override
    public void write(final Kryo kryo, final Output output, final ClusterStateRequest object) {

        encode(kryo, output, object);


    }


    public void encode(final Kryo kryo, final Output output, final ClusterStateRequest object) {
        // Only the state's number is written, not its name, so getNumber and fromNumber must keep
        // the same numbering on both ends.
        output.writeInt(object.getClusterState().getNumber());
    }

    @Override
    public ClusterStateRequest read(final Kryo kryo, final Input input, final Class<ClusterStateRequest> type) {

        return decode(kryo, input, type);

    }

    public ClusterStateRequest decode(final Kryo kryo, final Input input, final Class<ClusterStateRequest> type) {

        ClusterNodeState state = ClusterNodeState.fromNumber(input.readInt());
        return new ClusterStateRequest(state);
    }

}
