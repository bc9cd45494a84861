/*
 * An immutable outcome of an operation: a state and an optional message, with a shared SUCCESS
 * constant.
 */
package session.request;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

public class OperationResult {

    /**
     * A single shared instance whose message is null, so getMessage on it returns null.
     */
    public static final OperationResult SUCCESS = new OperationResult(ResultState.SUCCESS, null);

    @NotNull
    private final ResultState state;

    @Nullable
    private final String message;

    public OperationResult(@NotNull final ResultState state, @Nullable final String message) {
        this.state = state;
        this.message = message;
    }

    public @NotNull ResultState getState() {
        return state;
    }

    public @Nullable String getMessage() {
        return message;
    }

    public enum ResultState {
        SUCCESS(0),
        FAILED(1);

        private final int code;

        ResultState(final int code) {
            this.code = code;
        }

        /**
         * Scans values() in declaration order and returns the first state whose code matches: 0
         * gives SUCCESS and 1 gives FAILED. Any other number, such as 2 or -1, throws
         * IllegalArgumentException.
         */
        public static @NotNull ResultState fromCode(final int code) {
            for (final ResultState state : values()) {
                if (state.code == code) {
                    return state;
                }
            }

            throw new IllegalArgumentException("No state found for number: " + code);
        }

        public int getCode() {
            return code;
        }
    }
}
