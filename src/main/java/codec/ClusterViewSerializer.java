/*
 * Turns a cluster view entry into Kryo bytes and back. write puts the node id as a Kryo string and
 * then the state as its int value, and read takes them in that same order, rebuilding the state
 * through Membership2.State.fromValue.
 */
package codec;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import membership.ClusterView;
import membership.Membership2;

/**
 * Kryo serializer for a cluster view entry: node id, then the membership state value.
 */
public class ClusterViewSerializer extends Serializer<ClusterView.Entry> {

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final ClusterView.Entry entry) {
        output.writeString(entry.getNodeId());
        // writeInt is Kryo's fixed four-byte form, so each state takes four bytes after the id.
        output.writeInt(entry.getState().getValue());
    }

    @Override
    public @NotNull ClusterView.Entry read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<ClusterView.Entry> type) {
        final String nodeId = input.readString();
        return new ClusterView.Entry(nodeId, Membership2.State.fromValue(input.readInt()));
    }
}
