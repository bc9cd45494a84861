/*
 * Builds the control center's main UI as a servlet would, through SessionUiProvider and doInit
 * with a proxy request, on a PushingSession backed by a real VaadinServletService, logs in through
 * the form and loads the page again to get the main layout. Component access goes through the
 * session lock, taken by navigate, click, shows, awaitHeader and the inline blocks, because views
 * fill in their content from other threads while the test polls. ControlCenter tests walk the side
 * menu, dashboard panels, logout, and extension views and notifications given to
 * ControlCenterService; ClusterHandlers starts two nodes and sends the dashboard's cluster
 * requests to each. Every started injector is recorded and stopped in tearDown, along with
 * clearing the thread's current UI, session and instance key.
 */
package ui;

import app.core.ViewRegistry;
import app.controlcenter.ControlCenterService;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ExtensionView;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.Notification;
import com.vaadin.server.Resource;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import extensions.Extension;
import extensions.ExtensionManager;
import app.dashboard2.DashboardView;
import app.runtime.Main;
import app.ui.MainUi;
import callback.ResponseClassCallback;
import cluster.ClusterNodeTest;
import cluster5.ClusterMessenger;
import com.google.common.hash.Hashing;
import com.google.inject.Injector;
import com.vaadin.navigator.View;
import app.ui.LoginView;
import app.ui.MainLayout;
import com.vaadin.server.DefaultDeploymentConfiguration;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinService;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinServletService;
import com.vaadin.shared.communication.PushMode;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.UI;
import com.vaadin.util.CurrentInstance;
import controlcenter.view.EnterpriseOnlyView;
import controlcenter.view.ErrorView;
import dashboard.DashboardAttentionLogGetRequest;
import dashboard.DashboardMetricGetRequest;
import dashboard.metrics.MetricsHistory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import ui.buttons.MenuItemButton;
import uiscope.SessionUiProvider;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The control center's main UI after login (side menu, dashboard, logout, an extension's view and
 * notification), built by the program's injector as SessionUiProvider builds it, and the dashboard's
 * cluster requests.
 */
class NavigationAndDashboardTest {

    /**
     * Every injector made by start, so tearDown stops both nodes of the cluster test as well as a
     * single one.
     */
    private final List<Injector> started = new ArrayList<>();
    /**
     * The logged-in UI that navigate, click and the checks read; loggedInUi sets it.
     */
    private MainUi ui;
    private LoginViewTest.TestSession session;
    /**
     * Numbers the UIs passed to doInit, so within one test the login UI gets 1 and the main UI 2.
     */
    private int uiIds;

    @AfterEach
    void tearDown() {
        UI.setCurrent(null);
        VaadinSession.setCurrent(null);
        CurrentInstance.set(Long.class, null);
        // Runs even when a test fails, so no program stays running into the next test.
        started.forEach(Main::stop);
    }

    private Injector start(final Path home, final String id, final int port, final String peers) throws Exception {
        // Same default user as LoginViewTest, the hex SHA-256 of "adminsecret", with the control
        // center bound to loopback.
        final String hash = Hashing.sha256().hashString("admin" + "secret", StandardCharsets.UTF_8).toString();
        final Injector injector = ClusterNodeTest.startProgram(home, id, port, peers, "control-center.default.bind.address=127.0.0.1",
                "control-center.default.user.name=admin", "control-center.default.user.password=" + hash);
        started.add(injector);
        return injector;
    }

    private Injector single(final Path home) throws Exception {
        final int port = ClusterNodeTest.freePort();
        // One node lists only itself as peer, on a port picked just before.
        return start(home, "n1", port, "127.0.0.1:" + port);
    }

    /** A session of the servlet's service, so that the UI can push as the servlet's UIs do. */
    static class PushingSession extends LoginViewTest.TestSession {
        /**
         * getService returns this in place of the null service the base TestSession was built
         * with.
         */
        private final VaadinService service;

        PushingSession() throws Exception {
            // The service is built from a bare servlet and default deployment settings from empty
            // properties.
            service = new VaadinServletService(new VaadinServlet(),
                    new DefaultDeploymentConfiguration(NavigationAndDashboardTest.class, new Properties()));
        }

        @Override
        public VaadinService getService() {
            return service;
        }
    }

    /** An extension's own Vaadin view: a layout with one label. */
    static class Content extends VerticalLayout implements View {
        Content(final String text) {
            addComponent(new Label(text));
        }
    }

    record TestView(String url, String permissionId) implements ExtensionView {
        public Resource getIcon() { return null; }
        public String getTitle() { return "Title " + url; }
        public String getMenuTitle() { return "Menu " + url; }
        public String getUrl() { return url; }
        public String getSelectedUrl() { return url; }
        public String getPermissionId() { return permissionId; }
        public boolean hasMenuEntry() { return true; }
        /**
         * A new Content is built on every call, with a label naming the url.
         */
        public View getView() { return new Content("content of " + url); }
    }

    record TestNotification(String message, Level level) implements Notification {
        public String getMessage() { return message; }
        public Level getLevel() { return level; }
    }

    /** A UI of the session, created and initialised as the servlet does for a page load. */
    private MainUi newUi(final Injector injector) {
        // No UI is current while the provider creates the new one, as at the start of a fresh
        // request.
        UI.setCurrent(null);
        final MainUi created = (MainUi) injector.getInstance(SessionUiProvider.class).createInstance(null);
        // The proxy answers only what this init path is given: v-loc as the page address, English
        // locale and a non-secure request; every other method returns null.
        final VaadinRequest request = (VaadinRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{VaadinRequest.class}, (proxy, method, args) -> switch (method.getName()) {
                    // the page's address, as the browser's bootstrap sends it
                    case "getParameter" -> "v-loc".equals(args[0]) ? "http://127.0.0.1/" : null;
                    case "getLocale" -> Locale.ENGLISH;
                    case "isSecure" -> false;
                    default -> null;
                });
        UI.setCurrent(created);
        // Browser details, session, push mode and init all run under the lock because doInit
        // builds components.
        session.lock();
        try {
            // as the servlet does for each request of the browser
            session.getBrowser().updateRequestDetails(request);
            created.setSession(session);
            created.getPushConfiguration().setPushMode(PushMode.AUTOMATIC);
            // ++uiIds gives each UI of the test a new id, starting at 1.
            created.doInit(request, ++uiIds, null);
        } finally {
            session.unlock();
        }
        return created;
    }

    /** Logs in with the login form, then loads the page again as the browser does after login. */
    private MainUi loggedInUi(final Injector injector) throws Exception {
        // A fresh session per login, whose session id attribute is set under the lock before any
        // UI uses it.
        session = new PushingSession();
        session.lock();
        try {
            session.setAttribute("session-id", "test-session");
        } finally {
            session.unlock();
        }
        // The session is made current so that code running during the login click finds it.
        VaadinSession.setCurrent(session);
        final MainUi login = newUi(injector);
        session.lock();
        try {
            final Component form = login.getContent();
            // Inside the login UI's content, the first text field that is not a password field
            // takes the user and the first password field takes the password.
            findAll(TextField.class, form, new ArrayList<>()).stream().filter(f -> !(f instanceof PasswordField))
                    .findFirst().orElseThrow().setValue("admin");
            findAll(PasswordField.class, form, new ArrayList<>()).get(0).setValue("secret");
            findAll(Button.class, form, new ArrayList<>()).stream().filter(b -> "Login".equals(b.getCaption()))
                    .findFirst().orElseThrow().click();
        } finally {
            session.unlock();
        }
        session.lock();
        try {
            // A successful login leaves the user name in the session; the page is then loaded
            // again, and that new UI must show MainLayout instead of the form.
            assertEquals("admin", session.getAttribute("username"));
        } finally {
            session.unlock();
        }
        ui = newUi(injector);
        assertInstanceOf(MainLayout.class, ui.getContent());
        return ui;
    }

    private void navigate(final String state) {
        session.lock();
        try {
            ui.getNavigator().navigateTo(state);
        } finally {
            session.unlock();
        }
    }

    /** Waits until the current view has loaded its content below the header, as a user would. */
    private List<Button> awaitHeader() throws InterruptedException {
        // Polls every 100 ms for up to 15 s and returns the Logout buttons found, empty when time
        // ran out, so callers that only want to wait can ignore the result.
        final long end = System.currentTimeMillis() + 15_000;
        while (true) {
            session.lock();
            try {
                final List<Button> logout = findAll(Button.class, ui.getContent(), new ArrayList<>()).stream()
                        .filter(b -> "Logout".equals(b.getCaption())).toList();
                if (!logout.isEmpty() || System.currentTimeMillis() > end) {
                    return logout;
                }
            } finally {
                session.unlock();
            }
            // Sleeping outside the lock lets the loading thread take it to add the view's content.
            Thread.sleep(100);
        }
    }

    private void click(final Button button) {
        session.lock();
        try {
            button.click();
        } finally {
            session.unlock();
        }
    }

    private View currentView() {
        return ui.getNavigator().getCurrentView();
    }

    /**
     * Adds every match depth-first, root before children, into the given list and returns that
     * same list.
     */
    private static <T extends Component> List<T> findAll(final Class<T> type, final Component root, final List<T> found) {
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof HasComponents) {
            for (final Component child : (HasComponents) root) {
                findAll(type, child, found);
            }
        }
        return found;
    }

    /** Whether a label with the text shows in the UI, read under the session lock. */
    private boolean shows(final String text) {
        session.lock();
        try {
            // A label counts only when its whole value equals the text.
            return findAll(Label.class, ui.getContent(), new ArrayList<>()).stream().anyMatch(l -> text.equals(l.getValue()));
        } finally {
            session.unlock();
        }
    }

    private static boolean hasId(final Component root, final String id) {
        // Every component of the tree is checked, whatever its type.
        return findAll(Component.class, root, new ArrayList<>()).stream().anyMatch(c -> id.equals(c.getId()));
    }

    @Nested
    class ControlCenter {

        /**
         * JUnit gives each test of this class its own home directory.
         */
        @TempDir
        Path home;

        @Test
        void the_side_menu_navigates_to_each_registered_view_unknown_shows_error_disabled_shows_enterprise_only() throws Exception {
            final Injector injector = single(home);
            loggedInUi(injector);
            final ViewRegistry registry = injector.getInstance(ViewRegistry.class);

            // The menu buttons must match the registry's entries exactly: top-level items, submenu
            // parents and their sub items, compared as sorted lists so both missing and duplicate
            // entries fail.
            final List<MenuItemButton> buttons = findAll(MenuItemButton.class, ui.getContent(), new ArrayList<>());
            final List<String> registered = new ArrayList<>();
            registry.getMenuEntries().forEach(item -> registered.add(item.getUrlParameter()));
            registry.getSubMenuEntries().forEach((item, subItems) -> {
                registered.add(item.getUrlParameter());
                subItems.forEach(subItem -> registered.add(subItem.getUrlParameter()));
            });
            assertEquals(registered.stream().sorted().toList(),
                    buttons.stream().map(b -> b.getMenuItem().getUrlParameter()).sorted().toList());
            // Each click must set the navigator state to the button's url and show the registry's
            // view class for it, never the error view; awaitHeader waits for the header before the
            // next click.
            for (final MenuItemButton button : buttons) {
                click(button);
                awaitHeader();
                final String url = button.getMenuItem().getUrlParameter();
                assertEquals(url, ui.getNavigator().getState());
                assertInstanceOf(registry.getViewClass(url), currentView(), url);
                assertFalse(currentView() instanceof ErrorView, url);
            }

            // as the registry's licence listener does for a licence without trace recordings
            final MenuItemButton trace = buttons.stream()
                    .filter(b -> "TraceRecordings".equals(b.getMenuItem().getUrlParameter())).findFirst().orElseThrow();
            // With the trace item hidden, its click shows EnterpriseOnlyView; moving to the first
            // button before makes that click a change of state even if trace was the last view
            // shown.
            trace.getMenuItem().setVisible(false);
            click(buttons.get(0));
            awaitHeader();
            click(trace);
            assertInstanceOf(EnterpriseOnlyView.class, currentView());
            awaitHeader();

            // A state no view is registered for leads to ErrorView.
            navigate("NoSuchView");
            assertInstanceOf(ErrorView.class, currentView());
        }

        @Test
        void the_dashboard_shows_charts_node_tabs_license_panel_and_attention_log() throws Exception {
            final Injector injector = single(home);
            loggedInUi(injector);
            navigate("Dashboard");
            final DashboardView dashboard = assertInstanceOf(DashboardView.class, currentView());

            // The graph panel stays null until the dashboard has its data, so it is polled for up
            // to 30 s without holding the lock.
            final long end = System.currentTimeMillis() + 30_000;
            while (dashboard.getGraphPanel() == null && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            session.lock();
            try {
                assertNotNull(dashboard.getGraphPanel(), "the dashboard got its data");
                final Component content = ui.getContent();
                assertTrue(hasId(content, "dashboard-tabs"));
                assertTrue(hasId(content, "dashboard-graph-log"));
                assertTrue(hasId(content, "dashboard-license-stats"));
                assertNotNull(dashboard.getTab(DashboardView.CONNECTIONS_TAB));
                assertTrue(dashboard.getGraphLayout().getComponentIndex(dashboard.getGraphPanel()) >= 0);
            } finally {
                session.unlock();
            }
        }

        @Test
        void a_notification_added_while_the_dashboard_is_open_shows_at_a_later_refresh() throws Exception {
            final Injector injector = single(home);
            // The extension is added before login, as in the extension view test.
            injector.getInstance(ExtensionManager.class).addExtension(new Extension() {
                public String getId() { return "ext-c"; }
                public int getPriority() { return 0; }
                public ClassLoader getClassLoader() { return NavigationAndDashboardTest.class.getClassLoader(); }
            });
            loggedInUi(injector);
            navigate("Dashboard");
            final DashboardView dashboard = assertInstanceOf(DashboardView.class, currentView());
            // Waiting for the first data makes the notification arrive only at a later refresh.
            ClusterNodeTest.await(() -> dashboard.getGraphPanel() != null);
            assertNotNull(dashboard.getGraphPanel(), "the dashboard got its data");

            // the refreshes after the first change the shown license panel from the data collector's thread
            injector.getInstance(ControlCenterService.class).addNotification(new TestNotification("later notice", Notification.Level.WARN));
            // shows takes the session lock on each poll, so it reads the panel between updates
            // from the collector's thread.
            ClusterNodeTest.await(() -> shows("later notice"));
            assertTrue(shows("later notice"));
        }

        @Test
        void log_out_closes_the_session_and_returns_to_the_login_page() throws Exception {
            final Injector injector = single(home);
            loggedInUi(injector);
            navigate("Dashboard");
            // The Logout button sits in the header, so finding it also means the dashboard's
            // content has loaded.
            final List<Button> logout = awaitHeader();
            assertFalse(logout.isEmpty());
            session.lock();
            try {
                logout.get(0).click();
            } finally {
                session.unlock();
            }
            session.lock();
            try {
                // The logout click leaves the session in CLOSING rather than closing it at once.
                assertEquals(VaadinSession.State.CLOSING, session.getState());
            } finally {
                session.unlock();
            }
            // the browser follows the redirect to "/" and gets a new session: the login form
            session = new PushingSession();
            // The new session is made current so newUi builds its UI there.
            VaadinSession.setCurrent(session);
            // With no user logged in on the new session, the provider gives the login view.
            assertInstanceOf(LoginView.class, newUi(injector).getContent());
        }

        @Test
        void an_extensions_view_is_in_the_menu_and_navigable_and_its_notification_is_on_the_dashboard() throws Exception {
            final Injector injector = single(home);
            // the test's classes stand for an extension's classes, as the extension loader records them
            injector.getInstance(ExtensionManager.class).addExtension(new Extension() {
                public String getId() { return "ext-a"; }
                public int getPriority() { return 0; }
                public ClassLoader getClassLoader() { return NavigationAndDashboardTest.class.getClassLoader(); }
            });
            final ControlCenterService service = injector.getInstance(ControlCenterService.class);
            // A new url with a null permission id is accepted.
            service.registerView(new TestView("ExtView", null));
            service.addNotification(new TestNotification("ext notice", Notification.Level.WARN));

            // a url taken by a view of the extension or of the control center, or an unknown permission, is refused
            assertThrows(IllegalArgumentException.class, () -> service.registerView(new TestView("ExtView", null)));
            // Clients is a url taken by the control center's own view.
            assertThrows(IllegalArgumentException.class, () -> service.registerView(new TestView("Clients", null)));
            // A permission id the control center does not know is refused.
            assertThrows(IllegalArgumentException.class, () -> service.registerView(new TestView("Other", "no-such-permission")));
            // a notification is 1 to 100 characters long
            assertThrows(IllegalArgumentException.class, () -> service.addNotification(new TestNotification("", Notification.Level.INFO)));
            // An empty message is one under the range and 101 characters one over.
            assertThrows(IllegalArgumentException.class, () -> service.addNotification(new TestNotification("x".repeat(101), Notification.Level.INFO)));

            loggedInUi(injector);
            // The menu caption comes from getMenuTitle, so the url ExtView gives "Menu ExtView".
            final MenuItemButton item = findAll(MenuItemButton.class, ui.getContent(), new ArrayList<>()).stream()
                    .filter(b -> "ExtView".equals(b.getMenuItem().getUrlParameter())).findFirst().orElseThrow();
            session.lock();
            try {
                assertEquals("Menu ExtView", item.getCaption());
            } finally {
                session.unlock();
            }
            click(item);
            // The label of the extension's Content shows once its view has loaded.
            ClusterNodeTest.await(() -> shows("content of ExtView"));
            assertTrue(shows("content of ExtView"));
            assertEquals("ExtView", ui.getNavigator().getState());

            navigate("Dashboard");
            assertInstanceOf(DashboardView.class, currentView());
            // The notification added before login shows up on the dashboard.
            ClusterNodeTest.await(() -> shows("ext notice"));
            assertTrue(shows("ext notice"));
        }

        @Test
        void the_views_of_a_tree_refused_halfway_go_away_with_their_extension() throws Exception {
            final Injector injector = single(home);
            final Extension extension = new Extension() {
                public String getId() { return "ext-b"; }
                public int getPriority() { return 0; }
                public ClassLoader getClassLoader() { return NavigationAndDashboardTest.class.getClassLoader(); }
            };
            final ExtensionManager extensions = injector.getInstance(ExtensionManager.class);
            extensions.addExtension(extension);
            // A LinkedHashMap keeps insertion order, so TreeView is handled before Clients.
            final Map<ExtensionView, List<ExtensionView>> tree = new LinkedHashMap<>();
            tree.put(new TestView("TreeView", null), List.of());
            // the control center's own url is refused after the first entry is in the menu
            tree.put(new TestView("Clients", null), List.of());
            // The call fails as a whole after TreeView has been registered to the extension, which
            // the lines below then rely on.
            assertThrows(IllegalArgumentException.class, () -> injector.getInstance(ControlCenterService.class).setViewTree(tree));

            extensions.removeExtension(extension);

            // Once its extension is removed, the registry answers ErrorView for TreeView, as for
            // any url it does not know.
            assertEquals(ErrorView.class, injector.getInstance(ViewRegistry.class).getViewClass("TreeView"));
        }
    }

    @Nested
    class ClusterHandlers {

        @Test
        void dashboard_metric_and_attention_log_requests_are_answered_by_this_and_another_node(
                @TempDir final Path home1, @TempDir final Path home2) throws Exception {
            final int port1 = ClusterNodeTest.freePort();
            final int port2 = ClusterNodeTest.freePort();
            // Both nodes get the same list naming both ports.
            final String peers = "127.0.0.1:" + port1 + ",127.0.0.1:" + port2;
            final Injector first = start(home1, "n1", port1, peers);
            start(home2, "n2", port2, peers);
            final ClusterMessenger messenger = first.getInstance(ClusterMessenger.class);

            for (final String node : List.of("n1", "n2")) {
                // Each request goes from the first node to the named node, itself included, with a
                // callback typed to the expected response class and a 10 s limit.
                final MetricsHistory metrics = messenger.sendRequestAsync(DashboardMetricGetRequest.INSTANCE, node, MetricsHistory.class)
                        .submit(new ResponseClassCallback<MetricsHistory, DashboardMetricGetRequest>(MetricsHistory.class))
                        .get(10, TimeUnit.SECONDS);
                // The metrics carry the answering node's id, which shows the request reached that
                // node.
                assertEquals(node, metrics.getNodeId());
                final List<?> log = messenger.sendRequestAsync(DashboardAttentionLogGetRequest.INSTANCE, node, List.class)
                        .submit(new ResponseClassCallback<List, DashboardAttentionLogGetRequest>(List.class))
                        .get(10, TimeUnit.SECONDS);
                assertNotNull(log);
            }
        }
    }
}
