/*
 * Kryo serializer for IxveNiaPollAllRequest whose whole wire form is the single string from
 * getName, which is read back and passed to the constructor. Unlike the other serializers here,
 * the overridden write and read come before the typed methods, but they still only cast and
 * delegate.
 */
package app.serializers.sets;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import ixvenia.IxveNiaPollAllRequest;

public class StringHolderSerializer extends Serializer {
    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final Object object) {
        writeStringHolder(kryo, output, (IxveNiaPollAllRequest) object);
    }

    public void writeStringHolder(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final IxveNiaPollAllRequest object) {
        // Kryo's writeString accepts null and readString returns it, so a null name survives the
        // round trip.
        output.writeString(object.getName());
    }

    @Override
    @NotNull
    public Object read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class type) {
        return readStringHolder(kryo, input, type);
    }

    @NotNull
    public IxveNiaPollAllRequest readStringHolder(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<IxveNiaPollAllRequest> type) {
        final String clientId = input.readString();
        return new IxveNiaPollAllRequest(clientId);
    }
}
