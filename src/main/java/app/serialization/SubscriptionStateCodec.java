/*
 * Encodes a SubscriptionGroup as the client id, the persistent and enabled flags, the shared group
 * reference through PropertyCodecs, the subscription list and a trailing length. Each list element
 * goes through ClientQueueEntryCodec, so every subscription carries its own type tag and trailer
 * nested inside this record. readSubscriptionState reads in the same order, builds the group, and
 * then applies the enabled flag separately.
 */
package app.serialization;

import codec.Codec;
import codec.ListCodec;
import codec.PropertyCodecs;
import clientqueue.SubscriptionGroup;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SubscriptionStateCodec implements Codec {

    private final @NotNull ListCodec subscriptionListCodec;
    private final @NotNull PropertyCodecs propertyCodec;
    private final @NotNull ClientQueueEntryCodec queueEntryCodec;

    @Inject
    public SubscriptionStateCodec(
            final @NotNull ListCodec subscriptionListCodec,
            final @NotNull PropertyCodecs propertyCodec,
            final @NotNull ClientQueueEntryCodec queueEntryCodec) {
        this.subscriptionListCodec = subscriptionListCodec;
        this.propertyCodec = propertyCodec;
        this.queueEntryCodec = queueEntryCodec;
    }

    public void writeSubscriptionState(final @NotNull SubscriptionGroup state, final @NotNull Output output) {
        output.writeString(state.getClientId());
        output.writeBoolean(state.isPersistent());
        output.writeBoolean(state.isEnabled());
        propertyCodec.writeClientRef(state.getSharedGroup(), output);
        subscriptionListCodec.writeList(state.getSubscriptions(), queueEntryCodec, output);
        output.writeVarInt(0, true);
    }

    public @NotNull SubscriptionGroup readSubscriptionState(final @NotNull Input input) {
        var clientId = input.readString();
        var persistent = input.readBoolean();
        var enabled = input.readBoolean();
        var sharedGroup = propertyCodec.readClientRef(input);
        var subscriptions = subscriptionListCodec.readList(queueEntryCodec, input);
        // The constructor has no enabled parameter, so the flag read earlier is held in a local
        // and set afterwards. Without setEnabled the stored flag would be lost.
        var state = new SubscriptionGroup(clientId, persistent, sharedGroup, subscriptions);
        state.setEnabled(enabled);
        // The outer trailing length is read only after the whole list, because each entry's own
        // trailer is consumed inside ClientQueueEntryCodec.
        input.skip(input.readVarInt(true));
        return state;
    }

    @Override
    public @NotNull Object read2(final @NotNull Input input) {
        return readSubscriptionState(input);
    }

    @Override
    public void write2(final @NotNull Object object, final @NotNull Output output) {
        writeSubscriptionState((SubscriptionGroup) object, output);
    }
}
