/*
 * Kryo calls write and read, which pass straight to writeValue and readValue. The Kryo and type
 * arguments are unused because a single string needs no nested serializer.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import telmelin.TelmeLinDetailRequest;

/**
 * Encodes a TelmeLinDetailRequest as its topic string only. No other field of the request
 * reaches the stream.
 */
public class StringValueSerializer extends Serializer<TelmeLinDetailRequest> {
    public void writeValue(@NotNull Kryo kryo, @NotNull Output output, @NotNull TelmeLinDetailRequest object) {
        // writeString records where the string ends, so readValue needs no separate count.
        output.writeString(object.getTopic());
    }

    public @NotNull TelmeLinDetailRequest readValue(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<TelmeLinDetailRequest> type) {
        // readString yields null if the writer wrote a null topic, and that value reaches the
        // constructor unchanged.
        return new TelmeLinDetailRequest(input.readString());
    }

    @Override
    public @NotNull TelmeLinDetailRequest read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<TelmeLinDetailRequest> type) {
        return readValue(kryo, input, type);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull TelmeLinDetailRequest object) {
        writeValue(kryo, output, object);
    }
}
