/*
 * Keeps one lifecycle listener provider per extension, keyed by extension id in a TreeMap ordered
 * by ExtensionComparator and guarded by a read-write lock. addListener finds the extension that
 * owns the provider's class loader, stores the provider and registers a stop callback. When that
 * extension stops, the callback removes the entry and fires an ExtensionUnloadEvent on every
 * active client channel. Readers get an immutable copy, so their iteration never sees later
 * changes.
 */
package event.registry;

import extensions.Extension;
import extensions.ExtensionComparator;
import extensions.ExtensionManager;

import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.events.client.ClientLifecycleEventListenerProvider;

import lifecycle.ClientChannelEvents;

import channel.ClientChannelRegistry;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DefaultClientLifecycleListenerRegistry implements ClientLifecycleListenerRegistry {

    @NotNull
    private final Map<@NotNull String, @NotNull ClientLifecycleEventListenerProvider> listeners;
    @NotNull
    private final ExtensionManager classLoaderResolver;
    @NotNull
    private final ClientChannelRegistry clientChannelRegistry;
    @NotNull
    private final ReadWriteLock lock;

    @Inject
    public DefaultClientLifecycleListenerRegistry(
            final @NotNull ExtensionManager classLoaderResolver,
            final @NotNull ClientChannelRegistry clientChannelRegistry) {

        this.classLoaderResolver = classLoaderResolver;
        this.clientChannelRegistry = clientChannelRegistry;

        this.lock = new ReentrantReadWriteLock();
        // The copy returned by getListeners keeps this comparator's order, since ImmutableMap
        // keeps the source's iteration order.
        this.listeners = new TreeMap<>(new ExtensionComparator(classLoaderResolver));
    }

    @Override
    public void addListener(final @NotNull ClientLifecycleEventListenerProvider provider) {
        final Lock writeLock = lock.writeLock();
        writeLock.lock();

        try {
            final ClassLoader classLoader = provider.getClass().getClassLoader();
            final Extension extension = classLoaderResolver.getExtensionForClassLoader(classLoader);

            // A provider whose class loader maps to no extension, or to one without a class
            // loader, is ignored silently.
            if (extension == null || extension.getClassLoader() == null) {
                return;
            }

            // A second provider from the same extension replaces the first. Its extra stop
            // callback finds nothing left to remove when it runs after the first.
            listeners.put(extension.getId(), provider);
            // The callback keeps the class loader from this moment, so it acts only on this exact
            // load of the extension.
            classLoaderResolver.addStopCallback(
                    new ExtensionUnloadListener(extension.getId(), this, extension.getClassLoader()));
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public void removeListener(final @NotNull ClassLoader classLoader, final @NotNull String extensionId) {
        final Lock writeLock = lock.writeLock();
        writeLock.lock();
        try {
            // Events are fired only when an entry was actually removed, so repeated callbacks for
            // one extension fire them once.
            if (listeners.remove(extensionId) != null) {
                clientChannelRegistry.entries().forEach(
                        stringClientChannelDataEntry -> {
                            // Inactive channels are skipped.
                            if (stringClientChannelDataEntry.getValue().getChannel().isActive()) {
                                stringClientChannelDataEntry.getValue()
                                        .getChannel().pipeline()
                                        .fireUserEventTriggered(new ClientChannelEvents.ExtensionUnloadEvent(classLoader,
                                                extensionId));
                            }
                        });
            }
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public @NotNull Map<@NotNull String, @NotNull ClientLifecycleEventListenerProvider> getListeners() {
        final Lock readLock = lock.readLock();
        readLock.lock();
        try {
            // The copy is taken under the read lock, so it never reflects a half-finished add or
            // remove.
            return ImmutableMap.copyOf(listeners);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Stop callback bound to one extension id and the class loader it had when its provider was
     * added.
     */
    static class ExtensionUnloadListener implements Consumer<Extension> {

        @NotNull
        private final String extensionId;
        @NotNull
        private final ClientLifecycleListenerRegistry registry;
        @NotNull
        private final ClassLoader classLoader;

        ExtensionUnloadListener(
                final @NotNull String extensionId,
                final @NotNull ClientLifecycleListenerRegistry registry,
                final @NotNull ClassLoader classLoader) {

            this.extensionId = extensionId;
            this.registry = registry;
            this.classLoader = classLoader;
        }

        public void handleExtensionEvent(final @NotNull Extension extension) {
            // Both id and class loader must match. A stop event for a later load of the same id,
            // with a different class loader, leaves the current provider in place.
            if (!extension.getId().equals(extensionId) || extension.getClassLoader() == null ||
                    !extension.getClassLoader().equals(classLoader)) {
                return;
            }


            registry.removeListener(classLoader, extensionId);
        }

        @Override
        public void accept(final @NotNull Extension extension) {
            handleExtensionEvent(extension);
        }
    }
}
