/*
 * Records the decision a login callback makes so it can be read back through the getters
 * afterwards. The state starts as UNDECIDED. redirectUser, authenticateSuccessfully or
 * failAuthentication moves it to REDIRECT, SUCCESS or FAILED, and a shared AtomicBoolean lets only
 * the first of them take effect. forceFail and forceTimeout set the flag and the state without
 * testing it, so they can end an open output and also replace an earlier decision.
 */
package controlcenter.impl;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced.LoginHttpCallback;
import com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced.LoginHttpCallbackOutput;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ModifiableControlCenterPermissions;

import auth.AuthContext;
import parameter.AbstractUnsubackOutput;
import app.controlcenter.LoginState;

import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

/**
 * Implementation of the {@link LoginHttpCallbackOutput}.
 */

public class LoginHttpCallbackOutputImpl extends AbstractUnsubackOutput<LoginHttpCallbackOutput>
        implements LoginHttpCallbackOutput, Supplier {

    /**
     * Claimed through compareAndSet by the three decision methods; the force methods set it
     * outright.
     */
    private final @NotNull AtomicBoolean completed = new AtomicBoolean(false);
    private final @NotNull ModifiableControlCenterPermissions userPermissions;
    /**
     * redirectUser fills redirectUrl, callback and callbackPath, and authenticateSuccessfully
     * fills username. Fields that belong to a state never chosen stay null.
     */
    private @NotNull LoginState result = LoginState.UNDECIDED;
    private @Nullable URL redirectUrl;
    private @Nullable String username;
    private @Nullable LoginHttpCallback callback;
    private @Nullable String callbackPath;
    private @Nullable String failureReason;

    public LoginHttpCallbackOutputImpl(
            final @NotNull AuthContext authContext,
            final @NotNull ModifiableControlCenterPermissions permissions) {
        super(authContext);
        this.userPermissions = permissions;
    }

    @Override
    public void redirectUser(final @NotNull URL url, final @NotNull String callbackPath, final @NotNull LoginHttpCallback callback) {
        Preconditions.checkNotNull(url, "A url must never null");
        Preconditions.checkNotNull(callbackPath, "A callback path must never be null.");
        Preconditions.checkArgument(!callbackPath.isBlank(), "A callback path must never be blank.");
        Preconditions.checkNotNull(callback, "A LoginHttpCallback must never be null");
        // The checks run before the flag is claimed, so bad arguments throw NullPointerException
        // or IllegalArgumentException while the output stays undecided.
        markCompleted("redirectUser");

        this.result = LoginState.REDIRECT;
        this.redirectUrl = url;
        this.callback = callback;
        this.callbackPath = callbackPath;
    }

    @Override
    public void authenticateSuccessfully(final @NotNull String username) {
        Preconditions.checkNotNull(username, "A username must never null");
        Preconditions.checkArgument(!username.isBlank(), "A username must never be blank");
        markCompleted("authenticateSuccessfully");

        this.result = LoginState.SUCCESS;
        this.username = username;
    }

    @Override
    public void failAuthentication() {
        // Passes a null reason, so getFailureReason returns null after this overload.
        failAuthentication(null);
    }

    @Override
    public void failAuthentication(final @Nullable String failureReason) {
        this.failureReason = failureReason;
        markCompleted("failAuthentication");
        this.result = LoginState.FAILED;
    }

    public void forceFail() {
        // Plain set with no test, unlike markCompleted, so this never throws and ends the output
        // whatever state it was in.
        completed.set(true);
        this.result = LoginState.FAILED;
    }

    public void forceTimeout() {
        completed.set(true);
        this.result = LoginState.TIMEOUT;
    }

    @Override
    public @NotNull ModifiableControlCenterPermissions getUserPermissions() {
        return userPermissions;
    }

    public @NotNull LoginHttpCallbackOutputImpl self() {
        return this;
    }

    private void markCompleted(final @NotNull String methodName) {
        // Atomic test-and-set: if two decisions race, exactly one succeeds and the other throws
        // UnsupportedOperationException.
        if (!completed.compareAndSet(false, true)) {
            throw new UnsupportedOperationException(methodName + " must not be called if authenticateSuccessfully, failAuthentication or nextExtensionOrDefault has already been called");
        }
    }

    /**
     * Stays UNDECIDED until one of the decision or force methods has run.
     */
    public @NotNull LoginState getResult() {
        return result;
    }

    public @Nullable URL getRedirectUrl() {
        return redirectUrl;
    }

    public @Nullable String getUsername() {
        return username;
    }

    public @Nullable LoginHttpCallback getCallback() {
        return callback;
    }

    public @Nullable String getCallbackPath() {
        return callbackPath;
    }

    public @Nullable String getFailureReason() {
        return failureReason;
    }

    /**
     * Raw Supplier contract: returns this same instance typed as Object.
     */
    @Override
    public @NotNull Object get() {
        return self();
    }

}
