/*
 * Encodes a QueueRemovePublishBatchedReplicationRequest as client id, shared flag, two nullable
 * topic sets and the queue reference. readItem reads them back in the same order into a new
 * request. write and read only forward to the item methods.
 */
package app.serialization;

import client.ClientRef;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import replication.queue.QueueRemovePublishBatchedReplicationRequest;

import java.util.HashSet;

public class HashSetEntrySerializer extends Serializer<QueueRemovePublishBatchedReplicationRequest> {

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, final QueueRemovePublishBatchedReplicationRequest object) {
        writeItem(kryo, output, object);
    }

    @Override
    public @NotNull QueueRemovePublishBatchedReplicationRequest read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<QueueRemovePublishBatchedReplicationRequest> type) {
        return readItem(kryo, input, type);
    }

    /**
     * Both sets go through writeObjectOrNull with HashSet.class, so either may be null and comes
     * back as null. Their contents are encoded by whatever serializer Kryo holds for HashSet. The
     * queue reference has no null marker and must be present.
     */
    public void writeItem(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final QueueRemovePublishBatchedReplicationRequest handOffAction) {

        //Client
        output.writeString(handOffAction.getClientId());

        //Boolean
        output.writeBoolean(handOffAction.isShared());

        //Topics
        kryo.writeObjectOrNull(output, handOffAction.getTopics(), HashSet.class);

        //Shared topics
        kryo.writeObjectOrNull(output, handOffAction.getSharedTopics(), HashSet.class);

        //ref
        kryo.writeObject(output, handOffAction.getQueue());

    }


    /**
     * The sets come back as raw HashSet assigned to HashSet<String>; element types are not checked
     * here.
     */
    public @NotNull QueueRemovePublishBatchedReplicationRequest readItem(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<QueueRemovePublishBatchedReplicationRequest> type) {

        //Client
        final String clientId = input.readString();

        //boolean
        final boolean shared = input.readBoolean();

        //Topics
        final HashSet<String> topics = kryo.readObjectOrNull(input, HashSet.class);

        //Shared topics
        final HashSet<String> sharedTopics = kryo.readObjectOrNull(input, HashSet.class);

        //ref
        final ClientRef queue = kryo.readObject(input, ClientRef.class);


        return new QueueRemovePublishBatchedReplicationRequest(clientId, shared, topics, sharedTopics, queue);

    }
}
