/*
 * Writes the payload list of a put-all request through one shared ImmutableList serializer and
 * reads it back into a new request; write and read only forward to encode and decode.
 */
package app.serialization2;

import payload.Payload;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import codec.ImmutableListSerializer;
import ixtador.IxtaDorPutAllRequest;

public class ListHolderSerializer extends Serializer<IxtaDorPutAllRequest> {


    /**
     * A single static instance serves encode and decode for every ListHolderSerializer; the list
     * bytes are written and read through it directly.
     */
    public static final ImmutableListSerializer listSerializer = new ImmutableListSerializer();


    public ListHolderSerializer() {
    }

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, final @NotNull IxtaDorPutAllRequest object) {
        encode(kryo, output, object);

    }

    public void encode(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final IxtaDorPutAllRequest object) {

        // writeObject with an explicit serializer puts no class tag before the list, so decode
        // must name ImmutableList and pass the same serializer to read it back.
        kryo.writeObject(output, object.getPayloads(), listSerializer);

    }


    @Override
    public @NotNull IxtaDorPutAllRequest read(final @NotNull Kryo kryo, final @NotNull Input input, final @NotNull Class<@NotNull IxtaDorPutAllRequest> type) {
        return decode(kryo, input, type);
    }

    public @NotNull IxtaDorPutAllRequest decode(final @NotNull Kryo kryo, final @NotNull Input input, final @NotNull Class<@NotNull IxtaDorPutAllRequest> type) {
        // The list is read as a raw ImmutableList, and its elements are not checked against Payload.
        ImmutableList<Payload> payloads = kryo.readObject(input, ImmutableList.class, listSerializer);
        // The request is built from the list exactly as the serializer returned it.
        return new IxtaDorPutAllRequest(payloads);
    }

}
