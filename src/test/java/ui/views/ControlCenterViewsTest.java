/*
 * Drives the control center's views as a logged-in user against a running program, with the data
 * created through the program's own services. setUp starts the program on a free port, builds a
 * MainUi whose push does nothing, feeds its page a proxied browser request, and logs in through
 * the login view. It then places a ViewNavigator over the main layout's content container. Each
 * test creates sessions, subscriptions, retained messages or backups, navigates to a view and
 * often clicks Refresh Snapshot. It then polls the component tree with await until the expected
 * rows or labels appear. Every touch of a component holds the session lock, taken by helpers such
 * as click, setValue, inView and findIn. tearDown clears the thread-locals and stops the program.
 */
package ui.views;

import analytics.BrabeVexTablesLayout;
import analytics.MetricLineChart;
import app.client.Subscription;
import app.clientsession.ClientSessionPersistence;
import app.clientsession.PersistenceService;
import app.clientsession.SubscriptionStore2;
import app.core.ViewNavigator;
import app.core.ViewRegistry;
import app.mqtt.base.UserProperties2;
import app.runtime.Main;
import app.ui.LoginView;
import app.ui.MainLayout;
import app.ui.MainUi;
import auth.LoginService;
import app.backup4.ImportStatus;
import backup2.BackupService;
import backup3.BackupInformation;
import clients.PersistedClient;
import cluster.ClusterNodeTest;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;
import com.google.common.util.concurrent.Futures;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import cluster.sharedsubscription.SharedSubscriptionKey;
import repository.ClientRepository;
import com.hivemq.bootstrap.ClientConnection;
import io.netty.channel.embedded.EmbeddedChannel;
import app.runtime.ConnectionAttributes;
import channel.ClientChannelRegistry;
import connection.ConnectionData;
import core.ClientChannelRegistryImpl;
import com.vaadin.server.StreamVariable;
import com.vaadin.server.VaadinRequest;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.StreamResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.Upload;
import com.vaadin.ui.Window;
import com.vaadin.util.CurrentInstance;
import controlcenter.model.ComponentEventBus;
import controlcenter.model.CountingEventBus;
import controlcenter.model.TableName;
import metrics.dropped.BrabeVexMetricsView;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import publish.PublishMessageBuilder;
import publish2.PublishInterceptor;
import qos.Qos;
import retained2.EntryRecord;
import retained2.TelmeLin;
import retained3.AsyncRetainedStore;
import session.AttributeStore;
import storage.DataDirectory;
import ui.LoginViewTest;
import ui.buttons.CancelButton;
import ui.buttons.DownloadRawButton;
import uiscope.InstanceKeyCounter;
import uiscope.SessionRegistry;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The control center's views, opened through the program's navigator as the logged-in user of
 * the settings, with data created through the program's own services.
 */
class ControlCenterViewsTest {

    /**
     * The temporary home of the program started for each test.
     */
    @TempDir
    File home;

    /**
     * The running program; it stays null if starting failed, which tearDown checks.
     */
    private Injector injector;
    /**
     * The UI under test, with the session below and the navigator created in setUp.
     */
    private MainUi ui;
    private LoginViewTest.TestSession session;
    private ViewNavigator navigator;

    @BeforeEach
    void setUp() throws Exception {
        // The password setting takes the SHA-256 hex digest of the user name followed by the
        // password; the login below types the plain password.
        final String hash = Hashing.sha256().hashString("admin" + "secret", StandardCharsets.UTF_8).toString();
        // A free port on which the node is started, and which the address given with it also
        // names.
        final int port = ClusterNodeTest.freePort();
        injector = ClusterNodeTest.startProgram(home.toPath(), "n1", port, "127.0.0.1:" + port,
                "control-center.default.bind.address=127.0.0.1", "control-center.default.user.name=admin",
                "control-center.default.user.password=" + hash);

        // as SessionUiProvider.createInstance does
        final Long instanceKey = injector.getInstance(InstanceKeyCounter.class).nextInstanceKey();
        // The key is set on the thread before MainLayout and the other injected parts are
        // obtained, and the same key is given to the UI below.
        CurrentInstance.set(Long.class, instanceKey);
        final MainLayout mainLayout = injector.getInstance(MainLayout.class);
        // The MainUi is built from the program's own parts; push is overridden because no browser
        // connection exists.
        ui = new MainUi(mainLayout, injector.getInstance(ComponentEventBus.class), injector.getInstance(CountingEventBus.class),
                injector, injector.getInstance(ViewRegistry.class), injector.getInstance(LoginView.class),
                injector.getInstance(SessionRegistry.class), injector.getInstance(LoginService.class)) {
            @Override
            public void push() {
                // no browser connected
            }
        };
        ui.setInstanceKey(instanceKey);
        session = new LoginViewTest.TestSession();
        // The whole setup runs under one lock, taken once and released in finally, so no
        // background thread changes the UI halfway.
        session.lock();
        try {
            session.setAttribute("session-id", "test-session");
            ui.setSession(session);
            // the browser's details and location, as the client sends them when the UI is loaded
            final Map<String, String> parameters = Map.of("v-loc", "http://localhost/", "v-cw", "1280", "v-ch", "800");
            // A proxy stands in for the browser's request: getParameter reads the map, so "v-cw"
            // gives "1280", the locale is US, and only the user-agent header is answered. Any
            // other method returns null.
            final VaadinRequest request = (VaadinRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{VaadinRequest.class}, (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "getParameter":
                                return parameters.get(args[0]);
                            case "getLocale":
                                return Locale.US;
                            case "isSecure":
                                return false;
                            case "getHeader":
                                return "user-agent".equalsIgnoreCase((String) args[0]) ? "Mozilla/5.0" : null;
                            default:
                                return null;
                        }
                    });
            // The browser details are filled before the page is initialised from the same request.
            session.getBrowser().updateRequestDetails(request);
            ui.getPage().init(request);
            UI.setCurrent(ui);

            // log in as the user of the settings
            final LoginView loginView = injector.getInstance(LoginView.class);
            ui.setContent(loginView);
            // Password fields are skipped so that the name goes into the plain text field.
            find(loginView, TextField.class, c -> !(c instanceof PasswordField)).setValue("admin");
            find(loginView, PasswordField.class, c -> true).setValue("secret");
            find(loginView, Button.class, b -> "Login".equals(b.getCaption())).click();
            // The user name attribute is set by hand after the Login click.
            session.setAttribute("username", "admin");

            // as MainUi.updateView does for a logged-in user
            navigator = new ViewNavigator(ui, mainLayout.getContentContainer(), injector,
                    injector.getInstance(ComponentEventBus.class), injector.getInstance(ViewRegistry.class));
            // The main layout replaces the login view, and the navigator renders views into its
            // content container.
            ui.setContent(mainLayout);
        } finally {
            session.unlock();
        }
    }

    @AfterEach
    void tearDown() {
        // Thread-local state is cleared even when setUp failed, so the next test starts without
        // this UI.
        UI.setCurrent(null);
        CurrentInstance.set(Long.class, null);
        if (injector != null) {
            Main.stop(injector);
        }
    }

    /**
     * Navigation changes the UI, so it runs under the session's lock.
     */
    private void navigateTo(final String state) {
        session.lock();
        try {
            navigator.navigateTo(state);
        } finally {
            session.unlock();
        }
    }

    /**
     * A depth-first search that checks the root before its children and returns the first match in
     * iteration order, or null if none passes.
     */
    private static <T extends Component> T find(final Component root, final Class<T> type, final Predicate<T> test) {
        if (type.isInstance(root) && test.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof HasComponents) {
            for (final Component child : (HasComponents) root) {
                final T found = find(child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Looks in the UI's content and in its popup windows.
     */
    private <T extends Component> T findInUi(final Class<T> type, final Predicate<T> test) {
        for (final Window window : ui.getWindows()) {
            final T found = find(window, type, test);
            if (found != null) {
                return found;
            }
        }
        return find(ui, type, test);
    }

    /**
     * Waits until the shown view holds a component of the type that passes the test (views build
     * their content on the control center's executors).
     */
    private <T extends Component> T await(final Class<T> type, final Predicate<T> test) throws InterruptedException {
        // Polls for up to 20 seconds every 100 ms; the lock is released between polls so that the
        // views' executors can build content.
        final long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            session.lock();
            try {
                final T found = findInUi(type, test);
                if (found != null) {
                    return found;
                }
            } finally {
                session.unlock();
            }
            Thread.sleep(100);
        }
        // On timeout the failure message holds the navigator's state and a dump of the whole UI,
        // read under the lock; fail throws, so the final return is never reached.
        session.lock();
        try {
            fail("not shown in " + navigator.getState() + ": " + type.getSimpleName() + "\n" + dump(ui, ""));
        } finally {
            session.unlock();
        }
        return null;
    }

    /**
     * One line per component, indented by two spaces per level, with its class, caption, label
     * value, grid rows and whether it is hidden.
     */
    private static String dump(final Component root, final String indent) {
        final StringBuilder text = new StringBuilder(indent).append(root.getClass().getName());
        if (root.getCaption() != null) {
            text.append(" '").append(root.getCaption()).append("'");
        }
        if (root instanceof Label) {
            text.append(" = ").append(((Label) root).getValue());
        }
        if (root instanceof Grid) {
            final List<Object> rows = rows((Grid<?>) root);
            // Grids whose first row is a PersistedClient are shown by client ids rather than by
            // the rows' own text.
            text.append(" rows ").append(!rows.isEmpty() && rows.get(0) instanceof PersistedClient ? clientIds((Grid<?>) root) : rows);
        }
        if (root instanceof AbstractComponent && !root.isVisible()) {
            text.append(" (hidden)");
        }
        text.append('\n');
        if (root instanceof HasComponents) {
            for (final Component child : (HasComponents) root) {
                text.append(dump(child, indent + "  "));
            }
        }
        return text.toString();
    }

    /**
     * Fetches every row the grid's data provider gives for an empty query, in the provider's
     * order.
     */
    private static List<Object> rows(final Grid<?> grid) {
        final List<Object> rows = new ArrayList<>();
        grid.getDataProvider().fetch(new com.vaadin.data.provider.Query<>()).forEach(rows::add);
        return rows;
    }

    private void click(final Button button) {
        session.lock();
        try {
            button.click();
        } finally {
            session.unlock();
        }
    }

    /**
     * Casts each row, so it only suits grids of PersistedClient rows.
     */
    private static List<String> clientIds(final Grid<?> grid) {
        final List<String> ids = new ArrayList<>();
        rows(grid).forEach(row -> ids.add(((PersistedClient) row).getClientId()));
        return ids;
    }

    /**
     * Searches below a given component under the session's lock.
     */
    private <T extends Component> T findIn(final Component root, final Class<T> type, final Predicate<T> test) {
        session.lock();
        try {
            return find(root, type, test);
        } finally {
            session.unlock();
        }
    }

    /**
     * Searches the popups and then the content under the lock, once, without waiting.
     */
    private <T extends Component> T inView(final Class<T> type, final Predicate<T> test) {
        session.lock();
        try {
            return findInUi(type, test);
        } finally {
            session.unlock();
        }
    }

    @Test
    void clients_view_refreshes_filters_sorts_and_pages_the_sessions() throws Exception {
        final PersistenceService sessions = injector.getInstance(PersistenceService.class);
        // The thirty ids are zero-padded, "client-00" to "client-29", so that sorting the strings
        // matches their numeric order.
        for (int i = 0; i < 30; i++) {
            sessions.createSession(String.format("client-%02d", i), false, 3600, null, null).get();
        }
        navigateTo("Clients");
        click(await(Button.class, b -> " Refresh Snapshot".equals(b.getCaption())));
        // A full first page of the snapshot holds 25 of the 30 sessions.
        await(Grid.class, g -> clientIds(g).size() == 25);

        // 30 sessions at 25 a page: the second page holds 5, sorted by client id up and down
        click(inView(Button.class, b -> "Next >>".equals(b.getCaption())));
        await(Grid.class, g -> clientIds(g).size() == 5);
        Thread.sleep(300); // the sort buttons take no clicks within 250 ms
        click(inView(Button.class, b -> "Client ID".equals(b.getCaption())));
        // Sorted up, page two holds places 26 to 30 of client-00 to client-29, which are client-25
        // to client-29.
        await(Grid.class, g -> clientIds(g).equals(List.of("client-25", "client-26", "client-27", "client-28", "client-29")));
        Thread.sleep(300);
        click(inView(Button.class, b -> "Client ID".equals(b.getCaption())));
        // Sorted down the order runs client-29 to client-00, so places 26 to 30 are client-04 down
        // to client-00.
        await(Grid.class, g -> clientIds(g).equals(List.of("client-04", "client-03", "client-02", "client-01", "client-00")));

        // The filter field is found by its id and set under the lock.
        setValue(inView(TextField.class, f -> "clientId-filter".equals(f.getId())), "client-07");
        await(Grid.class, g -> clientIds(g).equals(List.of("client-07")));

        // a new snapshot holds a session created since the first one
        sessions.createSession("client-07-new", false, 3600, null, null).get();
        click(inView(Button.class, b -> " Refresh Snapshot".equals(b.getCaption())));
        // The comparison uses sets because the order of the two rows is not checked.
        await(Grid.class, g -> Set.copyOf(clientIds(g)).equals(Set.of("client-07", "client-07-new")));
    }

    @Test
    void clients_view_shows_whether_each_session_is_connected_and_its_queue() throws Exception {
        final PersistenceService sessions = injector.getInstance(PersistenceService.class);
        // Three sessions are created, then offline is set again and given a queued message, and
        // removed is also flagged as disconnected by the control center.
        for (final String clientId : List.of("online", "offline", "removed")) {
            sessions.createSession(clientId, false, 3600, null, null).get();
        }
        sessions.setSession("offline", false, 3600).get();
        queueMessage("offline");
        sessions.setSession("removed", false, 3600).get();
        sessions.updateFlags("removed", ClientSessionPersistence.DisconnectSource.CONTROL_CENTER, null, false).get();
        navigateTo("Clients");
        click(await(Button.class, b -> " Refresh Snapshot".equals(b.getCaption())));
        // Only online and offline are expected in the grid; removed must not be listed.
        final Grid<?> grid = await(Grid.class, g -> Set.copyOf(clientIds(g)).equals(Set.of("online", "offline")));
        for (final Object row : rows(grid)) {
            final PersistedClient client = (PersistedClient) row;
            // Only the session that was never set again counts as connected.
            assertEquals("online".equals(client.getClientId()), client.isConnected(), client.getClientId());
            assertEquals("online".equals(client.getClientId()) ? 0L : 1L, client.getSessionExpiry(), client.getClientId()); // queued
            assertNotNull(client.getMessageExpiry(), client.getClientId()); // the queue's limit
        }
    }

    @Test
    void clients_view_shows_the_username_of_a_connected_client_and_its_filter_finds_it() throws Exception {
        // a client connected from 10.1.2.3 as bob, and one without a connection
        injector.getInstance(PersistenceService.class).createSession("client-1", false, 3600, null, null).get();
        injector.getInstance(PersistenceService.class).createSession("client-2", false, 3600, null, null).get();
        final EmbeddedChannel channel = new EmbeddedChannel() {
            @Override
            protected java.net.SocketAddress remoteAddress0() {
                return new java.net.InetSocketAddress("10.1.2.3", 50000);
            }
        };
        // The connection carries the authenticated name bob, is attached to the channel, and is
        // registered under client-1 so the view finds it as connected.
        final ClientConnection connection = new ClientConnection(channel, null);
        connection.setAuthUsername("bob");
        channel.attr(ConnectionAttributes.CONNECTION).set(connection);
        ((ClientChannelRegistryImpl) injector.getInstance(ClientChannelRegistry.class)).add("client-1", connection);
        navigateTo("Clients");
        click(await(Button.class, b -> " Refresh Snapshot".equals(b.getCaption())));
        // Waits until the username cell of client-1 is filled, since the grid may list both rows
        // before the name is known.
        final Grid<?> grid = await(Grid.class, g -> clientIds(g).size() == 2 && !usernameShown(g, "client-1").isEmpty());
        assertEquals("bob", usernameShown(grid, "client-1"));
        // The username filter narrows the grid to the one client of that name.
        setValue(inView(TextField.class, f -> "username-filter".equals(f.getId())), "bob");
        await(Grid.class, g -> clientIds(g).equals(List.of("client-1")));
    }

    /** The Username cell of the client's row. */
    @SuppressWarnings("unchecked")
    private static String usernameShown(final Grid<?> grid, final String clientId) {
        // Throws if the client has no row; the Username column's value provider builds a Label for
        // the row, whose text is returned.
        final Object row = rows(grid).stream().filter(r -> clientId.equals(((PersistedClient) r).getClientId())).findFirst().orElseThrow();
        return ((Label) ((Grid<Object>) grid).getColumn("Username").getValueProvider().apply(row)).getValue();
    }

    /** A message for the client waits in its queue. */
    private void queueMessage(final String clientId) throws Exception {
        // The client subscribes to its own topic at QoS 1, and then a QoS 1 message from
        // "publisher" is published there; the future is awaited so the message is handled before
        // the test goes on.
        injector.getInstance(SubscriptionStore2.class).addSubscription(clientId, new Subscription("plant/" + clientId, Qos.AT_LEAST_ONCE)).get();
        injector.getInstance(PublishInterceptor.class).publish(new PublishMessageBuilder.PacketBuilder().withTopic("plant/" + clientId)
                .withQoS(Qos.AT_LEAST_ONCE).withTimestamp(System.currentTimeMillis()).withPayload(new byte[]{1}).build(), "publisher").get();
    }

    /**
     * Parts of the client detail view that are package-private, by their class name.
     */
    private static Predicate<Component> named(final String simpleName) {
        // Matches by the runtime class's simple name, which works for classes the test cannot
        // import.
        return c -> c.getClass().getSimpleName().equals(simpleName);
    }

    /**
     * Opens the client's detail view, as a reload of the page does: without the popups.
     */
    private void openClientDetail(final String clientId) {
        // The windows are removed from a copy of the list, since removing while iterating the UI's
        // own collection could fail.
        session.lock();
        try {
            new ArrayList<>(ui.getWindows()).forEach(ui::removeWindow);
        } finally {
            session.unlock();
        }
        // The view state carries the client id as URL-safe Base64 of its UTF-8 bytes.
        navigateTo("ClientDetail/" + BaseEncoding.base64Url().encode(clientId.getBytes(StandardCharsets.UTF_8)));
    }

    private void setValue(final TextField field, final String value) {
        session.lock();
        try {
            field.setValue(value);
        } finally {
            session.unlock();
        }
    }

    @Test
    void client_detail_view_shows_the_session_and_drives_its_actions() throws Exception {
        // a connected client with a will
        final PersistenceService sessions = injector.getInstance(PersistenceService.class);
        final byte[] will = "gone".getBytes(StandardCharsets.UTF_8);
        // A session with a QoS 1 will on "wills/client-1" whose payload is "gone".
        sessions.createSession("client-1", false, 3600, new ConnectionData("NOT_SET", "wills/client-1", Qos.AT_LEAST_ONCE,
                will, false, 0, 60, null, null, null, null, UserProperties2.EMPTY), null).get();
        // The channel and connection registered under client-1 make the session show as connected.
        final EmbeddedChannel channel = new EmbeddedChannel();
        final ClientConnection connection = new ClientConnection(channel, null);
        channel.attr(ConnectionAttributes.CONNECTION).set(connection);
        ((ClientChannelRegistryImpl) injector.getInstance(ClientChannelRegistry.class)).add("client-1", connection);
        openClientDetail("client-1");
        final Component sessionInfo = await(Component.class, named("SessionInfoLayout"));
        // Both labels must sit directly in the session layout: the id, and the expiry written with
        // a thousands separator.
        assertNotNull(inView(Label.class, l -> l.getParent() == sessionInfo && "client-1".equals(l.getValue())));
        assertNotNull(inView(Label.class, l -> l.getParent() == sessionInfo && "3,600 Seconds".equals(l.getValue())));
        assertNotNull(inView(Component.class, named("ConnectionInfoLayout")));
        // the will: its topic, and its payload shown and downloaded
        assertNotNull(inView(Label.class, l -> "wills/client-1".equals(l.getValue())));
        // Show payload opens the payload in a text area, and the download of that popup must give
        // the same bytes.
        click(inView(Button.class, b -> "(show payload)".equals(b.getCaption())));
        await(TextArea.class, t -> "gone".equals(t.getValue()));
        assertDownloads(will);

        // a subscription and a shared subscription are added and removed
        final SubscriptionStore2 subscriptions = injector.getInstance(SubscriptionStore2.class);
        // The single-subscription panel starts with its empty notice.
        final Component single = await(Component.class, named("SubscriptionsPanel"));
        assertNotNull(findIn(single, Label.class, l -> "No subscriptions are available currently".equals(l.getValue())));
        setValue(findIn(single, TextField.class, f -> "Topic".equals(f.getPlaceholder())), "sensors/#");
        click(findIn(single, Button.class, b -> "Add Subscription".equals(b.getCaption())));
        // The shared form has its own topic field and a Shared Name field; both forms get
        // "sensors/#".
        final Component shared = inView(Component.class, named("SubscriptionsLayout"));
        setValue(findIn(shared, TextField.class, f -> "Topic".equals(f.getPlaceholder())), "sensors/#");
        setValue(findIn(shared, TextField.class, f -> "Shared Name".equals(f.getPlaceholder())), "group-1");
        click(findIn(shared, Button.class, b -> "Add Subscription".equals(b.getCaption())));
        // The shared subscription is stored with its "$share/group-1/" prefix, so the set holds
        // both topics.
        awaitTrue(() -> topics(subscriptions).equals(Set.of("sensors/#", "$share/group-1/sensors/#")));
        openClientDetail("client-1"); // the buttons reload the page
        for (final String panel : List.of("SubscriptionsPanel", "SubscriptionsLayout")) {
            // Each panel is awaited until it holds a CancelButton, i.e. its listed subscription;
            // the click asks for confirmation, Unsubscribe confirms, and the page is reopened
            // before the next panel.
            click(findIn(await(Component.class, named(panel).and(p -> find(p, CancelButton.class, b -> true) != null)), CancelButton.class, b -> true));
            click(await(Button.class, b -> "Unsubscribe".equals(b.getCaption())));
            openClientDetail("client-1");
        }
        awaitTrue(() -> topics(subscriptions).isEmpty());

        // the client is disconnected; its will is offered and is to be sent
        click(await(Button.class, b -> "Disconnect Client".equals(b.getCaption())));
        // The disconnect dialog must offer the will as enabled and already checked.
        await(CheckBox.class, c -> "Publish LWT".equals(c.getCaption()) && c.isEnabled() && c.getValue());
        click(await(Button.class, b -> "Disconnect".equals(b.getCaption())));
        awaitTrue(() -> {
            // The embedded channel runs queued tasks only when asked, so the close is driven here
            // on each check.
            channel.runPendingTasks();
            return !channel.isOpen();
        });
        // The will was not suppressed for this connection.
        assertFalse(connection.isPreventLwt());
    }

    @Test
    void client_detail_view_shows_the_offline_session_and_removes_it() throws Exception {
        final PersistenceService sessions = injector.getInstance(PersistenceService.class);
        // Setting the session again after creating it leaves it disconnected, with one queued
        // message and a stored attribute.
        sessions.createSession("client-1", false, 3600, null, null).get();
        sessions.setSession("client-1", false, 3600).get();
        queueMessage("client-1");
        injector.getInstance(AttributeStore.class).setAttribute("client-1", "location", "hall-3".getBytes(StandardCharsets.UTF_8)).get();
        openClientDetail("client-1");
        final Component sessionInfo = await(Component.class, named("SessionInfoLayout"));
        // The disconnection time shown must begin with a digit.
        assertTrue(valueAfter(sessionInfo, "Disconnected Since").matches("\\d.*"), valueAfter(sessionInfo, "Disconnected Since"));
        // A second may pass before the view reads the expiry, so 3,599 is also accepted.
        assertTrue(Set.of("3,600 Seconds", "3,599 Seconds").contains(valueAfter(sessionInfo, "Session Expires In")));
        assertEquals("1 Messages", valueAfter(sessionInfo, "Message Queue Size"));
        final Component attributes = await(Component.class, named("SessionAttributesTable"));
        assertNotNull(findIn(attributes, Label.class, l -> "location".equals(l.getValue())));
        assertNotNull(findIn(attributes, Label.class, l -> "hall-3".equals(l.getValue())));

        click(await(Button.class, b -> "Remove Session".equals(b.getCaption())));
        // The second click confirms in the dialog the first opened.
        click(await(Button.class, b -> "Remove".equals(b.getCaption())));
        awaitTrue(() -> !sessions.containsClient("client-1").get());
    }

    /** The value the layout shows after the key. */
    private String valueAfter(final Component layout, final String key) {
        session.lock();
        try {
            // Assumes the layout lists each key label followed directly by its value label; a key
            // with nothing after it throws, and a missing key gives null.
            final Iterator<Component> components = ((HasComponents) layout).iterator();
            while (components.hasNext()) {
                if (components.next() instanceof Label label && key.equals(label.getValue())) {
                    return ((Label) components.next()).getValue();
                }
            }
            return null;
        } finally {
            session.unlock();
        }
    }

    /**
     * Collects the topics of client-1's stored subscriptions from the store, not from the view.
     */
    private Set<String> topics(final SubscriptionStore2 subscriptions) throws Exception {
        final Set<String> topics = new HashSet<>();
        subscriptions.getClientSession("client-1").get().getItems().forEach(subscription -> topics.add(((Subscription) subscription).getTopic()));
        return topics;
    }

    /**
     * A condition that may throw, unlike BooleanSupplier, so futures can be awaited inside it.
     */
    private interface Check {
        boolean test() throws Exception;
    }

    /**
     * Polls every 100 ms and fails after about 10 seconds; no lock is taken, so checks must not
     * touch components.
     */
    private static void awaitTrue(final Check check) throws Exception {
        final long end = System.currentTimeMillis() + 10_000;
        while (!check.test()) {
            if (System.currentTimeMillis() > end) {
                fail("not reached");
            }
            Thread.sleep(100);
        }
    }

    /**
     * Rows that are not EntryRecord are skipped, so any grid can be passed and non-retained rows
     * count as no topic.
     */
    private static List<String> topics(final Grid<?> grid) {
        final List<String> topics = new ArrayList<>();
        rows(grid).forEach(row -> {
            if (row instanceof EntryRecord) {
                topics.add(((EntryRecord) row).getTopic());
            }
        });
        return topics;
    }

    /**
     * Stores a QoS 1 retained message with a 3600 second expiry, waiting for the store to finish.
     */
    private void retain(final String topic, final String payload) throws Exception {
        injector.getInstance(AsyncRetainedStore.class).putAsync(topic, new TelmeLin(topic, Qos.AT_LEAST_ONCE,
                payload.getBytes(StandardCharsets.UTF_8), System.currentTimeMillis(), null, null, null,
                UserProperties2.EMPTY, null, 3600L, false), 3600L).get();
    }

    @Test
    void retained_messages_view_lists_the_retained_messages() throws Exception {
        retain("sensors/temp", "21.5");
        navigateTo("RetainedMessages");
        click(await(Button.class, b -> " Refresh Snapshot".equals(b.getCaption())));
        final Grid<?> grid = await(Grid.class, g -> topics(g).equals(List.of("sensors/temp")));
        // The size is counted in bytes, and "21.5" is four bytes in UTF-8.
        assertEquals(4, ((EntryRecord) rows(grid).get(0)).getPayloadSize()); // the payload "21.5"
    }

    @Test
    void retained_message_detail_view_shows_the_message() throws Exception {
        retain("sensors/temp", "21.5");
        // The detail state holds the topic as URL-safe Base64 of its UTF-8 bytes.
        navigateTo("TelmeLinDetail/" + BaseEncoding.base64Url().encode("sensors/temp".getBytes(StandardCharsets.UTF_8)));
        await(Label.class, l -> "sensors/temp".equals(l.getValue()));
        // The QoS label shows the level's number followed by its name.
        await(Label.class, l -> "1 - At Least Once".equals(l.getValue()));
        await(Label.class, l -> "4 B".equals(l.getValue())); // the payload "21.5"

        // the payload is shown and downloaded
        click(await(Button.class, b -> "Show Payload".equals(b.getCaption())));
        await(TextArea.class, t -> "21.5".equals(t.getValue()));
        assertDownloads("21.5".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The shown payload popup's download resource holds the payload.
     */
    private void assertDownloads(final byte[] payload) throws Exception {
        // The first extension of the popup's DownloadRawButton is its downloader, whose stream
        // resource is read under the lock.
        final FileDownloader downloader = (FileDownloader) inView(DownloadRawButton.class, b -> true).getExtensions().iterator().next();
        session.lock();
        try (InputStream in = ((StreamResource) downloader.getFileDownloadResource()).getStreamSource().getStream()) {
            assertArrayEquals(payload, in.readAllBytes());
        } finally {
            session.unlock();
        }
    }

    @Test
    void shared_subscriptions_view_lists_the_shared_subscriptions() throws Exception {
        // A shared subscription of an offline client; the message published next therefore waits
        // in the group's queue.
        injector.getInstance(PersistenceService.class).createSession("client-1", false, 3600, null, null).get();
        injector.getInstance(SubscriptionStore2.class).addSubscription("client-1",
                new Subscription("$share/group-1/sensors/#", Qos.AT_LEAST_ONCE)).get();
        // the client is offline, so the group's queue holds the message
        injector.getInstance(PublishInterceptor.class).publish(new PublishMessageBuilder.PacketBuilder()
                .withTopic("sensors/temp").withQoS(Qos.AT_LEAST_ONCE).withTimestamp(System.currentTimeMillis())
                .withPayload("21.5".getBytes(StandardCharsets.UTF_8)).build(), "publisher").get();
        // a group of a connected client
        injector.getInstance(PersistenceService.class).createSession("client-2", false, 3600, null, null).get();
        injector.getInstance(SubscriptionStore2.class).addSubscription("client-2",
                new Subscription("$share/group-2/plant/#", Qos.AT_LEAST_ONCE)).get();
        navigateTo("SharedSubscriptions");
        click(await(Button.class, b -> " Refresh Snapshot".equals(b.getCaption())));
        // each group once, by its name, with the messages queued for it
        final Grid<?> grid = await(Grid.class, g -> rows(g).stream().map(Object::toString).collect(Collectors.toSet())
                .equals(Set.of("$share/group-1/sensors/# (1)", "$share/group-2/plant/# (0)")) && rows(g).size() == 2);

        // the group's detail view, as the list's link opens it: its subscriber and its queued message
        final String name = "$share/group-1/sensors/#";
        // Opens the group's detail view directly, with the name as URL-safe Base64 of its UTF-8
        // bytes.
        navigateTo("SharedSubscriptionDetail/" + BaseEncoding.base64Url().encode(name.getBytes(StandardCharsets.UTF_8)));
        await(Label.class, l -> "1 Messages".equals(l.getValue()));
        await(Link.class, l -> "client-1".equals(l.getCaption()));
    }

    @Test
    void retained_message_detail_view_follows_another_sessions_change_of_the_table() throws Exception {
        retain("sensors/a", "1");
        navigateTo("RetainedMessages");
        click(await(Button.class, b -> " Refresh Snapshot".equals(b.getCaption())));
        await(Grid.class, g -> topics(g).equals(List.of("sensors/a")));
        navigateTo("TelmeLinDetail/" + BaseEncoding.base64Url().encode("sensors/a".getBytes(StandardCharsets.UTF_8)));
        // With one retained message in the snapshot, Next starts disabled.
        await(Link.class, l -> "Next".equals(l.getCaption()) && !l.isEnabled()); // the only message

        // a second message joins the snapshot, and the table changes in another browser session
        retain("sensors/b", "2");
        // Reloading the retained table takes the second message into the snapshot; without it the
        // event below would change nothing.
        injector.getInstance(Key.get(new TypeLiteral<ClientRepository<EntryRecord>>() {})).reload().get();
        // The event is posted while only another session's lock is held, as a second browser's
        // thread would post it.
        final LoginViewTest.TestSession other = new LoginViewTest.TestSession();
        other.lock();
        try {
            injector.getInstance(CountingEventBus.class).postEvent(new TableName("retained"));
        } finally {
            other.unlock();
        }
        // Either link may turn enabled, depending on where the open message sits in the new order.
        await(Link.class, l -> ("Next".equals(l.getCaption()) || "Prev".equals(l.getCaption())) && l.isEnabled());
    }

    @Test
    void shared_subscription_detail_view_follows_another_sessions_change_of_the_table() throws Exception {
        injector.getInstance(PersistenceService.class).createSession("client-1", false, 3600, null, null).get();
        injector.getInstance(SubscriptionStore2.class).addSubscription("client-1",
                new Subscription("$share/group-1/sensors/#", Qos.AT_LEAST_ONCE)).get();
        navigateTo("SharedSubscriptions");
        click(await(Button.class, b -> " Refresh Snapshot".equals(b.getCaption())));
        await(Grid.class, g -> rows(g).size() == 1);
        final String name = "$share/group-1/sensors/#";
        navigateTo("SharedSubscriptionDetail/" + BaseEncoding.base64Url().encode(name.getBytes(StandardCharsets.UTF_8)));
        await(Link.class, l -> "Next".equals(l.getCaption()) && !l.isEnabled()); // the only group

        // a second group joins the snapshot, and the table changes in another browser session,
        // whose thread holds only that session's lock
        injector.getInstance(PersistenceService.class).createSession("client-2", false, 3600, null, null).get();
        injector.getInstance(SubscriptionStore2.class).addSubscription("client-2",
                new Subscription("$share/group-2/plant/#", Qos.AT_LEAST_ONCE)).get();
        final ClientRepository<SharedSubscriptionKey> table = injector.getInstance(Key.get(new TypeLiteral<ClientRepository<SharedSubscriptionKey>>() {}));
        // Each poll reloads the table and counts it, until the reload completes and two groups are
        // counted.
        ClusterNodeTest.await(() -> Futures.getUnchecked(table.reload()) == null && Futures.getUnchecked(table.count(Map.of())) == 2);
        final LoginViewTest.TestSession other = new LoginViewTest.TestSession();
        other.lock();
        try {
            injector.getInstance(CountingEventBus.class).postEvent(new TableName("shared-subscriptions"));
        } finally {
            other.unlock();
        }
        await(Link.class, l -> ("Next".equals(l.getCaption()) || "Prev".equals(l.getCaption())) && l.isEnabled());
    }

    @Test
    void dropped_messages_view_shows_the_dropped_messages() throws Exception {
        // the node writes its dropped message counts every 5 seconds and the view charts them
        final BrabeVexMetricsView metrics = injector.getInstance(BrabeVexMetricsView.class);
        // Waits up to 30 seconds for any node's internal error history to fill, then goes on
        // either way.
        final long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end && metrics.getNodeMetrics().values().stream()
                .noneMatch(store -> !store.getInternalErrorHistory().isEmpty())) {
            Thread.sleep(200);
        }
        navigateTo("DroppedMessages");
        // The view is shown once both its chart and its tables appear.
        await(MetricLineChart.class, c -> true);
        await(BrabeVexTablesLayout.class, t -> true);
    }

    @Test
    void backup_view_creates_lists_and_restores_a_backup() throws Exception {
        retain("sensors/temp", "21.5");
        navigateTo("Backup");
        await(Label.class, l -> "Stored Backups".equals(l.getValue()));
        click(await(Button.class, b -> "Create Backup".equals(b.getCaption())));
        final BackupService backups = injector.getInstance(BackupService.class);
        // The backup is done once the service lists one as COMPLETED.
        awaitTrue(() -> backups.getBackups().get().stream().anyMatch(b -> b.getState() == BackupInformation.BackupState.COMPLETED));
        // the table lists the stored backups when the view opens
        navigateTo("Backup");
        await(Grid.class, g -> rows(g).size() == 1);

        // the backup file is chosen, confirmed and sent by the browser into the emptied store
        final AsyncRetainedStore retained = injector.getInstance(AsyncRetainedStore.class);
        // The retained store is emptied, so that the message found after the restore can only come
        // from the backup.
        retained.clearAsync().get();
        final File file;
        // The first file ending in ".backup" under the backup directory, searched at any depth;
        // the walk's stream is closed after use.
        try (Stream<Path> files = Files.walk(injector.getInstance(DataDirectory.class).getBackupDirectory().toPath())) {
            file = files.filter(f -> f.toString().endsWith(".backup")).findFirst().orElseThrow().toFile();
        }
        final Upload upload = inView(Upload.class, u -> true);
        session.lock();
        try {
            // The upload's change listeners are called directly with a name in the form a browser
            // sends for a chosen file.
            for (final Object listener : upload.getListeners(Upload.ChangeEvent.class)) {
                ((Upload.ChangeListener) listener).filenameChanged(new Upload.ChangeEvent(upload, "C:\\fakepath\\" + file.getName()));
            }
        } finally {
            session.unlock();
        }
        click(inView(Button.class, b -> "Upload".equals(b.getCaption())));
        // Upload opens the confirmation, Restore confirms it, and only then is the file streamed
        // in.
        click(await(Button.class, b -> "Restore".equals(b.getCaption())));
        upload(upload, file);
        // The view reports the import as finished with the status's own message.
        await(Label.class, l -> ImportStatus.FINISHED.getMessage().equals(l.getValue()));
        assertNotNull(retained.getAsync("sensors/temp").get());
        // the view forgets the chosen file
        await(Label.class, l -> l.getStyleName().contains("hmq-import-upload-file") && l.getValue().isEmpty());
    }

    @Test
    void backup_view_submits_a_restore_once_when_confirmed_after_a_cancelled_dialog() throws Exception {
        navigateTo("Backup");
        final Upload upload = await(Upload.class, u -> true);
        session.lock();
        try {
            for (final Object listener : upload.getListeners(Upload.ChangeEvent.class)) {
                ((Upload.ChangeListener) listener).filenameChanged(new Upload.ChangeEvent(upload, "C:\\fakepath\\data.backup"));
            }
        } finally {
            session.unlock();
        }
        // the dialog is cancelled once, then opened again and confirmed
        click(inView(Button.class, b -> "Upload".equals(b.getCaption())));
        // The first dialog is cancelled, so only the second confirmation may ask the browser to
        // send.
        click(await(Button.class, b -> "Cancel".equals(b.getCaption())));
        click(inView(Button.class, b -> "Upload".equals(b.getCaption())));
        click(await(Button.class, b -> "Restore".equals(b.getCaption())));
        session.lock();
        try {
            // the browser is told once to send the file
            assertEquals(1, upload.retrievePendingRpcCalls().stream().filter(c -> "submitUpload".equals(c.getMethodName())).count());
        } finally {
            session.unlock();
        }
    }

    /**
     * Sends the file into the upload as the server's upload handler does for the browser's request.
     */
    private void upload(final Upload upload, final File file) throws Exception {
        // The upload's stream variable is private, so it is read by reflection.
        final Method method = Upload.class.getDeclaredMethod("getStreamVariable");
        method.setAccessible(true);
        final StreamVariable variable = (StreamVariable) method.invoke(upload);
        // One proxy serves as both the start and the end event; the content length and bytes
        // received are the file's length, and other calls return null.
        final Object event = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{StreamVariable.StreamingStartEvent.class,
                StreamVariable.StreamingEndEvent.class}, (proxy, m, args) -> {
            switch (m.getName()) {
                case "getFileName":
                    return file.getName();
                case "getMimeType":
                    return "application/octet-stream";
                case "getContentLength":
                case "getBytesReceived":
                    return file.length();
                default:
                    return null;
            }
        });
        // The start and finish callbacks run under the lock, while the bytes are copied without
        // it, as a server thread would stream them.
        session.lock();
        try {
            variable.streamingStarted((StreamVariable.StreamingStartEvent) event);
        } finally {
            session.unlock();
        }
        // Closing the output stream before streamingFinished ends the written data first.
        try (OutputStream out = variable.getOutputStream()) {
            Files.copy(file.toPath(), out);
        }
        session.lock();
        try {
            variable.streamingFinished((StreamVariable.StreamingEndEvent) event);
        } finally {
            session.unlock();
        }
    }

    @Test
    void license_view_shows_the_trial_license() throws Exception {
        navigateTo("License");
        // The license view heading must show together with a note of the evaluation license.
        await(Label.class, l -> "Active License".equals(l.getValue()));
        await(Label.class, l -> l.getValue() != null && l.getValue().contains("Using evaluation license"));
    }
}
