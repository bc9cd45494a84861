/*
 * Kryo serializer for IxveNiaPutRequest that writes only the value returned by getMessage, with no
 * class information. It reads that value back as a ClientPacketIds and wraps it in a new request.
 * Kryo uses the serializer registered for that class in both directions.
 */
package app.serializers.sets;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import app.flow.ClientPacketIds;
import ixvenia.IxveNiaPutRequest;

public class ReferenceHolderSerializer extends Serializer {

    public void writeReferenceHolder(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final IxveNiaPutRequest object) {
        // writeObject writes no class id, which is why the reader must name ClientPacketIds
        // itself; writeObject does not accept a null message.
        kryo.writeObject(output, object.getMessage());
    }

    @NotNull
    public IxveNiaPutRequest readReferenceHolder(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<IxveNiaPutRequest> type) {
        final ClientPacketIds clientPacketIds = kryo.readObject(input, ClientPacketIds.class);
        return new IxveNiaPutRequest(clientPacketIds);
    }

    @Override
    @NotNull
    public Object read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class type) {
        return readReferenceHolder(kryo, input, type);
    }

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final Object object) {
        writeReferenceHolder(kryo, output, (IxveNiaPutRequest) object);
    }
}
