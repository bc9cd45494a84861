/*
 * Stores a shared subscription cache invalidation request as a class-tagged set of entries
 * followed by a prefix string, and reads the two back in that order. write and read only forward
 * to encode and decode.
 */
package app.serialization2;

import app.clientsession.SubscriptionTarget;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import subscription.InvalidateSharedSubscriptionCacheRequest;

public class SetNameRecordSerializer extends Serializer<InvalidateSharedSubscriptionCacheRequest> {

    public SetNameRecordSerializer() {
    }

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, final @NotNull InvalidateSharedSubscriptionCacheRequest object) {
        encode(kryo, output, object);
    }

    public void encode(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final InvalidateSharedSubscriptionCacheRequest object) {

        // The set goes first and the prefix second; decode must keep this order even though the
        // constructor takes the prefix first.
        kryo.writeClassAndObject(output, object.getEntries());
        output.writeString(object.getPrefix());

    }


    @Override
    public @NotNull InvalidateSharedSubscriptionCacheRequest read(final @NotNull Kryo kryo, final @NotNull Input input, final @NotNull Class<@NotNull InvalidateSharedSubscriptionCacheRequest> type) {
        return decode(kryo, input, type);
    }

    public @NotNull InvalidateSharedSubscriptionCacheRequest decode(final @NotNull Kryo kryo, final @NotNull Input input, final @NotNull Class<@NotNull InvalidateSharedSubscriptionCacheRequest> type) {

        // Only an ImmutableSet passes this cast, and the SubscriptionTarget element type is not
        // checked.
        final ImmutableSet<SubscriptionTarget> entries = (ImmutableSet<SubscriptionTarget>) kryo.readClassAndObject(input);
        final String prefix = input.readString();
        // Argument order differs from stream order: the prefix, read last, is passed first.
        return new InvalidateSharedSubscriptionCacheRequest(prefix, entries);

    }

}
