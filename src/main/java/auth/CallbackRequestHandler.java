/*
 * Handles the browser's return to the callback path that an extension redirected to during
 * enhanced Control Center login, with one instance per pending redirect. LoginLoadRequestHandler,
 * or an earlier instance of this class, registers it on the Vaadin session together with the
 * extension's callback and the expected path. Each request is checked in order: logged-in session,
 * then path, then body size. A matching request goes to LoginService.handleLoginCallback, and the
 * returned future is awaited for up to timeoutSeconds; the CallbackResult state then decides the
 * response. Once the callback has started, the handler removes itself and registers either a fresh
 * instance for a further redirect or the login load handler.
 */
package auth;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced.LoginHttpCallback;
import com.hivemq.extension.sdk.api.services.controlcenter.http.HttpRequest;
import com.vaadin.server.SynchronizedRequestHandler;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinResponse;
import com.vaadin.server.VaadinSession;

import app.controlcenter.ControlCenterService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A request handler that is registered when an extension redirects during enhanced authentication. It handles the
 * request to the callback path and registers a new instance of itself for further redirects.
 */
public class CallbackRequestHandler extends SynchronizedRequestHandler {

    @NotNull
    private static final Logger LOG = LoggerFactory.getLogger(CallbackRequestHandler.class);

    /**
     * Extension callback that is passed to handleLoginCallback when a matching request arrives; a
     * REDIRECT result puts a new callback into the next instance instead.
     */
    @NotNull
    private final LoginHttpCallback loginCallback;
    /**
     * Compared case-insensitively with the request URL path, so '/Auth/Return' matches
     * '/auth/return'.
     */
    @NotNull
    private final String callbackPath;
    @NotNull
    private final LoginService authenticator;
    /**
     * Id of the redirecting extension; it is copied into every chained instance and every
     * EnhancedAuthResult written here.
     */
    @NotNull
    private final String extensionId;
    /**
     * Largest accepted body in bytes, compared with the declared content length; it is handed down
     * unchanged from the login load handler.
     */
    private final int maxRequestSize;
    private final int timeoutSeconds;
    @NotNull
    private final VaadinRequestConverter requestConverter;
    /**
     * Fallback handler: it serves requests that miss the callback path and is re-registered after
     * a failure so the next request restarts login load.
     */
    @NotNull
    private final LoginLoadRequestHandler loginLoadHandler;
    /**
     * Receives the user's roles on SUCCESS, before the session is marked as logged in.
     */
    @NotNull
    private final ControlCenterService permissionStore;

    public CallbackRequestHandler(
            @NotNull final LoginHttpCallback loginCallback,
            @NotNull final String callbackPath,
            @NotNull final LoginService authenticator,
            @NotNull final String extensionId,
            final int maxRequestSize,
            final int timeoutSeconds,
            @NotNull final VaadinRequestConverter requestConverter,
            @NotNull final LoginLoadRequestHandler loginLoadHandler,
            @NotNull final ControlCenterService permissionStore) {

        this.loginCallback = loginCallback;
        this.callbackPath = callbackPath;
        this.authenticator = authenticator;
        this.extensionId = extensionId;
        this.maxRequestSize = maxRequestSize;
        this.timeoutSeconds = timeoutSeconds;
        this.requestConverter = requestConverter;
        this.loginLoadHandler = loginLoadHandler;
        this.permissionStore = permissionStore;
    }

    /**
     * Returns true when this method has written the response itself, and false to let the servlet
     * continue with its normal processing.
     */
    @Override
    public boolean synchronizedHandleRequest(
            @NotNull final VaadinSession session,
            @NotNull final VaadinRequest request,
            @NotNull final VaadinResponse response) throws IOException {

        if (session.getAttribute("username") != null) {
            //the user is already logged in, this handler is no longer needed
            session.removeRequestHandler(this);
            return false; //let the servlet handle the request
        }

        // Converted before the path check because the path is read from the converted URL, and the
        // same object is later passed to the extension.
        final HttpRequest httpRequest = requestConverter.toHttpRequest(request);
        if (LOG.isTraceEnabled()) {
            LOG.trace(
                    "Received an HTTP request with the URL '{}' trying to match it with the callback path '{}'.",
                    httpRequest.getUrl(),
                    callbackPath);
        }

        // Delegating in the same call means a request that leaves the redirect flow is still
        // served as a login load rather than dropped.
        if (!(httpRequest.getUrl().getPath().equalsIgnoreCase(callbackPath))) {
            //not the callback path: hand the request back to the login load handler
            session.removeRequestHandler(this);
            return loginLoadHandler.synchronizedHandleRequest(session, request, response);
        }

        // VaadinRequest reports -1 for an unknown length, so such requests pass. With a limit of
        // 1024, a declared length of 2048 gets 413, and this handler stays registered so a retry
        // can still match.
        if (request.getContentLength() > maxRequestSize) {
            response.sendError(
                    413,
                    "The request payload must not be greater than " + maxRequestSize + " bytes.");
            return true;
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace(
                    "Received an HTTP request with the URL '{}' that matches the callback path '{}'.",
                    httpRequest.getUrl(),
                    callbackPath);
        }

        // May be null if the "session-id" attribute was never set; the value is passed through
        // unchanged to the authenticator.
        final String id = (String) session.getAttribute("session-id");
        final CompletableFuture<CallbackResult> future =
                authenticator.handleLoginCallback(loginCallback, httpRequest, extensionId, id, session);

        try {
            // Removed before waiting so that every path below leaves this instance unregistered;
            // only REDIRECT adds a replacement.
            session.removeRequestHandler(this);
            // Blocks this session-locked request for up to timeoutSeconds. A timeout throws
            // TimeoutException, which leads to 408; an extension failure arrives wrapped in
            // ExecutionException, which leads to 500.
            final CallbackResult callbackResult = future.get(timeoutSeconds, TimeUnit.SECONDS);
            switch (callbackResult.getAuthState()) {
                case SUCCESS:
                    // A missing user name or permission set throws NullPointerException here,
                    // which the catch block turns into a failed result and a 500.
                    final String userName = Objects.requireNonNull(callbackResult.getUserName());
                    final Set<String> permissions = Objects.requireNonNull(callbackResult.getPermissions());
                    // Roles are stored before "username" is set, so the user already holds them
                    // when the session first counts as logged in.
                    permissionStore.setRoles(userName, permissions);

                    session.setAttribute(
                            "enhanced-auth-complete",
                            EnhancedAuthResult.builder()
                                    .setErrorMessage("Authentication was successful.")
                                    .setUserName(callbackResult.getUserName())
                                    .setOutcome(EnhancedAuthResult.Outcome.SUCCESS)
                                    .setExtensionId(extensionId)
                                    .build());
                    // Set last because both handlers treat a non-null "username" as logged in and
                    // remove themselves on the next request.
                    session.setAttribute(
                            "username",
                            callbackResult.getUserName());
                    return false;
                case REDIRECT:
                    final LoginHttpCallback callback = callbackResult.getCallback();
                    final String callbackPathValue = callbackResult.getCallbackPath();
                    // A further redirect chains a new instance with the new callback and path but
                    // the same extension id, limits and fallback handler.
                    session.addRequestHandler(new CallbackRequestHandler(Objects.requireNonNull(callback),
                            Objects.requireNonNull(callbackPathValue),
                            authenticator,
                            extensionId,
                            maxRequestSize,
                            timeoutSeconds,
                            requestConverter,
                            loginLoadHandler,
                            permissionStore));

                    // 307 tells the browser to repeat the request method at the new location; a
                    // null redirect URL would throw NullPointerException and end as a 500.
                    response.setStatus(307);
                    response.setHeader("Location", callbackResult.getRedirectUrl().toString());

                    if (LOG.isTraceEnabled()) {
                        LOG.trace(
                                "Extension '{}' redirected a Control Center user to '{}'.",
                                extensionId,
                                callbackResult.getRedirectUrl());
                    }
                    return true; // Tell the servlet it doesn't need to deal with this
                case FAILED:
                    // The login load handler comes back so the next request starts a new attempt;
                    // false still lets the servlet render this request.
                    session.addRequestHandler(loginLoadHandler);

                    final EnhancedAuthResult.Builder resultBuilder = EnhancedAuthResult.builder()
                            .setExtensionId(extensionId)
                            .setOutcome(EnhancedAuthResult.Outcome.FAILED);

                    // For example, a reason of 'denied' gives 'Authentication failed. Reason:
                    // denied'; a null reason gives the plain message.
                    if (callbackResult.getFailureReason() != null) {
                        resultBuilder.setErrorMessage("Authentication failed. Reason: " +
                                callbackResult.getFailureReason());
                    } else {
                        resultBuilder.setErrorMessage("Authentication failed");
                    }
                    session.setAttribute(
                            "enhanced-auth-complete",
                            resultBuilder.build());

                    authenticator.runAfterAuthentication(session);
                    return false;
                // A timeout reported by the extension side is recorded as FAILED with its own
                // message, unlike a timeout of the wait itself, which goes through the catch
                // block.
                case TIMEOUT:
                    session.setAttribute(
                            "enhanced-auth-complete",
                            EnhancedAuthResult.builder()
                                    .setErrorMessage("Authentication timed out.")
                                    .setOutcome(EnhancedAuthResult.Outcome.FAILED)
                                    .setExtensionId(extensionId)
                                    .build());

                    session.addRequestHandler(loginLoadHandler);
                    authenticator.runAfterAuthentication(session);
                    return false;
                // any other state is not expected after a redirect
                default:
                    // States such as CONTINUE or UNDECIDED fail the attempt and answer 404, while
                    // the login load handler is restored for the next request.
                    markAuthenticationFailed(session);
                    session.addRequestHandler(loginLoadHandler);
                    response.sendError(404, "Could not find any viable authentication page.");
                    authenticator.runAfterAuthentication(session);
                    return true;
            }
        } catch (final Exception e) {
            // Every exception, whether a timeout, a wrapped extension error or a missing result
            // field, fails the attempt and restores the login load handler before any error status
            // is sent.
            markAuthenticationFailed(session);
            session.addRequestHandler(loginLoadHandler);
            authenticator.runAfterAuthentication(session);
            if (e instanceof TimeoutException) {
                LOG.warn("Enhanced Control Center authentication failed after redirect: onRequest timed out after {}s",
                        timeoutSeconds);
            } else {
                LOG.warn("Enhanced Control Center authentication failed after redirect: {}",
                        e.getMessage());
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("Original Exception: ", e);
            }
            // The status follows the exception type: TimeoutException gives 408, a directly thrown
            // FileNotFoundException gives 404, and anything else gives 500.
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
     * Writes the generic failure result stamped with this handler's extension id; it is shared by
     * the default branch and the catch block.
     */
    private void markAuthenticationFailed(@NotNull final VaadinSession session) {
        session.setAttribute(
                "enhanced-auth-complete",
                EnhancedAuthResult.builder()
                        .setErrorMessage("Authentication failed")
                        .setOutcome(EnhancedAuthResult.Outcome.FAILED)
                        .setExtensionId(extensionId)
                        .build());
    }
}
