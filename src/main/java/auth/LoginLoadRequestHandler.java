/*
 * Runs the first step of enhanced Control Center login for a session while it is registered, as
 * one shared instance. It converts the request and awaits LoginService.handleEnhancedLogin for up
 * to the configured timeout, then switches on the LoginLoadResult state. SUCCESS stores roles and
 * the user name. REDIRECT answers 307 and passes the session to a new CallbackRequestHandler.
 * Failures record an EnhancedAuthResult and call runAfterAuthentication. It removes itself only on
 * login or redirect, so after a failure, or while components are shown, the next request runs
 * login load again.
 */
package auth;

import config2.ConfigReader;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced.LoginHttpCallback;
import com.hivemq.extension.sdk.api.services.controlcenter.http.HttpRequest;
import com.vaadin.server.SynchronizedRequestHandler;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinResponse;
import com.vaadin.server.VaadinSession;

import app.controlcenter.ControlCenterService;
import app.permission.UserPermissions;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the login load request of the enhanced login process. This runs extension logic and will then
 * decide on how to proceed depending on the result
 */
@Singleton
public class LoginLoadRequestHandler extends SynchronizedRequestHandler {

    private final static Logger LOG = LoggerFactory.getLogger(LoginLoadRequestHandler.class);

    @NotNull
    private final LoginService authenticator;
    /**
     * Read once from "control-center.max-request-body.size" and handed to every
     * CallbackRequestHandler created here.
     */
    private final int maxRequestSize;
    /**
     * Read once from "control-center.extension.authentication.timeout"; used both for the wait
     * here and for the callback handlers.
     */
    private final int timeoutSeconds;
    @NotNull
    private final ControlCenterService permissionStore;
    @NotNull
    private final VaadinRequestConverter requestConverter;

    @Inject
    public LoginLoadRequestHandler(
            @NotNull final LoginService authenticator,
            @NotNull final ConfigReader configReader,
            @NotNull final ControlCenterService permissionStore,
            @NotNull final VaadinRequestConverter converter) {

        this.authenticator = authenticator;
        maxRequestSize = configReader.getInt("control-center.max-request-body.size");
        timeoutSeconds = configReader.getInt("control-center.extension.authentication.timeout");
        this.permissionStore = permissionStore;
        this.requestConverter = converter;
    }


    @Override
    public boolean synchronizedHandleRequest(
            @NotNull final VaadinSession session,
            @NotNull final VaadinRequest request,
            @NotNull final VaadinResponse response) throws IOException {

        if (session.getAttribute("username") != null) {
            //already authenticated: let the servlet handle the request
            session.removeRequestHandler(this);
            return false;
        }

        // A declared length above the limit, for example 2048 against 1024, gets 413; -1 for an
        // unknown length passes, and the handler stays registered.
        if (request.getContentLength() > maxRequestSize) {
            response.sendError(
                    413,
                    "The request payload must not be greater than " + maxRequestSize + " bytes");
            return true;
        }
        // Each attempt replaces any earlier UserPermissions in the session with a fresh one before
        // the extensions run.
        session.setAttribute("permissions", new UserPermissions());
        final String id = (String) session.getAttribute("session-id");

        try {
            final HttpRequest httpRequest = requestConverter.toHttpRequest(request);
            // Blocks for up to timeoutSeconds; a timeout throws TimeoutException, and extension
            // errors arrive wrapped in ExecutionException.
            final LoginLoadResult result = authenticator.handleEnhancedLogin(httpRequest, id, session)
                    .get(timeoutSeconds, TimeUnit.SECONDS);

            switch (result.getAuthState()) {
                case SUCCESS:
                    final String userName = Objects.requireNonNull(result.getUserName());
                    final Set<String> permissions = Objects.requireNonNull(result.getPermissions());
                    permissionStore.setRoles(userName, permissions);

                    session.setAttribute(
                            "enhanced-auth-complete",
                            EnhancedAuthResult.builder()
                                    .setErrorMessage("Authentication was successful.")
                                    .setUserName(result.getUserName())
                                    .setOutcome(EnhancedAuthResult.Outcome.SUCCESS)
                                    .setExtensionId(result.getExtensionId())
                                    .build());

                    session.setAttribute(
                            "username",
                            result.getUserName());
                    // Removed after login so that later requests go straight to the servlet.
                    session.removeRequestHandler(this);

                    return false;
                case REDIRECT:
                    // Removed before the replacement is added, so only the callback handler sees
                    // the return request; it is given this instance to fall back on.
                    session.removeRequestHandler(this);

                    final LoginHttpCallback callback = result.getCallback();
                    final String callbackPath = result.getCallbackPath();
                    // The extension id is required here because the callback handler stamps it on
                    // every result it writes.
                    session.addRequestHandler(
                            new CallbackRequestHandler(Objects.requireNonNull(callback),
                                    Objects.requireNonNull(callbackPath),
                                    authenticator,
                                    Objects.requireNonNull(result.getExtensionId()),
                                    maxRequestSize,
                                    timeoutSeconds,
                                    requestConverter,
                                    this,
                                    permissionStore));

                    response.setStatus(307);
                    response.setHeader("Location", result.getRedirectUrl().toString());

                    if (LOG.isTraceEnabled()) {
                        LOG.trace(
                                "Extension '{}' redirected a Control Center user to '{}'.",
                                result.getExtensionId(),
                                result.getRedirectUrl());
                    }
                    return true;
                // The handler stays registered, so the next request from this session retries
                // login load from the start.
                case FAILED:
                    final EnhancedAuthResult.Builder resultBuilder = EnhancedAuthResult.builder()
                            .setExtensionId(result.getExtensionId())
                            .setOutcome(EnhancedAuthResult.Outcome.FAILED);

                    if (result.getFailureReason() != null) {
                        resultBuilder.setErrorMessage("Authentication failed. Reason: " + result.getFailureReason());
                    } else {
                        resultBuilder.setErrorMessage("Authentication failed");
                    }
                    session.setAttribute(
                            "enhanced-auth-complete",
                            resultBuilder.build());

                    authenticator.runAfterAuthentication(session);
                    return false;
                case TIMEOUT:
                    session.setAttribute(
                            "enhanced-auth-complete",
                            EnhancedAuthResult.builder()
                                    .setErrorMessage("Authentication timed out.")
                                    .setOutcome(EnhancedAuthResult.Outcome.FAILED)
                                    .setExtensionId(result.getExtensionId())
                                    .build());

                    if (LOG.isTraceEnabled()) {
                        LOG.trace("Enhanced Control Center authentication failed on login load: " +
                                "onLoginLoad timed out.");
                    }

                    authenticator.runAfterAuthentication(session);
                    return false;
                // Leaves the session and the registration untouched and lets the servlet render
                // the login components the extensions supplied.
                case SHOW_COMPONENTS:
                    return false;

                // any other state counts as a failed authentication
                default:
                    // Unexpected states are failed, but unlike the catch block no error status is
                    // sent and the page still renders.
                    markAuthenticationFailed(session);
                    authenticator.runAfterAuthentication(session);
                    return false;
            }
        } catch (final Exception e) {
            // Catches timeouts from get, NullPointerException from a missing result field, and
            // ExecutionException wrapping an extension error; each case fails the attempt and
            // sends an error status.
            markAuthenticationFailed(session);

            if (e instanceof TimeoutException) {
                LOG.warn("Enhanced Control Center authentication failed on login load: " +
                        "onLoginLoad timed out after {}s", timeoutSeconds);
            } else {
                LOG.warn("Enhanced Control Center authentication failed on login load: {}", e.getMessage());
            }

            authenticator.runAfterAuthentication(session);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Original Exception: ", e);
            }
            // FileNotFoundException is matched only when thrown directly in the try block, because
            // errors inside the future reach here wrapped in ExecutionException.
            if (e instanceof TimeoutException) {
                response.sendError(
                        408,
                        "Request timed out.");
            } else if (e instanceof FileNotFoundException) {
                response.sendError(
                        404,
                        "Not found.");
            } else {
                response.sendError(
                        500,
                        "Internal server error.");
            }
            return true;
        }
    }

    /**
     * Writes the generic failure result; unlike CallbackRequestHandler's version, it carries no
     * extension id.
     */
    private void markAuthenticationFailed(@NotNull final VaadinSession session) {
        session.setAttribute(
                "enhanced-auth-complete",
                EnhancedAuthResult.builder()
                        .setErrorMessage("Authentication failed")
                        .setOutcome(EnhancedAuthResult.Outcome.FAILED)
                        .build());
    }
}
