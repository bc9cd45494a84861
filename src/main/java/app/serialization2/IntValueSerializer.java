/*
 * Kryo calls write and read, which pass straight to writeValue and readValue. The bucket travels
 * as a fixed 4-byte int, and the Kryo and type arguments are not used.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import telmelin.TelmeLinInformationBucketRequest;

/**
 * Encodes only the bucket number of a TelmeLinInformationBucketRequest.
 */
public class IntValueSerializer extends Serializer<TelmeLinInformationBucketRequest> {
    public void writeValue(@NotNull Kryo kryo, @NotNull Output output, @NotNull TelmeLinInformationBucketRequest object) {
        output.writeInt(object.getBucket());
    }

    public @NotNull TelmeLinInformationBucketRequest readValue(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<TelmeLinInformationBucketRequest> type) {
        // Only the bucket comes from the stream, so an empty or truncated input makes Kryo throw
        // here rather than yield a default request.
        return new TelmeLinInformationBucketRequest(input.readInt());
    }

    @Override
    public @NotNull TelmeLinInformationBucketRequest read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<TelmeLinInformationBucketRequest> type) {
        return readValue(kryo, input, type);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull TelmeLinInformationBucketRequest object) {
        writeValue(kryo, output, object);
    }
}
