/*
 * Immutable result of an extension's HTTP callback after a redirect, read by
 * CallbackRequestHandler to choose its response. The auth state decides which other fields matter.
 * SUCCESS uses the user name and permissions. REDIRECT uses the redirect URL plus a new callback
 * and callback path. FAILED may carry a reason. Instances are meant to come from the builder,
 * which supplies an empty permission set by default and refuses to build without a state.
 */
package auth;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced.LoginHttpCallback;

import app.controlcenter.LoginState;

import java.net.URL;
import java.util.Set;

public class CallbackResult {

    @Nullable
    private final String userName;
    @Nullable
    private final URL redirectUrl;
    @NotNull
    private final LoginState authState;
    @Nullable
    private final LoginHttpCallback callback;
    @Nullable
    private final String callbackPath;
    @Nullable
    private final String failureReason;
    @Nullable
    private final Set<String> permissions;

    /**
     * The public constructor checks nothing, so it can hold a null state or permission set that
     * build() would reject.
     */
    public CallbackResult(
            @Nullable final String userName,
            @Nullable final URL redirectUrl,
            @Nullable final LoginState authState,
            @Nullable final LoginHttpCallback callback,
            @Nullable final String callbackPath,
            @Nullable final String failureReason,
            @NotNull final Set<String> permissions) {

        this.userName = userName;
        this.redirectUrl = redirectUrl;
        this.authState = authState;
        this.callback = callback;
        this.callbackPath = callbackPath;
        this.failureReason = failureReason;
        this.permissions = permissions;
    }

    @Nullable
    public String getUserName() {
        return userName;
    }

    @Nullable
    public URL getRedirectUrl() {
        return redirectUrl;
    }

    @NotNull
    public LoginState getAuthState() {
        return authState;
    }

    @Nullable
    public LoginHttpCallback getCallback() {
        return callback;
    }

    @Nullable
    public String getCallbackPath() {
        return callbackPath;
    }

    @Nullable
    public String getFailureReason() {
        return failureReason;
    }

    @NotNull
    public Set<String> getPermissions() {
        return permissions;
    }

    @NotNull
    public static Builder builder() {
        return new Builder();
    }

    /**
     * A builder to create a new enhanced authentication callback result
     */
    @SuppressWarnings("NullableProblems")
    public static final class Builder {

        @Nullable
        private String userName;
        @Nullable
        private URL redirectUrl;
        @Nullable
        private LoginState authState;
        @Nullable
        private LoginHttpCallback callback;
        @Nullable
        private String callbackPath;
        @Nullable
        private String failureReason;
        /**
         * Starts as an empty immutable set, so a result built without setPermissions carries no
         * roles rather than null.
         */
        @NotNull
        private Set<String> permissions = Set.of();

        private Builder() {
        }

        @NotNull
        public Builder setUserName(@NotNull final String userName) {
            this.userName = userName;
            return this;
        }

        @NotNull
        public Builder setRedirectUrl(@NotNull final URL redirectUrl) {
            this.redirectUrl = redirectUrl;
            return this;
        }

        @NotNull
        public Builder setAuthState(@NotNull final LoginState authState) {
            this.authState = authState;
            return this;
        }

        @NotNull
        public Builder setCallback(@NotNull final LoginHttpCallback callback) {
            this.callback = callback;
            return this;
        }

        @NotNull
        public Builder setCallbackPath(@NotNull final String callbackPath) {
            this.callbackPath = callbackPath;
            return this;
        }

        /**
         * Accepts null, in which case the handler writes the plain 'Authentication failed' message
         * without a reason.
         */
        @NotNull
        public Builder setFailureReason(@Nullable final String failureReason) {
            this.failureReason = failureReason;
            return this;
        }

        @NotNull
        public Builder setPermissions(@NotNull final Set<String> permissions) {
            this.permissions = permissions;
            return this;
        }

        @SuppressWarnings("ConstantConditions")
        @NotNull
        public CallbackResult build() {
            // Reached only through an explicit setPermissions(null), since the field starts as an
            // empty set.
            if (permissions == null) {
                throw new IllegalStateException("permissions must not be null");
            }
            // A state is required because CallbackRequestHandler switches on it, and a null would
            // throw there.
            if (authState == null) {
                throw new IllegalStateException("authentication state must not be null");
            }
            // Fields that are not set stay null, so callers must set whatever fields the chosen
            // state needs; the handler enforces this with requireNonNull.
            return new CallbackResult(
                    userName, redirectUrl, authState, callback, callbackPath, failureReason, permissions);
        }
    }
}
