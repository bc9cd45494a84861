package clientqueue;

import client.ClientRef;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.ImmutableIntArray;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import app.client.Subscription;
import cluster4.ResultHolder;
import config2.ConnectionRegistry;
import matcher.BucketClearTask;
import matcher.BucketNodeFilter;
import matcher.TopicTree;
import message.Message2;
import publish.PublishMessage;
import replication.queue.BooleanValueHolder;

import java.util.List;

/**
 * The client queues as the cluster handlers, the exporters and the replication use them: every
 * call runs on the queue's single writer for its bucket and completes a future.
 * A queue is a client's own queue or a shared subscription's queue (by its shared name).
 */
public interface AsyncPersistence {

    /** Queues a publish for the client; a QoS 0 publish waits in memory. */
    @NotNull ListenableFuture<Void> sendPublish(@NotNull String clientId, @NotNull PublishMessage publish, boolean retained,
                                                boolean persistent, long sessionExpiry);

    /** Queues a publish without an expiry of its own (shared queues and retained messages). */
    @NotNull ListenableFuture<Void> sendPublishSimple(@NotNull String queueId, @NotNull PublishMessage publish, boolean persistent);

    @NotNull ListenableFuture<Void> sendPublishes(@NotNull String clientId, @NotNull List<PublishMessage> publishes, boolean retained,
                                                  long sessionExpiry);

    /** Queues a replicated publish with the packet id, queue-full strategy and clock it had on the sender. */
    @NotNull ListenableFuture<Void> sendPublishWithRetain(@NotNull String queueId, boolean shared, @NotNull PublishMessage publish,
                                                          long packetId, @NotNull ConnectionRegistry.ConnectionEntry strategy,
                                                          @Nullable ClientRef clock, boolean retained, int queuedCount);

    @NotNull ListenableFuture<Void> sendPublishesWithRetain(@NotNull String queueId, @NotNull List<PublishMessage> publishes,
                                                            long lastPacketId, @NotNull ConnectionRegistry.ConnectionEntry strategy,
                                                            @Nullable ClientRef clock, boolean retained);

    /** Takes the next publishes of a queue and gives them the packet ids. */
    @NotNull ListenableFuture<ImmutableList<PublishMessage>> fetchByIds(@NotNull String queueId, boolean shared,
                                                                        @NotNull ImmutableIntArray packetIds, long limit,
                                                                        @Nullable String ownId);

    /** Takes up to count publishes of a shared queue for the requesting node. */
    @NotNull ListenableFuture<ImmutableList<PublishMessage>> fetchPublishes(@NotNull String sharedName, int count, long limit,
                                                                            @NotNull String requester);

    /** Reads up to limit queued messages of the queue, publishes and pubrels, within the byte limit. */
    @NotNull ListenableFuture<ImmutableList<Message2>> fetchRange(@NotNull String queueId, long bufferSize, int limit);

    /** Replaces the publish with the packet id by a pubrel; holds whether there was one. */
    @NotNull ListenableFuture<BooleanValueHolder> fetchResult(@NotNull String clientId, int packetId);

    /** Removes the pubrel (or publish) with the packet id: the flow of that id is complete. */
    @NotNull ListenableFuture<Void> releaseResource(@NotNull String clientId, int packetId);

    /** As releaseResource, for a replica: applied only when it is newer than what the queue knows. */
    @NotNull ListenableFuture<Void> updateLimits(@NotNull String clientId, int packetId, @NotNull Boolean retained,
                                                 @Nullable Long timestamp, @Nullable Long sequenceNumber);

    /** Removes the in-flight marker of the entry the unique id names, so it is sent again. */
    @NotNull ListenableFuture<Void> storeLinkAsync(@NotNull String clientId, @NotNull String markerId);

    /** Removes the client's entries of a shared subscription. */
    @NotNull ListenableFuture<Void> removeShared(@NotNull String clientId, @NotNull String sharedSubscription);

    /** Removes a queue, with its payload references. */
    @NotNull ListenableFuture<Void> clear(@NotNull String queueId, boolean shared);

    /** Drops the client's in-memory QoS 0 entries and, unless it keeps a session, its queue. */
    @NotNull ListenableFuture<Void> clientDisconnected(@NotNull String clientId, boolean forceDisconnect);

    int getSize(@NotNull String queueId);

    @NotNull ImmutableList<SubscriptionEntry> listSubscriptions(@NotNull String queueId, boolean shared);

    /** The queues of the buckets the filter selects, marked as being exported while active. */
    @NotNull Iterable<ClientQueueImpl.QueueKey> setActive(@NotNull BucketNodeFilter filter, boolean active);

    /** Clears the buckets the task names. */
    @NotNull ListenableFuture<Void> execute(@NotNull BucketClearTask task);

    /**
     * The next page of the whole queues of the cursor's bucket, for "replicate all": completes with the
     * cursor holding the page (the replication callback reads it from there).
     */
    @SuppressWarnings("rawtypes")
    @NotNull ListenableFuture fetchQueuedMessages(@NotNull TopicTree topicTree,
                                                  @NotNull ResultHolder<ImmutableSet<SubscriptionGroup>> resultHolder,
                                                  boolean withPayloads);

    /** The next page of the shared subscriptions of the replicated buckets. */
    @NotNull ListenableFuture<ImmutableSet<Subscription>> fetchSubscriptions(@NotNull TopicTree topicTree,
                                                                            @NotNull ResultHolder<ImmutableSet<Subscription>> resultHolder);
}
