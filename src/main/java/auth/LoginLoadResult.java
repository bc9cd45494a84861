/*
 * Immutable outcome of running the extensions' login load callbacks, read by
 * LoginLoadRequestHandler to choose its branch. Besides the fields CallbackResult has, it carries
 * the id of the deciding extension, which the handler copies into results and into new callback
 * handlers. The builder defaults permissions to an empty set and requires a state. CONTINUE is a
 * shared, prebuilt instance with only that state set.
 */
package auth;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced.LoginHttpCallback;

import app.controlcenter.LoginState;

import java.net.URL;
import java.util.Set;

/**
 * The result of the extension callbacks on login load, used by the login load handler to decide how to proceed.
 */
public class LoginLoadResult {

    /**
     * Built once when the class loads, with an empty permission set and every other field null;
     * because the object is immutable it can be shared freely.
     */
    @NotNull
    public static final LoginLoadResult CONTINUE = LoginLoadResult.builder().setAuthState(LoginState.CONTINUE).build();

    @Nullable
    private final String userName;
    @Nullable
    private final URL redirectUrl;
    @NotNull
    private final LoginState authState;
    @Nullable
    private final String extensionId;
    @Nullable
    private final LoginHttpCallback callback;
    @Nullable
    private final String callbackPath;
    @Nullable
    private final String failureReason;
    /**
     * Never null when built through the builder, which the SUCCESS branch relies on before it
     * stores the roles.
     */
    @NotNull
    private final Set<String> permissions;

    /**
     * The state comes first here, unlike CallbackResult's constructor, and no argument is checked,
     * so nulls pass straight through.
     */
    public LoginLoadResult(
            final LoginState authState,
            final String userName,
            final URL redirectUrl,
            final String extensionId,
            final LoginHttpCallback callback,
            final String callbackPath,
            final String failureReason,
            final Set<String> permissions) {

        this.userName = userName;
        this.redirectUrl = redirectUrl;
        this.authState = authState;
        this.extensionId = extensionId;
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
    public String getExtensionId() {
        return extensionId;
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

    @SuppressWarnings("NullableProblems")
    public static final class Builder {

        @Nullable
        private String userName;
        @Nullable
        private URL redirectUrl;
        @Nullable
        private LoginState authState;
        @Nullable
        private String extensionId;
        @Nullable
        private LoginHttpCallback callback;
        @Nullable
        private String callbackPath;
        @Nullable
        private String failureReason;
        /**
         * Starts as an empty immutable set, so results such as CONTINUE carry no roles instead of
         * null.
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

        /**
         * Required downstream on REDIRECT, where the handler passes it to the callback handler
         * through requireNonNull.
         */
        @NotNull
        public Builder setExtensionId(@NotNull final String extensionId) {
            this.extensionId = extensionId;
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
        public LoginLoadResult build() {
            // Reached only through an explicit setPermissions(null), since the field starts as an
            // empty set.
            if (permissions == null) {
                throw new IllegalStateException("permissions must not be null");
            }
            // A state is required because the login load handler switches on it, and a null would
            // throw there.
            if (authState == null) {
                throw new IllegalStateException("authentication state must not be null");
            }
            return new LoginLoadResult(authState, userName, redirectUrl,
                    extensionId, callback, callbackPath, failureReason, permissions);
        }
    }
}
