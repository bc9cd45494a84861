/*
 * Runs an embedded Jetty HTTP server that hosts a RESTEasy JAX-RS deployment at the root path,
 * plus one separate servlet context per extension under /api/v1/extensions/<id>. start() builds
 * one connector per configured listener, or a single default one, and wraps all contexts in a
 * metrics-instrumented handler. It then starts the server and pulls the root RESTEasy deployment
 * out of the servlet context, so registerResource and registerProvider only work after a
 * successful start. Extension registration creates a context and deployment per id on first use
 * and rebuilds the handler array; removeExtension tears both down together with that id's timers.
 * Tasks queued through whenStarted run once start() finishes.
 */
package rest.api;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.jetty9.InstrumentedHandler;
import com.codahale.metrics.jetty9.InstrumentedQueuedThreadPool;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import config2.ConfigReader;
import rest.config.ListenerConfig;
import rest.config.RestApiConfig;
import rest.exception.RestApiRuntimeException;
import rest.feature.AnnotatedMetricsFeature;
import rest.feature.MetricsFeature;
import rest.feature.ProviderFeature;
import shutdown.ShutdownHookRegistry;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;
import org.jboss.resteasy.spi.ResteasyDeployment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

@LazySingleton
public class RestApiServer implements RestApiService {

    /**
     * The logger is keyed on the interface class, so output appears under RestApiService rather
     * than this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(RestApiService.class);

    private static final String ROOT_PATH = "/";
    private static final String MAPPING_PREFIX = "/";

    /**
     * Each extension context path is this plus "/" plus the id, e.g. id "foo" is served under
     * /api/v1/extensions/foo.
     */
    private static final String EXTENSIONS_PATH = "/api/v1/extensions";

    /**
     * Extension timers are named with this prefix plus the id; removeExtension matches the exact
     * name or the name followed by ".", so removing id "a" leaves the timers of id "ab" alone.
     */
    private static final String EXTENSION_METRIC_PREFIX = "com.hivemq.rest-api.endpoint.extensions.";
    /**
     * Passed to Jetty's ServletContextHandler constructor as the sessions and security flags:
     * sessions on, security off.
     */
    private static final boolean FLAG_ENABLED = true;
    private static final boolean FLAG_DISABLED = false;

    private final @NotNull ConfigReader configuration;
    private final @NotNull MetricRegistry metricRegistry;

    @VisibleForTesting
    final @NotNull ContextHandlerCollection contextHandlers = new ContextHandlerCollection();

    @VisibleForTesting
    final @NotNull Map<String, ServletContextHandler> extensionHandlers = new ConcurrentHashMap<>();

    @VisibleForTesting
    final @NotNull Map<String, ResteasyDeployment> extensionDeployments = new ConcurrentHashMap<>();

    private final @NotNull ShutdownHookRegistry shutdownHookRegistry;

    private final @NotNull RestApiConfig listenerConfigProvider;
    /**
     * Guarded by its own monitor together with the started flag, so a task passed to whenStarted
     * is either queued before the flag flips or run directly.
     */
    private final @NotNull List<Runnable> pendingStartTasks = new CopyOnWriteArrayList<>();
    private final @NotNull AtomicBoolean started = new AtomicBoolean(false);

    private @Nullable ServletContextHandler mainServletContext;
    private @Nullable Server server;
    private @Nullable ResteasyDeployment mainDeployment;

    /**
     * Empty until start; afterwards it has one entry per connector, in listener order.
     */
    private int @NotNull [] boundPorts = new int[0];

    @Inject
    public RestApiServer(
            final @NotNull ConfigReader configuration,
            final @NotNull MetricRegistry metricRegistry,
            final @NotNull ShutdownHookRegistry shutdownHookRegistry,
            final @NotNull RestApiConfig listenerConfigProvider) {

        this.configuration = configuration;
        this.metricRegistry = metricRegistry;
        this.shutdownHookRegistry = shutdownHookRegistry;
        this.listenerConfigProvider = listenerConfigProvider;
    }

    @Override
    public void start() {
        // Every failure is logged and swallowed, so callers see no exception; mainDeployment then
        // stays null and later registerResource calls throw.
        try {
            final long before = System.currentTimeMillis();
            final List<ListenerConfig> listeners = listenerConfigProvider.getListeners();
            // With no listeners configured, a single listener is built from the default port and
            // bind-address settings.
            if (listeners.isEmpty()) {
                final int port = configuration.getInt("rest-api.default.port");
                final String bindAddress = configuration.getString("rest-api.default.bind.address");

                logger.info("Starting HiveMQ REST API on address {} and port {}", bindAddress, port);
                startServers(Lists.newArrayList(new ListenerConfig(port, bindAddress)));

            } else {
                for (final ListenerConfig listener : listeners) {
                    logger.info("Starting HiveMQ REST API on address {} and port {}", listener.getHost(), listener.getPort());
                }
                startServers(listeners);
            }
            // The shutdown hook is only registered once the servers have started; a failed start
            // skips it.
            shutdownHookRegistry.register(new RestApiShutdownHook(this));
            // The flag is set under the same lock whenStarted uses, so every task queued before
            // this point is in the list and any later call runs its task itself.
            synchronized (pendingStartTasks) {
                started.set(true);
            }
            // Runs outside the lock. Once started is true nothing else is added, so clearing
            // afterwards drops only tasks that have already run.
            for (final Runnable pendingStartTask : pendingStartTasks) {
                pendingStartTask.run();
            }
            pendingStartTasks.clear();
            final long after = System.currentTimeMillis();
            logger.info("Started HiveMQ REST API in {}ms", (after - before));
        } catch (final Exception e) {
            logger.error("Not able to start HiveMQ REST API: {}", e.getMessage());
            if (logger.isDebugEnabled()) {
                logger.debug("Original exception: ", e);
            }
        }
    }

    @Override
    public void registerResource(final @NotNull Object resource) {
        checkNotNull(resource, "HiveMQ resource cannot be null");
        // mainDeployment is only set by a successful start; before that, checkNotNull throws a
        // NullPointerException.
        checkNotNull(mainDeployment, "HiveMQ resteasy deployment cannot be null");
        mainDeployment.getRegistry().addSingletonResource(resource);
    }

    @Override
    public void registerProvider(final @NotNull Object provider) {
        checkNotNull(provider, "HiveMQ resource cannot be null");
        checkNotNull(mainDeployment, "HiveMQ resteasy deployment cannot be null");
        mainDeployment.getProviderFactory().register(provider);
    }

    @Override
    public synchronized void registerExtensionResource(final @NotNull String id, final @NotNull ClassLoader classLoader, final @NotNull Object resource) {
        checkNotNull(id, "Extension id cannot be null");
        checkNotNull(classLoader, "Extension classloader cannot be null");
        checkNotNull(resource, "Extension resource cannot be null");

        // The first call for an id creates and starts its context; later calls reuse the stored
        // deployment, and their class loader is not used.
        final ResteasyDeployment deployment = getOrCreateExtensionDeployment(id, classLoader);
        deployment.getRegistry().addSingletonResource(resource);
    }

    @Override
    public synchronized void registerExtensionProvider(final @NotNull String id, final @NotNull ClassLoader classLoader, final @NotNull Object singleton) {

        checkNotNull(id, "Extension id cannot be null");
        checkNotNull(classLoader, "Extension classloader cannot be null");
        checkNotNull(singleton, "Extension singleton cannot be null");

        final ResteasyDeployment deployment = getOrCreateExtensionDeployment(id, classLoader);
        deployment.getProviderFactory().register(singleton);
    }

    @Override
    public synchronized void removeExtension(final @NotNull String id) {
        checkNotNull(id, "Extension id cannot be null");

        // The handler is removed from the map first, so it is no longer tracked even if stopping
        // it fails.
        final ServletContextHandler servletContextHandler = extensionHandlers.remove(id);

        // Timers are removed even when no context exists for this id.
        final String idPrefix = EXTENSION_METRIC_PREFIX + id;
        metricRegistry.getTimers()
                .entrySet()
                .stream()
                .filter(entry -> entry.getKey().equals(idPrefix) || entry.getKey().startsWith(idPrefix + "."))
                .forEach(entry -> metricRegistry.remove(entry.getKey()));

        if (servletContextHandler == null) {
            return;
        }

        try {
            servletContextHandler.stop();
        } catch (final Exception e) {
            logger.warn("REST API deployment for extension with id '{}' could not be stopped: {}", id, e.getMessage());
            if (logger.isDebugEnabled()) {
                logger.debug("Original Exception: ", e);
            }
        }

        final ResteasyDeployment deployment = extensionDeployments.remove(id);

        // Rebuilds the handler array without this context so no further requests reach it.
        updateHandlers();

        if (deployment == null) {
            return;
        }
        deployment.stop();
    }

    /**
     * Start the {@link org.eclipse.jetty.server.Server} on all given listener.
     *
     * @param listeners the configurations.
     */
    private void startServers(final @NotNull List<ListenerConfig> listeners) throws Exception {
        // The instrumented pool reports its own metrics to the shared registry.
        final InstrumentedQueuedThreadPool threadPool = new InstrumentedQueuedThreadPool(metricRegistry);
        threadPool.setName("rest-api-http-server");
        threadPool.setPrefix("com.hivemq.rest-api.thread-pool");

        server = new Server(threadPool);

        final Connector[] connectors = createConnectors(server, listeners);
        server.setConnectors(connectors);

        // The main context must exist before it is placed in the handler array below.
        initMainContext();

        final InstrumentedHandler metricHandler = new InstrumentedHandler(metricRegistry, "com.hivemq.rest-api");

        contextHandlers.setHandlers(new Handler[]{mainServletContext});

        metricHandler.setHandler(contextHandlers);
        metricHandler.setServer(server);

        server.setHandler(metricHandler);

        try {
            // The root RESTEasy deployment only exists once the servlet context has started, so
            // setupMainDeployment has to follow server.start().
            server.start();

            readBoundPorts(server);
            setupMainDeployment();
        } catch (final Exception e) {
            // On failure the server is stopped to release its connectors; a stop failure is
            // attached to the original exception as suppressed, and the original is rethrown.
            try {
                server.stop();
            } catch (final Exception stopException) {
                e.addSuppressed(stopException);
            }
            throw e;
        }
    }

    private void readBoundPorts(final @NotNull Server server) {
        final Connector[] connectors = server.getConnectors();
        // Indices match the connector array, which follows the listener order.
        boundPorts = new int[connectors.length];

        for (int i = 0; i < connectors.length; i++) {
            final Connector connector = connectors[i];
            if (connector instanceof ServerConnector) {
                // getLocalPort gives the port actually bound, which matters when a listener asks
                // for port 0.
                boundPorts[i] = ((ServerConnector) connector).getLocalPort();
            } else {
                boundPorts[i] = -1;
            }
        }
    }

    private @NotNull ResteasyDeployment getOrCreateExtensionDeployment(final @NotNull String id, final @NotNull ClassLoader classLoader) {
        // The new deployment is stored by createExtensionDeployment, not here.
        ResteasyDeployment deployment = extensionDeployments.get(id);
        if (deployment == null) {
            try {
                deployment = createExtensionDeployment(id, classLoader);
            } catch (final Exception e) {
                // Checked start failures are wrapped in a runtime exception that names the
                // extension id.
                throw new RestApiRuntimeException("REST API resource for extension \"" + id + "\" cannot be deployed", e);
            }
        }
        return deployment;
    }

    private void initMainContext() {
        mainServletContext = new ServletContextHandler(contextHandlers, "/", FLAG_ENABLED, FLAG_DISABLED);
        final ServletHolder restEasyServlet = new ServletHolder(new HttpServletDispatcher());
        restEasyServlet.setInitParameter("resteasy.servlet.mapping.prefix", MAPPING_PREFIX);
        mainServletContext.addServlet(restEasyServlet, "/*");
    }

    private void setupMainDeployment() {
        checkNotNull(mainServletContext, "HiveMQ Servlet context cannot be null");
        mainDeployment = extractDeployment(mainServletContext);
        // The main deployment gets annotation-driven metrics, while extension deployments get
        // MetricsFeature with a per-id prefix.
        mainDeployment.getProviderFactory().register(new AnnotatedMetricsFeature(metricRegistry));
        mainDeployment.getProviderFactory().register(new ProviderFeature());
    }

    private @NotNull ResteasyDeployment extractDeployment(final @NotNull ServletContextHandler servletContext) {
        checkNotNull(servletContext, "HiveMQ Servlet context cannot be null");
        // Reads the deployments map the dispatcher leaves in the servlet context and takes the
        // entry under "/"; each check throws with a message naming what was missing.
        final Object attribute = servletContext.getServletContext().getAttribute("resteasy.deployments");
        checkNotNull(attribute, "Deployment attribute cannot be null");
        checkArgument(attribute instanceof Map, "Deployment attribute must be a map");
        // Unchecked cast: the check above only verifies that the value is a Map, not the types of
        // its entries.
        final ResteasyDeployment deployment = ((Map<String, ResteasyDeployment>) attribute).get(ROOT_PATH);
        checkNotNull(deployment, "Deployment cannot be null");
        return deployment;
    }

    private synchronized ResteasyDeployment createExtensionDeployment(final @NotNull String id,
                                                                      final @NotNull ClassLoader classLoader) throws Exception {
        final String path = EXTENSIONS_PATH + "/" + id;

        final ServletContextHandler servletContext = new ServletContextHandler(contextHandlers, path, FLAG_ENABLED, FLAG_DISABLED);
        servletContext.setClassLoader(classLoader);
        final ServletHolder restEasyServlet = new ServletHolder(new HttpServletDispatcher());
        restEasyServlet.setInitParameter("resteasy.servlet.mapping.prefix", MAPPING_PREFIX);
        servletContext.addServlet(restEasyServlet, "/*");
        // The context is registered and the handler array rebuilt before it starts. If start
        // throws, the handler stays in extensionHandlers with no deployment, and removeExtension
        // still stops and unregisters it.
        extensionHandlers.put(id, servletContext);
        updateHandlers();

        // Starting the context creates the RESTEasy deployment that is read next.
        servletContext.start();
        final ResteasyDeployment deployment = extractDeployment(servletContext);
        deployment.getProviderFactory().register(new MetricsFeature(metricRegistry, EXTENSION_METRIC_PREFIX + id));
        deployment.getProviderFactory().register(new ProviderFeature());
        extensionDeployments.put(id, deployment);
        return deployment;
    }

    private void updateHandlers() {
        // Holds every extension context followed by the main one; two extensions give length 3,
        // with the main context at index 2.
        final Handler[] handlers = new Handler[extensionHandlers.size() + 1];
        int i = 0;
        for (final ServletContextHandler handler : extensionHandlers.values()) {
            handlers[i++] = handler;
        }
        handlers[i] = mainServletContext;
        contextHandlers.setHandlers(handlers);
    }

    /**
     * Create all connectors for all listeners of the rest api
     *
     * @param server    the server
     * @param listeners the listeners
     * @return the created connectors
     */
    private @NotNull Connector[] createConnectors(final @NotNull Server server,
                                                  final @NotNull List<ListenerConfig> listeners) {

        // One connector per listener, at the same index.
        final Connector[] result = new Connector[listeners.size()];

        for (int i = 0; i < listeners.size(); i++) {
            final ListenerConfig config = listeners.get(i);

            // Each connector gets its own HttpConfiguration through a fresh factory array.
            final ServerConnector connection = new ServerConnector(server, createHttpConnectionFactories());
            connection.setPort(config.getPort());
            connection.setHost(config.getHost());

            result[i] = connection;
        }
        return result;
    }

    /**
     * Creates the @{@link ConnectionFactory} for a connector. The servers name, the date and the power by header will be disabled.
     *
     * @return the connection factories
     */
    private @NotNull ConnectionFactory[] createHttpConnectionFactories() {
        final HttpConfiguration httpConfig = new HttpConfiguration();
        httpConfig.setSendServerVersion(false);
        httpConfig.setSendDateHeader(false);
        httpConfig.setSendXPoweredBy(false);
        // Request headers up to 128 * 1024 = 131072 bytes are accepted.
        httpConfig.setRequestHeaderSize(128 * 1024);

        final ConnectionFactory[] factories = new ConnectionFactory[]{
                new HttpConnectionFactory(httpConfig)
        };
        return factories;
    }

    @Override
    public void stop() {
        // server is null if start never reached startServers, so stop before start does nothing
        // but reset the flag.
        if (server != null) {
            try {
                server.stop();
            } catch (final Exception e) {
                logger.error("Not able to stop REST API. Reason: {}", e.getMessage());
                logger.debug("Original exception", e);
            }
        }
        // Resetting the flag makes later whenStarted calls queue again until the next start.
        started.set(false);
    }

    @Override
    public void whenStarted(@NotNull final Runnable runnable) {
        synchronized (pendingStartTasks) {
            if (!started.get()) {
                pendingStartTasks.add(runnable);
                return;
            }
        }
        // Runs on the caller's thread, outside the lock.
        runnable.run();
    }

    @VisibleForTesting
    public int @NotNull [] getBoundPorts() {
        // Returns the internal array itself; it reflects the most recent start.
        return boundPorts;
    }
}
