/*
 * Serializes a ClientDetails as a pair of nested objects, its detail result and then its
 * connection result, each written with its class so Kryo dispatches to their own serializers; read
 * and write delegate to the typed methods.
 */
package app.serial.model;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import clients.ClientDetailResult;
import clients.ClientDetails;
import clients.ConnectionResult;

public class PairSerializer extends Serializer {

    public void encodePair(@NotNull Kryo kryo, @NotNull Output output, @NotNull ClientDetails pair) {
        kryo.writeClassAndObject(output, pair.getDetailResult());
        kryo.writeClassAndObject(output, pair.getConnectionResult());
    }

    @NotNull
    public ClientDetails decodePair(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<ClientDetails> type) {
        // Read in write order, detail result first; the constructor then takes the connection
        // result first, so the arguments are swapped relative to the stream.
        ClientDetailResult detailResult = (ClientDetailResult) kryo.readClassAndObject(input);
        ConnectionResult connectionResult = (ConnectionResult) kryo.readClassAndObject(input);
        return new ClientDetails(connectionResult, detailResult);
    }

    @Override
    @NotNull public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class type) {
        return decodePair(kryo, input, type);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object object) {
        encodePair(kryo, output, (ClientDetails) object);
    }
}
