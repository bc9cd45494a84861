/*
 * Encodes a cluster publish request as a flat sequence of fields and decodes it by reading the
 * same sequence back into the constructor. Subscription identifiers go through a private
 * ImmutableIntArraySerializer2 with a null marker. A null written there comes back as an empty
 * array, so a decoded request always holds an array.
 */
package publishcodec;

import codec.ImmutableIntArraySerializer2;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.primitives.ImmutableIntArray;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import publish.PublishMessage;
import publish.TalneMexRequest;

import javax.inject.Inject;
import javax.inject.Singleton;
import java.util.Objects;

/**
 * Writes a cluster publish request: sequence number, topic, the publish, the retained, shared,
 * persistent and queued flags, then the subscription identifiers; the reader reads them in the
 * same order.
 */
@Singleton
public class TalneMexSerializer extends Serializer<TalneMexRequest> {

    private final @NotNull ImmutableIntArraySerializer2 intArraySerializer = new ImmutableIntArraySerializer2();

    @Inject
    public TalneMexSerializer() {
    }

    @Override
    public void write(final @NotNull Kryo kryo, final @NotNull Output output, final @NotNull TalneMexRequest request) {
        output.writeInt(request.getSequenceNumber());
        output.writeString(request.getTopic());
        kryo.writeObject(output, request.getSender());
        // The four flags are bare booleans with no names on the wire; reordering them on one side
        // alone would silently swap their meanings instead of failing.
        output.writeBoolean(request.isRetained());
        output.writeBoolean(request.isShared());
        output.writeBoolean(request.isPersistent());
        output.writeBoolean(request.isQueued());
        // writeObjectOrNull writes a marker first, so a request without identifiers can still be
        // encoded.
        kryo.writeObjectOrNull(output, request.getSubscriptionIds(), intArraySerializer);
    }

    @Override
    public @NotNull TalneMexRequest read(final @NotNull Kryo kryo, final @NotNull Input input, final @NotNull Class<TalneMexRequest> type) {
        final int sequenceNumber = input.readInt();
        final String topic = input.readString();
        final PublishMessage sender = kryo.readObject(input, PublishMessage.class);
        final boolean retained = input.readBoolean();
        final boolean shared = input.readBoolean();
        final boolean persistent = input.readBoolean();
        final boolean queued = input.readBoolean();
        // A null identifier list is read back as ImmutableIntArray.of(): null on write becomes
        // empty after read.
        final ImmutableIntArray subscriptionIds = Objects.requireNonNullElse(
                kryo.readObjectOrNull(input, ImmutableIntArray.class, intArraySerializer), ImmutableIntArray.of());
        // The constructor takes the sender first and the sequence number second, unlike the wire
        // order, so arguments here must be matched by name and not by position.
        return new TalneMexRequest(sender, sequenceNumber, topic, retained, shared, persistent, queued, subscriptionIds);
    }
}
