/*
 * Declares the synchronous retained-message store as an extension of MessageStore. It covers topic
 * lookups, writes, filtered fetches, topic listing, expiry, deletion, paged scans and a callback
 * walk. Lookups by a single topic may return null, while filter-based calls return non-null maps
 * and sets.
 */
package retained3;

import annotations.Labeled;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import retained2.EntryRecord;

import message.RetainedMessage;

import java.util.Map;
import java.util.Set;

import matcher.MessageStore;
import matcher.MessageHolder;
import matcher.StringMatcher;

import filestore.ChangeQueue;
import publish.PublishMessage;

import chunk.ClientState2;

public interface RetainedStore extends MessageStore {
    /**
     * Shared name constant, reachable as RetainedStore.RETAINED_MESSAGES by every implementation
     * and caller.
     */
    public static final String RETAINED_MESSAGES = "retained_messages";

    public void clear();

    public long size();

    public void trim(int count);

    public void store(@NotNull String topic, long timestamp, int count);

    public @Nullable RetainedMessage get(@NotNull String topic);

    public @Nullable RetainedMessage getLimited(@NotNull String topic, int offset);

    /**
     * Returns a boxed Long, so null can be told apart from any numeric expiry value.
     */
    public @Nullable Long getExpiry(@NotNull String topic);

    public void put(@NotNull RetainedMessage message, @NotNull String topic, long timestamp, boolean shared, int expiry);

    public @NotNull Map<String, MessageHolder<RetainedMessage>> fetch(@NotNull StringMatcher topicFilter, int limit, @NotNull ChangeQueue changes);

    /**
     * Takes the same parameter types as fetch plus a boolean allowMeta flag. Both return maps from
     * String to MessageHolder and take a ChangeQueue.
     */
    public @NotNull Map<String, MessageHolder<RetainedMessage>> fetchAll(@NotNull StringMatcher topicFilter, int batchSize, @NotNull ChangeQueue changes, boolean allowMeta);

    public @NotNull Set<String> listTopics(@NotNull String prefix, @NotNull StringMatcher topicFilter, int depth);

    public @NotNull Set<String> listTopicsBetween(@NotNull StringMatcher prefix, @NotNull StringMatcher topicFilter, int depth);

    public @NotNull Set<String> listExpired(long timestamp, int limit);

    public void delete(@NotNull StringMatcher filter, int marker);

    public void expire(int batchSize);

    public @NotNull @Labeled ClientState2<Map<String, @NotNull RetainedMessage>> scan(@NotNull StringMatcher topicFilter, int batchSize, @Nullable String startKey, int pageSize);

    public void forEach(@NotNull Callback f);

    public @NotNull Set<EntryRecord> collect(@NotNull StringMatcher filter, int limit);

    /**
     * Single-method interface, so forEach can take a lambda. Its accept method receives a topic
     * with a PublishMessage rather than a RetainedMessage.
     */
    public interface Callback {

        void accept(@NotNull String topic, @NotNull PublishMessage message);
    }
}
