package ui;

import app.controlcenter.ControlCenterService;
import app.dashboard2.DashboardView;
import app.runtime.Main;
import app.ui.MainLayout;
import app.ui.MainUi;
import cluster.ClusterNodeTest;
import com.google.common.hash.Hashing;
import com.google.inject.Injector;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ExtensionView;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.Notification;
import com.vaadin.navigator.View;
import com.vaadin.server.Resource;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.communication.PushMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.Label;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.util.CurrentInstance;
import extensions.Extension;
import extensions.ExtensionManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import ui.buttons.MenuItemButton;
import uiscope.SessionUiProvider;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A view and a notification that an extension adds through the program's control center service,
 * shown in the side menu, by navigation and on the dashboard of a logged-in user.
 */
class ExtensionViewTest {

    @TempDir
    Path home;

    private VaadinSession session;
    private int uiIds;

    /** The extension's own Vaadin view: a layout with one label. */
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
        public View getView() { return new Content("content of " + url); }
    }

    record TestNotification(String message, Level level) implements Notification {
        public String getMessage() { return message; }
        public Level getLevel() { return level; }
    }

    @Test
    void an_extensions_view_is_in_the_menu_and_navigable_and_its_notification_is_on_the_dashboard() throws Exception {
        final int port = ClusterNodeTest.freePort();
        final String hash = Hashing.sha256().hashString("admin" + "secret", StandardCharsets.UTF_8).toString();
        final Injector injector = ClusterNodeTest.startProgram(home, "n1", port, "127.0.0.1:" + port,
                "control-center.default.bind.address=127.0.0.1",
                "control-center.default.user.name=admin", "control-center.default.user.password=" + hash);
        try {
            // the test's classes stand for an extension's classes, as the extension loader records them
            injector.getInstance(ExtensionManager.class).addExtension(new Extension() {
                public String getId() { return "ext-a"; }
                public int getPriority() { return 0; }
                public ClassLoader getClassLoader() { return ExtensionViewTest.class.getClassLoader(); }
            });
            final ControlCenterService service = injector.getInstance(ControlCenterService.class);
            service.registerView(new TestView("ExtView", null));
            service.addNotification(new TestNotification("ext notice", Notification.Level.WARN));

            // a url taken by a view of the extension or of the control center, or an unknown permission, is refused
            assertThrows(IllegalArgumentException.class, () -> service.registerView(new TestView("ExtView", null)));
            assertThrows(IllegalArgumentException.class, () -> service.registerView(new TestView("Clients", null)));
            assertThrows(IllegalArgumentException.class, () -> service.registerView(new TestView("Other", "no-such-permission")));
            // a notification is 1 to 100 characters long
            assertThrows(IllegalArgumentException.class, () -> service.addNotification(new TestNotification("", Notification.Level.INFO)));
            assertThrows(IllegalArgumentException.class, () -> service.addNotification(new TestNotification("x".repeat(101), Notification.Level.INFO)));

            final MainUi ui = loggedInUi(injector);
            final MenuItemButton item = locked(() -> findAll(MenuItemButton.class, ui.getContent()).stream()
                    .filter(b -> "ExtView".equals(b.getMenuItem().getUrlParameter())).findFirst().orElseThrow());
            assertEquals("Menu ExtView", locked(item::getCaption));
            locked(() -> { item.click(); return null; });
            assertEquals("ExtView", locked(ui.getNavigator()::getState));
            ClusterNodeTest.await(() -> locked(() -> hasLabel(ui, "content of ExtView")));
            assertTrue(locked(() -> hasLabel(ui, "content of ExtView")));

            locked(() -> { ui.getNavigator().navigateTo("Dashboard"); return null; });
            assertInstanceOf(DashboardView.class, ui.getNavigator().getCurrentView());
            ClusterNodeTest.await(() -> locked(() -> hasLabel(ui, "ext notice")));
            assertTrue(locked(() -> hasLabel(ui, "ext notice")));
        } finally {
            UI.setCurrent(null);
            VaadinSession.setCurrent(null);
            CurrentInstance.set(Long.class, null);
            Main.stop(injector);
        }
    }

    private <T> T locked(final Supplier<T> action) {
        session.lock();
        try {
            return action.get();
        } finally {
            session.unlock();
        }
    }

    private static boolean hasLabel(final UI ui, final String text) {
        return findAll(Label.class, ui.getContent()).stream().anyMatch(l -> text.equals(l.getValue()));
    }

    private static <T extends Component> List<T> findAll(final Class<T> type, final Component root) {
        final List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof HasComponents) {
            for (final Component child : (HasComponents) root) {
                found.addAll(findAll(type, child));
            }
        }
        return found;
    }

    /** Logs in with the login form, then loads the page again as the browser does after login. */
    private MainUi loggedInUi(final Injector injector) throws Exception {
        session = new NavigationAndDashboardTest.PushingSession();
        locked(() -> { session.setAttribute("session-id", "test-session"); return null; });
        VaadinSession.setCurrent(session);
        final Component form = newUi(injector).getContent();
        locked(() -> {
            findAll(TextField.class, form).stream().filter(f -> !(f instanceof PasswordField)).findFirst().orElseThrow().setValue("admin");
            findAll(PasswordField.class, form).get(0).setValue("secret");
            findAll(Button.class, form).stream().filter(b -> "Login".equals(b.getCaption())).findFirst().orElseThrow().click();
            return null;
        });
        final MainUi ui = newUi(injector);
        assertInstanceOf(MainLayout.class, ui.getContent());
        return ui;
    }

    /** A UI of the session, created and initialised as the servlet does for a page load. */
    private MainUi newUi(final Injector injector) {
        UI.setCurrent(null);
        final MainUi created = (MainUi) injector.getInstance(SessionUiProvider.class).createInstance(null);
        final VaadinRequest request = (VaadinRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{VaadinRequest.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getParameter" -> "v-loc".equals(args[0]) ? "http://127.0.0.1/" : null;
                    case "getLocale" -> Locale.ENGLISH;
                    case "isSecure" -> false;
                    default -> null;
                });
        UI.setCurrent(created);
        locked(() -> {
            session.getBrowser().updateRequestDetails(request);
            created.setSession(session);
            created.getPushConfiguration().setPushMode(PushMode.AUTOMATIC);
            created.doInit(request, ++uiIds, null);
            return null;
        });
        return created;
    }
}
