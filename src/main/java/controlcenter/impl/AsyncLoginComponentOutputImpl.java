/*
 * Collects the outcome of an asynchronous login component and passes each decision straight to an
 * AsyncLoginResultSink instead of storing it. A shared AtomicBoolean lets redirectUser or
 * authenticateSuccessfully take effect at most once in total, and any later such call throws.
 * failAuthentication checks the flag without setting it, so it is refused after a success or
 * redirect but may itself reach the sink more than once.
 */
package controlcenter.impl;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced.AsyncLoginComponentOutput;
import com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced.LoginHttpCallback;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ModifiableControlCenterPermissions;

import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implementation of {@link AsyncLoginComponentOutput}.
 */

public class AsyncLoginComponentOutputImpl implements AsyncLoginComponentOutput {

    /**
     * Claimed once by markCompleted, so a second terminal result from repeated or concurrent calls
     * is rejected.
     */
    private final @NotNull AtomicBoolean completed = new AtomicBoolean(false);
    /**
     * The same reference is returned by getUserPermissions and handed to the sink on success, so
     * edits made through the getter are what the sink receives.
     */
    private final @NotNull ModifiableControlCenterPermissions userPermissions;
    private final @NotNull AsyncLoginResultSink sink;

    public AsyncLoginComponentOutputImpl(
            final @NotNull AsyncLoginResultSink sink,
            final @NotNull ModifiableControlCenterPermissions permissions) {
        this.userPermissions = permissions;
        this.sink = sink;
    }

    @Override
    public void redirectUser(final @NotNull URL url, final @NotNull String callbackPath, final @NotNull LoginHttpCallback callback) {
        Preconditions.checkNotNull(url, "url must not be null");
        Preconditions.checkNotNull(callbackPath, "callbackPath must not be null");
        Preconditions.checkArgument(!callbackPath.isBlank(), "callbackPath must not be blank");
        Preconditions.checkNotNull(callback, "callback must not be null");

        // Arguments are validated before the flag is claimed, so a call rejected for bad input
        // leaves the output open for another attempt.
        markCompleted("redirectUser");
        sink.redirect(url, callbackPath, callback);
    }

    @Override
    public void authenticateSuccessfully(final @NotNull String username) {
        Preconditions.checkNotNull(username, "A username must never null");
        Preconditions.checkArgument(!username.isBlank(), "A username must never be blank");

        markCompleted("authenticateSuccessfully");
        sink.succeed(username, userPermissions);
    }

    @Override
    public void failAuthentication() {
        checkNotCompleted();
        sink.fail(null);
    }

    @Override
    public void failAuthentication(final @NotNull String reason) {
        checkNotCompleted();
        sink.fail(reason);
    }

    private void markCompleted(final @NotNull String methodName) {
        // compareAndSet makes the test and the set one atomic step, so when two calls race,
        // exactly one wins and the other throws.
        if (!completed.compareAndSet(false, true)) {
            throw new UnsupportedOperationException(
                methodName + " must not be called if authenticateSuccessfully or redirectUser has already been called");
        }
    }

    private void checkNotCompleted() {
        // Unlike markCompleted, this only reads the flag and never claims it.
        if (completed.get()) {
            throw new UnsupportedOperationException(
                    "failAuthentication must not be called if authenticateSuccessfully or redirectUser has already been called");
        }
    }

    @Override
    public @NotNull ModifiableControlCenterPermissions getUserPermissions() {
        return userPermissions;
    }

    /**
     * Receives each outcome. redirect and succeed are reached at most once per output, and fail
     * gets a null reason when the no-argument failAuthentication is used.
     */
    public interface AsyncLoginResultSink {

        void redirect(final @NotNull URL url, final @NotNull String callbackPath, final @NotNull LoginHttpCallback callback);
        void succeed(final @NotNull String username, final @NotNull ModifiableControlCenterPermissions permissions);
        void fail(final @Nullable String reason);
    }

}
