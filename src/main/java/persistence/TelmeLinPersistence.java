/*
 * Declares a store of payloads and attribute bundles addressed by CompoundKey or PrimaryKey, with
 * every call except getClientContext scoped to a bucket index. Payload writes carry a version, and
 * the two payload reads return a TimestampedValue: one looked up by key alone, one at a given
 * timestamp.
 */
package persistence;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import attributestore.CompoundKey;
import attributestore.ItemBundle;
import attributestore.KeyedItemBundle;
import attributestore.PrimaryKey;
import attributestore.TimestampedValue;
import attributestore.VersionedAttribute;

import filestore.ChangeQueue;

import java.util.Set;

import matcher.MessageStore;
import matcher.StringMatcher;

public interface TelmeLinPersistence extends MessageStore {

    /**
     * payload may be null by its annotation, so a store call can carry a version with no bytes.
     */
    void storePayload(@NotNull CompoundKey key, @Nullable byte[] payload, long version, int bucketIndex);

    @Nullable TimestampedValue getPayloadEntry(@NotNull CompoundKey key, int bucketIndex);

    @Nullable TimestampedValue getPayloadEntryByTimestamp(@NotNull CompoundKey key, long timestamp, int bucketId);

    @Nullable ItemBundle getClientContext(@NotNull PrimaryKey key);

    @NotNull Set<VersionedAttribute> getClientSubscriptions(
            @NotNull PrimaryKey key, int bucketId);

    /**
     * Returns matching entries as KeyedItemBundle values, while getRetainedTopics returns only the
     * topic strings.
     */
    @NotNull ImmutableList<KeyedItemBundle> getRetainedMessages(
            @NotNull StringMatcher topicFilter,
            int bucketId,
            @NotNull ChangeQueue changeQueue);

    @NotNull Set<String> getRetainedTopics(
            @NotNull StringMatcher topicFilter,
            int bucketId);

    void storeSubscription(
            @NotNull PrimaryKey key, @NotNull ItemBundle context, int bucketIndex);

    @NotNull Set<String> getTopicsByIds(long id, int bucketIndex);
}
