/*
 * Stores the client id set of a missing sessions request together with its class and rebuilds the
 * request from the set read back; write and read only forward to encode and decode.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.util.Set;
import session.request.MissingSessionsRequest;

public class SetHolderRecordSerializer extends Serializer<MissingSessionsRequest> {


    public SetHolderRecordSerializer() {
    }

    @Override
    public void write(final Kryo kryo, final Output output, final MissingSessionsRequest object) {

        encode(kryo, output, object);


    }


    public void encode(final Kryo kryo, final Output output, final MissingSessionsRequest object) {
        // The set's class goes into the stream, so on read Kryo rebuilds the same Set
        // implementation the request held.
        kryo.writeClassAndObject(output, object.getClientIds());
    }

    @Override
    public MissingSessionsRequest read(final Kryo kryo, final Input input, final Class<MissingSessionsRequest> type) {

        return decode(kryo, input, type);

    }


    public MissingSessionsRequest decode(final Kryo kryo, final Input input, final Class<MissingSessionsRequest> type) {

        // Any Set passes this unchecked cast; that its elements are strings is assumed, not
        // checked.
        Set<String> clientIds = (Set<String>) kryo.readClassAndObject(input);
        return new MissingSessionsRequest(clientIds);

    }

}
