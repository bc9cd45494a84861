/*
 * Builds the control center's login screen and runs three ways to log in. The first is a
 * user/password form checked against configured salted hashes. The second is an asynchronous
 * authenticator that can accept, reject or defer to that password check. The third is
 * extension-supplied login components that report back through a result sink. After injection,
 * initView builds the form, the version label and a hidden error label for enhanced logins;
 * enableEnhancedLogin must come later, because it appends to formLayout. A successful login sets
 * roles, posts a UsernameEntry, writes an audit entry and registers a session-timeout audit
 * listener. Failure feedback is applied under the session lock and pushed, since it can arrive off
 * the request thread.
 */
package app.ui;

import config2.ConfigReader;

import app.core.PasswordHasher;

import auth.CallbackRequestHandler;
import auth.LoginLoadRequestHandler;
import auth.LoginService;
import auth.VaadinRequestConverter;

import audit.AuditLog;

import controlcenter.config.ControlCenterConfig;

import controlcenter.model.ComponentEventBus;
import controlcenter.model.UsernameEntry;

import app.widget.Divider;
import app.widget.LogoImage;

import extensions.ExtensionManager;
import storage.DataDirectory;
import layouts.StyledHorizontalLayout;
import layouts.StyledVerticalLayout;
import app.permission.UserPermissions;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced.LoginComponent;
import com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced.LoginHttpCallback;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ModifiableControlCenterPermissions;
import com.vaadin.event.ShortcutAction;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Responsive;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.themes.ValoTheme;

import app.controlcenter.AuthDecision;
import app.controlcenter.AuthenticatorRegistry;
import app.controlcenter.ControlCenterService;
import app.controlcenter.DefaultPermissions;

import controlcenter.impl.AsyncLoginComponentOutputImpl;
import controlcenter.impl.LoginComponentInputImpl;

import model.ChartSettingsProvider;

import uiscope.SessionRegistry;

import app.runtime.ThrowableHelper;

import java.net.URL;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginView extends VerticalLayout {

    private static final Logger log = LoggerFactory.getLogger(LoginView.class);

    @NotNull
    private final ComponentEventBus eventBus;
    /**
     * Used here only to read the version string shown under the form.
     */
    @NotNull
    private final DataDirectory versionProvider;
    @NotNull
    private final PasswordHasher passwordHasher;
    /**
     * Supplies the default-login switch and the map from user name to stored password hash.
     */
    @NotNull
    private final ControlCenterConfig userService;
    @NotNull
    private final AuthenticatorRegistry authConfig;
    @NotNull
    private final LoginService loginService;
    /**
     * Stores the role set granted to each user name after a successful login.
     */
    @NotNull
    private final ControlCenterService permissionService;
    /**
     * Maps a login component's class loader to its extension id, which tags audit entries and
     * callback handlers.
     */
    @NotNull
    private final ExtensionManager classLoaderResolver;
    /**
     * Detached from the session when an extension redirects, and handed to the
     * CallbackRequestHandler that replaces it.
     */
    @NotNull
    private final LoginLoadRequestHandler requestHandlerRegistry;
    @NotNull
    private final ChartSettingsProvider featureFlags;
    @NotNull
    private final VaadinRequestConverter sessionStore;
    /**
     * Holds per-session-id listeners; each login path registers one that audits the session timing
     * out.
     */
    @NotNull
    private final SessionRegistry sessionTimeoutScheduler;

    private VerticalLayout formLayout;
    private Button loginButton;
    private TextField usernameField;
    private PasswordField passwordField;
    private Label errorLabel;
    private Label versionLabel;
    private ProgressBar progressBar;
    private Label progressLabel;
    private StyledVerticalLayout progressLayout;
    /**
     * Created eagerly so enableEnhancedLogin can attach it whenever neither login method is
     * enabled.
     */
    @NotNull
    private final Label noLoginLabel;
    /**
     * Both limits are read once at construction and passed to every CallbackRequestHandler created
     * on redirect.
     */
    private final int maxRequestBodySize;
    private final int authenticationTimeout;
    private Label enhancedLoginErrorLabel;

    /**
     * Only stores collaborators and reads two config values; configReader is not kept, and no UI
     * exists until initView runs.
     */
    @Inject
    LoginView(final @NotNull ComponentEventBus eventBus, final @NotNull DataDirectory versionProvider, final @NotNull PasswordHasher passwordHasher, final @NotNull ControlCenterConfig userService, final @NotNull AuthenticatorRegistry authConfig, final @NotNull LoginService loginService, final @NotNull ControlCenterService permissionService, final @NotNull ExtensionManager classLoaderResolver, final @NotNull LoginLoadRequestHandler requestHandlerRegistry, final @NotNull ConfigReader configReader, final @NotNull ChartSettingsProvider featureFlags, final @NotNull VaadinRequestConverter sessionStore, final @NotNull SessionRegistry sessionTimeoutScheduler) {
        this.eventBus = eventBus;
        this.versionProvider = versionProvider;
        this.passwordHasher = passwordHasher;
        this.userService = userService;
        this.authConfig = authConfig;
        this.loginService = loginService;
        this.permissionService = permissionService;
        this.classLoaderResolver = classLoaderResolver;
        this.requestHandlerRegistry = requestHandlerRegistry;
        this.featureFlags = featureFlags;
        this.sessionStore = sessionStore;
        this.sessionTimeoutScheduler = sessionTimeoutScheduler;
        noLoginLabel = new Label();

        maxRequestBodySize = configReader.getInt("control-center.max-request-body.size");
        authenticationTimeout = configReader.getInt("control-center.extension.authentication.timeout");
    }

    /**
     * Order matters: createLoginForm creates formLayout, and createErrorLabel adds to it, so the
     * error label must come after the form. Components added later by enableEnhancedLogin land
     * below that label.
     */
    @PostConstruct
    protected void initView() {

        showUnavailableMessage();

        final Component form = createLoginForm();
        final Component version = createVersionLabel();

        addComponent(form);
        addComponent(version);

        createErrorLabel();
    }

    /**
     * Only sets text and style; the label is not attached here.
     */
    private void showUnavailableMessage() {

        noLoginLabel.setValue("Login for the Acme Control Center is temporarily unavailable. Please try reloading the page or contact an administrator.");

        noLoginLabel.addStyleName("hmq-login-no-login");
    }

    /**
     * Three cases. With both logins off, the unavailable message is shown. With only default
     * login, nothing changes. Otherwise every login component registered for this session is
     * rendered below the form, each wired to a sink that completes or fails the login.
     */
    public void enableEnhancedLogin(final @NotNull VaadinSession session, final @NotNull UI ui) {

        // Enhanced login disabled and default login disabled:
        // No login possible, display information to user
        if (!authConfig.isEnhancedLoginEnabled() && !userService.isDefaultLoginEnabled()) {
            formLayout.addComponent(noLoginLabel);
            return;
        }

        //Default Login only
        if(!authConfig.isEnhancedLoginEnabled()){
            return;
        }

        // loginButton is null when default login is disabled, because createEnhancedLoginForm
        // never ran; the Enter shortcut is dropped so it does not submit the password form while
        // extension components are shown.
        if (loginButton != null) {
            // Remove login shortcut when extension login components are shown
            loginButton.removeClickShortcut();
        }

        // Requires the session to carry a "session-id" attribute; calling toString on a missing
        // one throws. The "permissions" attribute is handed to each component's output for the
        // extension to fill.
        final String sessionId = session.getAttribute("session-id").toString();
        final ModifiableControlCenterPermissions permissions = (ModifiableControlCenterPermissions)session.getAttribute("permissions");

        // A null list, meaning no components for this session, leaves the form as it is.
        final List<LoginComponent> loginComponents = loginService.getLoginComponents().get(sessionId);
        if (loginComponents != null) {
            for (LoginComponent component : loginComponents) {
                // The same class loader identifies the extension and becomes the context loader
                // while its component is built.
                final ClassLoader componentClassLoader = component.getClass().getClassLoader();
                final String extensionId = classLoaderResolver.getExtensionId(componentClassLoader);
                // Each component gets its own sink, which captures session, ui, sessionId and
                // extensionId so later callbacks reach the right session and audit source.
                AsyncLoginComponentOutputImpl.AsyncLoginResultSink resultSink = new AsyncLoginComponentOutputImpl.AsyncLoginResultSink() {

                    @Override
                    public void redirect(final @NotNull URL sourceUrl, final @NotNull String targetUrl, final @NotNull LoginHttpCallback callback) {
                        session.removeRequestHandler(requestHandlerRegistry);
                        session.addRequestHandler(new CallbackRequestHandler(callback, targetUrl, loginService, extensionId, maxRequestBodySize, authenticationTimeout, sessionStore, requestHandlerRegistry, permissionService));
                        ui.getPage().setLocation(sourceUrl.toString());
                    }

                    @Override
                    public void succeed(final @NotNull String userName, final @NotNull ModifiableControlCenterPermissions permissions) {

                        // Assumes the permissions object passed back is a UserPermissions.
                        final UserPermissions userPermissions = (UserPermissions) permissions;

                        // Extension roles are used only with permission control on and a non-empty
                        // or explicitly set role set. An empty, unset set falls back to the
                        // default role; an empty but explicit set is stored as no roles.
                        if (featureFlags.isPermissionControlEnabled() && (!userPermissions.asSet().isEmpty() || userPermissions.isExplicitlySet())) {
                            permissionService.setRoles(userName, userPermissions.asSet());
                        } else {
                            permissionService.setRoles(userName, Sets.newHashSet(DefaultPermissions.DEFAULT.getId()));
                        }
                        eventBus.postEvent(new UsernameEntry(userName));
                        AuditLog.logUserEvent(userName, ui, "Authentication was successful.", extensionId);

                        sessionTimeoutScheduler.addListener(sessionId, () -> AuditLog.logUserEvent(userName, ui, "Session timed out", extensionId));
                    }

                    @Override
                    public void fail(final @Nullable String reason) {
                        // A null reason gives "Authentication failed"; the reason "bad token"
                        // gives "Authentication failed. Reason: bad token". The user is unknown,
                        // so the audit name is empty.
                        final String logMessage = (reason != null) ? ("Authentication failed. Reason: " + reason) : "Authentication failed";
                        AuditLog.logUserEvent("", ui, logMessage, extensionId);
                        showEnhancedLoginError(ui, logMessage);
                    }
                };

                final AsyncLoginComponentOutputImpl output = new AsyncLoginComponentOutputImpl(resultSink, permissions);
                final LoginComponentInputImpl input = new LoginComponentInputImpl(sessionId);

                // The context class loader is switched so extension code resolves its own classes;
                // finally restores it even if getComponent or getCss throws.
                final ClassLoader savedClassLoader = Thread.currentThread().getContextClassLoader();
                try {
                    Thread.currentThread().setContextClassLoader(componentClassLoader);
                    final Component loginComponent = component.getComponent(input, output);
                    final String css = component.getCss();
                    // CSS is optional; when present it is added to the page styles.
                    if (css != null) {
                        ui.getPage().getStyles().add(css);
                    }

                    // Each extension component is preceded by a divider, separating it from the
                    // password form and from the others.
                    formLayout.addComponent(new Divider());
                    formLayout.addComponent(loginComponent);
                } finally {
                    Thread.currentThread().setContextClassLoader(savedClassLoader);
                }
            }

        }

    }

    /**
     * The logo is always shown; the password form is added only when default login is enabled, so
     * with it off the layout starts with just the logo.
     */
    private @NotNull Component createLoginForm() {

        formLayout = new StyledVerticalLayout();
        formLayout.setSpacing(true);
        Responsive.makeResponsive(formLayout);
        formLayout.addStyleName("hmq-login-form");
        formLayout.addComponent(new LogoImage("hmq-login-logo"));

        // Check if default login is enabled
        if (userService.isDefaultLoginEnabled()) {
            final Component loginForm = createEnhancedLoginForm();
            formLayout.addComponent(loginForm);
        }

        return formLayout;

    }

    /**
     * Stays hidden until showEnhancedLoginError fills it.
     */
    private void createErrorLabel(){
        enhancedLoginErrorLabel = new Label();
        enhancedLoginErrorLabel.setVisible(false);
        enhancedLoginErrorLabel.setId("hmq-enhanced-login-error");
        formLayout.addComponent(enhancedLoginErrorLabel);
        enhancedLoginErrorLabel.addStyleName("hmq-login-error");
    }

    private @NotNull Component createVersionLabel() {
        final String version = versionProvider.getVersion();
        versionLabel = new Label("Acme Control Center " + version);
        versionLabel.addStyleName("hmq-login-version");
        return versionLabel;
    }

    /**
     * Assigns the fields that performLogin, loginAsync and showLoginFailure rely on. The progress
     * area starts hidden and trades visibility with the inputs during an asynchronous login.
     */
    private @NotNull Component createEnhancedLoginForm() {

        final VerticalLayout innerForm = new StyledVerticalLayout();
        innerForm.setSpacing(true);
        innerForm.setMargin(false);

        usernameField = createUsernameField();

        passwordField = createPasswordField();


        loginButton = createLoginButton();

        final HorizontalLayout linksLayout = new StyledHorizontalLayout();
        linksLayout.setStyleName("hmq-login-links");
        linksLayout.setSizeFull();

        final Link docuLink = new Link();
        docuLink.setResource(new ExternalResource("https://www.acme.example/docs/control-center/latest/"));
        docuLink.setCaption("Documentation");
        docuLink.setStyleName("hmq-login-docu-link");

        linksLayout.addComponents(docuLink, loginButton);
        linksLayout.setComponentAlignment(loginButton, Alignment.BOTTOM_RIGHT);
        linksLayout.setComponentAlignment(docuLink, Alignment.BOTTOM_LEFT);

        // Empty until showLoginFailure sets the message.
        errorLabel = new Label("");
        errorLabel.setId("hmq-login-error");
        errorLabel.addStyleName("hmq-login-error");

        progressLayout = new StyledVerticalLayout();
        progressLayout.setStyleName("hmq-login-progress-layout");
        progressLayout.setVisible(false);

        progressBar = new ProgressBar();
        progressBar.setStyleName("hmq-loading-progress");
        progressBar.setEnabled(false);
        // Indeterminate because the authentication gives no measurable progress.
        progressBar.setIndeterminate(true);

        progressLabel = new Label("Please wait while logging in....");

        progressLayout.addComponents(progressLabel, progressBar);


        innerForm.addComponents(usernameField, passwordField, progressLayout, errorLabel, linksLayout);

        // The listener is attached after all referenced fields exist, since performLogin reads
        // them.
        loginButton.addClickListener(event -> performLogin());

        return innerForm;
    }

    private @NotNull Button createLoginButton() {
        // Create login button
        final Button login = new Button("Login");
        login.addStyleName(ValoTheme.BUTTON_PRIMARY);
        login.addStyleName("hmq-login-button");
        // Enter submits the form; enableEnhancedLogin removes this shortcut when extension
        // components appear.
        login.setClickShortcut(ShortcutAction.KeyCode.ENTER);
        login.focus();
        return login;
    }

    private @NotNull PasswordField createPasswordField() {
        final PasswordField password = new PasswordField("Password");
        password.setIcon(FontAwesome.LOCK);
        password.addStyleName(ValoTheme.TEXTFIELD_INLINE_ICON);
        password.addStyleName("hmq-no-radius-input-field");
        return password;
    }

    private @NotNull TextField createUsernameField() {
        final TextField username = new TextField("User");
        username.setIcon(FontAwesome.USER);
        username.addStyleName(ValoTheme.TEXTFIELD_INLINE_ICON);
        username.addStyleName("hmq-no-radius-input-field");
        return username;
    }

    /**
     * Without a current UI the session is gone and nothing happens. An empty user name or password
     * fails at once, with an audit entry, without asking any backend. Otherwise the config picks
     * the asynchronous authenticator or the built-in check.
     */
    private void performLogin() {
        final String username = usernameField.getValue();
        final String password = passwordField.getValue();
        final UI ui = UI.getCurrent();

        if(ui == null){
            // session is already lost
            return;
        }

        if (username.isEmpty() || password.isEmpty()){
            showLoginFailure(username, ui);
            return;
        }

        if(authConfig.isAsyncLoginEnabled()) {
            //use async API to validate LoginAttempts
            loginAsync(username, password, ui);
        }else {
            //use builtin API to validate LoginAttempts
            loginWithPassword(username, password, ui);
        }
    }

    /**
     * Looks up the stored hash by exact user name; an unknown name fails. Otherwise the hash is
     * recomputed from the password salted with the user name and compared in constant time. On a
     * match, onLoginSuccess audits and registers the timeout listener, the default role is
     * assigned and a UsernameEntry is posted.
     */
    private void loginWithPassword(final @NotNull String username, final @NotNull String password, final @NotNull UI ui) {
        final String passwordHash = userService.getUsers().get(username);
        final String user = (passwordHash == null) ? null : username;
        if (user == null) {
            showLoginFailure(username, ui);
            log.trace("User with name '{}' failed to login, because user does not exist.", username);
        } else {
            final String saltedHash = passwordHasher.sha256Salted(password, user);
            if (passwordHasher.constantTimeEquals(saltedHash, passwordHash)) {
                onLoginSuccess(user, ui);
                permissionService.setRoles(username, Sets.newHashSet(DefaultPermissions.DEFAULT.getId()));
                eventBus.postEvent(new UsernameEntry(user));

                log.trace("User with name '{}' logged in successful.", username);
            } else {
                showLoginFailure(username, ui);
                log.trace("User with name '{}' failed login because of password mismatch.", username);

            }

        }
    }


    /**
     * Hides the inputs and shows the progress area before authenticating. The callback runs on
     * whichever thread completes the future, because of directExecutor, which is why
     * showLoginFailure locks the session. On SUCCESS the form stays hidden; failure paths restore
     * it through showLoginFailure.
     */
    private void loginAsync(final @NotNull String username, final @NotNull String password, final @NotNull UI ui) {
        errorLabel.setVisible(false);
        usernameField.setVisible(false);
        passwordField.setVisible(false);
        progressLayout.setVisible(true);
        loginButton.setVisible(false);
        Futures.addCallback(loginService.authenticate(username, password), new FutureCallback<AuthDecision>() {
            @Override
            public void onSuccess(final @Nullable AuthDecision authDecision) {
                // A null decision is treated as a rejection.
                if (authDecision == null) {
                    showLoginFailure(username, ui);
                } else {
                    switch (authDecision) {
                        case SUCCESS:
                            onLoginSuccess(username, ui);
                            eventBus.postEvent(new UsernameEntry(username));
                            log.trace("User with name '{}' logged in successful.", username);
                            break;
                        case CONTINUE:
                            // CONTINUE falls back to the stored-hash check with the same
                            // credentials, which shows its own success or failure.
                            loginWithPassword(username, password, ui);
                            break;
                        default:
                            showLoginFailure(username, ui);
                            break;
                    }
                }

            }

            @Override
            public void onFailure(final @NotNull Throwable throwable) {
                // The form is restored and the failure audited before the throwable is handed on,
                // so the UI recovers even if it is rethrown.
                showLoginFailure(username, ui);
                ThrowableHelper.rethrowIfError(throwable);
            }
        }, MoreExecutors.directExecutor());

    }

    /**
     * Audits under the "Default Login" source. The timeout listener is registered only while the
     * UI is still attached to a session.
     */
    public void onLoginSuccess(final @NotNull String username, final @NotNull UI ui) {
        AuditLog.logUserEvent(username, ui, "Logged in successful", "Default Login");

        if (ui.getSession() != null) {
            final String sessionId = ui.getSession().getAttribute("session-id").toString();
            sessionTimeoutScheduler.addListener(sessionId, () -> AuditLog.logUserEvent(username, ui, "Session timed out", "Default Login"));
        }
    }

    /**
     * Restores inputs and button, hides progress and shows a fixed message that does not reveal
     * whether user or password was wrong. The lock is needed because this runs from future
     * callbacks; the push delivers changes without a client request.
     */
    private void showLoginFailure(final @Nullable String username, final @Nullable UI ui) {
        final VaadinSession session = ui.getSession();
        if (session == null){
            //UI is detached
            return;
        }
        session.lock();
        try {
            errorLabel.setValue("Invalid username and password combination");
            errorLabel.setVisible(true);
            usernameField.setVisible(true);
            passwordField.setVisible(true);
            progressLayout.setVisible(false);
            loginButton.setVisible(true);
            AuditLog.logUserEvent(username != null ? username : "", ui, "Login attempt failed", "Default Login");
            // Send client side updates
            ui.push();
        } finally {
            session.unlock();
        }

    }


    /**
     * Same locking and push as showLoginFailure, but it only reveals the separate enhanced-login
     * label with the given message.
     */
    public void showEnhancedLoginError(final @Nullable UI ui, final @NotNull String message) {
        final VaadinSession session = ui.getSession();
        if (session == null){
            //UI is detached
            return;
        }
        session.lock();
        try {
            enhancedLoginErrorLabel.setValue(message);
            enhancedLoginErrorLabel.setVisible(true);
            // Send client side updates
            ui.push();
        } finally {
            session.unlock();
        }
    }

    /**
     * Returns null when default login is disabled, because the password form was never built.
     */
    @VisibleForTesting
    Button getLoginButton() {
        return loginButton;
    }

    @VisibleForTesting
    TextField getUsernameField() {
        return usernameField;
    }

    @VisibleForTesting
    PasswordField getPasswordField() {
        return passwordField;
    }
}
