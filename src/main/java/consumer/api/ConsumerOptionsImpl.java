/*
 * Holds a consumer's set of topic filters and its fixed queue limit, and tells registered
 * listeners when a filter is actually added or removed. Adding or removing a filter validates it,
 * changes the concurrent set, and calls every listener only if the set really changed. The futures
 * the listeners return are collected and merged into the single future handed back to the caller.
 * Each listener call runs with the thread context class loader switched to the listener's own
 * class loader and restored afterwards. Equality and hash code use only the topic filters.
 */
package consumer.api;

import app.futures.FutureUtils;

import futures.CompletableFutureBridge;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.consumer.options.ModifiableConsumerOptions;

import consumer.ConsumerOptionsBuilderImpl;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public class ConsumerOptionsImpl implements ModifiableConsumerOptions {

    /**
     * A concurrent key set lets several threads add and remove filters. The boolean result of add
     * and remove decides whether listeners run, so a duplicate add or a remove of an absent filter
     * notifies nobody.
     */
    private final Set<String> topicFilters = ConcurrentHashMap.newKeySet();
    private final int queueLimit;
    /**
     * A concurrent set, so the same listener instance is held only once and can be iterated while
     * others register.
     */
    private final Set<TopicFilterListener> listeners = ConcurrentHashMap.newKeySet();

    public ConsumerOptionsImpl(final @NotNull Set<String> topicFilters, final int queueLimit) {
        // Copies the given filters, so later changes to the caller's set do not reach this
        // instance.
        this.topicFilters.addAll(topicFilters);
        this.queueLimit = queueLimit;
    }

    @Override
    public @NotNull CompletableFuture<Void> addTopicFilter(final @NotNull String topicFilter) {
        // Validation comes before the set is touched.
        ConsumerOptionsBuilderImpl.validateTopicFilter(topicFilter);
        final ImmutableList.Builder<ListenableFuture<Void>> futures = ImmutableList.builder();

        // add returns false for a filter already present, so adding "a/b" twice notifies listeners
        // only the first time.
        if (topicFilters.add(topicFilter)) {
            notifyTopicAdded(topicFilter, futures);
        }

        // The listener futures are merged into one void future and bridged to a CompletableFuture
        // on the direct executor. The bridge therefore completes on whichever thread completes the
        // merged future.
        return CompletableFutureBridge.toCompletableFuture(FutureUtils.voidFutureFromList(futures.build()),MoreExecutors.directExecutor());
    }

    @Override
    public @NotNull CompletableFuture<Void> removeTopicFilter(final @NotNull String topic) {
        ConsumerOptionsBuilderImpl.validateTopicFilter(topic);
        final ImmutableList.Builder<ListenableFuture<Void>> futures = ImmutableList.builder();

        if (topicFilters.remove(topic)) {
            notifyTopicRemoved(topic, futures);
        }
        return CompletableFutureBridge.toCompletableFuture(FutureUtils.voidFutureFromList(futures.build()),MoreExecutors.directExecutor());
    }

    @Override
    public @NotNull Set<String> getTopicFilters() {
        // Returns a snapshot copy: callers cannot change the live set, and later changes do not
        // show in it.
        return ImmutableSet.copyOf(topicFilters);
    }

    @Override
    public int getQueueLimit() {
        return queueLimit;
    }

    /**
     * A listener added here only hears of later changes; filters already present are not replayed
     * to it.
     */
    public void addListener(final @NotNull TopicFilterListener listener) {
        listeners.add(listener);
    }

    public void clearListeners() {
        listeners.clear();
    }

    public void notifyTopicAdded(
            final @NotNull String topicFilter,
            final @NotNull ImmutableList.Builder<ListenableFuture<Void>> futures) {

        for (final TopicFilterListener listener : listeners) {
            // Saved before the swap so the finally can restore it even if a listener throws. A
            // throwing listener ends the loop and propagates to the caller, and the filter stays
            // added.
            final ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
            try {
                final ClassLoader classLoader = listener.getClass().getClassLoader();
                Thread.currentThread().setContextClassLoader(classLoader);
                futures.add(listener.onTopicAdded(topicFilter));
            } finally {
                Thread.currentThread().setContextClassLoader(originalClassLoader);
            }
        }
    }

    public void notifyTopicRemoved(
            final @NotNull String topicFilter,
            final @NotNull ImmutableList.Builder<ListenableFuture<Void>> futures) {

        // Mirrors notifyTopicAdded using onTopicRemoved; the filter is already gone from the set
        // when listeners run.
        for (final TopicFilterListener listener : listeners) {
            final ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
            try {
                final ClassLoader classLoader = listener.getClass().getClassLoader();
                Thread.currentThread().setContextClassLoader(classLoader);
                futures.add(listener.onTopicRemoved(topicFilter));
            } finally {
                Thread.currentThread().setContextClassLoader(originalClassLoader);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ConsumerOptionsImpl that = (ConsumerOptionsImpl) o;

        // Only topic filters are compared, so two options with the same filters but different
        // queue limits are equal.
        return topicFilters != null ? topicFilters.equals(that.topicFilters) : that.topicFilters == null;
    }

    @Override
    public int hashCode() {
        return topicFilters != null ? topicFilters.hashCode() : 0;
    }

    /**
     * Each callback returns a future, and the add or remove call's returned future is built from
     * these.
     */
    public interface TopicFilterListener {

        @NotNull
        ListenableFuture<Void> onTopicAdded(@NotNull String topicFilter);

        @NotNull
        ListenableFuture<Void> onTopicRemoved(@NotNull String topicFilter);
    }
}
