/*
 * Kryo serializer for NodeInformationRequest that writes the node id and then the address as two
 * strings, reading them back in that order to build a new request.
 */
package codec;

import cluster3.NodeInformationRequest;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class StringPairSerializer extends Serializer {

    public void writePair(Kryo kryo, Output output, NodeInformationRequest pair) {
        output.writeString(pair.getNodeId());
        output.writeString(pair.getAddress());
    }

    public NodeInformationRequest readPair(Kryo kryo, Input input, Class<NodeInformationRequest> type) {
        final String nodeId = input.readString();
        // The order must match writePair; swapping these two reads would silently exchange node id
        // and address.
        final String address = input.readString();
        return new NodeInformationRequest(nodeId, address);
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return readPair(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object o) {
        writePair(kryo, output, (NodeInformationRequest) o);
    }
}
