/*
 * Stores a TalneMexRequestView as its sequence number, topic, sender, four flags and subscription
 * identifiers. It rebuilds the view by creating a TalneMexRequest and wrapping it in a new view.
 * Kryo's write and read delegate to writeSubscriptionOptions and readSubscriptionOptions, which
 * must keep the same field order.
 */
package serialization;

import codec.ImmutableIntArraySerializer2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.primitives.ImmutableIntArray;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import publish.PublishMessage;
import publish.TalneMexRequest;
import publishview.TalneMexRequestView;

import java.util.Objects;

public class SubscriptionOptionsSerializer extends Serializer {
    @NotNull
    private final ImmutableIntArraySerializer2 intArraySerializer = new ImmutableIntArraySerializer2();


    public void writeSubscriptionOptions(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final TalneMexRequestView object) {
        output.writeInt(object.getSequenceNumber());
        output.writeString(object.getTopic());
        // writeObject stores neither a class tag nor a null marker, so the sender must be non-null
        // and the reader assumes PublishMessage and uses the serializer Kryo has for that class.
        kryo.writeObject(output, object.getSender());
        // The four flags are positional booleans read back in the order retained, shared,
        // persistent, queued; reordering either side silently swaps their meaning.
        output.writeBoolean(object.isRetained());
        output.writeBoolean(object.isShared());
        output.writeBoolean(object.isPersistent());
        output.writeBoolean(object.isQueued());
        kryo.writeObjectOrNull(output, object.getSubscriptionIds(), intArraySerializer);
    }

    @NotNull
    public TalneMexRequestView readSubscriptionOptions(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<TalneMexRequestView> type) {
        final var sequenceNumber = input.readInt();
        final var topic = input.readString();
        final var sender = kryo.readObject(input, PublishMessage.class);
        final var isRetained = input.readBoolean();
        final var isShared = input.readBoolean();
        final var isPersistent = input.readBoolean();
        final var isQueued = input.readBoolean();
        // Null identifiers come back as an empty ImmutableIntArray rather than null.
        final var subscriptionIds = Objects.requireNonNullElse(kryo.readObjectOrNull(input, ImmutableIntArray.class, intArraySerializer), ImmutableIntArray.of());

        // The reader passes sequenceNumber second, after the sender, while the writer stored it
        // first; only the stream order has to match, not the constructor order.
        return new TalneMexRequestView(new TalneMexRequest(sender, sequenceNumber, topic, isRetained, isShared, isPersistent, isQueued, subscriptionIds));

    }


    @Override
    @NotNull
    public Object read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class type) {
        return readSubscriptionOptions(kryo, input, type);
    }

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final Object object) {
        writeSubscriptionOptions(kryo, output, (TalneMexRequestView) object);
    }
}
