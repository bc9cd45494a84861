package exceptions;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * A cluster request that got an error response, or no receiver at all.
 */
public class ErrorResponseException extends RuntimeException {

    public ErrorResponseException(final @NotNull String message) {
        super(message, null, false, false);
    }
}
