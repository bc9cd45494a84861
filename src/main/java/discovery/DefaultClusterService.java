package discovery;

import bindings.ParamBinding;
import shutdown.ShutdownHookRegistry;
import config2.ConfigContext;
import app.cluster4.ClusterContext;
import app.cluster4.ClusterIdGenerator;
import cluster5.ClusterMessenger;
import extensions.Extension;
import extensions.ExtensionManager;
import parameters.DiscoveryContext;
import parameters.DiscoveryResult;
import clusterconfig.ExtensionDiscoveryConfig;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.services.cluster.ClusterDiscoveryCallback;
import com.hivemq.extension.sdk.api.services.cluster.ClusterService;
import com.hivemq.extension.sdk.api.services.cluster.parameter.ClusterNodeAddress;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.jgroups.Event;
import org.jgroups.PhysicalAddress;
import org.jgroups.stack.IpAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A service that manages Cluster Discovery callbacks & allows to query discovered nodes from them
 * Objects of this class represent an instance of the cluster service from which callbacks are managed
 * and discovered nodes can be queried.
 */
@LazySingleton
public class DefaultClusterService implements ClusterService {

    private static final @NotNull Logger LOG = LoggerFactory.getLogger(DefaultClusterService.class);

    private final boolean extensionDiscoveryEnabled;
    private final int reloadInterval;
    private final int initTimeout;
    @VisibleForTesting
    final @NotNull CountDownLatch callbackAddedLatch;

    private final @NotNull ConfigContext configurationHolder;
    private final @NotNull ClusterIdGenerator clusterHolder;
    private final @NotNull ScheduledExecutorService executorService;
    private final @NotNull ClusterMessenger jgroupsClusterContext;
    private final @NotNull ConcurrentHashMap<ClusterDiscoveryCallback, DiscoveryCallbackWrapper> callbacks;
    private final int callbackAddedTimeout;

    @Inject
    DefaultClusterService(
            final @NotNull ConfigContext configurationHolder,
            final @NotNull ClusterIdGenerator clusterHolder,
            final @NotNull ShutdownHookRegistry shutdownHookRegistry,
            final @NotNull ExtensionManager extensionManager,
            final @ParamBinding @NotNull ScheduledExecutorService executorService,
            final @NotNull ClusterMessenger jgroupsClusterContext) {

        // Decided once at construction, so a discovery type set later has no effect on this
        // instance.
        this.extensionDiscoveryEnabled = configurationHolder.getClusterContext().getDiscovery() instanceof ExtensionDiscoveryConfig;
        // All three values are in seconds: reload interval, per-callback init wait and
        // first-callback wait.
        this.reloadInterval = configurationHolder.getInternalConfigs().getInteger("cluster.discovery.extensions.reload-interval");
        initTimeout = configurationHolder.getInternalConfigs().getInteger("cluster.discovery.extensions.init-timeout");
        callbackAddedTimeout = configurationHolder.getInternalConfigs().getInteger("cluster.discovery.extensions.callback-added-timeout");

        this.configurationHolder = configurationHolder;
        this.clusterHolder = clusterHolder;
        this.executorService = executorService;
        this.jgroupsClusterContext = jgroupsClusterContext;
        callbacks = new ConcurrentHashMap<>();

        // Count 1, opened by the first callback that is added or by the first wait in
        // getDiscoveredNodes that times out.
        callbackAddedLatch = new CountDownLatch(1);

        // add the cluster service to the sub-systems that must be shutdown in order
        shutdownHookRegistry.add(new ClusterServiceShutdownHook(this));
        //ExtensionDiscoveryCallback must be removed when extension is unloaded
        extensionManager.addStopListener(this::unloadPluginCallbacks);
    }

    /**
     * The advertised address comes first. Its port is used only when it is above 0, so an external
     * port of 0 falls back to the bind port. A missing or wildcard bind address cannot be reached
     * by peers, so the real address is taken from the JGroups channel.
     */
    @VisibleForTesting
    @NotNull
    ClusterNodeAddress toNodeAddress(final @NotNull ClusterContext clusterContext) {

        //The address of this node as known in the network by other cluster nodes.
        final var address = clusterContext.getTransport().getBindAddress();
        //The port used by this node to communicate  with other cluster nodes
        final var port = clusterContext.getTransport().getBindPort();

        final var addressExternal = clusterContext.getTransport().getExternalAddress();
        final var portExternal = clusterContext.getTransport().getExternalPort();

        if (addressExternal != null) {
            return new ClusterNodeAddress(addressExternal, portExternal > 0 ? portExternal : port);
        }

        if (address == null || address.trim().equals("0.0.0.0")) {
            return localNodeAddress();
        }

        return new ClusterNodeAddress(address, port);
    }

    /**
     * Asks the channel's protocol stack for the physical address bound to this member. A null
     * reply also fails the instanceof check and throws.
     */
    private ClusterNodeAddress localNodeAddress() {
        final var channel = jgroupsClusterContext.getChannel();
        final var down = (PhysicalAddress) channel.down(new Event(Event.GET_PHYSICAL_ADDRESS, channel.getAddress()));
        if (!(down instanceof IpAddress)) {
            throw new IllegalStateException("Address must be an IpAddress");
        }
        final var address = (IpAddress) down;
        return new ClusterNodeAddress(address.getIpAddress().getHostAddress(), address.getPort());
    }

    /**
     * Adds a new Cluster Discovery Callback to the platform.
     * Extension discovery must be configured for callbacks to be added.
     * If it is not configured, the callback will be ignored and a warning will be logged.
     * <p>
     * If you call this method with the same callback more than once,
     * the second addition has no effect.
     *
     * @param callback that is added to the service
     */
    @Override
    public void addDiscoveryCallback(final @NotNull ClusterDiscoveryCallback callback) {
        if (!extensionDiscoveryEnabled) {
            LOG.warn("A Cluster discovery callback is present, but HiveMQ ist not configured to use " +
                    "extension discovery. Please check your configuration.");
            return;
        }

        // The wrapper is built before the check, so a duplicate call builds one that is then
        // dropped and never initialised.
        final DiscoveryCallbackWrapper callbackWrapper = new DiscoveryCallbackWrapper(callback);
        //If the key is already present, the callback will not be added and the new callback instance discarded.
        if (callbacks.putIfAbsent(callback, callbackWrapper) == null) {
            // Opened before init so a thread waiting in getDiscoveredNodes moves on and then waits
            // on this wrapper's own initLatch.
            callbackAddedLatch.countDown();
            callbackWrapper.init();
        }
    }

    /**
     * Removes a Cluster Discovery Callback from the platform.
     * Callbacks that are not registered are ignored.
     *
     * @param callback that is removed from the service
     */
    @Override
    public void removeDiscoveryCallback(final @NotNull ClusterDiscoveryCallback callback) {
        // destroy runs later on the executor, so it may still be pending when this method returns.
        final DiscoveryCallbackWrapper callbackWrapper = callbacks.remove(callback);
        if (callbackWrapper == null) {
            return;
        }
        callbackWrapper.destroy();
    }

    /**
     * Queries all nodes discovered by all discovery callbacks registered at the service.
     * This method may not return consistent data between two consecutive calls since node discovery
     * is running asynchronously to this method.
     *
     * @return A list of nodes from all discovery callbacks registered with the service at the invocation of this
     * method.
     */
    public @NotNull ImmutableList<@NotNull ClusterNodeAddress> getDiscoveredNodes() {
        // Waits only until the first callback appears. Once the latch is open, an empty map
        // returns an empty list at once.
        if (callbacks.isEmpty() && callbackAddedLatch.getCount() == 1) {
            try {
                long start = System.currentTimeMillis();
                LOG.debug("Waiting for cluster discovery callback to be added.");
                if (callbackAddedLatch.await(callbackAddedTimeout, TimeUnit.SECONDS)) {
                    LOG.debug("Cluster discovery callback added after {}ms.", System.currentTimeMillis() - start);
                } else {
                    LOG.warn("No cluster discovery callback added within 2 minutes.");
                    // Opened here so later calls do not wait again for a callback that may never
                    // come.
                    callbackAddedLatch.countDown();
                    return ImmutableList.of();
                }
            } catch (InterruptedException e) {
                LOG.warn("Cluster discovery add callback interrupted: ", e);
            }
        }

        final ImmutableList.Builder<ClusterNodeAddress> builder = ImmutableList.builder();
        for (final DiscoveryCallbackWrapper wrapper : callbacks.values()) {
            try {
                // A callback that is still initialising contributes its last known addresses,
                // which may still be null.
                if (!wrapper.initLatch.await(initTimeout, TimeUnit.SECONDS)) {
                    LOG.debug("Could not initialize cluster discovery callback within 2 minutes.");
                }
            } catch (InterruptedException e) {
                LOG.warn("Cluster discovery callback initialization interrupted: ", e);
            }

            final ImmutableList<@NotNull ClusterNodeAddress> nodeAddresses = wrapper.getNodeAddresses();
            // Null until a result has been applied.
            if (nodeAddresses != null) {
                builder.addAll(nodeAddresses);
            }

        }
        return builder.build();
    }

    /**
     * Matches callbacks by the identity of their class loader, so only callbacks defined by this
     * extension are destroyed.
     */
    private void unloadPluginCallbacks(final @NotNull Extension extension) {
        final ClassLoader extensionClassLoader = extension.getExtensionClassloader();
        // The ConcurrentHashMap view iterator supports remove while other threads change the map.
        final Iterator<DiscoveryCallbackWrapper> iterator = callbacks.values().iterator();
        while (iterator.hasNext()) {
            final DiscoveryCallbackWrapper wrapper = iterator.next();
            if (wrapper.callback.getClass().getClassLoader() == extensionClassLoader) {
                wrapper.destroy();
                iterator.remove();
            }
        }
    }

    void shutdown() {
        final Iterator<DiscoveryCallbackWrapper> iterator = callbacks.values().iterator();
        while (iterator.hasNext()) {
            iterator.next().destroy();
            iterator.remove();
        }
        // destroy calls are queued first, so the executor still runs them after shutdown stops new
        // tasks.
        executorService.shutdown();
    }

    /**
     * Runs one callback's init, reload and destroy on the executor. Each result schedules the next
     * reload, so reloads form a chain rather than a fixed-rate timer.
     */
    private class DiscoveryCallbackWrapper implements Runnable {
        @NotNull final ClusterDiscoveryCallback callback;

        private int interval;
        private @Nullable ScheduledFuture<?> reloadTask;
        /**
         * Volatile because getDiscoveredNodes reads it from another thread than the executor that
         * writes it.
         */
        private volatile @Nullable ImmutableList<@NotNull ClusterNodeAddress> lastNodeAddresses;
        private final @NotNull CountDownLatch initLatch;

        private DiscoveryCallbackWrapper(final @NotNull ClusterDiscoveryCallback callback) {
            this.callback = callback;
            //We initialize this wrapper with the reload interval defined in the configuration.
            interval = reloadInterval;
            initLatch = new CountDownLatch(1);
        }

        void init() {
            executorService.execute(() -> {
                final DiscoveryContext discoveryContext = createContext();
                // the result is applied after init has finished, which also schedules the first reload
                DiscoveryResult discoveryResultBuilder = createResult();

                ClassLoader backup = Thread.currentThread().getContextClassLoader();
                try {
                    // Switched to the callback's loader so extension code that resolves classes
                    // through the context loader finds its own.
                    Thread.currentThread().setContextClassLoader(callback.getClass().getClassLoader());
                    callback.init(discoveryContext, discoveryResultBuilder);
                } catch (Throwable ex) {
                    LOG.warn("An unexpected exception was thrown in ClusterDiscoveryCallback.init - Ignoring output");
                    LOG.debug("Original exception: ", ex);
                    // A fresh result drops whatever the callback had set before it threw.
                    discoveryResultBuilder = createResult();
                } finally {
                    Thread.currentThread().setContextClassLoader(backup);
                    // Applied even on failure so that a reload is always scheduled.
                    applyResult(discoveryResultBuilder);
                    // Counted down in every case, so getDiscoveredNodes does not block for the
                    // full init timeout after a failed init.
                    initLatch.countDown();
                }
            });
        }

        @Override
        public void run() {
            final DiscoveryContext discoveryContext = createContext();
            DiscoveryResult discoveryResultBuilder = createResult();

            ClassLoader backup = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(callback.getClass().getClassLoader());
                callback.reload(discoveryContext, discoveryResultBuilder);
            } catch (Throwable ex) {
                LOG.warn("An unexpected exception was thrown in ClusterDiscoveryCallback.reload - Ignoring output");
                LOG.debug("Original exception: ", ex);
                discoveryResultBuilder = createResult();
            } finally {
                Thread.currentThread().setContextClassLoader(backup);
                applyResult(discoveryResultBuilder);
            }
        }

        void destroy() {
            executorService.execute(() -> {
                if (reloadTask != null) {
                    // false leaves a reload that is already running uninterrupted.
                    reloadTask.cancel(false);
                }
                final DiscoveryContext discoveryContext = createContext();

                ClassLoader backup = Thread.currentThread().getContextClassLoader();
                try {
                    Thread.currentThread().setContextClassLoader(callback.getClass().getClassLoader());
                    callback.destroy(discoveryContext);
                } catch (Throwable ex) {
                    LOG.warn("An unexpected exception was thrown in ClusterDiscoveryCallback.destroy");
                    LOG.debug("Original exception: ", ex);
                } finally {
                    Thread.currentThread().setContextClassLoader(backup);
                }
            });
        }

        private @NotNull DiscoveryContext createContext() {
            return new DiscoveryContext(toNodeAddress(configurationHolder.getClusterContext()),
                    clusterHolder.getClusterId(),
                    interval);
        }

        private @NotNull DiscoveryResult createResult() {
            // A reload that sets nothing keeps the previous addresses and interval.
            return new DiscoveryResult(lastNodeAddresses, interval);
        }

        private void applyResult(final @NotNull DiscoveryResult result) {
            // The callback may change the interval. With 30 seconds set, the next reload runs 30
            // seconds after this one ends.
            this.interval = result.getReloadInterval();
            this.lastNodeAddresses = result.getNodeAddresses();
            // Replaces the previous handle, so destroy cancels only the latest scheduled reload.
            reloadTask = executorService.schedule(this, interval, TimeUnit.SECONDS);
        }

        @Nullable ImmutableList<@NotNull ClusterNodeAddress> getNodeAddresses() {
            return lastNodeAddresses;
        }
    }
}
