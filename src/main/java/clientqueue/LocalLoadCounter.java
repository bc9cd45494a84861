/*
 * Declares the operations on this node's client queues and holds no state or logic of its own, so
 * every rule about order, limits and failures lives in the implementations. A queue is named
 * either by a string id with a shared flag or by a TopicKey carrying the same pair. Every method
 * except getClientKeys, getClientCount and cleanUpSharedCount also takes the bucket index of the
 * queue. Reads come by count limit, by packet ids, by range, or by walking a bucket with an
 * EntryVisitor and a string predicate.
 */
package clientqueue;

import clientqueue.QueueKeys.TopicKey;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.ImmutableIntArray;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import config2.ConnectionRegistry;
import filestore.ChangeQueue;
import matcher.StringMatcher;
import message.Message2;
import pubrel.MessageWrapper;
import publish.PublishMessage;
import qos.Qos;


import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The client queues of this node, by bucket: adding, polling, acknowledging, listing and counting
 * queued messages, for a client's own queue or (shared) a shared subscription's queue.
 * {@link ClientQueuePersistence} keeps them on disk (QoS 1 and 2) and in memory (QoS 0).
 */
public interface LocalLoadCounter {

    boolean addPublish(@NotNull String queueId, boolean shared, @NotNull PublishMessage publish, long bufferSize, @NotNull ConnectionRegistry.ConnectionEntry strategy, boolean countDrops, boolean qos0, int bucketIndex, int queuedCount);

    /**
     * Takes the same arguments as addPublish in the same order, then a fromOutgoingReceiver flag
     * and a nullable decodedTo string.
     */
    boolean addPublishWithSource(@NotNull String queueId, boolean shared, @NotNull PublishMessage publish, long bufferSize, @NotNull ConnectionRegistry.ConnectionEntry strategy, boolean countDrops, boolean qos0, int bucketIndex, int queuedCount, boolean fromOutgoingReceiver, @Nullable String decodedTo);

    /**
     * Takes a caller-supplied batch list as well as returning a list. Its limit is a long, while
     * pollRange takes an int limit.
     */
    List<PublishMessage> pollPublishes(@NotNull String id, @NotNull List<PublishMessage> batch, long limit, @NotNull ConnectionRegistry.ConnectionEntry strategy, boolean shared, boolean count, int bucketIndex);

    /**
     * Each result pairs a publish with the boolean flag of ValueWithFlag. The packet ids to read
     * come as an ImmutableIntArray, and ownId may be null.
     */
    ImmutableList<ValueWithFlag> pollByIds(@NotNull String id, boolean shared, @NotNull ImmutableIntArray ids, long limit, @Nullable String ownId, int bucketIndex, @NotNull EntryVisitor visitor);

    ImmutableList<Message2> pollRange(@NotNull String clientId, boolean isShared, int limit, long bufferSize, int bucketIndex, @NotNull EntryVisitor visitor);

    @Nullable String getSharedGroupName(@NotNull String id, @NotNull MessageWrapper pubrel, @Nullable String sender, int bucketIndex, @Nullable Boolean qos0);

    /**
     * This three-argument overload carries no nullness annotation on its result. The overload
     * below adds a nullable sender and may return null.
     */
    String getIdentifierValue(@NotNull String id, int packetIdentifier, int bucketIndex);

    @Nullable String getIdentifierValue(@NotNull String id, int packetIdentifier, @Nullable String sender, int bucketIndex);

    /**
     * This method and storeSubscriptions address the queue by TopicKey with a long packet id,
     * where getIdentifierValue takes a string id and an int packet id.
     */
    void storePublish(@NotNull TopicKey queueKey, long packetId, @NotNull String persistenceId, @NotNull Qos publishQoS, int bucketIndex);

    void storeSubscriptions(@NotNull TopicKey queueKey, long packetId, @Nullable Set<String> acksReceived, @Nullable Set<String> forwarders, int bucketIndex);

    ImmutableList<SubscriptionEntry> getSubscriptions( @NotNull String id, boolean shared, int bucketIndex);

    /**
     * Same arguments as getSubscriptions plus withPayload. fetchSubscriptions below has exactly
     * the signature of getSubscriptions.
     */
    ImmutableList<SubscriptionEntry> getSubscriptionsWithFlag(@NotNull String id, boolean shared, int bucketIndex, boolean withPayload);

    ImmutableList<SubscriptionEntry> fetchSubscriptions( @NotNull String id, boolean shared, int bucketIndex);

    /**
     * Takes no bucket index, unlike the bucket-scoped reads, and returns the TopicKeys that match
     * a StringMatcher.
     */
    Set<TopicKey> getClientKeys(@NotNull StringMatcher filter, boolean shared);

    void forEachRetained(int bucketIndex, @NotNull EntryVisitor visitor, @NotNull Predicate<String> filter);

    int countPublishes(@NotNull String id, boolean shared, int bucketIndex);

    int countSubscriptions(@NotNull String id, boolean shared, int bucketIndex);

    int countRetained(@NotNull String id, boolean shared, int bucketIndex);

    int getClientCount(@NotNull String id);

    void removeSubscriptions( @NotNull String id, boolean shared, int bucketIndex, boolean discardPayloads);

    void cleanUpSharedCount(@NotNull String sharedSubscription);

    void removeTopics(@NotNull String id, boolean shared, @NotNull ImmutableList<String> acksReceived, int bucketIndex);

    void clearInflight(@NotNull String id, boolean shared, int bucketIndex);

    void storeIds(@NotNull String id, boolean shared, @NotNull ImmutableIntArray packetIds, @NotNull ImmutableList<String> senders, @Nullable String clientId, int bucketIndex);

    /**
     * This method and getSessionSubscriptions take a ChangeQueue cursor next to the matcher and
     * the bucket index.
     */
    Set<SessionInfo> getSessions(@NotNull StringMatcher filter, int bucketIndex, @NotNull ChangeQueue cursor);

    Map<TopicKey, ImmutableList<SubscriptionEntry>> getSessionSubscriptions( @NotNull StringMatcher filter, int bucketIndex, @NotNull ChangeQueue cursor, boolean withPayload);

    void storeLink(@NotNull String id, boolean shared, @NotNull ImmutableList<SubscriptionEntry> messages, int bucketIndex);

    ClientQueuePersistence.VectorClockDiff getPublishBatch(@NotNull ImmutableSet<TopicKey> queueKeys, int bucketIndex);

    void forEachPublish(int bucketIndex, @NotNull EntryVisitor visitor, @NotNull Predicate<String> filter);

    void storeCount(@NotNull String id, @NotNull String wildcardMatch, int bucketIndex);

    void resetSharedPacketId(@NotNull String id, @NotNull String senderId, int bucketIndex);

    void resetPacketIdsOfSender(@NotNull String sender, int bucketIndex);

    Set getTopicKeys(@NotNull StringMatcher filter, int bucketIndex);
}
