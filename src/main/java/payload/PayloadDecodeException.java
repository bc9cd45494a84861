package payload;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * The payload of a message could not be found or read.
 */
public class PayloadDecodeException extends RuntimeException {

    public PayloadDecodeException(final @NotNull String message) {
        super(message);
    }
}
