/*
 * Collects the outcome that a control center login extension picks during load: success with a
 * username, failure with an optional message, a redirect with a callback, login components to
 * show, or deferral to the next extension. The public outcome methods share outcomeClaimed through
 * compare-and-set, so only the first of them in a round succeeds and later calls throw. The mark
 * methods, used by the surrounding pipeline, set state and the flag without that check.
 * resetOutcomeClaimed reopens the output for another outcome, and the getters let the pipeline
 * read the decision afterwards.
 */
package controlcenter.impl;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced.LoginComponent;
import com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced.LoginHttpCallback;
import com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced.LoginLoadOutput;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ModifiableControlCenterPermissions;

import app.controlcenter.LoginState;
import auth.AuthContext;
import parameter.AbstractLoginOutput;

import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

public class LoginLoadOutputImpl extends AbstractLoginOutput<LoginLoadOutput> implements LoginLoadOutput, Supplier {

    /**
     * outcomeClaimed decides whether an outcome may still be set, while completed separately
     * records that markCompleted was called.
     */
    private final @NotNull AtomicBoolean outcomeClaimed = new AtomicBoolean(false);
    private final @NotNull AtomicBoolean completed = new AtomicBoolean(false);
    private final @NotNull ModifiableControlCenterPermissions permissions;
    private final @NotNull List<LoginComponent> components;
    /**
     * Stays UNDECIDED until an outcome or mark method changes it.
     */
    private @NotNull LoginState state = LoginState.UNDECIDED;
    private @Nullable String username;
    private @Nullable URL redirectUrl;
    private @Nullable String nextExtension;
    private @Nullable String callbackPath;
    private @Nullable LoginHttpCallback callback;
    private @Nullable String failureMessage;

    public LoginLoadOutputImpl(final @NotNull AuthContext context, final @NotNull ModifiableControlCenterPermissions permissions) {
        super(context);
        this.permissions = permissions;
        // getLoginComponents returns this list itself, so callers see its current contents.
        components = new CopyOnWriteArrayList<>();
    }

    @Override
    public void authenticateSuccessfully(final @NotNull String username) {
        Preconditions.checkNotNull(username, "A username must never null");
        Preconditions.checkArgument(!username.isEmpty(), "A username must never empty");
        // Arguments are checked before the claim, so a null or empty username throws without using
        // up the single outcome.
        checkNotDecided("authenticateSuccessfully");
        state = LoginState.SUCCESS;
        this.username = username;
    }

    @Override
    public void failAuthentication() {
        failAuthentication(null);
    }

    @Override
    public void failAuthentication(final @Nullable String failureMessage) {
        this.failureMessage = failureMessage;
        checkNotDecided("failAuthentication");
        state = LoginState.FAILED;
    }

    @Override
    public void redirectUser(final @NotNull URL redirectUrl, final @NotNull String callbackPath, final @NotNull LoginHttpCallback callback) {
        Preconditions.checkNotNull(redirectUrl, "url must not be null");
        Preconditions.checkNotNull(callbackPath, "callbackPath must not be null");
        Preconditions.checkArgument(!callbackPath.isBlank(), "callbackPath must not be blank");
        Preconditions.checkNotNull(callback, "callback must not be null");
        // All four arguments are validated before the claim is made.
        checkNotDecided("redirectUser");
        state = LoginState.REDIRECT;
        this.redirectUrl = redirectUrl;
        this.callbackPath = callbackPath;
        this.callback = callback;
    }

    @Override
    public void showLoginComponents(final @NotNull Collection<LoginComponent> loginComponents) {
        Preconditions.checkNotNull(loginComponents, "The login components must never null");
        checkNotDecided("showLoginComponent");
        state = LoginState.SHOW_COMPONENTS;
        // Components are appended and never cleared. After resetOutcomeClaimed, a second call adds
        // its components to those already stored.
        components.addAll(loginComponents);
    }

    @Override
    public void nextExtensionOrDefault() {
        checkNotDecided("nextExtensionOrDefault");
        state = LoginState.CONTINUE;
    }

    // ---- Pipeline methods (bypass the single-outcome check, can be called multiple times) ----

    /**
     * Marks the authentication as failed. Does not check the outcomeClaimed flag.
     */
    public void markFailed() {
        outcomeClaimed.set(true);
        state = LoginState.FAILED;
    }

    /**
     * Marks the authentication as timed out. Does not check the outcomeClaimed flag.
     */
    public void markTimedOut() {
        outcomeClaimed.set(true);
        state = LoginState.TIMEOUT;
    }

    /**
     * Sets state to CONTINUE and sets the outcomeClaimed flag. Does not check the outcomeClaimed flag.
     */
    public void markContinue() {
        outcomeClaimed.set(true);
        state = LoginState.CONTINUE;
    }

    /**
     * Marks login components as shown. Does not check the outcomeClaimed flag.
     */
    public void markShowComponents() {
        outcomeClaimed.set(true);
        state = LoginState.SHOW_COMPONENTS;
    }

    @Override
    public @NotNull ModifiableControlCenterPermissions getUserPermissions() {
        return permissions;
    }

    /**
     * Returns this instance.
     */
    public @NotNull LoginLoadOutputImpl asLoginOutput() {
        return this;
    }

    /**
     * The first caller flips the flag from false to true and goes on. For example, after
     * authenticateSuccessfully, a call to failAuthentication throws UnsupportedOperationException
     * and the state stays SUCCESS.
     */
    private void checkNotDecided(final @NotNull String method) {
        if (!outcomeClaimed.compareAndSet(false, true)) {
            throw new UnsupportedOperationException(method + " must not be called if authenticateSuccessfully, failAuthentication, redirectUser, showLoginComponent or nextExtensionOrDefault has already been called");
        }
    }

    public @NotNull LoginState getState() {
        return state;
    }

    /**
     * Marks this output as completed.
     */
    public void markCompleted() {
        completed.set(true);
    }

    /**
     * Returns true if markCompleted() has been called.
     */
    public boolean isCompleted() {
        return completed.get();
    }

    public @Nullable String getUsername() {
        return username;
    }

    public @Nullable URL getRedirectUrl() {
        return redirectUrl;
    }

    public @Nullable String getCallbackPath() {
        return callbackPath;
    }

    public @Nullable LoginHttpCallback getCallback() {
        return callback;
    }

    public @NotNull List<LoginComponent> getLoginComponents() {
        return components;
    }

    public void setNextExtension(final @NotNull String nextExtension) {
        this.nextExtension = nextExtension;
    }

    public @Nullable String getNextExtension() {
        return nextExtension;
    }

    /**
     * Resets the outcomeClaimed flag so that an outcome method can be called again.
     */
    public void resetOutcomeClaimed() {
        // Only the flag is cleared. State, username, redirect data and components keep their
        // values.
        outcomeClaimed.set(false);
    }

    /**
     * Returns the current outcomeClaimed value.
     */
    public boolean isOutcomeClaimed() {
        return outcomeClaimed.get();
    }

    public @Nullable String getFailureMessage() {
        return failureMessage;
    }

    @Override
    public @NotNull Object get() {
        // Returns this same instance, as asLoginOutput does.
        return asLoginOutput();
    }

    /**
     * Resumes the output after an asynchronous authenticator, so that the next one runs.
     */
    public void proceed() {
        // Delegates to resume from the base class.
        resume();
    }
}
