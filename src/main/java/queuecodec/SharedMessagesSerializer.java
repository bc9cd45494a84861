package queuecodec;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import replication.queue.InflightMessagesRequest;
import replication.wrapper.SharedMessagesRequestV2Wrapper;

/**
 * Kryo serializer for SharedMessagesRequestV2Wrapper. The wrapper only carries its delegate, so the delegate is written
 * without a class tag through the serializer registered for InflightMessagesRequest.
 */
public class SharedMessagesSerializer extends Serializer<SharedMessagesRequestV2Wrapper> {

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final SharedMessagesRequestV2Wrapper object) {
        kryo.writeObject(output, object.getDelegate());
    }

    @Override
    public @NotNull SharedMessagesRequestV2Wrapper read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<SharedMessagesRequestV2Wrapper> type) {
        return new SharedMessagesRequestV2Wrapper(kryo.readObject(input, InflightMessagesRequest.class));
    }
}
