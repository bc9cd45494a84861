/*
 * Runs logins for the control center through extension authenticators whose work is queued on the
 * AuthExecutor. authenticate() checks username and password. handleEnhancedLogin() and
 * handleLoginCallback() drive the enhanced flow: first a load step, then a callback after a
 * redirect. runAfterAuthentication() notifies enhanced authenticators once per session. Each flow
 * queues one task per authenticator, all sharing one input and one output object. It waits on a
 * future that a collecting callback completes, then maps the final state to a result, with
 * permissions chosen by resolvePermissions(). Login components from the enhanced flow are kept per
 * session id.
 */
package auth;

import com.google.common.collect.Sets;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.async.TimeoutFallback;
import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterAuthenticator;
import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterEnhancedAuthenticator;
import com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced.LoginComponent;
import com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced.LoginHttpCallback;
import com.hivemq.extension.sdk.api.services.controlcenter.http.HttpRequest;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ModifiableControlCenterPermissions;
import com.vaadin.server.VaadinSession;

import authentication.AuthenticationContext;
import authentication.LoginRequest;
import app.permission.UserPermissions;
import classloader.ExtensionClassLoader;
import app.controlcenter.AuthDecision;
import app.controlcenter.AuthenticatorRegistry;
import app.controlcenter.ControlCenterService;
import app.controlcenter.DefaultPermissions;
import app.controlcenter.LoginState;
import auth.AuthContext;
import context.AuthExecutor;
import controlcenter.impl.AfterAuthenticationInputImpl;
import controlcenter.impl.LoginHttpCallbackInputImpl;
import controlcenter.impl.LoginHttpCallbackOutputImpl;
import controlcenter.impl.LoginLoadInputImpl;
import controlcenter.impl.LoginLoadOutputImpl;
import model.ChartSettingsProvider;
import app.runtime.ThrowableHelper;
import tasks.InputOutputTask;
import tasks.InputTaskContext;
import tasks.OutputTaskContext;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class LoginService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LoginService.class);
    @NotNull
    private final AuthenticatorRegistry authenticatorRegistry;
    @NotNull
    private final ControlCenterService permissionService;
    @NotNull
    private final AuthExecutor executor;
    @NotNull
    private final ChartSettingsProvider featureManager;
    @NotNull
    private final AuthContext permissionsFactory;
    /**
     * Filled only in the SHOW_COMPONENTS branch of handleEnhancedLogin(), keyed by the session id.
     * A concurrent map is used because that branch runs on whichever thread completes the login
     * future.
     */
    @NotNull
    private final Map<String, List<LoginComponent>> loginComponents;

    @Inject
    public LoginService(
            @NotNull final AuthenticatorRegistry authenticatorRegistry,
            @NotNull final ControlCenterService permissionService,
            @NotNull final AuthExecutor executor,
            @NotNull final ChartSettingsProvider featureManager,
            @NotNull final AuthContext permissionsFactory) {

        this.authenticatorRegistry = authenticatorRegistry;
        this.permissionService = permissionService;
        this.executor = executor;
        this.featureManager = featureManager;
        this.permissionsFactory = permissionsFactory;
        loginComponents = new ConcurrentHashMap<>();
    }

    @NotNull
    public Map<String, List<LoginComponent>> getLoginComponents() {
        // This returns the live map, not a copy, so callers see and can change the stored entries.
        return loginComponents;
    }

    @NotNull
    public CompletableFuture<LoginLoadResult> handleEnhancedLogin(@NotNull final HttpRequest authenticationRequest,
                                                                  @NotNull final String sessionId,
                                                                  @NotNull final VaadinSession session) {

        final Map<String, ControlCenterEnhancedAuthenticator> enhancedAuthenticators = authenticatorRegistry.getEnhancedAuthenticators();
        // With no enhanced authenticator, the login continues at once and the session is not read.
        if (enhancedAuthenticators.isEmpty()) {
            return CompletableFuture.completedFuture(LoginLoadResult.CONTINUE); // no authenticator waiting for contexts
        }

        final CompletableFuture<LoginLoadResult> loginResult = new CompletableFuture<>();
        final LoginLoadInputImpl input = new LoginLoadInputImpl(authenticationRequest, sessionId);
        // The session's "permissions" attribute is cast here. An attribute of another type throws
        // ClassCastException before any task is queued.
        final LoginLoadOutputImpl output = new LoginLoadOutputImpl(permissionsFactory, (ModifiableControlCenterPermissions) session.getAttribute("permissions"));
        final CompletableFuture<LoginLoadOutputImpl> finishedFuture = new CompletableFuture<>();

        // The callback is given the number of authenticators that will report and the future it
        // must complete.
        final LoginRequestCallback combinedCallback = new LoginRequestCallback(enhancedAuthenticators.size(), finishedFuture);

        // One task is queued per authenticator, and all of them share the same input and output
        // objects.
        for (final Map.Entry<String, ControlCenterEnhancedAuthenticator> authenticatorEntry : enhancedAuthenticators.entrySet()) {
            final EnhancedLoginLoadHandler loginLoadHandler = new EnhancedLoginLoadHandler(authenticatorEntry.getValue(), authenticatorEntry.getKey());
            executor.addInputOutputTask(combinedCallback, input, output, loginLoadHandler);
        }

        // This runs on the thread that completes finishedFuture, or at once if the future is
        // already done.
        finishedFuture.whenComplete((finalOutput, throwable) -> {
            if (throwable != null) {
                // loginResult is completed before the throwable is passed to rethrowIfError, so
                // callers get an outcome even if that call throws.
                loginResult.completeExceptionally(throwable);
                ThrowableHelper.rethrowIfError(throwable);
                return;
            }
            if (finalOutput == null) {
                // A null output is treated as a failed login with no reason and no extension id.
                loginResult.complete(LoginLoadResult.builder().setAuthState(LoginState.FAILED).build());
                return;
            }

            // Any exception in the switch, such as requireNonNull on a missing username in
            // SUCCESS, completes loginResult exceptionally instead of escaping the callback.
            try {
                final LoginLoadResult result;
                switch (finalOutput.getState()) {
                    // The user and permissions come from finalOutput. The next extension id is
                    // read from the shared output object.
                    case SUCCESS:
                        //noinspection ConstantConditions
                        final UserPermissions permissions = (UserPermissions) finalOutput.getUserPermissions();
                        final String username = Objects.requireNonNull(finalOutput.getUsername());
                        final Set<String> permissionSet = resolvePermissions(permissions);
                        result = LoginLoadResult.builder()
                                .setAuthState(LoginState.SUCCESS)
                                .setUserName(username)
                                .setExtensionId(output.getNextExtension())
                                .setPermissions(permissionSet).build();
                        break;
                    // The callback, the callback path and the redirect URL are read from the
                    // shared output object that the tasks wrote to.
                    case REDIRECT:
                        final LoginHttpCallback callback = output.getCallback();
                        final String callbackPath = output.getCallbackPath();
                        result = LoginLoadResult.builder()
                                .setCallback(callback)
                                .setCallbackPath(callbackPath)
                                .setRedirectUrl(output.getRedirectUrl())
                                .setAuthState(LoginState.REDIRECT)
                                .setExtensionId(output.getNextExtension())
                                .build();
                        break;
                    case FAILED:
                        result = LoginLoadResult.builder()
                                .setAuthState(LoginState.FAILED)
                                .setFailureReason(output.getFailureMessage())
                                .setExtensionId(output.getNextExtension())
                                .build();
                        break;
                    // CONTINUE carries neither an extension id nor a failure reason.
                    case CONTINUE:
                        result = LoginLoadResult.builder()
                                .setAuthState(LoginState.CONTINUE)
                                .build();
                        break;
                    case SHOW_COMPONENTS:
                        // Components are stored only when the list is non-empty, and they replace
                        // any earlier list for the same session. An empty list leaves an existing
                        // entry in place.
                        if (!finalOutput.getLoginComponents().isEmpty()) {
                            loginComponents.put(sessionId, finalOutput.getLoginComponents());
                        }
                        result = LoginLoadResult.builder()
                                .setAuthState(LoginState.SHOW_COMPONENTS)
                                .build();
                        break;
                    case TIMEOUT:
                        result = LoginLoadResult.builder()
                                .setAuthState(LoginState.TIMEOUT)
                                .setExtensionId(output.getNextExtension())
                                .setFailureReason(output.getFailureMessage())
                                .build();
                        break;
                    // Any other state becomes FAILED with the output's failure message but no
                    // extension id.
                    default:
                        result = LoginLoadResult.builder()
                                .setAuthState(LoginState.FAILED)
                                .setFailureReason(output.getFailureMessage())
                                .build();
                        break;
                }
                loginResult.complete(result);
            } catch (final Exception e) {
                loginResult.completeExceptionally(e);
            }
        });


        return loginResult;
    }

    @NotNull
    public CompletableFuture<CallbackResult> handleLoginCallback(@NotNull final LoginHttpCallback callback,
                                                                 @NotNull final HttpRequest authenticationRequest,
                                                                 @NotNull final String extensionPriority,
                                                                 @NotNull final String sessionId,
                                                                 @NotNull final VaadinSession session) {

        final CompletableFuture<LoginHttpCallbackOutputImpl> result = new CompletableFuture<>();
        // The callback completes result with the final output; the mapping below waits on it.
        final RedirectCallback callbackFuture = new RedirectCallback(result);
        final LoginHttpCallbackInputImpl input = new LoginHttpCallbackInputImpl(authenticationRequest, sessionId);
        final LoginHttpCallbackOutputImpl output = new LoginHttpCallbackOutputImpl(permissionsFactory, (ModifiableControlCenterPermissions) session.getAttribute("permissions"));

        // Only the single callback given here is queued, as one task tagged with
        // extensionPriority.
        final SafeLoginCallbackWrapper wrapper = new SafeLoginCallbackWrapper(extensionPriority, callback);

        executor.addInputOutputTask(callbackFuture, input, output, wrapper);

        // An exception inside this mapping completes the returned future exceptionally with a
        // CompletionException.
        return result.thenApply(finalOutput -> {
            if (finalOutput == null) {
                return CallbackResult.builder()
                        .setAuthState(LoginState.FAILED)
                        .build();
            }

            final CallbackResult callbackResult;
            // Any result other than SUCCESS or REDIRECT becomes FAILED, with the failure reason
            // taken from finalOutput.
            switch (finalOutput.getResult()) {
                case SUCCESS:
                    //noinspection ConstantConditions
                    final UserPermissions permissions = (UserPermissions) finalOutput.getUserPermissions();
                    final String username = Objects.requireNonNull(finalOutput.getUsername());
                    final Set<String> permissionSet = resolvePermissions(permissions);
                    callbackResult = CallbackResult.builder()
                            .setUserName(username)
                            .setPermissions(permissionSet)
                            .setAuthState(LoginState.SUCCESS)
                            .build();
                    break;
                case REDIRECT:
                    // As in handleEnhancedLogin(), the redirect details come from the shared
                    // output object.
                    final LoginHttpCallback outputCallback = output.getCallback();
                    final String path = output.getCallbackPath();
                    callbackResult = CallbackResult.builder()
                            .setCallback(outputCallback)
                            .setCallbackPath(path)
                            .setRedirectUrl(output.getRedirectUrl())
                            .setAuthState(LoginState.REDIRECT)
                            .build();
                    break;
                default:
                    callbackResult = CallbackResult.builder()
                            .setAuthState(LoginState.FAILED)
                            .setFailureReason(finalOutput.getFailureReason())
                            .build();
                    break;
            }
            return callbackResult;
        });

    }

    public void runAfterAuthentication(@NotNull final VaadinSession session) {
        try {
            // The session lock makes the check and the setting of the marker atomic for threads
            // that use the same lock. The early returns still reach unlock() in the finally block.
            session.lock();
            if (session.getAttribute("after-authentication-invoked") != null) {
                return; // do not notify twice
            }
            // The marker is set before the authenticator check, so a session without enhanced
            // authenticators is also handled only once.
            session.setAttribute("after-authentication-invoked", true);
            final Map<String, ControlCenterEnhancedAuthenticator> enhancedAuthenticators = authenticatorRegistry.getEnhancedAuthenticators();
            if (enhancedAuthenticators.isEmpty()) {
                return; // no authenticator waiting for contexts
            }

            // Precondition: the session carries a "session-id" attribute. A missing one throws
            // NullPointerException here.
            final String sessionId = session.getAttribute("session-id").toString();
            final AfterAuthenticationInputImpl input = new AfterAuthenticationInputImpl(sessionId);
            // One event context is shared by all tasks. The method only queues them and does not
            // wait for them to finish.
            final LoginFinishedEvent loginFinishedEvent = new LoginFinishedEvent();

            for (final Map.Entry<String, ControlCenterEnhancedAuthenticator> authenticatorEntry : enhancedAuthenticators.entrySet()) {
                final AfterAuthenticationHandler handler = new AfterAuthenticationHandler(authenticatorEntry.getValue(), authenticatorEntry.getKey());
                executor.addInputTask(loginFinishedEvent, input, handler);
            }
        }finally {
            session.unlock();
        }

    }

    @SuppressWarnings("UnstableApiUsage")
    @NotNull
    public ListenableFuture<AuthDecision> authenticate(@NotNull final String username, @NotNull final String password) {
        final SettableFuture<AuthDecision> finalFuture = SettableFuture.create();
        final Map<String, ControlCenterAuthenticator> authenticators = authenticatorRegistry.getAuthenticators();

        final AuthenticationContext context = new AuthenticationContext(permissionsFactory);
        final LoginRequest request = new LoginRequest(username, password);

        final SettableFuture<AuthenticationContext> authenticationFuture = SettableFuture.create();
        // The collector completes authenticationFuture after authenticators.size() responses, or
        // earlier on a timeout or an undecided, completed context.
        final AuthenticationCollector callback = new AuthenticationCollector(authenticators.size(), authenticationFuture);

        for (final Map.Entry<String, ControlCenterAuthenticator> entry : authenticators.entrySet()) {
            // The wrapper turns an exception thrown by the extension into a failed decision
            // instead of a lost task.
            final ExceptionSafeAuthenticator authenticator = new ExceptionSafeAuthenticator(entry.getValue(), entry.getKey());
            executor.addInputOutputTask(callback, request, context, authenticator);
        }
        if (authenticators.isEmpty()) {
            // no authenticator will report: the login continues, as in handleEnhancedLogin
            context.continueToNextAuthenticator();
            authenticationFuture.set(context);
        }

        // With directExecutor the callback runs on the thread that sets authenticationFuture. In
        // the empty case above it runs at once, inside this call.
        Futures.addCallback(authenticationFuture, new FutureCallback<AuthenticationContext>() {
            @Override
            public void onSuccess(@Nullable final AuthenticationContext finalContext) {
                if (finalContext == null) {
                    finalFuture.set(AuthDecision.FAILED);
                    return;
                }

                switch (finalContext.getDecision()) {
                    case SUCCESS:
                        //noinspection ConstantConditions
                        final UserPermissions permissions = (UserPermissions) finalContext.getUserPermissions();
                        // This applies the same rule as resolvePermissions(), but the chosen roles
                        // are stored in the permission service under the username instead of being
                        // returned.
                        if (featureManager.isCustomPermissionsEnabled() && (!permissions.asSet().isEmpty() || permissions.isExplicitlySet())) {
                            permissionService.setRoles(username, permissions.asSet());
                        } else {
                            permissionService.setRoles(username, Sets.newHashSet(DefaultPermissions.ADMIN.getId()));
                        }
                        finalFuture.set(AuthDecision.SUCCESS);
                        break;
                    case CONTINUE:
                        finalFuture.set(AuthDecision.CONTINUE);
                        break;
                    case UNDECIDED:
                    // UNDECIDED, FAILED and any unknown decision all deny the login.
                    case FAILED:
                    default:
                        finalFuture.set(AuthDecision.FAILED);
                        break;
                }
            }

            @Override
            public void onFailure(@NotNull final Throwable t) {
                // FAILED is set before rethrowIfError, so the returned future is always completed.
                finalFuture.set(AuthDecision.FAILED);
                ThrowableHelper.rethrowIfError(t);
            }
        }, MoreExecutors.directExecutor());

        return finalFuture;
    }

    @NotNull
    private Set<String> resolvePermissions(@NotNull UserPermissions permissions) {
        final Set<String> permissionSet;
        if (featureManager.isCustomPermissionsEnabled() && (!permissions.asSet().isEmpty() || permissions.isExplicitlySet())) {
            permissionSet = permissions.asSet();
        } else {
            permissionSet = Sets.newHashSet(DefaultPermissions.ADMIN.getId());
        }
        return permissionSet;
    }

    /**
     * Input context for the after-authentication tasks, named "LOGIN_FINISHED".
     */
    private static class LoginFinishedEvent extends InputTaskContext {

        LoginFinishedEvent() {
            super("LOGIN_FINISHED");
        }
    }

    @SuppressWarnings("UnstableApiUsage")
    private static class ExceptionSafeAuthenticator implements InputOutputTask {

        private static final String uncaughtMessage =
                "Uncaught exception was thrown in ControlCenterAuthenticator from extension. " +
                        "Extensions are responsible on their own to handle exceptions.";
        @NotNull
        private final ControlCenterAuthenticator authenticator;
        @NotNull
        private final String authenticatorId;

        ExceptionSafeAuthenticator(@NotNull final ControlCenterAuthenticator authenticator, @NotNull final String authenticatorId) {
            this.authenticator = authenticator;
            this.authenticatorId = authenticatorId;
        }

        @NotNull
        public AuthenticationContext runAuthenticator(@NotNull final LoginRequest request, @NotNull final AuthenticationContext context) {
            // Once a previous authenticator has decided SUCCESS or FAILED, later authenticators
            // are skipped and the context is passed on unchanged.
            if (context.getDecision() != AuthDecision.UNDECIDED && context.getDecision() != AuthDecision.CONTINUE) {
                // a decision was already made
                return context;
            }
            try {
                //noinspection UnstableApiUsage
                authenticator.onLogin(request, context);
                // The context is marked processed only when onLogin returns normally.
                context.markProcessed();
            } catch (final Throwable throwable) {
                LOGGER.warn("Uncaught exception was thrown from extension with id \"{}\" on control center authentication. " +
                        "The exception should be handled by the extension.", authenticatorId, throwable);
                context.markFailed();
                ThrowableHelper.logError(uncaughtMessage, throwable);
            }
            return context;
        }

        @NotNull
        public ExtensionClassLoader getExtensionLoader() {
            // Precondition: the authenticator's class was loaded by an ExtensionClassLoader;
            // otherwise the cast throws ClassCastException.
            return (ExtensionClassLoader) authenticator.getClass().getClassLoader();
        }

        @NotNull
        @Override
        @SuppressWarnings("unchecked")
        public Object apply(@NotNull final Object request, @NotNull final Object context) {
            // The executor must pass a LoginRequest and an AuthenticationContext, or these casts
            // fail.
            return runAuthenticator((LoginRequest) request, (AuthenticationContext) context);
        }

        @NotNull
        @Override
        public ClassLoader getClassLoader() {
            return getExtensionLoader();
        }
    }

    @SuppressWarnings("UnstableApiUsage")
    private static class AuthenticationCollector extends OutputTaskContext<AuthenticationContext> {

        private static final String componentName = "ControlCenterAuthentication";
        @NotNull
        private final AtomicBoolean completed = new AtomicBoolean(false);
        private final int expectedCount;
        @NotNull
        private final AtomicInteger responseCount;
        @NotNull
        private final SettableFuture<AuthenticationContext> result;

        AuthenticationCollector(final int expectedCount, @NotNull final SettableFuture<AuthenticationContext> result) {
            super(componentName);
            this.expectedCount = expectedCount;
            this.result = result;
            responseCount = new AtomicInteger(0);
        }

        @Override
        public void collect(@NotNull final AuthenticationContext context) {
            // An async authenticator that timed out with the FAILURE fallback ends the login at
            // once, without waiting for the remaining responses.
            if (context.isAsync() && context.isTimedOut() && context.getTimeoutFallback() == TimeoutFallback.FAILURE) {
                completed.set(true);
                context.markFailed();
                result.set(context);
                return;
            }
            // With the SUCCESS fallback, a timeout marks the context successful and ends the login
            // at once.
            if (context.isAsync() && context.isTimedOut() && context.getTimeoutFallback() == TimeoutFallback.SUCCESS) {
                completed.set(true);
                context.markSuccessful();
                result.set(context);
                return;
            }
            // An undecided context that is already completed is turned into a failed login.
            if (context.getDecision() == AuthDecision.UNDECIDED && context.isCompleted()) {
                context.failAuthentication();
                result.set(context);
                return;
            }
            // With expectedCount 3, the first two calls only increase the count, and the third
            // call sets the result. Guava's set() has no effect once the future is done, so later
            // calls change nothing.
            if (responseCount.incrementAndGet() != expectedCount) {
                return;
            }
            // The future receives a new AuthenticationContext built from the last reported
            // context.
            result.set(new AuthenticationContext(context));
        }
    }
}
