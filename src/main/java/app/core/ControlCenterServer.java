/*
 * Runs the control center's Jetty web server. start creates a plain connector for each HTTP
 * listener and a TLS connector for each HTTPS listener. It installs a servlet context that hands
 * Jetty the program's injector and lets GuiceFilter take every request, then starts Jetty and
 * registers a shutdown hook that calls stop. The server field is the shared state: start, stop and
 * getPort are synchronized on this instance and all check it. A start while running returns true
 * without building a second server, and a stop while stopped does nothing.
 */
package app.core;

import com.google.inject.Injector;
import com.google.inject.servlet.GuiceFilter;
import com.google.inject.servlet.GuiceServletContextListener;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import controlcenter.config.ControlCenterConfig;
import controlcenter.config.HttpListenerConfig;
import controlcenter.config.HttpsListenerConfig;

import shutdown.ShutdownHook;
import shutdown.ShutdownHookRegistry;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;

import java.util.EnumSet;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.servlet.DispatcherType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The control center's web server: a Jetty server with one connector per HTTP and HTTPS listener
 * of the control center settings, where every request passes GuiceFilter, so that the injector's
 * ServletConfigModule serves it with ControlCenterServlet.
 */
@Singleton
public class ControlCenterServer {

    private static final Logger log = LoggerFactory.getLogger(ControlCenterServer.class);

    private final @NotNull Injector injector;
    private final @NotNull ControlCenterConfig config;
    private final @NotNull ShutdownHookRegistry shutdownHooks;
    /**
     * Null until start succeeds and null again after stop; read and written only under this
     * object's lock.
     */
    private Server server;

    @Inject
    public ControlCenterServer(final @NotNull Injector injector,
                               final @NotNull ControlCenterConfig config,
                               final @NotNull ShutdownHookRegistry shutdownHooks) {
        this.injector = injector;
        this.config = config;
        this.shutdownHooks = shutdownHooks;
    }

    /**
     * Starts the server, unless the control center is disabled in the settings or has no listener. The
     * program's shutdown stops it.
     *
     * @return whether the server runs.
     */
    public synchronized boolean start() throws Exception {
        // A start while running returns at once, so only one Jetty exists at a time.
        if (server != null) {
            return true;
        }
        // Returns false without creating Jetty, so getPort then gives -1.
        if (!config.isEnabled() || (config.getHttpListeners().isEmpty() && config.getHttpsListeners().isEmpty())) {
            log.info("The control center is disabled or has no listener");
            return false;
        }
        final Server jetty = new Server();
        for (final HttpListenerConfig listener : config.getHttpListeners()) {
            final ServerConnector connector = new ServerConnector(jetty);
            // Binds to the listener's address. With port 0 the operating system picks a port,
            // which getPort reports afterwards.
            connector.setHost(listener.getBindAddress());
            connector.setPort(listener.getPort());
            jetty.addConnector(connector);
        }
        for (final HttpsListenerConfig listener : config.getHttpsListeners()) {
            final SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
            sslContextFactory.setKeyStorePath(listener.getPath());
            sslContextFactory.setKeyStorePassword(listener.getPassword());
            sslContextFactory.setKeyManagerPassword(listener.getPrivateKeyPassword());
            // Protocols and cipher suites are restricted only when the listener names some; null
            // or an empty list keeps Jetty's defaults.
            if (listener.getProtocols() != null && !listener.getProtocols().isEmpty()) {
                sslContextFactory.setIncludeProtocols(listener.getProtocols().toArray(new String[0]));
            }
            if (listener.getCipherSuites() != null && !listener.getCipherSuites().isEmpty()) {
                sslContextFactory.setIncludeCipherSuites(listener.getCipherSuites().toArray(new String[0]));
            }
            final HttpConfiguration httpsConfiguration = new HttpConfiguration();
            // Marks requests from this connector as secure and exposes their TLS details to the
            // servlets.
            httpsConfiguration.addCustomizer(new SecureRequestCustomizer());
            // TLS is unwrapped first, and the decrypted bytes go on to the HTTP factory that the
            // "http/1.1" name selects.
            final ServerConnector connector = new ServerConnector(jetty,
                    new SslConnectionFactory(sslContextFactory, "http/1.1"),
                    new HttpConnectionFactory(httpsConfiguration));
            connector.setHost(listener.getBindAddress());
            connector.setPort(listener.getPort());
            jetty.addConnector(connector);
        }

        // SESSIONS turns on HTTP session support for the servlets in this context.
        final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        // Gives GuiceFilter this program's injector instead of a new one, so requests are served
        // from the same bindings.
        context.addEventListener(new GuiceServletContextListener() {
            @Override
            protected Injector getInjector() {
                return injector;
            }
        });
        final FilterHolder guiceFilter = new FilterHolder(GuiceFilter.class);
        // Async support together with the ASYNC dispatch type keeps asynchronously handled
        // requests passing through GuiceFilter.
        guiceFilter.setAsyncSupported(true);
        context.addFilter(guiceFilter, "/*", EnumSet.of(DispatcherType.REQUEST, DispatcherType.ASYNC));
        // GuiceFilter serves every request; the default servlet only completes Jetty's chain.
        context.addServlet(DefaultServlet.class, "/");
        jetty.setHandler(context);

        // server is set only after Jetty has started, so a start that throws leaves server null
        // and a later start can try again.
        jetty.start();
        server = jetty;
        // The hook calls stop under this object's lock. A failure is only logged at debug level,
        // so shutdown carries on.
        shutdownHooks.add(new ShutdownHook() {
            @Override
            public @NotNull String name() {
                return "Control center web server";
            }

            @Override
            public void run() {
                try {
                    stop();
                } catch (final Exception e) {
                    log.debug("Stopping the control center failed: ", e);
                }
            }
        });
        log.info("Started the control center on port(s) {}", getPorts());
        return true;
    }

    public synchronized void stop() throws Exception {
        if (server != null) {
            // server is cleared only after Jetty's stop returns; if that stop throws, server stays
            // set and a later stop tries again.
            server.stop();
            server = null;
        }
    }

    /**
     * @return the port the first listener runs on (the bound port when 0 was configured), or -1
     * when the server does not run.
     */
    public synchronized int getPort() {
        if (server == null || server.getConnectors().length == 0) {
            return -1;
        }
        // HTTP connectors were added before HTTPS ones, so this is the first HTTP listener's port
        // when one exists. The cast holds because start only adds ServerConnector instances.
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /**
     * Runs from start while its lock is held and lists the bound port of every connector in order,
     * for example "8080, 8443".
     */
    private @NotNull String getPorts() {
        final StringBuilder ports = new StringBuilder();
        for (final org.eclipse.jetty.server.Connector connector : server.getConnectors()) {
            if (ports.length() > 0) {
                ports.append(", ");
            }
            ports.append(((ServerConnector) connector).getLocalPort());
        }
        return ports.toString();
    }
}
