/*
 * Immutable record of how an enhanced Control Center login ended, stored by both request handlers
 * under the session attribute "enhanced-auth-complete". It pairs a SUCCESS or FAILED outcome with
 * a message that is set for both outcomes, plus the user name and extension id when known. The
 * builder requires the outcome and the message and leaves the other two fields optional.
 */
package auth;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * A data class that contains information about a completed enhanced Control Center authentication attempt
 */
public class EnhancedAuthResult {

    @NotNull
    private final Outcome outcome;
    @NotNull
    private final String errorMessage;
    @Nullable
    private final String userName;
    @Nullable
    private final String extensionId;

    public EnhancedAuthResult(
            @NotNull final Outcome outcome,
            @NotNull final String errorMessage,
            @Nullable final String userName,
            @Nullable final String extensionId) {
        this.outcome = outcome;
        this.errorMessage = errorMessage;
        this.userName = userName;
        this.extensionId = extensionId;
    }

    @NotNull
    public Outcome getOutcome() {
        return outcome;
    }

    @NotNull
    public String getErrorMessage() {
        return errorMessage;
    }

    @Nullable
    public String getUserName() {
        return userName;
    }

    @Nullable
    public String getExtensionId() {
        return extensionId;
    }

    @NotNull
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Only two outcomes exist, so both timeouts and errors are reported as FAILED and are told
     * apart by their message.
     */
    public enum Outcome {

        SUCCESS,
        FAILED
    }

    /**
     * A builder to create a new enhanced authentication result
     */
    public static final class Builder {

        @Nullable
        private Outcome outcome;
        @Nullable
        private String errorMessage;
        @Nullable
        private String userName;
        @Nullable
        private String extensionId;

        private Builder() {
        }

        @NotNull
        public Builder setOutcome(@NotNull final Outcome outcome) {
            this.outcome = outcome;
            return this;
        }

        @NotNull
        public Builder setErrorMessage(@NotNull final String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }

        @NotNull
        public Builder setUserName(@Nullable final String userName) {
            this.userName = userName;
            return this;
        }

        @NotNull
        public Builder setExtensionId(@Nullable final String extensionId) {
            this.extensionId = extensionId;
            return this;
        }

        @NotNull
        public EnhancedAuthResult build() {
            // Rejected with UnsupportedOperationException, which is why every caller sets a
            // message even on success, such as 'Authentication was successful.'.
            if (errorMessage == null) {
                throw new UnsupportedOperationException("error message must not be null");
            }
            if (outcome == null) {
                throw new UnsupportedOperationException("outcome must not be null");
            }
            // User name and extension id may still be null here; failure results, for example,
            // carry no user name.
            return new EnhancedAuthResult(outcome, errorMessage, userName, extensionId);
        }
    }
}
