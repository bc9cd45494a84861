package ui;

import app.controlcenter.ControlCenterService;
import app.runtime.Main;
import app.ui.LoginView;
import audit.AuditLog;
import audit.AuditSink;
import com.google.common.hash.Hashing;
import cluster.ClusterNodeTest;
import com.google.inject.Injector;
import com.vaadin.server.ClientConnector;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinSession;
import com.vaadin.util.CurrentInstance;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.Label;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import uiscope.InstanceKeyCounter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The login form of the control center with the user of the settings (hex SHA-256 of user name
 * and password), as the program's injector builds it.
 */
public class LoginViewTest {

    @TempDir
    File home;

    private Injector injector;
    private UI ui;
    private TestSession session;
    private LoginView loginView;
    private final List<String> audited = new ArrayList<>();

    /**
     * A session without a servlet behind it: only its lock and attributes are used.
     */
    public static class TestSession extends VaadinSession {
        private final ReentrantLock lock = new ReentrantLock();

        public TestSession() {
            super(null);
        }

        @Override
        public Lock getLockInstance() {
            return lock;
        }

        @Override
        public void lock() {
            lock.lock();
        }

        @Override
        public void unlock() {
            lock.unlock();
        }

        @Override
        public boolean hasLock() {
            return lock.isHeldByCurrentThread();
        }

        private int connectorIds;

        @Override
        public String createConnectorId(final ClientConnector connector) {
            return "c" + (++connectorIds);
        }
    }

    @BeforeEach
    void setUp() throws Exception {
        final String hash = Hashing.sha256().hashString("admin" + "secret", StandardCharsets.UTF_8).toString();
        injector = ClusterNodeTest.startProgram(home.toPath(), "control-center.default.user.name=admin",
                "control-center.default.user.password=" + hash);

        final AuditSink sink = new AuditSink() {
            @Override
            public void start() {
            }

            @Override
            public void stop() {
            }

            @Override
            public void log(final String username, final String address, final String message, final String source, final Object... args) {
                audited.add(username + ": " + message);
            }
        };
        AuditLog.setSink(sink);

        // as SessionUiProvider.createInstance does: the view's UI-scoped parts belong to the UI's key
        CurrentInstance.set(Long.class, injector.getInstance(InstanceKeyCounter.class).nextInstanceKey());
        loginView = injector.getInstance(LoginView.class);
        session = new TestSession();
        ui = new UI() {
            @Override
            protected void init(final VaadinRequest request) {
            }

            @Override
            public void push() {
                // no browser connected
            }
        };
        // held for the whole test, as Vaadin holds it while it handles a request
        session.lock();
        session.setAttribute("session-id", "test-session");
        ui.setSession(session);
        ui.setContent(loginView);
        UI.setCurrent(ui);
    }

    @AfterEach
    void tearDown() {
        session.unlock();
        UI.setCurrent(null);
        CurrentInstance.set(Long.class, null);
        if (injector != null) {
            Main.stop(injector);
        }
    }

    private <T extends Component> T find(final Class<T> type, final Component root) {
        if (type.isInstance(root) && (type != TextField.class || !(root instanceof PasswordField))) {
            return type.cast(root);
        }
        if (root instanceof HasComponents) {
            for (final Component child : (HasComponents) root) {
                final T found = find(type, child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Button loginButton() {
        final List<Button> buttons = new ArrayList<>();
        collectButtons(loginView, buttons);
        return buttons.stream().filter(b -> "Login".equals(b.getCaption())).findFirst().orElseThrow();
    }

    private void collectButtons(final Component root, final List<Button> buttons) {
        if (root instanceof Button) {
            buttons.add((Button) root);
        }
        if (root instanceof HasComponents) {
            for (final Component child : (HasComponents) root) {
                collectButtons(child, buttons);
            }
        }
    }

    private Label errorLabel() {
        return (Label) findById(loginView, "hmq-login-error");
    }

    private Component findById(final Component root, final String id) {
        if (id.equals(root.getId())) {
            return root;
        }
        if (root instanceof HasComponents) {
            for (final Component child : (HasComponents) root) {
                final Component found = findById(child, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    void a_wrong_password_is_refused_and_audited() {
        find(TextField.class, loginView).setValue("admin");
        find(PasswordField.class, loginView).setValue("wrong");
        loginButton().click();

        assertTrue(errorLabel().isVisible());
        assertEquals("Invalid username and password combination", errorLabel().getValue());
        assertTrue(audited.contains("admin: Login attempt failed"), audited.toString());
        assertNull(injector.getInstance(ControlCenterService.class).getRoles("admin"));
    }

    @Test
    void the_user_of_the_settings_logs_in_with_its_password() {
        find(TextField.class, loginView).setValue("admin");
        find(PasswordField.class, loginView).setValue("secret");
        loginButton().click();

        assertTrue(audited.contains("admin: Logged in successful"), audited.toString());
        assertNotNull(injector.getInstance(ControlCenterService.class).getRoles("admin"));
    }

    @Test
    void an_unknown_user_is_refused() {
        find(TextField.class, loginView).setValue("nobody");
        find(PasswordField.class, loginView).setValue("secret");
        loginButton().click();

        assertTrue(errorLabel().isVisible());
        assertTrue(audited.contains("nobody: Login attempt failed"), audited.toString());
    }
}
