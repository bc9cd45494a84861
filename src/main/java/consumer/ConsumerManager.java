/*
 * Keeps the registry of message consumers that extensions register, indexed both by id across all
 * extensions and by the class loader that registered them, with one read/write lock guarding both
 * indexes. Registering stores the registration in both maps and hands it to the executor registry.
 * It also attaches a listener that turns later topic filter changes into subscribe and unsubscribe
 * calls, then subscribes each initial topic filter and merges the futures into one. Removal undoes
 * these steps in the reverse direction. When an extension stops, all consumers of its loader are
 * removed together, and the stopping thread waits a configured number of seconds for the merged
 * result.
 */
package consumer;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.services.consumer.options.ModifiableConsumerOptions;

import app.futures.FutureUtils;
import app.runtime.ThrowableHelper;
import extensions.ExtensionManager;
import config2.ConfigReader;
import consumer.api.ConsumerOptionsImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LazySingleton
public class ConsumerManager {

    private static final @NotNull Logger logger = LoggerFactory.getLogger(ConsumerManager.class);

    /**
     * One lock guards both maps: registration and removal take the write lock and lookups take the
     * read lock. Because the lock is reentrant, removeAllConsumers can call removeConsumer while
     * already holding the write lock.
     */
    private final @NotNull ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Inner maps are created on demand by getConsumersForLoader and dropped again when the last
     * consumer of that loader is removed.
     */
    private final @NotNull Map<ClassLoader, Map<String, ConsumerRegistration>> consumersByLoader = new HashMap<>();
    /**
     * Global index that makes a consumer id unique across all loaders, not only within one
     * extension.
     */
    private final @NotNull Map<String, ConsumerRegistration> consumersById = new HashMap<>();
    private final @NotNull SharedSubscriptionService subscriptions;
    private final @NotNull DefaultConsumerExecutors queueRegistry;
    private final @NotNull ExtensionManager lifecycle;
    private final @NotNull ConfigReader config;

    @Inject
    public ConsumerManager(
            final @NotNull SharedSubscriptionService subscriptions,
            final @NotNull DefaultConsumerExecutors queueRegistry,
            final @NotNull ExtensionManager lifecycle,
            final @NotNull ConfigReader config) {
        this.subscriptions = subscriptions;
        this.queueRegistry = queueRegistry;
        this.lifecycle = lifecycle;
        this.config = config;
    }

    @PostConstruct
    public void registerExtensionStopListener() {
        // The listener blocks the stopping thread until every unsubscribe future of the extension
        // finishes or the configured timeout passes. Failures and timeouts are logged rather than
        // thrown, and execution failures are passed to ThrowableHelper.rethrowIfError.
        lifecycle.registerExtensionStopListener(extension -> {
            final ClassLoader loader = extension.getClassLoader();
            final int removeTimeoutSeconds = config.getInt("extension-consumer.remove-timeout-seconds");
            // No consumer can be keyed under a null loader, so there is nothing to remove or wait
            // for.
            if (loader != null) {
                try {
                    removeAllConsumers(loader).get(removeTimeoutSeconds, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                    // Restores the interrupt flag so code further up the stack still sees the
                    // interruption.
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    logger.warn("Not able to stop all consumers for extension with id \"{}\".", extension.getId());
                    ThrowableHelper.rethrowIfError(e);
                } catch (TimeoutException e) {
                    logger.warn("Stop of all consumers for extension with id \"{}\" within {} seconds.", extension.getId(), removeTimeoutSeconds);
                }
            }
        });
    }


    /**
     * A duplicate id throws IllegalArgumentException before any map is touched, so a failed
     * registration leaves no partial state. The returned future completes when all initial
     * subscription futures complete, and options with no topic filters merge an empty list.
     */
    public @NotNull ListenableFuture<Void> registerConsumer(
            final @NotNull ClassLoader loader,
            final @NotNull String consumerId,
            final @NotNull ConsumerRegistration registration) {

        final Lock writeLock = lock.writeLock();
        try {
            writeLock.lock();

            if (this.consumersById.containsKey(consumerId)) {
                throw new IllegalArgumentException("Consumer identifier \"" + consumerId + "\" is already in use.");
            }

            this.consumersById.put(consumerId, registration);
            getConsumersForLoader(loader).put(consumerId, registration);
            queueRegistry.registerConsumer(consumerId, registration);

            // The listener is bound to this options object, so later additions or removals of
            // topic filters on it go through ConsumerSubscriptionHandler to the subscription
            // service.
            registration.getOptions().addListener(new ConsumerSubscriptionHandler(consumerId, subscriptions));

            final ImmutableList.Builder<ListenableFuture<Void>> futures = ImmutableList.builder();
            for (final String topicFilter : registration.getOptions().getTopicFilters()) {
                futures.add(subscriptions.subscribe(consumerId, topicFilter));
            }
            return FutureUtils.mergeVoidFutures(futures.build());
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Only a consumer registered under the same loader is found, so an unknown id, or one owned by
     * another loader, yields an already completed future and changes nothing. Unsubscribe futures
     * are collected from the current topic filters before the indexes are cleaned up.
     */
    public @NotNull ListenableFuture<Void> removeConsumer(
            final @NotNull ClassLoader loader,
            final @NotNull String consumerId) {

        final Lock writeLock = lock.writeLock();
        try {
            writeLock.lock();

            final Map<String, ConsumerRegistration> consumers = consumersByLoader.get(loader);
            if (consumers == null) {
                return Futures.immediateFuture(null);
            }
            final ConsumerRegistration registration = consumers.remove(consumerId);

            if (registration != null) {
                final ImmutableList.Builder<ListenableFuture<Void>> futures = ImmutableList.builder();

                for (final String topicFilter : registration.getOptions().getTopicFilters()) {
                    futures.add(subscriptions.unsubscribe(consumerId, topicFilter));
                }
                // Dropping the empty inner map keeps consumersByLoader free of loaders that no
                // longer own consumers.
                if (consumers.isEmpty()) {
                    consumersByLoader.remove(loader);
                }

                queueRegistry.unregisterConsumer(consumerId);
                consumersById.remove(consumerId);

                // Remove listeners to consumer's options so that no new subscriptions are added
                registration.getOptions().clearListeners();

                return FutureUtils.mergeVoidFutures(futures.build());
            }
        } finally {
            writeLock.unlock();
        }
        return Futures.immediateFuture(null);
    }

    /**
     * Calls removeConsumer for each id while holding the write lock. Iterating the
     * ConcurrentHashMap key set tolerates the removals made during the loop. For example, a loader
     * with consumers "a" and "b" produces two merged unsubscribe futures, which are merged again
     * into one.
     */
    private @NotNull ListenableFuture<Void> removeAllConsumers(final @NotNull ClassLoader loader) {

        final Lock writeLock = lock.writeLock();
        try {
            writeLock.lock();

            final Map<String, ConsumerRegistration> consumers = consumersByLoader.get(loader);
            if (consumers == null) {
                return Futures.immediateFuture(null);
            }

            final ImmutableList.Builder<ListenableFuture<Void>> futures = ImmutableList.builder();
            for (final String consumerId : consumers.keySet()) {
                futures.add(removeConsumer(loader, consumerId));
                consumersById.remove(consumerId);
            }

            return FutureUtils.mergeVoidFutures(futures.build());
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Returns an immutable snapshot of id to options for one loader. The options objects
     * themselves are the registered ones, so changes made through them still reach the
     * subscription listener.
     */
    public @NotNull Map<String, ModifiableConsumerOptions> getConsumers(final @NotNull ClassLoader loader) {
        Lock readLock = lock.readLock();
        try {
            readLock.lock();

            final Map<String, ConsumerRegistration> consumers = consumersByLoader.get(loader);
            if (consumers == null || consumers.isEmpty()) {
                return ImmutableMap.of();
            }

            final ImmutableMap.Builder<String, ModifiableConsumerOptions> options = ImmutableMap.builder();
            for (final Map.Entry<String, ConsumerRegistration> entry : consumers.entrySet()) {
                options.put(entry.getKey(), entry.getValue().getOptions());
            }
            return options.build();
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Returns null when the loader has no consumers or when the id is not registered under that
     * loader.
     */
    public @Nullable ModifiableConsumerOptions getConsumerOptions(
            final @NotNull ClassLoader loader,
            final @NotNull String consumerId) {

        Lock readLock = lock.readLock();
        try {
            readLock.lock();

            final Map<String, ConsumerRegistration> consumers = consumersByLoader.get(loader);
            if (consumers == null || consumers.isEmpty()) {
                return null;
            }
            final ConsumerRegistration registration = consumers.get(consumerId);
            if (registration == null) {
                return null;
            }
            return registration.getOptions();
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Looks the id up in the global index, so the loader is not consulted here. Returns null for
     * an id that is not registered.
     */
    public @Nullable Integer getQueueLimit2(final @NotNull String consumerId) {

        final Lock readLock = lock.readLock();
        try {
            readLock.lock();

            final ConsumerRegistration registration = consumersById.get(consumerId);
            if (registration == null) {
                return null;
            }
            return registration.getOptions().getQueueLimit();
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Changes the plain HashMap consumersByLoader, so callers must hold the write lock. The inner
     * maps are ConcurrentHashMaps.
     */
    private @NotNull Map<String, ConsumerRegistration> getConsumersForLoader(final @NotNull ClassLoader loader) {
        Map<String, ConsumerRegistration> result;
        if (!consumersByLoader.containsKey(loader)) {
            result = new ConcurrentHashMap<>();
            consumersByLoader.put(loader, result);
        } else {
            result = consumersByLoader.get(loader);
        }
        return result;
    }

    /**
     * Checks the global index, so an id taken by any loader counts as present.
     */
    public boolean hasConsumer(final @NotNull String consumerId) {
        final Lock readLock = lock.readLock();
        try {
            readLock.lock();
            return this.consumersById.containsKey(consumerId);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Forwards topic filter changes on a consumer's options to the shared subscription service,
     * keyed by the consumer id it was built with. It does not take the manager's lock.
     */
    private static class ConsumerSubscriptionHandler implements ConsumerOptionsImpl.TopicFilterListener {

        private final @NotNull String consumerId;
        private final @NotNull SharedSubscriptionService subscriptions;

        public ConsumerSubscriptionHandler(final @NotNull String consumerId, final @NotNull SharedSubscriptionService subscriptions) {
            this.consumerId = consumerId;
            this.subscriptions = subscriptions;
        }

        @Override
        public @NotNull ListenableFuture<Void> onTopicAdded(final @NotNull String topicFilter) {
            return subscriptions.subscribe(consumerId, topicFilter);
        }

        @Override
        public @NotNull ListenableFuture<Void> onTopicRemoved(final @NotNull String topicFilter) {
            return subscriptions.unsubscribe(consumerId, topicFilter);
        }
    }
}
