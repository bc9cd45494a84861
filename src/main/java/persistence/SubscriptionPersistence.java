/*
 * Declares the storage contract for client subscriptions, keyed by client id and partitioned by a
 * bucket index. The store calls take Subscription objects, topic filter strings or subscription
 * targets, each with a timestamp. The add, remove and clear mutations set the record timestamp
 * that getLastTimestamp returns. Reads select clients or subscriptions by a StringMatcher within a
 * bucket, some also taking a ChangeQueue, and getSubscriptionsPage reads in pages starting from a
 * subscriber key.
 */
package persistence;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.clientsession.SubscriptionTarget;
import app.client.Subscription;
import chunk.ClientState2;
import filestore.ChangeQueue;

import java.util.Map;
import java.util.Set;

import annotations.Exempt;
import matcher.MessageHolder;
import matcher.MessageStore;
import matcher.StringMatcher;
import matcher.TopicFilter;

public interface SubscriptionPersistence extends MessageStore {

    void storeSubscription(
            @NotNull String clientId, @NotNull Subscription subscription, long timestamp, int bucketIndex);

    /**
     * Takes no bucket index, unlike the writes, and returns an ImmutableSet, so the caller cannot
     * change stored state through the result.
     */
    @Exempt
    @NotNull ImmutableSet<Subscription> getSubscriptions(@NotNull String clientId);

    /**
     * Writes the expiry per bucket; getSubscriptionExpiry reads it back by client id alone and may
     * return null.
     */
    void setSubscriptionExpiry(@NotNull String clientId, long expiry, int bucketIndex);

    void storeSubscriptionTarget(@NotNull String filter,
                                 @NotNull String clientId,
                                 long timestamp,
                                 int bucketIndex);

    @Nullable Long getSubscriptionExpiry(@NotNull String clientId);

    @NotNull Map<String, MessageHolder<Set<Subscription>>> getMatchingSubscriptions(@NotNull StringMatcher filter,
                                                                                    int bucketIndex,
                                                                                    @NotNull ChangeQueue changeQueue);

    /**
     * Selects by a TopicFilter rather than a StringMatcher and returns an ImmutableMap from string
     * key to a set of SubscriptionTarget entries.
     */
    @NotNull ImmutableMap<String, Set<SubscriptionTarget>> getSubscriptionTargets(@NotNull TopicFilter topicFilter,
                                                                                  int bucketIndex,
                                                                                  @NotNull ChangeQueue queue);

    /**
     * subscriberKey may be null by its annotation and requestedSize is passed as the wanted page
     * size; the page arrives in a ClientState2 around a map from client id to subscription set.
     */
    @NotNull ClientState2<Map<String, Set<Subscription>>> getSubscriptionsPage(@NotNull StringMatcher filter,
                                                                               int bucketIndex,
                                                                               @Nullable String subscriberKey,
                                                                               int requestedSize);

    @NotNull Set<String> getMatchingSubscriberIds(@NotNull StringMatcher topicFilter,
                                                  int bucketIndex);

    void deleteSubscriptions(@NotNull String clientId, int bucketIndex);

    /**
     * The caller passes now, so one time value can be shared across calls for several buckets.
     */
    @NotNull Set<String> getExpiredSubscribers(long now, int bucketIndex);

    void storeSubscriptions(@NotNull String clientId,
                            @NotNull Set<Subscription> subscriptions,
                            long timestamp,
                            int bucketIndex);

    /**
     * Stores bare topic filter strings as an ImmutableSet, where storeSubscriptions takes full
     * Subscription objects.
     */
    void storeSubscriptionTopics(@NotNull String clientId,
                                 @NotNull ImmutableSet<String> topicFilters,
                                 long timestamp,
                                 int bucketIndex);

    /**
     * Overload of the two-argument form with an extra subscriberDelete flag passed to the
     * implementation.
     */
    @NotNull Set<String> getMatchingSubscriberIds(@NotNull StringMatcher topicFilter,
                                                  int bucketIndex,
                                                  boolean subscriberDelete);

    /** Adds (or replaces) one subscription of the client and sets the record's timestamp. */
    void add(@NotNull String clientId, @NotNull Subscription subscription, long timestamp, int bucketIndex);

    /**
     * Set form of add, with one timestamp for every subscription in the set.
     */
    void addAll(@NotNull String clientId, @NotNull Set<Subscription> subscriptions, long timestamp, int bucketIndex);

    /** Removes the client's subscription to the topic filter and sets the record's timestamp. */
    void remove(@NotNull String clientId, @NotNull String topicFilter, long timestamp, int bucketIndex);

    /**
     * Set form of remove, with one timestamp for all the topic filters.
     */
    void removeAll(@NotNull String clientId, @NotNull Set<String> topicFilters, long timestamp, int bucketIndex);

    /** Removes all subscriptions of the client; the record stays with the timestamp. */
    void clear(@NotNull String clientId, long timestamp, int bucketIndex);

    /** The timestamp of the client's last subscription change, or null without a record. */
    @Nullable Long getLastTimestamp(@NotNull String clientId);

    /** The matching clients' subscriptions with their timestamps, to replicate to other nodes. */
    @NotNull Map<String, MessageHolder<Set<Subscription>>> getReplicationEntries(@NotNull StringMatcher filter,
                                                                                 int bucketIndex,
                                                                                 @NotNull ChangeQueue changeQueue);

    /** Removes the records of the matching clients of the bucket and returns their ids. */
    @NotNull Set<String> removeMatching(@NotNull StringMatcher filter, int bucketIndex);

    /** Removes the client's record. */
    void removeClient(@NotNull String clientId, int bucketIndex);
}
