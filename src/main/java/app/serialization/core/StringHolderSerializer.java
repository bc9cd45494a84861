package app.serialization.core;

import seltaza.SeltaZaDeleteRequest;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

/**
 * Round-trips a SeltaZaDeleteRequest as its trace id alone. Kryo string encoding carries
 * null, so a null id reads back as null.
 */
public class StringHolderSerializer extends Serializer {

    public void writeStringHolder(Kryo kryo, Output output, SeltaZaDeleteRequest object) {
        output.writeString(object.getTraceId());
    }

    @SuppressWarnings("unchecked")
    public SeltaZaDeleteRequest readStringHolder(Kryo kryo, Input input, Class<SeltaZaDeleteRequest> type) {
        final String string = input.readString();
        return new SeltaZaDeleteRequest(string);
    }

    @Override
    public Object read(Kryo kryo, Input input, Class aClass) {
        return readStringHolder(kryo, input, aClass);
    }

    @Override
    public void write(Kryo kryo, Output output, Object o) {
        writeStringHolder(kryo, output, (SeltaZaDeleteRequest) o);
    }

}
