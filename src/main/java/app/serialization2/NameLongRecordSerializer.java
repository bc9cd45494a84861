/*
 * Stores a client takeover request as the client id string followed by the ttl as a long, and
 * reads them back in that order. write and read only forward to encode and decode; decode also
 * accepts a stream that ends right after the client id.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import session.request.ClientTakeoverRequest;

public class NameLongRecordSerializer extends Serializer<ClientTakeoverRequest> {


    public NameLongRecordSerializer() {
    }

    @Override
    public void write(final Kryo kryo, final Output output, final ClientTakeoverRequest object) {

        encode(kryo, output, object);

    }


    public void encode(final Kryo kryo, final Output output, final ClientTakeoverRequest object) {

        output.writeString(object.getClientId());
        // writeLong takes a fixed eight bytes, which is what canReadLong checks for in decode.
        output.writeLong(object.getTtl());

    }

    @Override
    public ClientTakeoverRequest read(final Kryo kryo, final Input input, final Class<ClientTakeoverRequest> type) {

        return decode(kryo, input, type);

    }

    public ClientTakeoverRequest decode(final Kryo kryo, final Input input, final Class<ClientTakeoverRequest> type) {


        final String clientId = input.readString();

        // data without the trailing long falls back to the maximum value
        if (!input.canReadLong()) {
            return new ClientTakeoverRequest(clientId, Long.MAX_VALUE);
        }
        // When the eight bytes are there, the stored ttl is used as is.
        final long ttl = input.readLong();
        return new ClientTakeoverRequest(clientId, ttl);

    }
}
