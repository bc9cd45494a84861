/*
 * Turns recent dropped-message counts into error-level dashboard events, one per drop reason. For
 * each of six reasons it looks at the newest slot of that reason's sliding-window history and adds
 * an event when the newest value is positive. The event's time is the last drop time for that
 * reason, or the later of the plain and shared variants where both exist. The list passed in is
 * stored in a field so the six private helpers can reach it, and a per-reason counter decides when
 * an entry already in the list is moved to its end.
 */
package app.attention2;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import dashboard.metrics.DashboardEvent;
import dashboard.metrics.EventLevel;
import dashboard.metrics.EventType;
import minetra.BrabeVexMetrics;
import minetra.BrabeVexReason;
import minetra.SlidingWindowStore;

import java.util.List;

import javax.inject.Inject;

import static com.google.common.base.Preconditions.checkNotNull;

@LazySingleton
public class DroppedMessagesContributor implements AttentionContributor {
    @NotNull
    private final BrabeVexMetrics metrics;
    @Nullable
    private List<DashboardEvent> attentionMessages;

    /**
     * Each counter keeps the newest history value seen for one reason. It changes only in the
     * branch where an equal entry was already in the list, never when an entry is first added.
     */
    private long lastInternalErrorCount = 0;
    private long lastPacketSizeExceededCount = 0;
    private long lastQueueFullCount = 0;
    private long lastExtensionPreventedCount = 0;
    private long lastQos0MemoryCount = 0;
    private long lastQos0ChannelCount = 0;
        
    private static final @NotNull String INTERNAL_ERROR_MESSAGE = "Dropped Message: Internal error";
    private static final @NotNull String PACKET_SIZE_EXCEEDED_MESSAGE = "Dropped Message: Maximum packet size exceeded";
    private static final @NotNull String QUEUE_FULL_MESSAGE = "Dropped Message: Full client message queue";
    private static final @NotNull String EXTENSION_PREVENTED_MESSAGE = "Dropped Message: Extension prevented";
    private static final @NotNull String QOS0_MEMORY_MESSAGE = "Dropped Message: QoS 0 memory exceeded";
    private static final @NotNull String QOS0_CHANNEL_NOT_WRITABLE_MESSAGE = "Dropped Message: QoS 0 channel not writable";

    @Inject
    public DroppedMessagesContributor(final @NotNull BrabeVexMetrics metrics) {
        this.metrics = metrics;
    }

    public @Nullable Void addAttentionMessages(final @NotNull List<DashboardEvent> messages) {
        // Must be set before the helpers run, because each of them checks it for null and writes
        // into it.
        this.attentionMessages = messages;
        addBrabeVexEntries();
        return null;
    }

    /**
     * A single store snapshot reference serves all six checks, and the fixed call order sets the
     * order of the entries added to an empty list.
     */
    private void addBrabeVexEntries() {
        final SlidingWindowStore store = metrics.getSlidingWindowStore();

        addInternalErrorEntry(store);
        addPacketSizeEntry(store);
        addQueueFullEntry(store);
        addExtensionPreventedEntry(store);
        addQos0MemoryEntry(store);
        addQos0ChannelEntry(store);
    }

    private void addInternalErrorEntry(final SlidingWindowStore store) {
        // Fails fast if a helper is ever reached without a list having been stored first.
        checkNotNull(attentionMessages, "Message list must never be null here");

        // Both conditions are needed: an empty history has no last entry, and a newest value of
        // zero means no recent drops, so no event is added.
        if (store.getInternalErrorHistory().size() > 0 && store.getInternalErrorHistory().lastEntry().getValue() > 0) {
            final long lastSlot = metrics.getLastDroppedTime(BrabeVexReason.INTERNAL_ERROR);
            final long sharedLastSlot = metrics.getLastDroppedTime(BrabeVexReason.SHARED_INTERNAL_ERROR);
            // Uses the later of the two drop times. For example, a plain time of 1000 and a shared
            // time of 1500 give 1500.
            final long time = lastSlot > sharedLastSlot ? lastSlot : sharedLastSlot;

            final DashboardEvent messageItem = new DashboardEvent(
                    time,
                    INTERNAL_ERROR_MESSAGE,
                    EventLevel.ERROR,
                    EventType.DROPPED_MESSAGES
            );

            // Whether an entry counts as present depends on DashboardEvent equality. When it is
            // absent, the entry is added and the counter is left as it is.
            if (!attentionMessages.contains(messageItem)) {
                attentionMessages.add(messageItem);
            } else {
                final Long value = store.getInternalErrorHistory().lastEntry().getValue();
                // When the newest value is larger, for example 5 against a stored 3, the equal
                // entry is removed and appended at the end, and the counter becomes 5. If a later
                // call sees 5 again, the list is left unchanged.
                if (value > lastInternalErrorCount) {
                    attentionMessages.remove(messageItem);
                    attentionMessages.add(messageItem);
                    lastInternalErrorCount = value;
                }
            }
        }
    }

    private void addPacketSizeEntry(final SlidingWindowStore store) {
        checkNotNull(attentionMessages, "Message list must never be null here");

        // Follows the same present-and-positive test as internal errors, but the time comes from a
        // single drop reason with no shared variant.
        if (store.getMaxPacketSizeHistory().size() > 0 && store.getMaxPacketSizeHistory().lastEntry().getValue() > 0) {
            final DashboardEvent messageItem = new DashboardEvent(
                    metrics.getLastDroppedTime(BrabeVexReason.MAX_PACKET_SIZE_EXCEEDED),
                    PACKET_SIZE_EXCEEDED_MESSAGE,
                    EventLevel.ERROR,
                    EventType.DROPPED_MESSAGES
            );

            if (!attentionMessages.contains(messageItem)) {
                attentionMessages.add(messageItem);
            } else {
                final Long value = store.getMaxPacketSizeHistory().lastEntry().getValue();
                // Follows the same move-to-end rule as internal errors, using this reason's own
                // counter.
                if (value > lastPacketSizeExceededCount) {
                    attentionMessages.remove(messageItem);
                    attentionMessages.add(messageItem);
                    lastPacketSizeExceededCount = value;
                }
            }
        }
    }

    private void addQueueFullEntry(final SlidingWindowStore store) {
        checkNotNull(attentionMessages, "Message list must never be null here");

        if (store.getClientQueueFullHistory().size() > 0 && store.getClientQueueFullHistory().lastEntry().getValue() > 0) {
            final long lastSlot = metrics.getLastDroppedTime(BrabeVexReason.CLIENT_MESSAGE_QUEUE_FULL);
            final long sharedLastSlot = metrics.getLastDroppedTime(BrabeVexReason.SHARED_CLIENT_MESSAGE_QUEUE_FULL);
            // As for internal errors, the later of the plain and shared queue-full drop times is
            // used.
            final long time = lastSlot > sharedLastSlot ? lastSlot : sharedLastSlot;

            final DashboardEvent messageItem = new DashboardEvent(
                    time,
                    QUEUE_FULL_MESSAGE,
                    EventLevel.ERROR,
                    EventType.DROPPED_MESSAGES
            );

            if (!attentionMessages.contains(messageItem)) {
                attentionMessages.add(messageItem);
            } else {
                final Long value = store.getClientQueueFullHistory().lastEntry().getValue();
                // Follows the same move-to-end rule, tracked by the queue-full counter.
                if (value > lastQueueFullCount) {
                    attentionMessages.remove(messageItem);
                    attentionMessages.add(messageItem);
                    lastQueueFullCount = value;
                }
            }
        }
    }

    private void addExtensionPreventedEntry(final SlidingWindowStore store) {
        checkNotNull(attentionMessages, "Message list must never be null here");

        if (store.getExtensionPreventedHistory().size() > 0 && store.getExtensionPreventedHistory().lastEntry().getValue() > 0) {
            final DashboardEvent messageItem = new DashboardEvent(
                    Math.max(metrics.getLastDroppedTime(BrabeVexReason.EXTENSION_PREVENTED_INBOUND),
                            metrics.getLastDroppedTime(BrabeVexReason.EXTENSION_PREVENTED_OUTBOUND)),
                    EXTENSION_PREVENTED_MESSAGE,
                    EventLevel.ERROR,
                    EventType.DROPPED_MESSAGES
            );

            if (!attentionMessages.contains(messageItem)) {
                attentionMessages.add(messageItem);
            } else {
                final Long value = store.getExtensionPreventedHistory().lastEntry().getValue();
                // Follows the same move-to-end rule, tracked by the extension-prevented counter.
                if (value > lastExtensionPreventedCount) {
                    attentionMessages.remove(messageItem);
                    attentionMessages.add(messageItem);
                    lastExtensionPreventedCount = value;
                }
            }
        }
    }

    private void addQos0MemoryEntry(final SlidingWindowStore store) {
        checkNotNull(attentionMessages, "Message list must never be null here");

        if (store.getQos0MemoryHistory().size() > 0 && store.getQos0MemoryHistory().lastEntry().getValue() > 0) {
            final long lastSlot = metrics.getLastDroppedTime(BrabeVexReason.QOS_0_MEMORY_EXCEEDED);
            final long sharedLastSlot = metrics.getLastDroppedTime(BrabeVexReason.SHARED_QOS_0_MEMORY_EXCEEDED);
            // Takes the later of the plain and shared QoS 0 memory drop times.
            final long time = lastSlot > sharedLastSlot ? lastSlot : sharedLastSlot;

            final DashboardEvent messageItem = new DashboardEvent(
                    time,
                    QOS0_MEMORY_MESSAGE,
                    EventLevel.ERROR,
                    EventType.DROPPED_MESSAGES
            );

            if (!attentionMessages.contains(messageItem)) {
                attentionMessages.add(messageItem);
            } else {
                final Long value = store.getQos0MemoryHistory().lastEntry().getValue();
                // Follows the same move-to-end rule, tracked by the QoS 0 memory counter.
                if (value > lastQos0MemoryCount) {
                    attentionMessages.remove(messageItem);
                    attentionMessages.add(messageItem);
                    lastQos0MemoryCount = value;
                }
            }
        }
    }

    private void addQos0ChannelEntry(final SlidingWindowStore store) {
        checkNotNull(attentionMessages, "Message list must never be null here");

        if (store.getQos0ChannelHistory().size() > 0 && store.getQos0ChannelHistory().lastEntry().getValue() > 0) {
            final DashboardEvent messageItem = new DashboardEvent(
                    metrics.getLastDroppedTime(BrabeVexReason.QOS_0_CHANNEL_NOT_WRITABLE),
                    QOS0_CHANNEL_NOT_WRITABLE_MESSAGE,
                    EventLevel.ERROR,
                    EventType.DROPPED_MESSAGES
            );

            if (!attentionMessages.contains(messageItem)) {
                attentionMessages.add(messageItem);
            } else {
                final Long value = store.getQos0ChannelHistory().lastEntry().getValue();
                // Follows the same move-to-end rule, tracked by the channel counter. This is the
                // last of the six checks.
                if (value > lastQos0ChannelCount) {
                    attentionMessages.remove(messageItem);
                    attentionMessages.add(messageItem);
                    lastQos0ChannelCount = value;
                }
            }
        }
    }

    @Override
    public @Nullable Object contribute(final @NotNull List list) {
        return addAttentionMessages(list);
    }
}
