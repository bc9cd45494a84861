/*
 * Encodes a versioned queue add replication request as four plain fields followed by three nested
 * objects, and decodes them in the same order. The queue item, state and marker go through
 * writeObject, so no class tag or null marker is stored. Read therefore always instantiates
 * PublishMessage, ConnectionEntry and ClientRef, and write must be given non-null values of those
 * classes.
 */
package queuecodec;

import client.ClientRef;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import config2.ConnectionRegistry.ConnectionEntry;
import publish.PublishMessage;
import replication.wrapper.VersionedQueueAddReplicationRequest;

/**
 * Kryo serializer for VersionedQueueAddReplicationRequest. Wire order: shared name, versioned,
 * offset, durable, then queue item, state and marker, each without a class tag through the
 * serializer registered for its class.
 */
public class VersionedQueueAddReplicationSerializer extends Serializer<VersionedQueueAddReplicationRequest> {

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final VersionedQueueAddReplicationRequest request) {
        output.writeString(request.getSharedName());
        output.writeBoolean(request.isVersioned());
        // The offset is written as a fixed eight-byte long rather than a variable-length one, so
        // read has to use readLong with no flag to stay aligned.
        output.writeLong(request.getOffset());
        output.writeBoolean(request.isDurable());
        kryo.writeObject(output, request.getQueueItem());
        kryo.writeObject(output, request.getState());
        kryo.writeObject(output, request.getMarker());
    }

    @Override
    public @NotNull VersionedQueueAddReplicationRequest read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<VersionedQueueAddReplicationRequest> type) {
        final String sharedName = input.readString();
        final boolean versioned = input.readBoolean();
        final long offset = input.readLong();
        final boolean durable = input.readBoolean();
        final PublishMessage queueItem = kryo.readObject(input, PublishMessage.class);
        final ConnectionEntry state = kryo.readObject(input, ConnectionEntry.class);
        final ClientRef marker = kryo.readObject(input, ClientRef.class);
        // The constructor takes its arguments in a different order from the wire: the queue item
        // comes before the offset, and durable comes last.
        return new VersionedQueueAddReplicationRequest(sharedName, versioned, queueItem, offset, state, marker, durable);
    }
}
