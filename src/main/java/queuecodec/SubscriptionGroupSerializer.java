/*
 * Encodes a SubscriptionGroup by wrapping it in a QueueReplicateAllItem and delegating to a
 * private QueueReplicateAllItemSerializer, so groups and replicate-all items share one byte
 * layout. Read decodes such an item and rebuilds the group from its fields.
 */
package queuecodec;

import clientqueue.SubscriptionGroup;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import items.QueueReplicateAllItem;

/**
 * Kryo serializer for SubscriptionGroup, in QueueReplicateAllItemSerializer's layout.
 */
public class SubscriptionGroupSerializer extends Serializer<SubscriptionGroup> {

    private final @NotNull QueueReplicateAllItemSerializer itemSerializer = new QueueReplicateAllItemSerializer();

    @Override
    public void write(@NotNull final Kryo kryo, @NotNull final Output output, @NotNull final SubscriptionGroup group) {
        itemSerializer.write(kryo, output, new QueueReplicateAllItem(group));
    }

    @Override
    public @NotNull SubscriptionGroup read(@NotNull final Kryo kryo, @NotNull final Input input, @NotNull final Class<SubscriptionGroup> type) {
        final QueueReplicateAllItem item = itemSerializer.read(kryo, input, QueueReplicateAllItem.class);
        final SubscriptionGroup group = new SubscriptionGroup(item.getClientId(), item.isPersistent(), item.getSharedGroup(), item.getSubscriptions());
        // The enabled flag is not a SubscriptionGroup constructor argument, so it is copied from
        // the decoded item after construction; without this step the group would keep its default
        // flag.
        group.setEnabled(item.isEnabled());
        return group;
    }
}
