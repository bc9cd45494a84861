/*
 * Stores an online client information request as a single int, its info type, and rebuilds the
 * request from that int; write and read only forward to encode and decode.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import session.request.OnlineClientInformationRequest;

public class IntValueRecordSerializer extends Serializer<OnlineClientInformationRequest> {

    public IntValueRecordSerializer() {
    }

    @Override
    public void write(final Kryo kryo, final Output output, final OnlineClientInformationRequest object) {
        encode(kryo, output, object);
    }

    public void encode(final Kryo kryo, final Output output, final OnlineClientInformationRequest object) {
        // Kryo's writeInt takes a fixed four bytes, so every record is four bytes long.
        output.writeInt(object.getInfoType());
    }

    @Override
    public OnlineClientInformationRequest read(final Kryo kryo, final Input input, final Class<OnlineClientInformationRequest> type) {
        return decode(kryo, input, type);
    }

    public OnlineClientInformationRequest decode(final Kryo kryo, final Input input, final Class<OnlineClientInformationRequest> type) {

        // The stored int goes to the constructor unchanged.
        return new OnlineClientInformationRequest(input.readInt());

    }

}
