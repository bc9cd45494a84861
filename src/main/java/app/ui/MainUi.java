/*
 * Top-level browser UI that shows either a login view or the main layout, depending on whether the
 * Vaadin session holds a "username" attribute and is open. init stores the session and page,
 * registers this UI on both event buses and picks the view through updateView. It also wires the
 * Escape shortcut, the resize listener, the error handler and a browser-callable close function.
 * Login and reload events arrive through Guava @Subscribe handlers and mostly request a page
 * reload, so the view is chosen again on the next load. The instance key and UiScope are set from
 * outside after construction, and detach removes that scope and unregisters from both buses.
 */
package app.ui;

import app.core.UiUtils;
import app.core.ViewNavigator;
import app.core.ViewRegistry;

import auth.EnhancedAuthResult;
import auth.LoginService;

import audit.AuditLog;

import controlcenter.model.AdminSubject;
import controlcenter.model.AnonymousSubject;
import controlcenter.model.CountingEventBus;
import controlcenter.model.ComponentEventBus;
import controlcenter.model.ConfigSubject;
import controlcenter.model.LoginSubject;
import controlcenter.model.StatusSubject;
import controlcenter.model.UsernameEntry;
import controlcenter.model.UsernameRecord;
import controlcenter.model.ResizedWindowEvent;

import uiscope.SessionRegistry;
import uiscope.UiScope;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Injector;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.vaadin.annotations.Push;
import com.vaadin.annotations.Theme;
import com.vaadin.event.ShortcutAction;
import com.vaadin.event.ShortcutListener;
import com.vaadin.server.ErrorHandler;
import com.vaadin.server.Page;
import com.vaadin.server.UploadException;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import elemental.json.JsonArray;

import java.util.ArrayList;
import java.util.Objects;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
@Theme("hivemq")
@Push
public class MainUi extends UI {

    //****************************
    // Static
    //****************************

    static final Logger LOG = LoggerFactory.getLogger(MainUi.class);

    //****************************
    // Variables
    //****************************

    @NotNull
    private final MainLayout mainView;
    @NotNull
    private final LoginView loginView;
    @NotNull
    private final ComponentEventBus sessionEventBus;
    @NotNull
    private final CountingEventBus eventBus;
    @NotNull
    private final ViewRegistry menuRegistry;
    @NotNull
    private final Injector injector;
    @NotNull
    private final SessionRegistry sessionRegistry;
    @NotNull
    private final LoginService sessionTracker;

    /**
     * Set in init and null before it, which is why the event handlers and handleEnhancedAuth check
     * it before use.
     */
    @Nullable
    private VaadinSession vaadinSession;
    @Nullable
    private Page page;
    /**
     * Created at most once, the first time updateView finds a logged-in session, and reused after
     * that.
     */
    @Nullable
    private ViewNavigator contentView;
    /**
     * Last name received by onLoginSuccess, which also writes it to the session attribute that
     * updateView checks.
     */
    @Nullable
    private String username;
    /**
     * Assigned by SessionUiProvider right after construction; detach uses it to remove this UI's
     * entry from uiScope.
     */
    @Nullable
    private Long instanceKey;
    @Nullable
    private UiScope uiScope;

    //****************************
    // Constructors
    //****************************

    @Inject
    public MainUi(@NotNull final MainLayout mainView,
                  @NotNull final ComponentEventBus sessionEventBus,
                  @NotNull final CountingEventBus eventBus,
                  @NotNull final Injector injector,
                  @NotNull final ViewRegistry menuRegistry,
                  @NotNull final LoginView loginView,
                  @NotNull final SessionRegistry sessionRegistry,
                  @NotNull final LoginService sessionTracker) {
        this.mainView = mainView;
        this.sessionEventBus = sessionEventBus;
        this.eventBus = eventBus;
        this.injector = injector;
        this.menuRegistry = menuRegistry;
        this.loginView = loginView;
        this.sessionRegistry = sessionRegistry;
        this.sessionTracker = sessionTracker;
    }

    //****************************
    // Runtime
    //****************************

    @Override
    protected void init(@NotNull final VaadinRequest request) {
        // Session and page are kept in fields so the handlers and updateView can use them later;
        // the test setters below replace them.
        this.vaadinSession = getSession();
        this.page = getPage();
        this.page.setTitle("HiveMQ Control Center");
        // Pairs with the unregistering in detach.
        this.sessionEventBus.registerComponent(this);
        this.eventBus.register(this);

        setStyleName("hmq-ui");
        setSizeFull();

        updateView();

        addShortcutListener(new ShortcutListener("ESCAPE", ShortcutAction.KeyCode.ESCAPE, null) {
            @Override
            public void handleAction(@NotNull final Object sender, @Nullable final Object target) {
                // Popups are closed only when no target component comes with the shortcut.
                if (target == null) {
                    closePopups();
                }
            }

            private void closePopups() {
                // access runs the loop with the session locked; the try wraps the whole loop, so
                // one failing close skips the remaining windows and is only logged at debug level.
                MainUi.this.access(() -> {
                    try {
                        // iterate over a copy, closing a window removes it from the UI's windows
                        for (final Window window : new ArrayList<>(MainUi.this.getWindows())) {
                            final UI ui = window.getUI();
                            UiUtils.closeStalePopups(ui);
                            window.close();
                        }
                    } catch (final Exception e) {
                        LOG.debug("Exception thrown while closing popups: ", e);
                    }
                });
            }
        });

        this.page.addBrowserWindowResizeListener(new ResizeListener());

        // Every throwable reaching this UI is only logged at debug level; an UploadException is
        // treated as caused by a browser reload and logged without its stack trace.
        setErrorHandler((ErrorHandler) event -> {
            if (event.getThrowable() instanceof UploadException) {
                LOG.debug("Upload failed because of browser reload.");
            } else {
                LOG.debug("HiveMQ Control Center throws Exception: ", event.getThrowable());
            }
        });

        // Lets browser-side JavaScript call aboutToClose, which closes this UI through
        // onAboutToClose.
        this.page.getJavaScript().addFunction("aboutToClose", this::onAboutToClose);
        UiUtils.executeBeforeUnloadScript(this, "" +
                "return;");
    }

    /**
     * The main layout is shown only if the session exists, carries a username and is OPEN; for
     * example, a session with a username but in CLOSING state still gets the login view. In the
     * logged-in branch, authentication follow-up runs and a UsernameRecord is posted before the
     * content is swapped. Both branches end in handleEnhancedAuth.
     */
    void updateView() {
        if (this.vaadinSession != null &&
                this.vaadinSession.getAttribute("username") != null &&
                this.vaadinSession.getState().equals(VaadinSession.State.OPEN)) {
                if (this.contentView == null) {
                    this.contentView = new ViewNavigator(this, this.mainView.getContentContainer(), this.injector, this.sessionEventBus, this.menuRegistry);
                }
                this.sessionTracker.runAfterAuthentication(this.vaadinSession);
                this.sessionEventBus.postEvent(new UsernameRecord((String) this.vaadinSession.getAttribute("username")));
                setContent(this.mainView);
                // The hmq-login style is present only while the login view is shown.
                removeStyleName("hmq-login");
        } else {
            this.loginView.enableEnhancedLogin(this.vaadinSession, this);
            setContent(this.loginView);
            addStyleName("hmq-login");
        }

        handleEnhancedAuth();
    }

    /**
     * Consumes a one-shot result left in the session under "enhanced-auth-complete". FAILED shows
     * the error on the login view and SUCCESS registers a timeout audit listener for the session
     * id. Any non-null result is then audited and cleared, so a later updateView call neither
     * shows nor logs it again.
     */
    private void handleEnhancedAuth() {

        if (this.vaadinSession == null) {
            return;
        }

        final Object enhancedAuthComplete = this.vaadinSession.getAttribute("enhanced-auth-complete");
        final String sessionId = (String) this.vaadinSession.getAttribute("session-id");

        if (enhancedAuthComplete != null) {

            final EnhancedAuthResult enhancedAuthResult = (EnhancedAuthResult) enhancedAuthComplete;

            if (enhancedAuthResult.getOutcome() == EnhancedAuthResult.Outcome.FAILED) {
                this.loginView.showEnhancedLoginError(this, enhancedAuthResult.getErrorMessage());
            } else if (enhancedAuthResult.getOutcome() == EnhancedAuthResult.Outcome.SUCCESS) {
                // SessionRegistry runs this when destroySession is called for this session id,
                // writing a "Session timed out" audit entry with an empty user name.
                this.sessionRegistry.addListener(sessionId, () -> AuditLog.logUserEvent("", this, "Session timed out", enhancedAuthResult.getExtensionId()));
            }

            // A null user name, error message or extension id is logged as an empty string.
            AuditLog.logUserEvent(
                    Objects.requireNonNullElse(enhancedAuthResult.getUserName(), ""),
                    this,
                    Objects.requireNonNullElse(enhancedAuthResult.getErrorMessage(), ""),
                    Objects.requireNonNullElse(enhancedAuthResult.getExtensionId(), ""));

            this.vaadinSession.setAttribute("enhanced-auth-complete", null);
        }
    }

    //****************************
    // Events
    //****************************

    @Subscribe
    public void onLoginSuccess(@NotNull final UsernameEntry e) {
        Preconditions.checkNotNull(e);
        this.username = e.getUsername();
        // Before init there is no session or page, so the name is only kept in the field.
        if (this.vaadinSession != null && this.page != null) {
            // The name is written and the reload requested under the session lock, so the next
            // load's updateView finds the username; unlocking in finally releases the lock even if
            // the reload throws.
            this.vaadinSession.lock();
            try {
                this.vaadinSession.setAttribute("username", this.username);
                this.page.reload();
            } finally {
                this.vaadinSession.unlock();
            }
        }
    }

    @Subscribe
    public void onRefreshEvent(@NotNull final LoginSubject e) {
        // Only an attached, initialised UI that already has a navigator flags its content; a UI
        // still on the login view ignores LoginSubject.
        if ((isAttached() && this.vaadinSession != null && this.page != null) && this.contentView != null) {
            this.contentView.markReloadRequired();
        }
    }

    @Subscribe
    public void onReloadEvent(@Nullable final AnonymousSubject e) {
        if ((isAttached() && this.vaadinSession != null && this.page != null)) {
            // Logged-in sessions are left alone; only UIs without a username are reloaded.
            if (this.vaadinSession.getAttribute("username") != null) {
                return;
            }
            this.vaadinSession.lock();
            try {
                this.page.reload();
                // Sends the pending reload to the browser now, through the push enabled on this
                // class.
                push();
            } finally {
                this.vaadinSession.unlock();
            }
        }
    }

    //****************************
    // Other
    //****************************

    @Override
    public void detach() {
        // Unregistering first keeps bus events from reaching a UI that is being detached.
        this.sessionEventBus.unregisterComponent(this);
        this.eventBus.unregister(this);
        // removeScope returns how many scopes remain, and the status events are posted only when
        // none remain and this UI showed the main layout. With scopes for keys 1 and 2, detaching
        // key 1 leaves 1 and posts nothing; detaching key 2 then leaves 0 and posts both. Without
        // a uiScope nothing is removed or posted.
        if ((this.uiScope != null) && this.uiScope.removeScope(this.instanceKey) == 0 && getContent() != null &&
                getContent() instanceof MainLayout) {
            this.eventBus.postEvent(StatusSubject.getInstance());
            this.eventBus.postEvent(AdminSubject.getInstance());
        }
        super.detach();
    }

    @Override
    public void attach() {
        this.eventBus.postEvent(ConfigSubject.getInstance());
        super.attach();
    }

    @Nullable
    public Long getInstanceKey() {
        return this.instanceKey;
    }

    /**
     * Null while the UI is being constructed; ScopedProvider compares the current key with this
     * value.
     */
    public void setInstanceKey(@NotNull final Long instanceKey) {
        this.instanceKey = instanceKey;
    }

    public void setUiScope(@NotNull final UiScope uiScope) {
        this.uiScope = uiScope;
    }

    //****************************
    // For Testing
    //****************************

    @VisibleForTesting
    void setVaadinSession(@Nullable final VaadinSession vaadinSession) {
        this.vaadinSession = vaadinSession;
    }

    @VisibleForTesting
    void setContentView(@Nullable final ViewNavigator contentView) {
        this.contentView = contentView;
    }

    @VisibleForTesting
    public void setPage(@Nullable final Page page) {
        this.page = page;
    }

    //****************************
    // Helper Classes
    //****************************

    class ResizeListener implements Page.BrowserWindowResizeListener {
        /**
         * Overwritten on each resize with the latest width.
         */
        private int lastWidth;

        @Override
        public void browserWindowResized(@NotNull final Page.BrowserWindowResizeEvent browserWindowResizeEvent) {
            // The UI width follows the browser width in pixels, and session-bus listeners get a
            // ResizedWindowEvent with its source, width and height.
            this.lastWidth = browserWindowResizeEvent.getWidth();
            MainUi.this.setWidth(this.lastWidth, Unit.PIXELS);
            MainUi.this.sessionEventBus.postEvent(
                    new ResizedWindowEvent(browserWindowResizeEvent.getSource(),
                            browserWindowResizeEvent.getWidth(),
                            browserWindowResizeEvent.getHeight()));
        }
    }

    /**
     * Calls that arrive once the UI is no longer attached are ignored.
     */
    private void onAboutToClose(final JsonArray arguments) {
        if (isAttached()) {
            close();
        }
    }
}
