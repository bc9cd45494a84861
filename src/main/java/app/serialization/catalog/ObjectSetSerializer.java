/*
 * Encodes a ClientInfoCollection as its set of ClientInfo values and rebuilds the collection from
 * the decoded set. The set is written with its class, so the reader can recreate the same set type
 * without knowing it in advance.
 */
package app.serialization.catalog;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import clients.ClientInfo;
import clients.ClientInfoCollection;

import java.util.Set;

public class ObjectSetSerializer extends Serializer {

    public void writeObjectSet(@NotNull Kryo kryo, @NotNull Output output, @NotNull ClientInfoCollection object) {
        final Set<ClientInfo> topicEntities = object.getClientInfos();
        kryo.writeClassAndObject(output, topicEntities);
    }

    @SuppressWarnings("unchecked")
    @NotNull
    public ClientInfoCollection readObjectSet(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<ClientInfoCollection> type) {
        // readClassAndObject returns Object. The unchecked cast checks only that the result is a
        // Set, so an element of another type surfaces later, when that element is used.
        final Set<ClientInfo> values = (Set<ClientInfo>) kryo.readClassAndObject(input);
        return new ClientInfoCollection(values);
    }

    @Override
    @NotNull
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class aClass) {
        return readObjectSet(kryo, input, aClass);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object o) {
        writeObjectSet(kryo, output, (ClientInfoCollection) o);
    }
}
