/*
 * Serializes TopicTreeNodes by writing only its node list through a dedicated
 * ImmutableListSerializer, and decode wraps the list read back with that same serializer in a new
 * TopicTreeNodes.
 */
package kryo.serializers;

import app.topictree.TopicTreeNodes;
import codec.ImmutableListSerializer;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;

public class ListHolderSerializer extends Serializer {

    /**
     * encode and decode must both use this serializer, because writeObject with an explicit
     * serializer writes no class tag for decode to go by. Each instance creates its own.
     */
    private final ImmutableListSerializer listSerializer = new ImmutableListSerializer();

    public void encode(Kryo kryo, Output output, TopicTreeNodes object) {
        kryo.writeObject(output, object.getNodes(), listSerializer);
    }

    public TopicTreeNodes decode(Kryo kryo, Input input, Class<TopicTreeNodes> type) {
        final ImmutableList nodes = kryo.readObject(input, ImmutableList.class, listSerializer);
        return new TopicTreeNodes(nodes);
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return decode(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object object) {
        encode(kryo, output, (TopicTreeNodes) object);
    }
}
