/*
 * Unchecked exception carrying only a message, for failures callers need not declare.
 */
package app.exceptions;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public class UncheckedFailure extends RuntimeException {
    public UncheckedFailure(@NotNull final String message) {
        super(message);
    }
}
