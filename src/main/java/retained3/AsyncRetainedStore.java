/*
 * Declares an asynchronous store for retained messages built on Guava ListenableFuture. Most
 * operations return one future that completes when the work is done or that carries the result.
 * size and snapshot answer synchronously, while collectAsync and listAllAsync hand back several
 * futures at once. Results arrive as RetainedMessage, sets of topic strings, EntryRecord sets,
 * RetainedEntry sets inside a ResultHolder, or ScanResult pages of topic-to-message maps.
 */
package retained3;

import client.ClientRef;

import cluster4.BucketedStore;
import cluster4.ResultHolder;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import chunk.RequestContext;
import scan.ScanResult;

import retained2.EntryRecord;

import message.RetainedMessage;

import java.util.List;
import java.util.Map;
import java.util.Set;

import matcher.MessageHolder;
import matcher.StringMatcher;

public interface AsyncRetainedStore {
    public long size();

    public @NotNull ListenableFuture<Void> setExpiryAsync(@NotNull String type, long timestamp);

    public @NotNull ListenableFuture<RetainedMessage> getAsync(@NotNull String tenantId);

    public @NotNull ListenableFuture<Void> putAsync(@NotNull String clientId, @NotNull RetainedMessage message, long validityPeriod);

    public @NotNull ListenableFuture<Set<String>> listTopicsAsync(@NotNull String topicFilter);

    public @NotNull ListenableFuture<Void> clearAsync();

    public @NotNull ListenableFuture<Void> putPropertiesAsync(@NotNull String eventType, @NotNull ClientRef context, long messageId);

    public @NotNull ListenableFuture<RetainedMessage> getLatestAsync(@NotNull String id);

    /**
     * Yields a set of separate futures rather than one combined future, so the full result is only
     * known once every future in the set has completed.
     */
    public @NotNull ImmutableSet<ListenableFuture<Set<String>>> collectAsync(@NotNull String filter);

    /**
     * Unlike putAsync, the message here is nullable, and a ClientRef and a timestamp travel with
     * it.
     */
    public @NotNull ListenableFuture<Void> putFullAsync(@NotNull String destination, @Nullable RetainedMessage message, @NotNull ClientRef session, long timestamp);

    public @NotNull ListenableFuture<Void> restoreAsync(@NotNull StringMatcher query, @NotNull BucketedStore<ImmutableMap<String, MessageHolder<RetainedMessage>>> targetStore);

    /**
     * The returned future resolves to a ResultHolder of the same type as the acc argument.
     */
    public @NotNull ListenableFuture<ResultHolder<ImmutableSet<RetainedEntry>>> fetchSetAsync(@NotNull StringMatcher pattern, @NotNull ResultHolder<ImmutableSet<RetainedEntry>> acc);

    public @NotNull ListenableFuture<Void> removeAsync(@NotNull StringMatcher filter);

    public @NotNull ListenableFuture<Void> expireAsync(long value, List<String> paramList, int i);

    public @NotNull ListenableFuture<Void> updateAsync(long timestamp, @NotNull ClientRef key, @NotNull String type);

    public @NotNull ListenableFuture<Void> flushAsync();

    public @NotNull ListenableFuture<Void> syncAsync();

    public @NotNull ListenableFuture<Void> compactAsync();

    public @NotNull ListenableFuture<Void> deleteAsync(@NotNull StringMatcher filter);

    /**
     * Like collectAsync, this returns several futures, and each must complete before all
     * EntryRecord sets are in hand.
     */
    public @NotNull List<ListenableFuture<Set<EntryRecord>>> listAllAsync();

    public @NotNull Set<EntryRecord> snapshot(int maxSize);

    /**
     * Of the two scanAsync overloads, this one also takes a topic and the other takes only the
     * RequestContext. Both yield a ScanResult whose map values are marked non-null.
     */
    public @NotNull ListenableFuture<ScanResult<Map<String, @NotNull RetainedMessage>>> scanAsync(@NotNull String topic, @NotNull RequestContext ctx);

    public @NotNull ListenableFuture<ScanResult<Map<String, @NotNull RetainedMessage>>> scanAsync(@NotNull RequestContext ctx);
}
