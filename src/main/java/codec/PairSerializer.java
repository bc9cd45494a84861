/*
 * Kryo serializer for ClusterStateNotification that writes the node id string and then the cluster
 * state's int value, and reads them in the same order to rebuild the notification. The state
 * travels only as its getValue number, so both sides must map numbers to ClusterNodeState the same
 * way.
 */
package codec;

import cluster3.ClusterStateNotification;
import cluster4.ClusterNodeState;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class PairSerializer extends Serializer {
    public PairSerializer() {
    }

    public void writePair(final Kryo kryo, final Output output, final ClusterStateNotification message) {
        // writeString encodes its own length, so the state int that follows needs no separate
        // prefix.
        output.writeString(message.getNodeId());
        output.writeInt(message.getClusterState().getValue());
    }

    public ClusterStateNotification readPair(final Kryo kryo, final Input input, final Class<ClusterStateNotification> type) {
        final String nodeId = input.readString();
        final int nodeState = input.readInt();
        final ClusterNodeState clusterState = ClusterNodeState.fromValue(nodeState);
        return new ClusterStateNotification(nodeId, clusterState);
    }

    @Override
    public Object read(final Kryo kryo, final Input input, final Class type) {
        return readPair(kryo, input, type);
    }

    @Override
    public void write(final Kryo kryo, final Output output, final Object o) {
        writePair(kryo, output, (ClusterStateNotification) o);
    }
}
