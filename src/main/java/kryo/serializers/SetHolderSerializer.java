/*
 * Converts a TopicTreeSubscriberFilterResult to and from bytes by storing only its subscriber set,
 * which is written and read through one shared ImmutableSetSerializer. decode wraps the set it
 * reads in a new result, and write and read just cast and delegate.
 */
package kryo.serializers;

import app.topictree.TopicTreeSubscriberFilterResult;
import codec.ImmutableSetSerializer;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;

public class SetHolderSerializer extends Serializer {

    /**
     * Static, so all instances share it. Both directions must use it because the set is written
     * without a class tag, leaving decode only this serializer and ImmutableSet.class to parse it.
     */
    public final static ImmutableSetSerializer setSerializer = new ImmutableSetSerializer();

    public void encode(@NotNull Kryo kryo, @NotNull Output output, @NotNull TopicTreeSubscriberFilterResult object) {
        final ImmutableSet nodes = object.getSubscribers();
        kryo.writeObject(output, nodes, setSerializer);
    }

    @NotNull
    public TopicTreeSubscriberFilterResult decode(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<TopicTreeSubscriberFilterResult> type) {
        // type plays no part here, and a new TopicTreeSubscriberFilterResult is built from
        // whatever set the serializer returns.
        final ImmutableSet nodes = kryo.readObject(input, ImmutableSet.class, setSerializer);
        return new TopicTreeSubscriberFilterResult(nodes);
    }

    @Override
    @NotNull
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class type) {
        return decode(kryo, input, type);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object object) {
        encode(kryo, output, (TopicTreeSubscriberFilterResult) object);
    }
}
