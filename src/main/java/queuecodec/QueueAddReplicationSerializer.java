package queuecodec;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import replication.queue.QueueAddReplicationRequest;
import replication.wrapper.QueueAddReplicationRequestWrapper;

/**
 * Kryo serializer for QueueAddReplicationRequestWrapper. The wrapper only carries its delegate, so the delegate is written
 * without a class tag through the serializer registered for QueueAddReplicationRequest.
 */
public class QueueAddReplicationSerializer extends Serializer<QueueAddReplicationRequestWrapper> {

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final QueueAddReplicationRequestWrapper object) {
        kryo.writeObject(output, object.getDelegate());
    }

    @Override
    public @NotNull QueueAddReplicationRequestWrapper read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<QueueAddReplicationRequestWrapper> type) {
        return new QueueAddReplicationRequestWrapper(kryo.readObject(input, QueueAddReplicationRequest.class));
    }
}
