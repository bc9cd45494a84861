/*
 * Kryo serializer for ClientRef that stores only the map returned by getMap, written with its
 * class tag, and on reading wraps the decoded map in a new ClientRef.
 */
package codec;

import client.ClientRef;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.HashMap;

public class PropertyMapSerializer extends Serializer {

    public void writeMap(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final ClientRef properties) {
        kryo.writeClassAndObject(output, properties.getMap());
    }

    @NotNull
    public ClientRef readMap(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<ClientRef> type) {
        // The decoded object must be a HashMap or the cast throws ClassCastException, so getMap
        // has to return a HashMap for a round trip to work.
        final var map = (HashMap) kryo.readClassAndObject(input);
        return new ClientRef(map);
    }

    @NotNull
    @Override
    public Object read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class type) {
        return readMap(kryo, input, type);
    }

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final Object o) {
        this.writeMap(kryo, output, (ClientRef) o);
    }
}
