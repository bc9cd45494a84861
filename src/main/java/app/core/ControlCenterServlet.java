/*
 * Runs the Vaadin application. Before Vaadin starts, it copies the production-mode and
 * idle-session settings from the configuration into servlet context parameters, then listens for
 * sessions being created and destroyed. Each new session gets a random id stored as "session-id",
 * an idle timeout, optional login wiring and the UI provider. When the session ends, that id is
 * used to clean up login and registry state, and any stored user is disconnected.
 */
package app.core;

import config2.ConfigReader;

import uiscope.SessionUiProvider;
import uiscope.SessionRegistry;

import auth.LoginLoadRequestHandler;
import auth.LoginService;

import app.controlcenter.AuthenticatorRegistry;
import app.controlcenter.ControlCenterImpl;

import controlcenter.config.ControlCenterConfig;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.vaadin.server.DeploymentConfiguration;
import com.vaadin.server.SessionDestroyEvent;
import com.vaadin.server.SessionInitEvent;
import com.vaadin.server.SessionInitListener;
import com.vaadin.server.VaadinService;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinSession;
import com.vaadin.server.WrappedSession;

import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;

/**
 * The servlet that will start the application and contains the vaadin server
 */
@Singleton
@WebServlet(value = "/*", asyncSupported = true)
public class ControlCenterServlet extends VaadinServlet implements SessionInitListener {

    private final @NotNull ConfigReader configProvider;
    private final @NotNull SessionUiProvider uiProvider;
    private final @NotNull ControlCenterConfig sessionSettings;
    private final @NotNull ControlCenterImpl userRegistry;
    private final @NotNull LoginLoadRequestHandler requestHandler;
    private final @NotNull LoginService sessionTracker;

    private final @NotNull AuthenticatorRegistry featureToggles;
    private final @NotNull SessionRegistry sessionRegistry;


    @Inject
    public ControlCenterServlet(
            final @NotNull ConfigReader configProvider,
            final @NotNull SessionUiProvider uiProvider,
            final @NotNull ControlCenterConfig sessionSettings,
            final @NotNull ControlCenterImpl userRegistry,
            final @NotNull LoginLoadRequestHandler requestHandler,
            final @NotNull LoginService sessionTracker,
            final @NotNull AuthenticatorRegistry featureToggles,
            final @NotNull SessionRegistry sessionRegistry) {
        this.configProvider = configProvider;
        this.uiProvider = uiProvider;
        this.sessionSettings = sessionSettings;
        this.userRegistry = userRegistry;
        this.requestHandler = requestHandler;
        this.sessionTracker = sessionTracker;
        this.featureToggles = featureToggles;
        this.sessionRegistry = sessionRegistry;
    }

    @Override
    public void init(final ServletConfig servletConfig) throws ServletException {

        // Both values are passed on unchanged as context parameters; under the servlet API,
        // setInitParameter leaves an existing parameter of the same name untouched and returns
        // false.
        final String productionMode = configProvider.getString("control-center.production.mode");
        final String idleSessions = configProvider.getString("control-center.close.idle.sessions");
        servletConfig.getServletContext().setInitParameter("productionMode", productionMode);
        servletConfig.getServletContext().setInitParameter("closeIdleSessions", idleSessions);
        servletConfig.getServletContext().setInitParameter("widgetset", "com.vaadin.addon.charts.Widgetset");

        // Must run after the parameters are set, because the Vaadin deployment configuration that
        // sessionInit later asks for isCloseIdleSessions is built during this call.
        super.init(servletConfig);
    }

    @Override
    protected void servletInitialized() {
        // Registered here, where getService() already returns the initialized service; the servlet
        // itself handles session init and a method reference handles destroy.
        getService().addSessionInitListener(this);
        getService().addSessionDestroyListener(this::onSessionDestroy);
    }

    @Override
    public void sessionInit(final @NotNull SessionInitEvent event) {
        Preconditions.checkNotNull(event, "An event must never be null!");

        final VaadinSession vaadinSession = event.getSession();
        Preconditions.checkNotNull(vaadinSession, "A vaadin session must never be null!");

        // A fresh UUID per session keys the session registry and the login components, so entries
        // of different sessions do not share a key; onSessionDestroy reads it back to clean up.
        final String uniqueSessionId = UUID.randomUUID().toString();
        vaadinSession.setAttribute("session-id", uniqueSessionId);
        final VaadinService service = vaadinSession.getService();
        Preconditions.checkNotNull(service, "The vaadin service must never be null!");
        final DeploymentConfiguration configuration = service.getDeploymentConfiguration();
        Preconditions.checkNotNull(configuration, "The deployment configuration must never be null!");
        if (configuration.isCloseIdleSessions()) {
            final WrappedSession session = vaadinSession.getSession();
            Preconditions.checkNotNull(session, "The wrapped session must never be null!");
            // Applied only when Vaadin closes idle sessions; the wrapped session treats this value
            // as seconds without requests before it expires.
            session.setMaxInactiveInterval(sessionSettings.getSessionIdleTime());
        }

        // The request handler and registry listener are added only while the authenticator
        // registry reports enabled; otherwise the session gets just the UI provider below.
        if (featureToggles.isEnabled()) {
            // register the login request handler and a listener for this session
            vaadinSession.addRequestHandler(requestHandler);
            // The listener is keyed by this session's id and, when run, calls
            // runAfterAuthentication with the captured session.
            sessionRegistry.addListener(uniqueSessionId, () -> sessionTracker.runAfterAuthentication(vaadinSession));
        }

        vaadinSession.addUIProvider(uiProvider);

    }

    private void onSessionDestroy(final SessionDestroyEvent event) {
        final VaadinSession session = event.getSession();
        // A missing "username" attribute means no user was stored for this session, so nothing is
        // disconnected.
        final Object username = session.getAttribute("username");
        if (username != null) {
            userRegistry.disconnectUser((String) username);
        }

        // Reads the id stored by sessionInit and removes this session's login component and
        // registry entry under it.
        final String sessionId = session.getAttribute("session-id").toString();
        if (sessionId != null) {
            sessionTracker.getLoginComponents().remove(sessionId);
            sessionRegistry.destroySession(sessionId);
        }
    }
}
