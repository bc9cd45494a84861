package queuecodec;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import replication.queue.NewMessagesRequest;
import replication.wrapper.SharedIntArrayRequestWrapper;

/**
 * Kryo serializer for SharedIntArrayRequestWrapper. The wrapper only carries its delegate, so the delegate is written
 * without a class tag through the serializer registered for NewMessagesRequest.
 */
public class SharedIntArraySerializer extends Serializer<SharedIntArrayRequestWrapper> {

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final SharedIntArrayRequestWrapper object) {
        kryo.writeObject(output, object.getDelegate());
    }

    @Override
    public @NotNull SharedIntArrayRequestWrapper read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<SharedIntArrayRequestWrapper> type) {
        return new SharedIntArrayRequestWrapper(kryo.readObject(input, NewMessagesRequest.class));
    }
}
