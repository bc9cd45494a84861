package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import telmelin.TelmeLinGetRequest;

/**
 * Encodes a TelmeLinGetRequest as its topic string only. readValue reads that one string
 * and nothing more, so both sides change together.
 */
public class NameSerializer extends Serializer<TelmeLinGetRequest> {
    public void writeValue(Kryo kryo, Output output, TelmeLinGetRequest object) {
        output.writeString(object.getTopic());
    }

    public TelmeLinGetRequest readValue(Kryo kryo, Input input, Class<TelmeLinGetRequest> type) {
        return new TelmeLinGetRequest(input.readString());
    }

    @Override
    public TelmeLinGetRequest read(Kryo kryo, Input input, Class<TelmeLinGetRequest> type) {
        return readValue(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, TelmeLinGetRequest object) {
        writeValue(kryo, output, object);
    }
}
