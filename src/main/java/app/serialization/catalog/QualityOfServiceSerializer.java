/*
 * Writes a ClusterNodeState to Kryo as a fixed four-byte int taken from getCode and reads it back
 * through ClusterNodeState.fromCode, so the stream holds only the code.
 */
package app.serialization.catalog;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import cluster4.ClusterNodeState;

public class QualityOfServiceSerializer extends Serializer {

    public void encode(Kryo kryo, Output output, ClusterNodeState state) {
        output.writeInt(state.getCode());
    }

    public ClusterNodeState decode(Kryo kryo, Input input, Class<ClusterNodeState> aClass) {
        return ClusterNodeState.fromCode(input.readInt());
    }

    @Override
    public Object read(Kryo kryo, Input input, Class clazz) {
        return decode(kryo, input, clazz);
    }

    @Override
    public void write(Kryo kryo, Output output, Object o) {
        encode(kryo, output, (ClusterNodeState) o);
    }
}
