/*
 * Holds, as an immutable value, what SharedSubscriptionService gathers for one shared subscription
 * group: who subscribes, how many messages wait for the group, and which limit and policy apply to
 * its queue. It is built once by findSharedSubscription and is only read afterwards.
 */
package cluster.sharedsubscription;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import config2.ConnectionRegistry;

import java.util.List;

/**
 * The details of one shared subscription group (share name and topic filter) across the cluster:
 * its subscribers, the size of its message queue, and the queue's limit and discard policy.
 */
public class SharedSubscriptionInfo {

    private final @NotNull String shareName;
    private final @NotNull String topic;
    private final @NotNull List<SharedSubscriber> subscribers;
    /**
     * Messages queued for the group on this node, summed over the queues of its shards;
     * maxQueueSize is the configured limit, not a count.
     */
    private final long queueSize;
    private final long maxQueueSize;
    private final @NotNull ConnectionRegistry.ConnectionEntry discardPolicy;

    public SharedSubscriptionInfo(final @NotNull String shareName,
                                  final @NotNull String topic,
                                  final @NotNull List<SharedSubscriber> subscribers,
                                  final long queueSize,
                                  final long maxQueueSize,
                                  final @NotNull ConnectionRegistry.ConnectionEntry discardPolicy) {
        this.shareName = shareName;
        this.topic = topic;
        // Copied so that later changes to the caller's list do not reach this value;
        // ImmutableList.copyOf also throws on a null element.
        this.subscribers = ImmutableList.copyOf(subscribers);
        this.queueSize = queueSize;
        this.maxQueueSize = maxQueueSize;
        this.discardPolicy = discardPolicy;
    }

    public @NotNull String getShareName() {
        return shareName;
    }

    public @NotNull String getTopic() {
        return topic;
    }

    public @NotNull List<SharedSubscriber> getSubscribers() {
        return subscribers;
    }

    public long getQueueSize() {
        return queueSize;
    }

    public long getMaxQueueSize() {
        return maxQueueSize;
    }

    public @NotNull ConnectionRegistry.ConnectionEntry getDiscardPolicy() {
        return discardPolicy;
    }
}
