/*
 * Checks that a backup view left open follows backup changes without being reloaded. The test
 * starts the program in a temporary home and logs in through the login view on a bare UI. It then
 * opens the backup view, clicks Create Backup and waits until the table has one row and the button
 * shows again. Next it deletes that row through its button and the confirmation window, and waits
 * for an empty table. Every read or click of a component holds the test session's lock, and
 * awaitShown polls the component tree until the expected state appears.
 */
package ui.views;

import admin.BackupView;
import app.runtime.Main;
import app.ui.LoginView;
import backup3.BackupEntry;
import backup3.BackupTable;
import cluster.ClusterNodeTest;
import com.google.common.hash.Hashing;
import com.google.inject.Injector;
import com.vaadin.data.provider.Query;
import com.vaadin.server.VaadinRequest;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.UI;
import com.vaadin.util.CurrentInstance;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import ui.LoginViewTest;
import uiscope.InstanceKeyCounter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * The backup view, left open, follows the backups: a created backup shows as finished and a
 * deleted one leaves the table, without the view being loaded again.
 */
class BackupViewEventsTest {

    /**
     * A fresh directory for each test run, which the started program uses as its home.
     */
    @TempDir
    File home;

    /**
     * The one session the UI belongs to; its lock is taken around each use of a component, as
     * Vaadin requires outside a request.
     */
    private final LoginViewTest.TestSession session = new LoginViewTest.TestSession();
    /**
     * A UI without request handling: init does nothing, and push is overridden so that updates
     * made by the view reach no client.
     */
    private final UI ui = new UI() {
        @Override
        protected void init(final VaadinRequest request) {
        }

        @Override
        public void push() {
            // no browser connected
        }
    };

    @Test
    void the_open_view_shows_a_finished_backup_and_drops_a_deleted_one() throws Exception {
        // The password setting is given as the SHA-256 hex digest of the user name followed by the
        // password, while the login below types the plain "secret".
        final String hash = Hashing.sha256().hashString("admin" + "secret", StandardCharsets.UTF_8).toString();
        // The two settings make "admin" the control center's user for this run.
        final Injector injector = ClusterNodeTest.startProgram(home.toPath(), "control-center.default.user.name=admin",
                "control-center.default.user.password=" + hash);
        try {
            // as SessionUiProvider.createInstance does
            CurrentInstance.set(Long.class, injector.getInstance(InstanceKeyCounter.class).nextInstanceKey());
            final LoginView login = injector.getInstance(LoginView.class);
            final BackupView view = injector.getInstance(BackupView.class);
            // Setting up the session, the current UI and the content all happen under one lock, in
            // this order, so the views attach to a UI that already has its session.
            session.lock();
            try {
                session.setAttribute("session-id", "test-session");
                ui.setSession(session);
                UI.setCurrent(ui);
                ui.setContent(login);
                // Logging in through the view's own fields and button, as a browser would.
                LoginViewTest.logIn(login, "admin", "secret");
                // as MainUi does on the login's event
                session.setAttribute("username", "admin");
                ui.setContent(view);
                // The view is entered without a navigation event.
                view.enter(null);
            } finally {
                session.unlock();
            }
            // Waited for instead of looked up once, since the view may build its controls after
            // enter returns.
            final Button create = awaitShown(Button.class, b -> "Create Backup".equals(b.getCaption()));
            underLock(create::click);

            // finished: the controls are back and the table lists the backup
            final BackupTable table = awaitShown(BackupTable.class, t -> t.getRowCount() == 1);
            // The button is looked for again because it must be visible once more after the backup
            // finishes.
            awaitShown(Button.class, b -> "Create Backup".equals(b.getCaption()));

            underLock(() -> {
                // The backup's entry is read from the table's data provider, which holds the
                // single listed row.
                final BackupEntry backup = table.getDataProvider().fetch(new Query<>()).findFirst().orElseThrow();
                ((Button) table.getColumns().get(3).getValueProvider().apply(backup)).click();
                LoginViewTest.find(ui.getWindows().iterator().next(), Button.class, b -> "Delete".equals(b.getCaption())).click();
            });
            // The row leaves the table on the deletion alone, with no reload of the view.
            awaitShown(BackupTable.class, t -> t.getRowCount() == 0);
        } finally {
            // The thread-local UI and instance key are cleared before the program stops, so that
            // later tests on this thread start without them.
            UI.setCurrent(null);
            CurrentInstance.set(Long.class, null);
            Main.stop(injector);
        }
    }

    /**
     * Runs the action under the session's lock and always releases it, even when the action
     * throws.
     */
    private void underLock(final Runnable action) {
        session.lock();
        try {
            action.run();
        } finally {
            session.unlock();
        }
    }

    /** Waits until a component of the type that passes the test shows (it and its parents are visible). */
    private <T extends Component> T awaitShown(final Class<T> type, final Predicate<T> test) throws InterruptedException {
        // Holds the last match found by a poll, so that the result can leave the lambda.
        final AtomicReference<T> shown = new AtomicReference<>();
        // Each poll takes the lock only while searching, which leaves background threads free to
        // change the UI between polls.
        ClusterNodeTest.await(() -> {
            underLock(() -> shown.set(LoginViewTest.find(ui, type, c -> test.test(c) && shows(c))));
            return shown.get() != null;
        });
        // Fails with the type's name if the polling ended without a shown match.
        assertNotNull(shown.get(), "not shown: " + type.getSimpleName());
        return shown.get();
    }

    /**
     * A component shows when it and every ancestor are visible; reaching a null parent ends the
     * walk as true, so a visible button inside a hidden layout gives false.
     */
    private static boolean shows(final Component component) {
        return component == null || component.isVisible() && shows(component.getParent());
    }
}
