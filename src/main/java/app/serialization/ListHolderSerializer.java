/*
 * Converts a QueueReplicateAllRequest to bytes for Kryo. Its items are written through ListCodec,
 * with SubscriptionStateCodec handling each element, followed by a varint count. The reader
 * decodes the list with the same codec, reads the count and skips that many bytes before building
 * the request. Both codecs are injected into final fields.
 */
package app.serialization;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import codec.ListCodec;
import replication.queue.QueueReplicateAllRequest;

@Singleton
public class ListHolderSerializer extends Serializer<QueueReplicateAllRequest> {
    @NotNull
    private final ListCodec listCodec;
    @NotNull
    private final SubscriptionStateCodec entryCodec;

    @Inject
    public ListHolderSerializer(@NotNull final ListCodec listCodec, @NotNull final SubscriptionStateCodec entryCodec) {
        this.listCodec = listCodec;
        this.entryCodec = entryCodec;
    }

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, final QueueReplicateAllRequest object) {
        writeList(kryo, output, object);
    }

    @Override
    public @NotNull QueueReplicateAllRequest read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<QueueReplicateAllRequest> type) {
        return readList(kryo, input, type);
    }

    public void writeList(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final QueueReplicateAllRequest handOffAction) {
        // Same element codec as readList uses; pairing different codecs would misread every
        // element.
        listCodec.writeList(handOffAction.getItems(), entryCodec, output);

        // Trailing unsigned varint of 0 tells the reader there are no extra bytes to skip.
        output.writeVarInt(0,true);

    }

    public @NotNull QueueReplicateAllRequest readList(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<QueueReplicateAllRequest> type) {


        final ImmutableList handoffs = listCodec.readList(entryCodec, input);



        // Read only after the list; for data from writeList the count is 0 and skip moves nothing.
        final int overAllocated = input.readVarInt(true);
        input.skip(overAllocated);

        return new QueueReplicateAllRequest(handoffs);

    }
}
