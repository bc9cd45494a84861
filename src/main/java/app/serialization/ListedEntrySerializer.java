/*
 * Encodes a QueueReadNewReplicationRequest as client id, shared flag, packet ids, topics, topic
 * filters, queue reference and shared group. readItem reads them in the same order. The group is
 * treated as optional at the end of the record.
 */
package app.serialization;

import client.ClientRef;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.ImmutableIntArray;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import replication.queue.QueueReadNewReplicationRequest;

public class ListedEntrySerializer extends Serializer<QueueReadNewReplicationRequest> {

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, final QueueReadNewReplicationRequest object) {
        writeItem(kryo, output, object);
    }

    @Override
    public @NotNull QueueReadNewReplicationRequest read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<QueueReadNewReplicationRequest> type) {
        return readItem(kryo, input, type);
    }

    /**
     * Packet ids, topics, topic filters and the queue reference use writeObject, which writes no
     * class and no null marker, so all four must be non-null. The shared group goes last through
     * writeString, which also encodes null.
     */
    public void writeItem(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final QueueReadNewReplicationRequest handOffAction) {

        //Client
        output.writeString(handOffAction.getClientId());

        //Boolean
        output.writeBoolean(handOffAction.isShared());

        //PackeTIds
        kryo.writeObject(output, handOffAction.getPacketIds());

        //Topics
        kryo.writeObject(output, handOffAction.getTopics());

        //TopicFilters
        kryo.writeObject(output, handOffAction.getTopicFilters());

        //ref
        kryo.writeObject(output, handOffAction.getQueue());

        //Shared Group is nullable
        output.writeString(handOffAction.getSharedGroup());

    }


    /**
     * The reader names ImmutableIntArray for the ids and ImmutableList for both string lists, so
     * the serializers Kryo holds for those classes decide how they are decoded.
     */
    public @NotNull QueueReadNewReplicationRequest readItem(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<QueueReadNewReplicationRequest> type) {

        //Client
        final String clientId = input.readString();

        //Boolean
        final boolean shared = input.readBoolean();

        //PackeTIds
        final ImmutableIntArray ids = kryo.readObject(input, ImmutableIntArray.class);

        //Topics
        final ImmutableList<String> topics = kryo.readObject(input, ImmutableList.class);

        //TopicFilters
        final ImmutableList<String> topicFilters = kryo.readObject(input, ImmutableList.class);

        //ref
        final ClientRef queue = kryo.readObject(input, ClientRef.class);

        //Shared Group is nullable
        final String group;
        // The group is read only while at least one byte remains. Otherwise it is
        // null, so payloads that end after the queue reference still read.
        if (!input.eof()) {
            group = input.readString();
        } else {
            group = null;
        }


        // A missing group and a group written as null both produce a null group here.
        return new QueueReadNewReplicationRequest(clientId, shared, ids, topics, topicFilters, queue, group);

    }
}
