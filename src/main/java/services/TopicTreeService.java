package services;

import app.replication.providers.SplitSubscriptions;
import app.client.Subscription;
import app.topictree.TopicTreeGetSubscriberFilterRequest;
import app.topictree.TopicTreeGetSubscriberTopicRequest;
import app.topictree.TopicTreeSubscriberFilterResult;
import app.topictree.TopicTreeSubscriberTopicResult;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import matcher.BucketClearTask;
import matcher.StringMatcher;
import topic.ExtendedTopicInfo;
import tree.NamedMap;

/**
 * The local part of the cluster-wide topic tree: the subscriptions of the buckets this node owns
 * or replicates, and the lookups of subscribers for a topic.
 */
public interface TopicTreeService {

    @NotNull ListenableFuture<Void> addSubscription(@NotNull String subscriber, @NotNull Subscription subscription, byte qos, @Nullable String sharedGroup);

    @NotNull ListenableFuture<Void> removeSubscription(@NotNull String subscriber, @NotNull String topic, @Nullable String sharedGroup);

    @NotNull ListenableFuture<Void> replicateSubscription(@NotNull String subscriber, @NotNull Subscription subscription, byte sharedFlag, @Nullable String sharedGroup, boolean replicated);

    @NotNull ListenableFuture<Void> replicateSegment(@NotNull NamedMap segment, @NotNull String segmentKey);

    @NotNull ListenableFuture<Void> restoreSegment(@NotNull NamedMap segment, @NotNull String segmentKey);

    /** The subscribers (individual and shared) whose filters match the topic. */
    @NotNull ListenableFuture<SplitSubscriptions> getSubscriptions(@NotNull String topic);

    /** The subscriptions of one subscriber that match the topic. */
    @NotNull ListenableFuture<ImmutableSet<ExtendedTopicInfo>> getSubscriptions(@NotNull String topic, @NotNull String subscriber);

    @NotNull ListenableFuture<ImmutableSet<ExtendedTopicInfo>> getSharedSubscribers(@NotNull String group, @NotNull String topicFilter);

    @NotNull ListenableFuture<TopicTreeSubscriberFilterResult> getSubscribersForFilter(@NotNull TopicTreeGetSubscriberFilterRequest request);

    @NotNull ListenableFuture<TopicTreeSubscriberTopicResult> getSubscribersForTopic(@NotNull TopicTreeGetSubscriberTopicRequest request);

    /** The segments of one bucket whose keys match, to hand them to another node. */
    @NotNull ListenableFuture<ImmutableSet<NamedMap>> fetchTopicTreeBucket(@NotNull StringMatcher matcher, int bucketIndex, @NotNull String clientId);

    /** Clears every bucket (all segments) of the local topic tree that the task takes. */
    @NotNull ListenableFuture<Void> execute(@NotNull BucketClearTask task);
}
