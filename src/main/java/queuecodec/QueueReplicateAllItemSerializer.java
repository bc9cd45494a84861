/*
 * Encodes a replicate-all queue item with Kryo and decodes it field by field, and read consumes
 * fields in exactly the order write produces them. Read hands the decoded values to the
 * overridable create step, so a subclass can return its own item class without touching the byte
 * layout. A change to the order or encoding of any field in one method must be mirrored in the
 * other.
 */
package queuecodec;

import client.ClientRef;
import clientqueue.SubscriptionEntry;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import items.QueueReplicateAllItem;

import java.util.List;

/**
 * Kryo serializer for a replicate-all queue item. Wire order: queue id, persistent, enabled,
 * shared group (nullable), entry count, then each entry with its class tag. The numbered
 * serializers share this layout and only build their own item class.
 */
public class QueueReplicateAllItemSerializer extends Serializer<QueueReplicateAllItem> {

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final QueueReplicateAllItem item) {
        output.writeString(item.getClientId());
        output.writeBoolean(item.isPersistent());
        output.writeBoolean(item.isEnabled());
        // writeObjectOrNull stores a null marker along with the value, so a missing shared group
        // reads back as null through readObjectOrNull in read.
        kryo.writeObjectOrNull(output, item.getSharedGroup(), ClientRef.class);
        // The count is written as a variable-length positive int because of the true flag, so read
        // must use readInt(true) as well; an empty list writes only the count 0 and no entries.
        output.writeInt(item.getSubscriptions().size(), true);
        for (final SubscriptionEntry entry : item.getSubscriptions()) {
            // Each entry is written with its class tag, so entries of SubscriptionEntry subclasses
            // are rebuilt as their own class by readClassAndObject.
            kryo.writeClassAndObject(output, entry);
        }
    }

    @Override
    public @NotNull QueueReplicateAllItem read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<QueueReplicateAllItem> type) {
        final String clientId = input.readString();
        final boolean persistent = input.readBoolean();
        final boolean enabled = input.readBoolean();
        final ClientRef sharedGroup = kryo.readObjectOrNull(input, ClientRef.class);
        final int size = input.readInt(true);
        // The entries are collected into an immutable list; a decoded size of 0 gives an empty
        // list, never null.
        final ImmutableList.Builder<SubscriptionEntry> entries = ImmutableList.builder();
        for (int i = 0; i < size; i++) {
            entries.add((SubscriptionEntry) kryo.readClassAndObject(input));
        }
        return create(clientId, persistent, sharedGroup, entries.build(), enabled);
    }

    protected @NotNull QueueReplicateAllItem create(final @NotNull String clientId,
                                                    final boolean persistent,
                                                    final @Nullable ClientRef sharedGroup,
                                                    final @NotNull List<SubscriptionEntry> subscriptions,
                                                    final boolean enabled) {
        return new QueueReplicateAllItem(clientId, persistent, sharedGroup, subscriptions, enabled);
    }
}
