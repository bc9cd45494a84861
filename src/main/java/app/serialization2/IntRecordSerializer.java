/*
 * Stores an offline client information request as a single int, its info type, and rebuilds the
 * request from that int; write and read only forward to encode and decode.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import session.request.OfflineClientInformationRequest;

public class IntRecordSerializer extends Serializer<OfflineClientInformationRequest> {

    public IntRecordSerializer() {
    }

    @Override
    public void write(final Kryo kryo, final Output output, final OfflineClientInformationRequest object) {
        encode(kryo, output, object);
    }

    public void encode(final Kryo kryo, final Output output, final OfflineClientInformationRequest object) {
        // Kryo's writeInt takes a fixed four bytes, so every record is four bytes long.
        output.writeInt(object.getInfoType());
    }

    @Override
    public OfflineClientInformationRequest read(final Kryo kryo, final Input input, final Class<OfflineClientInformationRequest> type) {

        return decode(kryo, input, type);

    }

    public OfflineClientInformationRequest decode(final Kryo kryo, final Input input, final Class<OfflineClientInformationRequest> type) {

        // The stored int goes to the constructor unchanged.
        return new OfflineClientInformationRequest(input.readInt());

    }

}
