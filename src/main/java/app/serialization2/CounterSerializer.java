/*
 * Converts a SharedSubscriptionInformationBucketRequest to and from Kryo by writing only its
 * bucket number, as a fixed 4-byte int. Kryo calls write and read, which pass straight through to
 * writeValue and readValue, and the Kryo and type arguments go unused.
 */
package app.serialization2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import subscription.SharedSubscriptionInformationBucketRequest;

public class CounterSerializer extends Serializer<SharedSubscriptionInformationBucketRequest> {
    public void writeValue(@NotNull Kryo kryo, @NotNull Output output, @NotNull SharedSubscriptionInformationBucketRequest object) {
        output.writeInt(object.getBucket());
    }

    public @NotNull SharedSubscriptionInformationBucketRequest readValue(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<SharedSubscriptionInformationBucketRequest> type) {
        // No other state of the request is on the stream, so the rebuilt request carries only the
        // bucket read here.
        return new SharedSubscriptionInformationBucketRequest(input.readInt());
    }

    @Override
    public @NotNull SharedSubscriptionInformationBucketRequest read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<SharedSubscriptionInformationBucketRequest> type) {
        return readValue(kryo, input, type);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull SharedSubscriptionInformationBucketRequest object) {
        writeValue(kryo, output, object);
    }
}
