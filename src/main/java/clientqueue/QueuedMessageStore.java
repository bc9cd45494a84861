package clientqueue;

import client.ClientRef;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.ImmutableIntArray;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import publish.PublishMessage;
import replication.queue.QueueRemovePublishBatchedReplicationRequest;
import replication.queue.QueueRemovePublishReplicationRequest;

import java.util.List;

/**
 * The client queues as the backup nodes apply the changes the node responsible for a queue
 * replicates to them, and as a restore fills them. The clock (queue) of each change is the
 * responsible node's clock of the queue after it.
 */
public interface QueuedMessageStore {

    /** Adds a restored message to a queue. */
    @NotNull ListenableFuture<Void> addMessage(@NotNull String queueId, boolean shared, @NotNull PublishMessage publish,
                                               boolean retained, boolean preserveSubscriptionIdentifiers);

    /** A whole queue, as "replicate all" sends it, with the entries and clock given. */
    @NotNull SubscriptionGroup buildQueueItem(@NotNull String queueId, boolean persistent, @NotNull List<SubscriptionEntry> entries,
                                              @Nullable ClientRef clock, boolean enabled);

    /** Replaces a queue by the entries of "replicate all". */
    @NotNull ListenableFuture<Void> put(@NotNull String queueId, boolean persistent, @NotNull List<SubscriptionEntry> entries,
                                        @Nullable ClientRef clock, boolean enabled);

    /** The entry with the packet id was acknowledged (PUBACK / PUBCOMP) on the responsible node. */
    @NotNull ListenableFuture<Void> remove(@NotNull String clientId, int packetId, @Nullable String uniqueId, @NotNull ClientRef clock);

    @NotNull ListenableFuture<Void> removePublish(@NotNull QueueRemovePublishReplicationRequest request);

    @NotNull ListenableFuture<Void> removePublishesBatched(@NotNull QueueRemovePublishBatchedReplicationRequest request);

    /** The in-flight marker of the entry with the unique id was removed. */
    @NotNull ListenableFuture<Void> removeQueuedMessages(@NotNull String clientId, @NotNull String uniqueId, @NotNull ClientRef clock);

    /** The queue's QoS 0 entries (all entries when it was cleared) were removed. */
    @NotNull ListenableFuture<Void> removeQueuedMessages(@NotNull String queueId, boolean shared, @NotNull ClientRef clock);

    /** The client's entries of a shared subscription were removed. */
    @NotNull ListenableFuture<Void> removeShared(@NotNull String clientId, @NotNull String sharedSubscription, @NotNull ClientRef clock);

    /** Packet ids were given to the queue's next entries (read as new by the client). */
    @NotNull ListenableFuture<Void> storeSession(@NotNull String queueId, boolean shared, @NotNull ImmutableIntArray packetIds,
                                                 @NotNull ImmutableList<String> uniqueIds, @NotNull ImmutableList<String> senders,
                                                 @NotNull ClientRef clock, @Nullable String sharedGroup);

    /** The publish with the packet id was replaced by a pubrel. */
    @NotNull ListenableFuture<Void> storeSession(@NotNull String clientId, int packetId, @Nullable String uniqueId,
                                                 @NotNull ClientRef clock, @Nullable Boolean retained,
                                                 @Nullable Long timestamp, @Nullable Long sequenceNumber);
}
