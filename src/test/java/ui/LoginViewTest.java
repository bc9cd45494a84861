/*
 * Builds the control center's LoginView from an injector whose settings make admin the default
 * user with the hex SHA-256 of "admin" + "secret", sets it in a UI with a lock-only TestSession
 * and logs in through the form's fields and button. Audit entries go to a sink that records "user:
 * message" in a list, except in one test that restores the program's own sink to read the file it
 * writes. find, logIn and TestSession are public so other tests reuse them to search component
 * trees, fill login forms and lock sessions. setUp holds the session lock for the whole test and
 * tearDown releases it before stopping the program.
 */
package ui;

import app.controlcenter.AuthDecision;
import app.controlcenter.ControlCenterService;
import app.runtime.Main;
import app.ui.LoginView;
import audit.AuditLog;
import audit.AuditSink;
import auth.LoginService;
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
import storage.DataDirectory;
import uiscope.InstanceKeyCounter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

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
    /**
     * Filled by the test sink with one "username: message" entry per audit call.
     */
    private final List<String> audited = new ArrayList<>();

    /**
     * A session without a servlet behind it: only its lock and attributes are used.
     */
    public static class TestSession extends VaadinSession {
        /**
         * A plain ReentrantLock takes the place of the servlet-backed lock, so Vaadin's lock
         * checks pass on the test thread.
         */
        private final ReentrantLock lock = new ReentrantLock();

        public TestSession() {
            // The session gets a null service, so only the overridden members and the attributes
            // are relied on.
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
            // Vaadin checks this before components change, so it must report whether this thread
            // really owns the lock.
            return lock.isHeldByCurrentThread();
        }

        /**
         * Incremented by createConnectorId, which callers reach under the session lock.
         */
        private int connectorIds;

        @Override
        public String createConnectorId(final ClientConnector connector) {
            // Ids run c1, c2, c3 and so on within one session, enough to tell its connectors
            // apart.
            return "c" + (++connectorIds);
        }
    }

    @BeforeEach
    void setUp() throws Exception {
        // The settings hold the hash of name and password joined: "admin" + "secret" gives
        // "adminsecret", hashed as UTF-8 and printed by Guava as lowercase hex.
        final String hash = Hashing.sha256().hashString("admin" + "secret", StandardCharsets.UTF_8).toString();
        injector = ClusterNodeTest.startProgram(home.toPath(), "control-center.default.user.name=admin",
                "control-center.default.user.password=" + hash);

        // start and stop do nothing, and log keeps only user and message, dropping address, source
        // and arguments.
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
        // The sink is held statically by AuditLog, so it stays set after this test until another
        // one replaces it.
        AuditLog.setSink(sink);

        // as SessionUiProvider.createInstance does: the view's UI-scoped parts belong to the UI's key
        CurrentInstance.set(Long.class, injector.getInstance(InstanceKeyCounter.class).nextInstanceKey());
        // The view is built after the instance key is set, so its UI-scoped dependencies belong to
        // that key.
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
        // The lock from setUp is released first, then the thread's current UI and instance key are
        // cleared so they do not carry into later tests on the same thread.
        session.unlock();
        UI.setCurrent(null);
        CurrentInstance.set(Long.class, null);
        if (injector != null) {
            Main.stop(injector);
        }
    }

    /** The first component of the type, at the root or below it, that passes the test. */
    public static <T extends Component> T find(final Component root, final Class<T> type, final Predicate<T> test) {
        // Depth-first with the root before its children, in iteration order; it returns null when
        // nothing matches, so a caller that uses the result directly fails with a
        // NullPointerException on a missing component.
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

    /** Fills in the login form and clicks "Login", as a user does. */
    public static void logIn(final Component form, final String user, final String password) {
        // A password field also passes the TextField type test, so it is excluded to reach the
        // user name field.
        find(form, TextField.class, f -> !(f instanceof PasswordField)).setValue(user);
        find(form, PasswordField.class, f -> true).setValue(password);
        // click() runs the button's listeners right away, so the outcome can be checked on the
        // next line.
        find(form, Button.class, b -> "Login".equals(b.getCaption())).click();
    }

    private Label errorLabel() {
        // The error label is found by its id, not its text, because its text is what the tests
        // check.
        return find(loginView, Label.class, l -> "hmq-login-error".equals(l.getId()));
    }

    @Test
    void a_wrong_password_is_refused_and_audited() {
        logIn(loginView, "admin", "wrong");

        assertTrue(errorLabel().isVisible());
        assertEquals("Invalid username and password combination", errorLabel().getValue());
        assertTrue(audited.contains("admin: Login attempt failed"), audited.toString());
        // A failed login leaves the user with no roles in the service.
        assertNull(injector.getInstance(ControlCenterService.class).getRoles("admin"));
    }

    @Test
    void the_user_of_the_settings_logs_in_with_its_password() {
        logIn(loginView, "admin", "secret");

        assertTrue(audited.contains("admin: Logged in successful"), audited.toString());
        assertNotNull(injector.getInstance(ControlCenterService.class).getRoles("admin"));
    }

    @Test
    void a_login_is_written_to_the_audit_log() throws Exception {
        // the program's own sink, which setUp replaced
        AuditLog.setSink(injector.getInstance(AuditSink.class));
        // This login goes to the program's own sink, which writes audit.log in the data folder.
        logIn(loginView, "admin", "secret");

        final String written = Files.readString(new File(injector.getInstance(DataDirectory.class).getDataFolder(), "audit.log").toPath());
        // The written line holds the quoted user and, after the source "Default Login", the
        // message.
        assertTrue(written.contains("user:\"admin\"") && written.contains("source:\"Default Login\" | Logged in successful"), written);
    }

    @Test
    void without_an_authenticator_the_extension_login_answers_and_leaves_it_to_the_password() throws Exception {
        // as when the extension of the authenticator stopped while the user clicked "Login"
        assertEquals(AuthDecision.CONTINUE, injector.getInstance(LoginService.class).authenticate("admin", "secret").get(10, TimeUnit.SECONDS));
    }

    @Test
    void an_unknown_user_is_refused() {
        // An unknown user fails like a wrong password: the error label shows and the same failure
        // message is audited under the given name.
        logIn(loginView, "nobody", "secret");

        assertTrue(errorLabel().isVisible());
        assertTrue(audited.contains("nobody: Login attempt failed"), audited.toString());
    }
}
