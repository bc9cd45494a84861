package queuecodec;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import replication.queue.QueueAddRequest;
import replication.wrapper.SharedPublishAvailableRequestWrapper;

/**
 * Kryo serializer for SharedPublishAvailableRequestWrapper. The wrapper only carries its delegate, so the delegate is written
 * without a class tag through the serializer registered for QueueAddRequest.
 */
public class SharedPublishAvailableSerializer extends Serializer<SharedPublishAvailableRequestWrapper> {

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final SharedPublishAvailableRequestWrapper object) {
        kryo.writeObject(output, object.getDelegate());
    }

    @Override
    public @NotNull SharedPublishAvailableRequestWrapper read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<SharedPublishAvailableRequestWrapper> type) {
        return new SharedPublishAvailableRequestWrapper(kryo.readObject(input, QueueAddRequest.class));
    }
}
