package queuecodec;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import replication.queue.QueueBatchedAddReplicationRequest;
import replication.wrapper.SharedQueueReplicationRequestWrapper;

/**
 * Kryo serializer for SharedQueueReplicationRequestWrapper. The wrapper only carries its delegate, so the delegate is written
 * without a class tag through the serializer registered for QueueBatchedAddReplicationRequest.
 */
public class SharedQueueReplicationSerializer extends Serializer<SharedQueueReplicationRequestWrapper> {

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final SharedQueueReplicationRequestWrapper object) {
        kryo.writeObject(output, object.getDelegate());
    }

    @Override
    public @NotNull SharedQueueReplicationRequestWrapper read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<SharedQueueReplicationRequestWrapper> type) {
        return new SharedQueueReplicationRequestWrapper(kryo.readObject(input, QueueBatchedAddReplicationRequest.class));
    }
}
