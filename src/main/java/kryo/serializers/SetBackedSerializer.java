/*
 * Serializes a TopicTreeSubscriberTopicResult by writing only its topic set through a fixed
 * ImmutableSetSerializer. decode reads the set back with the same serializer and wraps it in a new
 * result, and write and read cast and forward.
 */
package kryo.serializers;

import app.topictree.TopicTreeSubscriberTopicResult;
import codec.ImmutableSetSerializer;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class SetBackedSerializer extends Serializer {

    /**
     * Static and public, so every SetBackedSerializer shares this one instance. It must be used on
     * both sides because writeObject with it writes no class tag.
     */
    public final static ImmutableSetSerializer setSerializer = new ImmutableSetSerializer();

    public void encode(@NotNull Kryo kryo, @NotNull Output output, @NotNull TopicTreeSubscriberTopicResult object) {
        final ImmutableSet Topics = object.getTopics();
        kryo.writeObject(output, Topics, setSerializer);
    }

    @NotNull
    public TopicTreeSubscriberTopicResult decode(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<TopicTreeSubscriberTopicResult> type) {
        // Mirrors encode by passing ImmutableSet.class and the same serializer. The type argument
        // is ignored.
        final ImmutableSet Topics = kryo.readObject(input, ImmutableSet.class, setSerializer);
        return new TopicTreeSubscriberTopicResult(Topics);
    }

    @Override
    @NotNull
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class type) {
        return decode(kryo, input, type);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object object) {
        encode(kryo, output, (TopicTreeSubscriberTopicResult) object);
    }
}
