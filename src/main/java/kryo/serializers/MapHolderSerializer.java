/*
 * Converts a TopicTreeReplicateAllRequest to and from bytes by storing only its subscription map,
 * which is written and read through one ImmutableMapSerializer held by the instance. write casts
 * and calls encode, and read calls decode, which wraps the decoded map in a new request.
 */
package kryo.serializers;

import app.topictree.TopicTreeReplicateAllRequest;
import codec.ImmutableMapSerializer;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class MapHolderSerializer extends Serializer {

    /**
     * Shared by encode and decode. Since writeObject with a given serializer emits no class tag,
     * the read side must pass this same serializer along with ImmutableMap.class.
     */
    final ImmutableMapSerializer mapSerializer = new ImmutableMapSerializer();

    public void encode(@NotNull Kryo kryo, @NotNull Output output, @NotNull TopicTreeReplicateAllRequest object) {
        final ImmutableMap map = object.getSubscriptionMap();
        kryo.writeObject(output, map, mapSerializer);
    }

    @NotNull
    public TopicTreeReplicateAllRequest decode(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<TopicTreeReplicateAllRequest> type) {
        // type is not consulted, so the result is a new TopicTreeReplicateAllRequest whatever
        // class is passed in.
        final ImmutableMap map = kryo.readObject(input, ImmutableMap.class, mapSerializer);
        return new TopicTreeReplicateAllRequest(map);
    }

    @Override
    @NotNull
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class type) {
        return decode(kryo, input, type);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object object) {
        encode(kryo, output, (TopicTreeReplicateAllRequest) object);
    }
}
